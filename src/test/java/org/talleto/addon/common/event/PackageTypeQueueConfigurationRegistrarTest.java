package org.talleto.addon.common.event;

import static org.junit.jupiter.api.Assertions.*;
import static org.talleto.event.EventType.*;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jalrenor.repomd.IndexEvent;
import org.junit.jupiter.api.Test;
import org.talleto.async.AsyncCustomExecutorInfo;
import org.talleto.async.CustomExecutor;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoType;
import org.talleto.event.EventHintType;
import org.talleto.event.EventType;
import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueEvent;
import org.talleto.event.queue.StandInEventQueue;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.spring.StandInHost;

class PackageTypeQueueConfigurationRegistrarTest {

    static class NpmRegistrar extends PackageTypeQueueConfigurationRegistrar {
        final List<Set<? extends IndexEvent>> batches = new ArrayList<>();
        AsyncCustomExecutorInfo executorInfo;

        NpmRegistrar() {
            // Passes the executor key npm-queue, a worker limit of 3, and a filter that is true
            // for paths under generated/. The delivery below shows that such paths produce no
            // index event.
            super(PackageType.NPM, null, "npm-queue", 3, (type, repoKey, path) -> path.startsWith("generated/"));
        }

        protected IndexEvent createAddIndexEvent(QueueEvent event) {
            return indexEvent(IndexEvent.Type.ADD, event);
        }

        protected IndexEvent createRemoveIndexEvent(QueueEvent event) {
            return indexEvent(IndexEvent.Type.REMOVE, event);
        }

        protected IndexEvent createUpdateIndexEvent(QueueEvent event) {
            return event.getPath().contains("skip") ? null : indexEvent(IndexEvent.Type.UPDATE, event);
        }

        private IndexEvent indexEvent(IndexEvent.Type type, QueueEvent event) {
            // Splits only at the first slash, so npm-local/c.tgz gives repository npm-local and
            // path c.tgz, and deeper paths keep their inner slashes.
            String[] path = event.getPath().split("/", 2);
            return new IndexEvent(type, path[0], path[1]);
        }

        protected void handleIndexEvents(@Nonnull Set<? extends IndexEvent> events) {
            // Captures the executor info current on the handling thread so the test can inspect it
            // after delivery.
            executorInfo = CustomExecutor.get();
            batches.add(events);
        }
    }

    private final StandInEventQueue queue = StandInHost.get().getBean(StandInEventQueue.class);

    private static QueueEvent event(String path, EventType type) {
        return new QueueEvent(path, type);
    }

    @Test
    void turnsQueueEventsIntoIndexEvents() {
        NpmRegistrar registrar = new NpmRegistrar();
        QueueConfiguration configuration = registrar.getConfigurations("npm-local").get(0);
        assertEquals("NPM_incremental_indexing", configuration.getName());
        assertEquals(Set.of(RepoType.LOCAL), registrar.getRepoTypes());
        // Of these nine events only three survive: the two creates of a.tgz become one ADD in the
        // set, b.tgz becomes a REMOVE, and c.tgz an UPDATE. skip.tgz maps to null. The props
        // event, the dir/ folder, the generated/ path and the delete hinted as RemoveRepo add
        // nothing.
        queue.deliver(configuration, List.of(event("npm-local/a.tgz", create), event("npm-local/a.tgz", create),
                event("npm-local/b.tgz", delete), event("npm-local/c.tgz", update), event("npm-local/skip.tgz", update),
                event("npm-local/a.tgz", props), event("npm-local/dir/", create),
                event("npm-local/generated/d.tgz", create),
                new QueueEvent("npm-local/e.tgz", delete, EventHintType.of(EventHintType.RemoveRepo))));
        assertEquals(List.of(Set.of(new IndexEvent(IndexEvent.Type.ADD, "npm-local", "a.tgz"),
                new IndexEvent(IndexEvent.Type.REMOVE, "npm-local", "b.tgz"),
                new IndexEvent(IndexEvent.Type.UPDATE, "npm-local", "c.tgz"))), registrar.batches);
        assertEquals("npm-queue", registrar.executorInfo.keyFor("any"));
        assertEquals(3, registrar.executorInfo.getMaxWorkers());
        assertSame(StandInHost.get().getBean(CachedThreadPoolTaskExecutor.class), registrar.executorInfo.getExecutor());
        // Once handling is done, no executor info is left set on the test thread.
        assertNull(CustomExecutor.get());

        // A batch in which every event maps to null is not passed to handleIndexEvents, so the
        // batch count stays at one.
        queue.deliver(configuration, List.of(event("npm-local/skip.tgz", update)));
        assertEquals(1, registrar.batches.size());
    }
}
