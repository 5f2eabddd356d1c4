/*
 * Quartz job that reads "taskName" from its job data map and has the client handler executor push
 * everything for that task. The annotation keeps runs of the same job detail from overlapping.
 */
package com.calvirio.intsmart.job;

import com.calvirio.intsmart.executor.ClientHandlerExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

@DisallowConcurrentExecution
public class ClientIntegrationJob  implements Job {
    private static final Logger log = LogManager.getLogger(ClientIntegrationJob.class);

    @Autowired
    ClientHandlerExecutor clientHandlerExecutor;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // If the "taskName" entry is missing, get returns null and toString throws.
        String taskName = context.getJobDetail().getJobDataMap().get("taskName").toString();
        clientHandlerExecutor.pushAll(taskName);
    }
}
