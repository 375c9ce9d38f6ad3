/*
 * Base class for processors that fetch package archives. It remembers the last package list that
 * was accepted, so a subclass can stop when a fetch returns the same packages again.
 */
package org.talleto.addon.common.policy;

import com.jfrog.ph.acl.model.packagearchive.PackageArchive;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class PackageItemProcessor<T> extends PolicyItemsProcessor<T> {
    private List<PackageArchive> previousPackages = new ArrayList<>();

    /**
     * Only a list that is not a loop replaces the remembered one. The first call compares against
     * an empty list, so a first fetch that is empty already counts as a loop.
     */
    protected boolean isLoopDetected(List<PackageArchive> packages) {
        boolean loopDetected = PolicyProcessingUtils.isLoopDetected(packages, previousPackages);
        if (!loopDetected) {
            previousPackages = packages;
        }
        return loopDetected;
    }
}
