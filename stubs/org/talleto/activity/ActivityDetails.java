// Stand-in for the host server's activity annotation: only the members this library uses.
package org.talleto.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talleto.common.repo.PackageType;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActivityDetails {

    PackageType value();
}
