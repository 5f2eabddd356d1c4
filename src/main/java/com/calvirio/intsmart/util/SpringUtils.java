/*
 * Stores the application context in a static field when Spring calls the setter on this bean, so
 * code outside the container can look up beans through the static getters.
 */
package com.calvirio.intsmart.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the Spring beans.
 */
@Component("springUtils")
public class SpringUtils implements ApplicationContextAware {

    /**
     * Null until Spring sets it; any getBean call before then throws NullPointerException.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        SpringUtils.applicationContext = context;
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }
}
