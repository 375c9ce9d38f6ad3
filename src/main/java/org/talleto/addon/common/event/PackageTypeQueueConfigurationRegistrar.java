/*
 * Builds one incremental-indexing queue configuration for a package type on local repositories and
 * turns each batch of file events into index events for subclasses. The queue filter drops repo
 * removals, folders, property changes and locally generated files. Accepted events are mapped to
 * the subclass factory for their type, collected into a set and passed to handleIndexEvents. Each
 * trigger runs with this queue's custom executor set.
 */
package org.talleto.addon.common.event;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.async.AsyncCustomExecutorInfo;
import org.talleto.async.CustomExecutor;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoType;
import org.talleto.event.EventHintType;
import org.talleto.event.EventType;
import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueConfigurationRegistrar;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueEvent;
import org.talleto.event.queue.QueueReductionBehaviours;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.local.IsLocalGenerated;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.jalrenor.repomd.IndexEvent;

@Slf4j
@Deprecated
public abstract class PackageTypeQueueConfigurationRegistrar implements QueueConfigurationRegistrar {

    /**
     * Built once in the constructor and returned for every repo key, so all local repos of this
     * package type share these settings.
     */
    private final QueueConfiguration configuration;
    private final PackageType packageType;
    private final IsLocalGenerated localGeneratedChecker;

    protected PackageTypeQueueConfigurationRegistrar(PackageType packageType, String fileSuffix,
            String workQueueName, int maxWorkQueueWorkers,
            @Nonnull IsLocalGenerated localGeneratedChecker) {
        this.packageType = packageType;
        this.localGeneratedChecker = localGeneratedChecker;

        // The key function ignores its input and always yields workQueueName, and the worker count
        // is fixed at maxWorkQueueWorkers. The executor bean is looked up from the context here,
        // so the context must be available when a subclass is constructed.
        AsyncCustomExecutorInfo customExecutor = AsyncCustomExecutorInfo.builder()
                .customKey((unused) -> workQueueName)
                .workQueueWorkers(() -> maxWorkQueueWorkers)
                .executor(ContextHelper.get().beanForType(CachedThreadPoolTaskExecutor.class))
                .build();

        // A package type named X gets a queue named X_incremental_indexing. The implementor drops
        // the queue key and forwards only the events.
        configuration = QueueConfiguration.builder()
                .name(packageType.name() + "_incremental_indexing")
                .cursorType(QueueCursorType.INCREMENTAL_INDEX)
                .reductionBehaviours(QueueReductionBehaviours.IncrementalIndex)
                .filter(this::eventFilter)
                .fileSuffix(fileSuffix)
                .enableErrorSupport(false)
                .implementor((events, key) -> handleEvents(events))
                .triggerDecorator(runnable -> () -> {
                    // The custom executor is set just before the run, and the finally block clears
                    // it even if the run throws.
                    try {
                        CustomExecutor.set(customExecutor);
                        runnable.run();
                    } finally {
                        CustomExecutor.clear();
                    }
                })
                .resetEventMarkerOnCreation(true)
                .build();
    }

    @Override
    public List<QueueConfiguration> getConfigurations(String repoKey) {
        return List.of(configuration);
    }


    @Override
    public Set<RepoType> getRepoTypes() {
        return Set.of(RepoType.LOCAL);
    }

    public PackageType getPackageType() {
        return packageType;
    }

    /**
     * Returns true to keep an event. The event must not carry the RemoveRepo hint, must point at a
     * file rather than a folder, must not be a props change, and must not be reported as locally
     * generated by the checker. The descriptor RepoType here comes from the package type name and
     * is a different type from the one in getRepoTypes.
     */
    protected boolean eventFilter(QueueEvent queueEvent) {
        RepoPath repoPath = RepoPathFactory.create(queueEvent.getPath());
        return !EventHintType.contains(queueEvent.getHints(), EventHintType.RemoveRepo) &&
                !repoPath.isFolder() &&
                !queueEvent.getType().equals(EventType.props) &&
                !localGeneratedChecker.isLocalGenerated(org.talleto.descriptor.repo.RepoType.fromType(packageType.name()),
                        repoPath.getRepoKey(), repoPath.getPath());
    }

    /**
     * Exceptions from building or handling index events are logged and swallowed, so a failed
     * batch is not rethrown to the queue. Null results are skipped, duplicates collapse by
     * IndexEvent equality, and handleIndexEvents never receives an empty set.
     */
    private void handleEvents(List<? extends QueueEvent> queueEvents) {
        try {
            Set<IndexEvent> indexEvents = new HashSet<>();
            for (QueueEvent event : queueEvents) {
                IndexEvent indexEvent = createIndexEvent(event);
                if (indexEvent != null) {
                    indexEvents.add(indexEvent);
                }
            }
            if (indexEvents.isEmpty()) {
                return;
            }
            handleIndexEvents(indexEvents);
        } catch (Exception e) {
            log.error("Caught an unexpected exception while handling {} events: {}", packageType, e.getMessage(), e);
        }
    }

    /**
     * Any event type other than update, create or delete yields null; props events have already
     * been removed by the filter.
     */
    @Nullable
    private IndexEvent createIndexEvent(QueueEvent event) {
        IndexEvent indexEvent = null;
        switch (event.getType()) {
            case update:
                log.debug("Handle update event on {} with hints: {}", event.getPath(), event.getHints());
                indexEvent = createUpdateIndexEvent(event);
                break;
            case create:
                log.debug("Handle create event on {} with hints: {}", event.getPath(), event.getHints());
                indexEvent = createAddIndexEvent(event);
                break;
            case delete:
                log.debug("Handle delete event on {} with hints: {}", event.getPath(), event.getHints());
                indexEvent = createRemoveIndexEvent(event);
                break;
        }
        return indexEvent;
    }

    @Nullable
    protected abstract IndexEvent createAddIndexEvent(QueueEvent event);

    @Nullable
    protected abstract IndexEvent createRemoveIndexEvent(QueueEvent event);

    @Nullable
    protected abstract IndexEvent createUpdateIndexEvent(QueueEvent event);

    /**
     * Called at most once per batch, always with a non-empty set.
     */
    protected abstract void handleIndexEvents(@Nonnull Set<? extends IndexEvent> events);
}
