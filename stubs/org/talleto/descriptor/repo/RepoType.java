// Stand-in for the host server's repository package type enum of the repository descriptors.
package org.talleto.descriptor.repo;

public enum RepoType {
    MAVEN, GRADLE, IVY, SBT, HELM, HELMOCI, COCOAPODS, OPKG, RPM, NUGET, CRAN, GEMS, NPM, BOWER, DEBIAN, COMPOSER, PYPI, DOCKER, OCI, VAGRANT, GITLFS, GO, YUM, CONAN, CONDA, CHEF, PUPPET, ALPINE, CARGO, SWIFT, TERRAFORM, PUB, GENERIC;

    /** The constant whose name equals {@code type} ignoring case, or null for an unknown type. */
    public static RepoType fromType(String type) {
        if (type == null) {
            return null;
        }
        for (RepoType repoType : values()) {
            if (repoType.name().equalsIgnoreCase(type.trim())) {
                return repoType;
            }
        }
        return null;
    }
}
