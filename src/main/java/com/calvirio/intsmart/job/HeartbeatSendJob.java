package com.calvirio.intsmart.job;

import com.calvirio.intsmart.centre.InitializeContext;

import java.text.SimpleDateFormat;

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

    private static final SimpleDateFormat requestTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    @Override
    public void execute(JobExecutionContext jobContext) throws JobExecutionException {



    }



}
