package com.calvirio.cdi.service;

import com.calvirio.cdi.dao.IntegrationHistoryMapper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the history of the batches sent.
 */
@Service
public class StoreService {
    private static final Logger log = LogManager.getLogger(StoreService.class);

    @Autowired
    private IntegrationHistoryMapper integrationHistoryMapper;

    /**
     * Records one batch sent; a failure to record is logged, the sending goes on.
     */
    public void saveHistory(String taskName, String storeCode, String customerStoreCode, String batchNo, int itemCount, Integer resultCode) {
        try {
            integrationHistoryMapper.insert(taskName, storeCode, customerStoreCode, batchNo, itemCount, resultCode, new Date());
        } catch (Exception e) {
            log.error("Save integration history of batch {} failed : {}", batchNo, e.getMessage(), e);
        }
    }

    /**
     * @return the number of history rows older than days that were deleted
     */
    public int deleteByDay(int days) {
        return integrationHistoryMapper.deleteBefore(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)));
    }
}
