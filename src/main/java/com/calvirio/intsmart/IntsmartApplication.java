/*
 * Holds component and MyBatis mapper scan settings that cover both the com.calvirio.intsmart and
 * com.calvirio.cdi packages, plus static launcher methods that mirror Bootstrap's. Every start
 * path runs SpringApplication with Bootstrap.class as the primary source rather than this class,
 * then calls Version.printVersion. A startup exception is logged and ends the JVM with status -1.
 * The static stop, stop(String[]) and destroy each log and call System.exit(0), and init does
 * nothing.
 */
package com.calvirio.intsmart;

import com.calvirio.intsmart.util.Version;

import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
@ComponentScan({"com.calvirio.intsmart", "com.calvirio.cdi"})
@MapperScan({"com.calvirio.intsmart.mapper", "com.calvirio.cdi.dao"})
public class IntsmartApplication {

    private static final Logger log = LogManager.getLogger(IntsmartApplication.class);


    public static void main(String[] args) {
        try {
            SpringApplication.run(Bootstrap.class, args);
            Version.printVersion();
        } catch (Exception e) {
            log.error("Integration Paltform Initialize Failed ", e);
            // Exiting with -1 makes the failure visible to the process launcher, instead of main
            // returning normally.
            System.exit(-1);
        }
    }


    /**
     * 初始化，无操作
     */
    public static void init(DaemonContext daemonContext) throws DaemonInitException, Exception {

    }

    /**
     * 启动方法
     */
    public static void start() {
        log.info("Integration Paltform Started");
        try {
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
        // Same as main, but logs the start message first; the arguments go to Spring unchanged.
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
     * 停止方法
     */
    public static void stop() {
        log.info("Integration Paltform Stoped");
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
     * 销毁方法
     */
    public static void destroy() {
        log.info("Integration Paltform Destroyed");
        System.exit(0);
    }
}
