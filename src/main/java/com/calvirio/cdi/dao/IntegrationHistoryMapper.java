/*
 * MyBatis mapper that adds rows to integration_history and purges those older than a cutoff.
 */
package com.calvirio.cdi.dao;

import java.util.Date;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * The table integration_history: one row per batch sent.
 */
@Mapper
public interface IntegrationHistoryMapper {

    /**
     * resultCode is an Integer so that a missing result can be stored as NULL; both methods return
     * the number of rows affected.
     */
    @Insert("INSERT INTO integration_history (task_name, store_code, customer_store_code, batch_no, item_count, result_code, create_time)"
            + " VALUES (#{taskName}, #{storeCode}, #{customerStoreCode}, #{batchNo}, #{itemCount}, #{resultCode}, #{createTime})")
    int insert(@Param("taskName") String taskName, @Param("storeCode") String storeCode,
               @Param("customerStoreCode") String customerStoreCode, @Param("batchNo") String batchNo,
               @Param("itemCount") int itemCount, @Param("resultCode") Integer resultCode, @Param("createTime") Date createTime);

    /**
     * Strictly older: rows created exactly at the cutoff stay.
     */
    @Delete("DELETE FROM integration_history WHERE create_time < #{before}")
    int deleteBefore(@Param("before") Date before);
}
