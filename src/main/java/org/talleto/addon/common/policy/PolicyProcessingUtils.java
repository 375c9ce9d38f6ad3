/*
 * Stateless static helpers shared by policy runs. They turn relative month or day counts into
 * absolute epoch milliseconds, build the worker thread pool and derive a per-batch error limit.
 * They also normalise a keep-last-versions setting and detect a fetch that repeats the previous
 * package set.
 */
package org.talleto.addon.common.policy;

import com.jfrog.ph.acl.model.packagearchive.PackageArchive;

import jakarta.annotation.Nonnull;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.concurrent.ArtifactoryExecutor;
import org.talleto.concurrent.ArtifactoryExecutorFactory;
import org.talleto.concurrent.ThreadPoolConfig;

@Slf4j
public final class PolicyProcessingUtils {

    /**
     * Throwing here, on top of the private access, also blocks instantiation through reflection.
     */
    private PolicyProcessingUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Subtracts the months from now, reads the result as UTC and returns epoch millis. Null, zero
     * or negative input returns 0, and so does a result outside the supported date range, so
     * callers cannot tell these cases apart.
     */
    public static long timeInMonthsToAbsolute(Long relativeTimeInMonth, @Nonnull LocalDateTime now) {
        if (relativeTimeInMonth == null || relativeTimeInMonth <= 0) {
            return 0;
        }
        try {
            return now.minusMonths(relativeTimeInMonth).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeException e) {
            log.error("Failed to calculate the time in months to absolute. " +
                    "Result for relativeTimeInMonth: {} exceeds the supported date range", relativeTimeInMonth, e);
        }
        return 0;
    }

    /**
     * Works the same way as timeInMonthsToAbsolute but subtracts days, with the same 0 result for
     * null, non-positive or out-of-range input.
     */
    public static long timeInDaysToAbsolute(Long relativeTimeInDays, @Nonnull LocalDateTime now) {
        if (relativeTimeInDays == null || relativeTimeInDays <= 0) {
            return 0;
        }
        try {
            return now.minusDays(relativeTimeInDays).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeException e) {
            log.error("Failed to calculate the time in days to absolute. " +
                    "Result for relativeTimeInDays: {} exceeds the supported date range", relativeTimeInDays, e);
        }
        return 0;
    }

    /**
     * Core and maximum sizes are both concurrencyLevel, and the LinkedBlockingQueue is unbounded,
     * so extra tasks wait in the queue instead of creating threads. Core threads may time out
     * after five idle minutes, which lets the pool shrink to zero. The threads are daemons, so
     * they do not keep the JVM alive. The context from ContextHelper is passed to the factory.
     */
    public static ArtifactoryExecutor createExecutor(int concurrencyLevel) {
        return ArtifactoryExecutorFactory.newClassicThreadPool(
                ThreadPoolConfig.builder()
                        .corePoolSize(concurrencyLevel)
                        .maxThreads(concurrencyLevel)
                        .keepAliveTimeout(5)
                        .keepAliveTimeoutTimeUnit(TimeUnit.MINUTES)
                        .queue(new LinkedBlockingQueue<>())
                        .daemon(true)
                        .allowCoreThreadTimeOut(true)
                        .build(),
                ContextHelper.get(),
                true
        );
    }

    /**
     * The rate is applied as a fraction and the result is truncated. For example, batch 250 at 10
     * percent gives 25, while batch 5 at 10 percent gives 0.5, which truncates to 0 and is then
     * raised to 1.
     */
    public static int calculateMaxErrorCount(int batchSize, int errorRatePercent) {
        int maxErrorCount = (int) (batchSize * (errorRatePercent / 100.0));
        if (maxErrorCount == 0) {
            log.debug("Max error count is 0 because of the small batch size. Setting max error count to 1");
            maxErrorCount = 1;
        }
        log.debug("Batch size: {}. Error threshold: {}%. Max error count: {}", batchSize, errorRatePercent,
                maxErrorCount);
        return maxErrorCount;
    }

    public static int validateKeepLastVersion(Integer keepLastNVersions) {
        // Null, zero or negative values become 0; positive values are returned unchanged.
        return (keepLastNVersions == null || keepLastNVersions <= 0) ? 0 : keepLastNVersions;
    }

    /**
     * isEqualCollection compares the lists as multisets using PackageArchive equality: the same
     * elements with the same counts, in any order. Two empty lists are equal.
     */
    public static boolean isLoopDetected(List<PackageArchive> packages,
                                  List<PackageArchive> previousPackages) {
        log.info("Received: {} packages", packages.size());
        // The guard skips building the name list when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Packages set: {}", packages.stream().map(PolicyProcessingUtils::getNameAndVersion).toList());
        }
        long start = System.currentTimeMillis();
        boolean loop = CollectionUtils.isEqualCollection(packages, previousPackages);
        log.debug("Comparison took: {} ms", System.currentTimeMillis() - start);
        if (loop) {
            log.warn("Terminating batch execution - The same set of packages as for the previous fetch is retrieved.: {}",
                    packages.stream().map(PolicyProcessingUtils::getNameAndVersion).toList());
        }
        return loop;
    }

    /**
     * Produces "name:version"; here it is used only in log messages.
     */
    public static String getNameAndVersion(PackageArchive archive) {
        return archive.name() + ":" + archive.version();
    }
}
