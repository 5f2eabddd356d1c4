/*
 * Starts the Spring Boot application with scheduling enabled, either from main or through the
 * Apache Commons Daemon lifecycle this class implements. main and both start variants run
 * SpringApplication with this class as the source, and they call Version.printVersion only after
 * run returns. Any startup exception is logged and the JVM exits with status -1. init does
 * nothing, while stop, destroy and the static stop all end the JVM with System.exit(0).
 */
package com.calvirio.intsmart;

import com.calvirio.intsmart.util.Version;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
public class Bootstrap implements Daemon {

    private static final Logger log = LogManager.getLogger(Bootstrap.class);


    /**
     * 启动入口
     */
    public static void main(String[] args) {
        try {
            SpringApplication.run(Bootstrap.class, args);
            Version.printVersion();
        } catch (Exception e) {
            log.error("Integration Paltform Initialize Failed ", e);
            // Ends the JVM instead of returning, so whatever launched the process sees a non-zero
            // exit status.
            System.exit(-1);
        }
    }

    /**
     * 守护进程初始化，无操作
     */
    @Override
    public void init(DaemonContext daemonContext) throws DaemonInitException, Exception {

    }

    /**
     * 守护进程启动
     */
    @Override
    public void start() {
        log.info("Integration Paltform Started");
        try {
            // Unlike main, this passes Spring no argument list, so no command-line arguments reach
            // Spring here.
            SpringApplication.run(Bootstrap.class);
            Version.printVersion();
        } catch (Exception e) {
            log.error("Integration Paltform Start Failed ", e);
            System.exit(-1);
        }

    }

    /**
     * 带参数的启动方法
     */
    public static void start(String[] args) {
        log.info("Integration Paltform Started");
        try {
            SpringApplication.run(Bootstrap.class, args);
            Version.printVersion();
        } catch (Exception e) {
            log.error("Integration Paltform Start Failed ", e);
            System.exit(-1);
        }

    }

    /**
     * 守护进程停止
     */
    @Override
    public void stop() {
        log.info("Integration Paltform Stoped");
        // System.exit runs the JVM shutdown hooks, and Spring Boot closes the running context
        // through one of them; nothing here closes the context directly.
        System.exit(0);
    }

    /**
     * 带参数的停止方法
     */
    public static void stop(String[] args) {
        log.info("Integration Paltform Stoped");
        System.exit(0);
    }

    /**
     * 守护进程销毁
     */
    @Override
    public void destroy() {
        log.info("Integration Paltform Destroyed");
        System.exit(0);
    }

}
