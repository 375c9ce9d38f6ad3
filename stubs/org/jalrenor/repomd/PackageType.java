// Stand-in for the host server's repository-metadata package type enum; callers use name().
package org.jalrenor.repomd;

public enum PackageType {
    MAVEN, GRADLE, IVY, SBT, HELM, HELMOCI, COCOAPODS, OPKG, RPM, NUGET, CRAN, GEMS, NPM, BOWER, DEBIAN, COMPOSER,
    PYPI, DOCKER, OCI, VAGRANT, GITLFS, GO, YUM, CONAN, CONDA, CHEF, PUPPET, ALPINE, CARGO, SWIFT, TERRAFORM, PUB,
    GENERIC
}
