/*
 * Declares MyBatis queries whose SQL text SqlProvider builds at call time from the named task's
 * datasource settings; each row comes back as a column-name-to-value map.
 */
package com.calvirio.intsmart.mapper;

import com.calvirio.intsmart.model.database.SqlProvider;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.SelectProvider;

@Mapper
public interface IntSmartMapper {

    @SelectProvider(type = SqlProvider.class, method = "selectAllData")
    List<Map<String, Object>> selectAllData(String taskName);

    /**
     * With two unannotated parameters MyBatis exposes storeCode as param2, the name the provider's
     * SQL binds to.
     */
    @SelectProvider(type = SqlProvider.class, method = "selectDataByCondition")
    List<Map<String, Object>> selectDataByCondition(String taskName, String storeCode);
}
