package org.talleto.addon.common.policy;

/**
 * Reports how many tasks of one processed group failed.
 */
public interface PolicyProcessingStatistic {
    long getFailureCount();
}
