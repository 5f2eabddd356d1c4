/*
 * Spring configuration that builds a Druid pool bound from properties, then exposes a primary
 * routing DataSource whose targets are the shared static map in DynamicDataSource. Bean order
 * matters: the routing class reads the pool bean from the context when it loads, so that bean and
 * the context accessor must exist first.
 */
package com.calvirio.intsmart.model.database;

import com.alibaba.druid.spring.boot.autoconfigure.DruidDataSourceBuilder;
import com.calvirio.intsmart.configuration.DbProperties;
import com.calvirio.intsmart.enums.DbTypeEnum;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;

@Configuration
public class DataSourceConfig {

    @Autowired
    private Environment environment;

    @Autowired
    private DbProperties dbProperties;

    @Value("${cdi.switch}")
    private boolean cdiSwitch;

    /**
     * Runs once after injection and sets a JVM-wide system property, so it affects every Druid
     * pool created afterwards in this process.
     */
    @PostConstruct
    public void init() {
        // druid 检测 MySQL 连接时不使用 ping 方法
        System.setProperty("druid.mysql.usePingMethod", "false");
    }

    /**
     * Binds every spring.datasource.druid.* property onto the new pool; this bean is the entry
     * stored under "defaultDataSource" unless cdiSwitch replaces it.
     */
    @Bean
    @ConfigurationProperties("spring.datasource.druid")
    public DataSource defaultDataSource() {
        return DruidDataSourceBuilder.create().build();
    }

    /**
     * DependsOn is needed because DynamicDataSource's static block calls
     * SpringUtils.getBean("defaultDataSource") on first use; without both beans ready that lookup
     * could fail while the class loads.
     */
    @Bean
    @Primary
    @DependsOn({"springUtils", "defaultDataSource"})
    public DynamicDataSource dataSource() {
        // These three properties take effect only when cdiSwitch is true; otherwise the
        // constructor ignores them and the bound pool stays in the map.
        String url = environment.getProperty("spring.datasource.defaultDataSource.url");
        String username = environment.getProperty("spring.datasource.defaultDataSource.username");
        String password = environment.getProperty("spring.datasource.defaultDataSource.password");
        DynamicDataSource dynamicDataSource = new DynamicDataSource(DbTypeEnum.MYSQL.getType(), url, username, password, dbProperties, cdiSwitch);
        // Passes the shared static map itself, after the constructor may have replaced its
        // "defaultDataSource" entry.
        dynamicDataSource.setTargetDataSources(DynamicDataSource.dataSourcesMap);
        return dynamicDataSource;
    }

}
