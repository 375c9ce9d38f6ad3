// Stand-in for the host server's package type enum; constants are looked up by name (valueOf).
package org.talleto.common.repo;

public enum PackageType {
    MAVEN, GRADLE, IVY, SBT, HELM, HELMOCI, COCOAPODS, OPKG, RPM, NUGET, CRAN, GEMS, NPM, BOWER, DEBIAN, COMPOSER, PYPI, DOCKER, OCI, VAGRANT, GITLFS, GO, YUM, CONAN, CONDA, CHEF, PUPPET, ALPINE, CARGO, SWIFT, TERRAFORM, PUB, GENERIC
}
