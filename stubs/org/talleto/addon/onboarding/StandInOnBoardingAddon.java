// Stand-in for the host server's onboarding add-on: records each package upload it is told about.
package org.talleto.addon.onboarding;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;
import org.talleto.descriptor.repo.RepoType;

@Component
public class StandInOnBoardingAddon implements OnBoardingAddon {

    /** One entry per call: "repoType repoKey packageName version". */
    public final List<String> uploads = new CopyOnWriteArrayList<>();

    @Override
    public void userUploadedPackage(RepoType repoType, String repoKey, String packageName, String version) {
        uploads.add(repoType + " " + repoKey + " " + packageName + " " + version);
    }
}
