// Stand-in for the host server's package archive model: only the members this library calls.
package com.jfrog.ph.acl.model.packagearchive;

/**
 * One package version known to the package handler; equal when name and version are equal.
 */
public record PackageArchive(String name, String version) {
}
