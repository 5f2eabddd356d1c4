/*
 * Quartz job that sends a heartbeat for one task. It takes the task name from the job key and
 * builds an ordered JSON body with the task name, core version and request time. It posts that
 * body to the task's first integration URL plus "/heartbeat" and logs either the reply or the
 * failure.
 */
package com.calvirio.intsmart.job;

import com.alibaba.fastjson.JSONObject;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.util.PrismartSender;
import com.calvirio.intsmart.util.Version;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 心跳消息定时任务
 **/
@DisallowConcurrentExecution
public class HeartbeatSendJob implements Job {
    private static final Logger log = LogManager.getLogger(HeartbeatSendJob.class);
    private String serverURL;
    private String version;

    @Autowired
    InitializeContext initializeContext;

    @Autowired
    PrismartSender prismartSender;

    private static final SimpleDateFormat requestTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    @Override
    public void execute(JobExecutionContext jobContext) throws JobExecutionException {
        String jobName = jobContext.getJobDetail().getKey().getName();
        // Keeps everything after the first '-', e.g. "heartbeat-taskA" gives "taskA". With no '-',
        // indexOf returns -1 and the whole name is kept.
        String taskName = jobName.substring(jobName.indexOf('-') + 1);
        serverURL = initializeContext.getServerContext().getTaskMap().get(taskName).getServerUrls().get(0).getIntegrationUrl() + "/heartbeat";
        version = new Version().getVersionByCore();
        JSONObject heartbeat = new JSONObject(true);
        heartbeat.put("taskName", taskName);
        heartbeat.put("version", version);
        // The shared static SimpleDateFormat isn't thread-safe, so formatting holds a lock on it.
        synchronized (requestTimeFormat) {
            heartbeat.put("requestTime", requestTimeFormat.format(new Date()));
        }
        // Send failures are logged and swallowed. Failures in the lookups above happen outside
        // this try and propagate out of execute.
        try {
            log.info("Task {} heartbeat to {} : {}", taskName, serverURL, prismartSender.sendPrismart(serverURL, "", heartbeat.toJSONString()));
        } catch (Exception e) {
            log.error("Task {} heartbeat to {} failed : {}", taskName, serverURL, e.getMessage(), e);
        }
    }



}
