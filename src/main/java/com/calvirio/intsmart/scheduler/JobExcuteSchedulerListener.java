/*
 * Starts the application's Quartz jobs once the Spring context is refreshed, and supplies the
 * SchedulerFactoryBean they run on.
 */
package com.calvirio.intsmart.scheduler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

@Configuration
public class JobExcuteSchedulerListener implements ApplicationListener<ContextRefreshedEvent> {
    private static final Logger log = LogManager.getLogger(JobExcuteSchedulerListener.class);
    @Autowired
    private JobExcuteScheduler jobExcuteScheduler;

    @Autowired
    private JobFactory jobFactory;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        try {
            // A SchedulerException is logged and not rethrown, so startup goes on; jobs scheduled
            // before the failure stay registered.
            jobExcuteScheduler.scheduleJobs();
        } catch (SchedulerException e) {
            log.error("Job schedule initialize with an error: " + e);
        }
    }

    @Bean
    public SchedulerFactoryBean schedulerFactoryBean() {
        SchedulerFactoryBean schedulerFactoryBean = new SchedulerFactoryBean();
        // Jobs that the factory bean registers replace existing ones with the same keys, and
        // Quartz creates job instances through the injected JobFactory.
        schedulerFactoryBean.setOverwriteExistingJobs(true);
        schedulerFactoryBean.setJobFactory(jobFactory);
        return schedulerFactoryBean;
    }

}
