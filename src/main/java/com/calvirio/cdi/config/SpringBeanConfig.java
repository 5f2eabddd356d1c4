/*
 * Declares the thread pool the database tasks run on, sized by the property handler.ThreadNum.
 */
package com.calvirio.cdi.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Beans of the integration core.
 */
@Configuration
public class SpringBeanConfig {

    /**
     * Defaults to 8 when handler.ThreadNum is unset, and is used as both the core and the max size
     * of the pool.
     */
    @Value("${handler.ThreadNum:8}")
    private int threadNum;

    /**
     * The pool in which the database tasks query each store.
     */
    @Bean("databasePoolExecutor")
    public ThreadPoolTaskExecutor databasePoolExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Core and max are equal, so the pool keeps a fixed thread count, and tasks beyond it wait
        // in the executor's queue instead of growing the pool.
        executor.setCorePoolSize(threadNum);
        executor.setMaxPoolSize(threadNum);
        executor.setThreadNamePrefix("databasePool-");
        return executor;
    }
}
