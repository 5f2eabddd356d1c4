/*
 * Quartz job listener that logs each job's key before the job runs, when a trigger veto stops it,
 * and after it runs. When the job threw, it adds an error line with the exception's message.
 */
package com.calvirio.intsmart.job.jobListener;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientIntegrationJobListener implements JobListener {
    private static final Logger log = LoggerFactory.getLogger(ClientIntegrationJobListener.class);


    @Override
    public String getName() {
        // Quartz keys registered listeners by this name.
        return "ClientIntegrationJobListener";
    }

    //调度器调用任务之前调用
    @Override
    public void jobToBeExecuted(JobExecutionContext jobExecutionContext) {
        log.info("Job [{}] is about to be executed", jobExecutionContext.getJobDetail().getKey());
    }

    //Scheduler在准备执行时发生了一个Job被否决
    @Override
    public void jobExecutionVetoed(JobExecutionContext jobExecutionContext) {
        log.info("Job [{}] execution was vetoed", jobExecutionContext.getJobDetail().getKey());
    }


    @Override
    public void jobWasExecuted(JobExecutionContext jobExecutionContext, JobExecutionException jobException) {


        log.info("Job [{}] has been executed", jobExecutionContext.getJobDetail().getKey());
        // jobException is null when the job finished without throwing.
        if (jobException != null) {
            log.error("Job [{}] encountered an error: {}", jobExecutionContext.getJobDetail().getKey(), jobException.getMessage());
        }

    }
}
