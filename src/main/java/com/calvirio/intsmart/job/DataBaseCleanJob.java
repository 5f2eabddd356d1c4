/*
 * Quartz job that deletes old integration history rows. Each run reads the data-file keeping days
 * from the server context, passes them to the store service's delete-by-day call and logs how many
 * rows were removed.
 */
package com.calvirio.intsmart.job;

import com.calvirio.cdi.service.StoreService;
import com.calvirio.intsmart.centre.InitializeContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

public class DataBaseCleanJob implements Job {

    private static final Logger log = LogManager.getLogger(DataBaseCleanJob.class);

    @Autowired
    private InitializeContext initializeContext;

    private int keepingDays;

    @Autowired
    private StoreService storeService;
    private int num;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        keepingDays = initializeContext.getServerContext().getCdiSystem().getDataFileKeepingDays();
        // The store service from the initialize context replaces the injected one before use, so
        // the context's instance does the delete.
        storeService = initializeContext.getStoreService();
        log.info("===========================CLEANING DATABASE================================");
        num = storeService.deleteByDay(keepingDays);
        log.info("clean table integration_history finished , total {} records were deleted", num);
        log.info("===========================CLEANED FINISHED=================================");
    }


}
