/*
 * A routing DataSource that picks a target pool per thread. Each thread holds a key in a
 * ThreadLocal, defaulting to "defaultDataSource", and Spring resolves it against the static
 * dataSourcesMap on each connection request. Callers set the key before work and clear it
 * afterwards so that pooled threads do not keep a stale key. setProperties applies fixed pool
 * sizes plus driver and validation query by database type.
 */
package com.calvirio.intsmart.model.database;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.spring.boot.autoconfigure.DruidDataSourceBuilder;
import com.calvirio.intsmart.configuration.DbProperties;
import com.calvirio.intsmart.enums.DbTypeEnum;
import com.calvirio.intsmart.util.SpringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class DynamicDataSource extends AbstractRoutingDataSource {

    private final static Logger log = LogManager.getLogger(DynamicDataSource.class);

    //多数据源key
    private static final ThreadLocal<String> dataSourceKey = ThreadLocal.withInitial(() -> "defaultDataSource");

    /**
     * Shared by all instances and threads; ConcurrentHashMap rejects null values, so putting a
     * null bean here throws NullPointerException.
     */
    public static Map<Object, Object> dataSourcesMap = new ConcurrentHashMap<>(10);
    static {
        // Runs when the class first loads, so the Spring context must already hold the
        // "defaultDataSource" bean.
        dataSourcesMap.put("defaultDataSource", SpringUtils.getBean("defaultDataSource"));
    }

    /**
     * With cdiSwitch false nothing is built and the bean from the static block stays; with true a
     * fresh Druid pool replaces that map entry.
     */
    public DynamicDataSource(String type, String url, String username, String password, DbProperties dbProperties, boolean cdiSwitch) {
        if (cdiSwitch) {
            DruidDataSource defaultDataSource = DruidDataSourceBuilder.create().build();
            defaultDataSource.setUrl(url);
            defaultDataSource.setUsername(username);
            defaultDataSource.setPassword(password);
            setProperties(defaultDataSource, type, dbProperties);
            dataSourcesMap.put("defaultDataSource", defaultDataSource);
        }
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // Returns this thread's key, so two threads can use different pools through the same bean.
        return dataSourceKey.get();
    }

    /**
     * Logs all registered keys, not the one being set; the new key is not checked against
     * dataSourcesMap here.
     */
    public static void setDataSource(String dataSource) {
        log.info("Datasource key is:{}", dataSourcesMap.keySet());
        dataSourceKey.set(dataSource);
    }

    public static String getDataSource() {
        return dataSourceKey.get();
    }

    /**
     * Removing the value makes the next get return "defaultDataSource" again; needed on pooled
     * threads so a later task does not reuse an old key.
     */
    public static void clear() {
        dataSourceKey.remove();
    }

    /**
     * Example of the fixed values: the pool starts with 1 connection, keeps at least 5 idle,
     * allows 20 active, and waits up to 60000 ms for one. Every 20000 ms idle connections older
     * than 300000 ms may be evicted, and idle ones are checked with the validation query. A type
     * matching no branch gets only these common settings, with no driver or validation query.
     */
    public static void setProperties(DruidDataSource dataSource, String type, DbProperties dbProperties) {

        try {
            dataSource.setMaxActive(20);
            dataSource.setInitialSize(1);
            dataSource.setMaxWait(60000);
            dataSource.setMinIdle(5);
            dataSource.setTimeBetweenEvictionRunsMillis(20000);
            dataSource.setMinEvictableIdleTimeMillis(300000);
            dataSource.setTestWhileIdle(true);
            dataSource.setTestOnBorrow(false);
            dataSource.setTestOnReturn(false);
            dataSource.setPoolPreparedStatements(true);
            dataSource.setMaxOpenPreparedStatements(20);

            // Type matching ignores case, so "mysql" and "MYSQL" both choose this branch.
            if (DbTypeEnum.MYSQL.getType().equalsIgnoreCase(type)) {
                dataSource.setDbType(DbTypeEnum.MYSQL.getType());
                dataSource.setDriverClassName(dbProperties.getMysqlDriver());
                dataSource.setValidationQuery("select 1");
            } else if (DbTypeEnum.SQLSERVER.getType().equalsIgnoreCase(type)) {
                dataSource.setDbType(DbTypeEnum.SQLSERVER.getType());
                dataSource.setDriverClassName(dbProperties.getSqlServerDriver());
                dataSource.setValidationQuery("select 1");
            } else if (DbTypeEnum.ORACLE.getType().equalsIgnoreCase(type)) {
                dataSource.setDbType(DbTypeEnum.ORACLE.getType());
                dataSource.setDriverClassName(dbProperties.getOracleDriver());
                dataSource.setValidationQuery("select 1 from dual");
            } else if (DbTypeEnum.POSTGRESQL.getType().equalsIgnoreCase(type)) {
                dataSource.setDbType(DbTypeEnum.POSTGRESQL.getType());
                dataSource.setDriverClassName(dbProperties.getPostgreSqlDriver());
                dataSource.setValidationQuery("select version()");
            } else if (DbTypeEnum.SYBASE.getType().equalsIgnoreCase(type)) {
                dataSource.setDbType(DbTypeEnum.SYBASE.getType());
                dataSource.setDriverClassName(dbProperties.getSybaseDriver());
                dataSource.setValidationQuery("select 1");
            } else if (DbTypeEnum.SQLITE.getType().equalsIgnoreCase(type)) {
                dataSource.setDbType(DbTypeEnum.SQLITE.getType());
                dataSource.setDriverClassName(dbProperties.getSqlLiteDriver());
                dataSource.setValidationQuery("select 1");
            }
        } catch (Exception e) {
            // An exception stops the remaining settings and is only logged, never rethrown, so the
            // caller carries on.
            log.error(e.getMessage(), e);
            dataSource = null;
        }
    }

}
