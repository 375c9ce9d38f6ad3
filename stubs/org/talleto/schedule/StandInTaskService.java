// Stand-in for the host server's task service: jobs run on a Quartz scheduler with the in-memory job store.
package org.talleto.schedule;

import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import jakarta.annotation.PreDestroy;

import lombok.SneakyThrows;

import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.stereotype.Component;

/**
 * A task becomes a job in the group named after its job class, keyed by the returned token.
 */
@Component
public class StandInTaskService implements TaskService {

    private final Scheduler scheduler;

    @SneakyThrows
    public StandInTaskService() {
        Properties properties = new Properties();
        properties.setProperty("org.quartz.scheduler.instanceName", "stand-in-" + UUID.randomUUID());
        properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        properties.setProperty("org.quartz.threadPool.threadCount", "4");
        properties.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
        properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        scheduler = new StdSchedulerFactory(properties).getScheduler();
        scheduler.start();
    }

    @Override
    @SneakyThrows
    public String startTask(Task task, boolean waitForRunning) {
        String token = UUID.randomUUID().toString();
        SimpleScheduleBuilder schedule = SimpleScheduleBuilder.simpleSchedule();
        if (task.isRepeating()) {
            schedule.withIntervalInMilliseconds(task.getInterval()).repeatForever();
        }
        scheduler.scheduleJob(
                JobBuilder.newJob(task.getType()).withIdentity(token, task.getType().getName())
                        .withDescription(task.getDescription()).build(),
                TriggerBuilder.newTrigger().startAt(new Date(System.currentTimeMillis() + task.getInitialDelay()))
                        .withSchedule(schedule).build());
        return token;
    }

    /**
     * With wait, returns only once no job of the class is running any more.
     */
    @Override
    @SneakyThrows
    public void cancelTasks(Class<? extends QuartzCommand> type, boolean wait) {
        scheduler.deleteJobs(scheduler.getJobKeys(GroupMatcher.jobGroupEquals(type.getName())).stream().toList());
        while (wait && scheduler.getCurrentlyExecutingJobs().stream()
                .anyMatch(job -> job.getJobDetail().getJobClass() == type)) {
            Thread.sleep(10);
        }
    }

    @PreDestroy
    @SneakyThrows
    public void shutdown() {
        scheduler.shutdown(true);
    }
}
