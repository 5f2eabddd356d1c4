/*
 * Registers and controls Quartz jobs for data integration, heartbeat sending and periodic cleanup.
 * scheduleJobs runs at startup: it stores the Spring-built scheduler in the static scheduler
 * field, schedules a one-off and a recurring heartbeat for each task that has one, schedules the
 * two cleanup jobs, and starts a cron integration job for each enabled, not yet scheduled task
 * whose mode is not SERVER_HTTP. Every other method is static and works through that field, so
 * scheduleJobs must have run first. Jobs and triggers are found again by fixed names built from
 * the task name, so creating, rescheduling, querying and deleting must all use the same naming
 * scheme.
 */
package com.calvirio.intsmart.scheduler;

import com.calvirio.cdi.core.CdiMode;
import com.calvirio.cdi.core.IntegrationMode;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.enums.TaskStatusEnum;
import com.calvirio.intsmart.job.ClientIntegrationJob;
import com.calvirio.intsmart.job.DataBaseCleanJob;
import com.calvirio.intsmart.job.DataCleanerJob;
import com.calvirio.intsmart.job.HeartbeatSendJob;
import com.calvirio.intsmart.util.CleanUtil;
import com.calvirio.intsmart.util.CronUtil;

import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Component;

@Component
public class JobExcuteScheduler {
    private static final Logger log = LogManager.getLogger(JobExcuteScheduler.class);

    @Autowired
    SchedulerFactoryBean schedulerFactoryBean;

    @Autowired
    InitializeContext initializeContext;

    /**
     * Set by scheduleJobs and used by every static method below; it is null until then, and being
     * public it can also be reached directly by other classes.
     */
    public static Scheduler scheduler;

    public void scheduleJobs() throws SchedulerException {
        scheduler = schedulerFactoryBean.getScheduler();

        for (CdiProperties.Task task : initializeContext.getServerContext().getTask()) {
            // A heartbeat send time of "0" turns heartbeats off for that task; otherwise one run
            // fires 15 seconds later and a recurring cron job follows. equals is called on the
            // value, so it must not be null.
            if (!task.getHeartBeatSendTime().equals("0")) {
                JobExcuteScheduler.runHeartbeatSendJobForOnce(task.getTaskName());
                JobExcuteScheduler.initHeartbeatSendJob(task.getTaskName(), CronUtil.getCron(task.getHeartBeatSendTime(), null, null));
            }
        }

        // 缓存清理任务
        JobExcuteScheduler.startCacheCleanerJob();
        // Passed to initClientIntegrationJob, which hands it to CleanUtil.cleanDir for FIRSTFULL
        // tasks.
        String rootDir = initializeContext.getServerContext().getRootDir().getAbsolutePath();

        // 数据库清理任务
        JobExcuteScheduler.startDataBaseCleanJob();

        // 数据传输任务启动
        for (CdiProperties.Task task : initializeContext.getServerContext().getTask()) {
            // getTriggerState reports NONE when no trigger exists under the key, so this starts
            // only tasks that have no integration trigger yet, have integrationStatus set and
            // whose mode is not SERVER_HTTP.
            if (TaskStatusEnum.STATE_NONE.getName().equalsIgnoreCase(JobExcuteScheduler.getClientIntegrationJobStatus(task.getTaskName())) &&
                    task.isIntegrationStatus() &&
                    !IntegrationMode.SERVER_HTTP.getName().equals(task.getIntegrationMode())
            ) {
                // Day tasks get a cron from the execute cycle alone; any other value also passes
                // the start and end integration times to CronUtil.getCron.
                if (task.getDayOrCycle().equals("day")) {
                    log.info("-------------------[ Task {} auto start integration , the cron is {} ]", task.getTaskName(), task.getStartIntegrationTime());
                    JobExcuteScheduler.initClientIntegrationJob(task.getTaskName(), task.getDayOrCycle(), CronUtil.getCron(task.getExecuteCycle(), null, null), task.getCdiMode(), task.getStores(), rootDir);
                } else {
                    JobExcuteScheduler.initClientIntegrationJob(task.getTaskName(), task.getDayOrCycle(), CronUtil.getCron(task.getExecuteCycle(), task.getStartIntegrationTime(), task.getEndIntegrationTime()), task.getCdiMode(), task.getStores(), rootDir);
                }
            }
        }
    }

    /*---------------------------------------- integration task ----------------------------------------*/
    /**
     * Integration job
     *
     * @param taskName task name
     * @param dayOrCycle day | cycle
     * @param time job execute cron
     */
    public static void initClientIntegrationJob(String taskName, String dayOrCycle, String time, String cdiMode, List<CdiProperties.Store> stores, String rootDir) throws SchedulerException {
        // For FIRSTFULL mode the task's stores go to CleanUtil.cleanDir before any scheduling, on
        // every call, including calls that only reschedule an existing trigger.
        if(cdiMode.equals(CdiMode.FIRSTFULL.getName())){
            CleanUtil.cleanDir(taskName, stores, rootDir);
        }

        // Job and trigger share group integrationGroup, named initClientIntegrationJob-<task> and
        // initClientIntegrationJobTrigger-<task>; the other integration methods rebuild these
        // names to find them.
        TriggerKey triggerKey = TriggerKey.triggerKey("initClientIntegrationJobTrigger-" + taskName, "integrationGroup");

        // Both branches take the same steps; the day or cycle difference is already in the cron
        // passed as time.
        if ("day".equals(dayOrCycle)) {
            CronTrigger trigger = (CronTrigger) scheduler.getTrigger(triggerKey);
            // No trigger yet: create the job with the task name in its data map and schedule it
            // under a new cron trigger. cronSchedule throws a runtime exception for an invalid
            // expression before anything is scheduled.
            if (null == trigger) {
                JobDetail jobDetail = JobBuilder.newJob(ClientIntegrationJob.class)
                        .withIdentity("initClientIntegrationJob-" + taskName, "integrationGroup")
                        .build();

                jobDetail.getJobDataMap().put("taskName", taskName);

                CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(time);
                CronTrigger cronTrigger = TriggerBuilder.newTrigger()
                        .withIdentity("initClientIntegrationJobTrigger-" + taskName, "integrationGroup")
                        .withSchedule(scheduleBuilder)
                        .build();

                scheduler.scheduleJob(jobDetail, cronTrigger);
            } else {
                CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(time);
                // The existing trigger is rebuilt from its own builder, which keeps its job key,
                // with only the schedule swapped; rescheduleJob then replaces it under the same
                // key.
                trigger = trigger.getTriggerBuilder().withIdentity(triggerKey).withSchedule(scheduleBuilder).build();

                scheduler.rescheduleJob(triggerKey, trigger);
            }
        } else {
            CronTrigger trigger = (CronTrigger) scheduler.getTrigger(triggerKey);
            if (null == trigger) {

                CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(time);
                JobDetail jobDetail = JobBuilder.newJob(ClientIntegrationJob.class)
                        .withIdentity("initClientIntegrationJob-" + taskName, "integrationGroup")
                        .build();

                jobDetail.getJobDataMap().put("taskName", taskName);
                CronTrigger cronTrigger = TriggerBuilder.newTrigger()
                        .withIdentity("initClientIntegrationJobTrigger-" + taskName, "integrationGroup")
                        .withSchedule(scheduleBuilder)
                        .build();

                scheduler.scheduleJob(jobDetail, cronTrigger);
            } else {
                CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(time);
                trigger = trigger.getTriggerBuilder().withIdentity(triggerKey).withSchedule(scheduleBuilder).build();

                scheduler.rescheduleJob(triggerKey, trigger);
            }
        }

        log.info("-------------------[Start Integration Task [{}]]-------------------", taskName);
    }

    /**
     * Client single execution, which can be scheduled immediately, cannot be modified, and cannot be suspended
     *
     * @param taskName task name
     */
    public static void initClientSingleExecutionJob(String taskName, String cdiMode, List<CdiProperties.Store> stores, String rootDir) throws SchedulerException {
        // Refuses while any trigger, cron or one-off, exists for this task, and checks before
        // cleaning so a refused call leaves the directories untouched.
        TriggerKey triggerKey = TriggerKey.triggerKey("initClientIntegrationJobTrigger-" + taskName, "integrationGroup");
        Trigger trigger = scheduler.getTrigger(triggerKey);
        if (null != trigger) {
            log.warn("Integration Task [{}] has already been scheduled by another thread, and cannot be rescheduled", taskName);
            throw new SchedulerException(String.format("Integration Task %s has already been scheduled by another thread, and cannot be rescheduled", taskName));
        }

        if(cdiMode.equals(CdiMode.FIRSTFULL.getName())){
            CleanUtil.cleanDir(taskName, stores, rootDir);
        }

        JobDetail jobDetail = JobBuilder.newJob(ClientIntegrationJob.class)
                .withIdentity("initClientIntegrationJob-" + taskName , "integrationGroup")
                .build();

        jobDetail.getJobDataMap().put("taskName", taskName);
        // Fires immediately and once (repeat count 0); Quartz removes a finished non-durable job
        // with its trigger, after which the task can be scheduled again.
        trigger = TriggerBuilder.newTrigger()
                .withIdentity("initClientIntegrationJobTrigger-" + taskName , "integrationGroup")
                .startNow()
                .withSchedule(SimpleScheduleBuilder.simpleSchedule().withRepeatCount(0))
                .build();

        scheduler.scheduleJob(jobDetail, trigger);

        log.info("-------------------[Start Integration Task [{}] Single Execution]-------------------", taskName);
    }

    /**
     * Data Integration Quartz Job Status
     *
     * return [NONE: 无，NORMAL: 正常，PAUSED: 暂停，COMPLETE: 完成，ERROR: 错误，BLOCKED: 阻塞]
     */
    public static String getClientIntegrationJobStatus(String taskName) throws SchedulerException {
        TriggerKey triggerKey = TriggerKey.triggerKey("initClientIntegrationJobTrigger-" + taskName, "integrationGroup");
        // Returns the Quartz TriggerState name, so NONE means no trigger under this key.
        return scheduler.getTriggerState(triggerKey).name();
    }

    /**
     * Pause integration job (Cannot pause a single task)
     */
    public static void pauseClientIntegrationJob() throws SchedulerException {
        // Pauses every job in integrationGroup at once, so all tasks' integration jobs stop
        // together until resumeClientIntegrationJob.
        scheduler.pauseJobs(GroupMatcher.jobGroupEquals("integrationGroup"));
    }

    /**
     * Resume integration job (Cannot resume a single task)
     */
    public static void resumeClientIntegrationJob() throws SchedulerException {
        scheduler.resumeJobs(GroupMatcher.jobGroupEquals("integrationGroup"));
    }

    /**
     * Delete integration job by jobName
     *
     * @param taskName task name
     */
    public static boolean stopClientIntegrationJob(String taskName) throws SchedulerException {
        log.info("------------------- [ Stop Integration Task [{}] ] -------------------",taskName);
        // Deleting the job also removes its triggers, so getClientIntegrationJobStatus then
        // returns NONE; returns false if no such job existed.
        return scheduler.deleteJob(JobKey.jobKey("initClientIntegrationJob-"+ taskName,"integrationGroup"));
    }

    /*---------------------------------------- Task Control ----------------------------------------*/

    /**
     * Log cache clear, runs every six hours
     */
    public static void startCacheCleanerJob() throws SchedulerException {
        JobDetail jobDetail = JobBuilder.newJob(DataCleanerJob.class)
                .withIdentity("dataCleanerJob" , "cleanerGroup")
                .build();

        // Fires at second 0, minute 0 of hours 0, 6, 12 and 18 each day.
        CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule("0 0 0,6,12,18 * * ? ");
        CronTrigger cronTrigger = TriggerBuilder.newTrigger()
                .withIdentity("dataCleanerJobTrigger","cleanerGroup")
                .withSchedule(scheduleBuilder)
                .build();

        // Job and trigger names are fixed, so scheduling them a second time on the same scheduler
        // throws ObjectAlreadyExistsException.
        scheduler.scheduleJob(jobDetail, cronTrigger);
    }

    /**
     * Database clean, runs every six hours
     */
    public static void startDataBaseCleanJob() throws SchedulerException {
        JobDetail jobDetail = JobBuilder.newJob(DataBaseCleanJob.class)
                .withIdentity("databaseCleanJob" , "databaseCleanerGroup")
                .build();

        // Same four-times-daily schedule as the cache cleaner; job and trigger share the name
        // databaseCleanJob, which Quartz allows because job keys and trigger keys are kept apart.
        CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule("0 0 0,6,12,18 * * ? ");
        CronTrigger cronTrigger = TriggerBuilder.newTrigger()
                .withIdentity("databaseCleanJob","databaseCleanerGroup")
                .withSchedule(scheduleBuilder)
                .build();

        scheduler.scheduleJob(jobDetail, cronTrigger);
    }

    /**
     * run heartbeat send job for once
     */
    public static void runHeartbeatSendJobForOnce(String taskName) throws SchedulerException {
        // 15 seconds later
        JobDetail jobDetail = JobBuilder.newJob(HeartbeatSendJob.class)
                .withIdentity("runHeartbeatSendJobForOnce-" + taskName , "heartbeatGroup")
                .build();

        // Starts 15000 ms after now and repeats 0 times, so one heartbeat is sent about 15 seconds
        // after scheduling; the names include the task, giving one such job per task.
        SimpleTrigger simpleTrigger = TriggerBuilder.newTrigger()
                .withIdentity("runHeartbeatSendJobForOnceTrigger-" + taskName, "heartbeatGroup")
                .startAt(new Date(System.currentTimeMillis() + 15000))
                .withSchedule(SimpleScheduleBuilder.simpleSchedule().withRepeatCount(0)).build();

        scheduler.scheduleJob(jobDetail , simpleTrigger);
    }

    /*---------------------------------------- Heartbeat Task ----------------------------------------*/

    public static void initHeartbeatSendJob(String taskName, String cron) throws SchedulerException {
        // Per-task recurring heartbeat, named heartbeatSendJob-<task> with trigger
        // heartbeatSendJobTrigger-<task>.
        JobDetail jobDetail = JobBuilder.newJob(HeartbeatSendJob.class)
                .withIdentity("heartbeatSendJob-" + taskName, "heartbeatGroup")
                .build();

        CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(cron);
        CronTrigger cronTrigger = TriggerBuilder.newTrigger()
                .withIdentity("heartbeatSendJobTrigger-" + taskName, "heartbeatGroup")
                .withSchedule(scheduleBuilder)
                .build();

        scheduler.scheduleJob(jobDetail, cronTrigger);
    }

    /**
     * Heartbeat send job
     *
     * @param cron execute cron
     */
    public static void modifyHeartbeatSendJob(String cron) throws SchedulerException {
        // Targets the trigger named heartbeatSendJobTrigger with no task suffix, the one
        // startHeartbeatSendJob creates; rescheduleJob returns null and changes nothing when no
        // trigger has that key.
        TriggerKey triggerKey = TriggerKey.triggerKey("heartbeatSendJobTrigger", "heartbeatGroup");

        CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(cron);
        CronTrigger newTrigger = TriggerBuilder.newTrigger()
                .withIdentity("heartbeatSendJobTrigger", "heartbeatGroup")
                .withSchedule(scheduleBuilder)
                .build();

        scheduler.rescheduleJob(triggerKey, newTrigger);
    }

    /**
     * Heart Jump Task Quartz Job Status
     * return [NONE: 无，NORMAL: 正常，PAUSED: 暂停，COMPLETE: 完成，ERROR: 错误，BLOCKED: 阻塞]
     */
    public static String getHeartbeatSendJobStatus() throws SchedulerException {
        // Reports the state of the unsuffixed heartbeatSendJobTrigger, NONE if it does not exist.
        TriggerKey triggerKey = TriggerKey.triggerKey("heartbeatSendJobTrigger", "heartbeatGroup");
        return scheduler.getTriggerState(triggerKey).name();
    }

    /**
     * Pause the heartbeat task
     */
    public static void pauseHeartbeatSendJob() throws SchedulerException {
        // Pause, resume and delete here all address the unsuffixed heartbeatSendJob key that
        // startHeartbeatSendJob creates.
        scheduler.pauseJob(JobKey.jobKey("heartbeatSendJob","heartbeatGroup"));
    }

    /**
     * Resume the heartbeat task
     */
    public static void resumeHeartbeatSendJob() throws SchedulerException {
        scheduler.resumeJob(JobKey.jobKey("heartbeatSendJob","heartbeatGroup"));
    }

    /**
     * Delete the heartbeat task
     */
    public static boolean stopHeartbeatSendJob() throws SchedulerException {
        // Returns false if no job exists under that key.
        return scheduler.deleteJob(JobKey.jobKey("heartbeatSendJob", "heartbeatGroup"));
    }

    public static void startHeartbeatSendJob() throws SchedulerException {
        JobDetail jobDetail = JobBuilder.newJob(HeartbeatSendJob.class)
                .withIdentity("heartbeatSendJob","heartbeatGroup")
                .build();

        // Fires at second 0 of minutes 0 and 30 of every hour, so every 30 minutes.
        CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule("0 0/30 * * * ? *");
        CronTrigger cronTrigger = TriggerBuilder.newTrigger()
                .withIdentity("heartbeatSendJobTrigger","heartbeatGroup")
                .withSchedule(scheduleBuilder)
                .build();

        scheduler.scheduleJob(jobDetail, cronTrigger);
    }
}
