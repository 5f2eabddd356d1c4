/*
 * Spring component that writes one banner line to the log when Spring Boot publishes
 * ApplicationReadyEvent, which comes after startup, including application runners, has finished.
 */
package com.calvirio.intsmart.listener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ApplicationReadyEventListener implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger log = LogManager.getLogger(ApplicationReadyEventListener.class);


    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        log.info("=============================ApplicationReadyEventListener====================================");
    }
}
