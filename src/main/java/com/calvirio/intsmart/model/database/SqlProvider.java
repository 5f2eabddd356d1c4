/*
 * Supplies SQL strings to MyBatis by looking up the task's datasource in a context stored in a
 * static field. The one-argument constructor must run first, because MyBatis creates providers
 * through the no-argument one.
 */
package com.calvirio.intsmart.model.database;

import com.calvirio.intsmart.centre.InitializeContext;

public class SqlProvider {

    private static InitializeContext initializeContext;

    public SqlProvider() {

    }

    public SqlProvider(InitializeContext initializeContext) {
        SqlProvider.initializeContext = initializeContext;
    }

    /**
     * An unknown taskName makes the map return null, and the chained call then throws
     * NullPointerException.
     */
    public String selectAllData(final String taskName) {
        return initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseSql();
    }

    /**
     * The condition text must end where a value can follow, because the parameter placeholder is
     * appended directly.
     */
    public String selectDataByCondition(final String taskName, final String storeCode) {
        // storeCode 作为绑定参数传入，不直接拼接进 SQL
        return initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseSqlCondition() + "#{param2}";
    }
}
