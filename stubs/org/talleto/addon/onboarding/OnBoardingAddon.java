// Stand-in for the host server's onboarding add-on: only the members this library calls.
package org.talleto.addon.onboarding;

import org.talleto.descriptor.repo.RepoType;

public interface OnBoardingAddon {

    /** Records that the current user uploaded a package version into a repository. */
    void userUploadedPackage(RepoType repoType, String repoKey, String packageName, String version);
}
