/*
 * Deletes leftover files for each store of a task from two local trees, rootDir/history/default
 * and rootDir/ftp/default, under the subpath taskName/customerCode/storeCode.
 */
package com.calvirio.intsmart.util;

import com.calvirio.cdi.properties.CdiProperties;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CleanUtil {
    private static final Logger log = LogManager.getLogger(CleanUtil.class);


    public static void cleanDir(String taskName, List<CdiProperties.Store> storeList, String rootDir) {
            String localHistoryDir = rootDir + File.separator + "history" + File.separator + "default";
            String localFtpDir = rootDir + File.separator + "ftp" + File.separator + "default";
            for (CdiProperties.Store store : storeList) {
                String customerStoreCode = store.getCustomerCode();
                String storeCode = store.getCalvirioStoreCode();
                // Example: rootDir /data, task price, customer C1 and store S1 give
                // /data/history/default/price/C1/S1 and /data/ftp/default/price/C1/S1 when the
                // separator is a slash.
                String childrenDir = taskName + File.separator + customerStoreCode + File.separator + storeCode;
                // clean import history
                File cleanHistoryDir = new File(localHistoryDir, childrenDir);
                if (cleanHistoryDir.exists() && cleanHistoryDir.isDirectory()) {
                    File[] files = cleanHistoryDir.listFiles();
                    for (File f : files) {
                        // Only plain files whose names contain no dot are removed. Subdirectories
                        // are not entered, and a file such as a.xml is kept.
                        if (f.isDirectory() || f.getName().indexOf(".") != -1) {
                            continue;
                        }
                        // A failed delete is only logged, so the loop goes on with the remaining
                        // files and stores.
                        if (!f.delete()) {
                            log.error("Clear history file failed: " + f.getAbsolutePath());
                        } else {
                            log.info("Clear history file: " + f.getAbsolutePath());
                        }
                    }
                } else {
                    // A missing directory is logged at info level, and the ftp tree is still
                    // checked.
                    log.info("{} not exists", cleanHistoryDir.getAbsolutePath());
                }

                // clean ftp files
                File cleanFtpDir = new File(localFtpDir, childrenDir);
                // The ftp tree gets the same filtering and deletion as the history tree, with its
                // own log messages.
                if (cleanFtpDir.exists() && cleanFtpDir.isDirectory()) {
                    File[] files = cleanFtpDir.listFiles();
                    for (File f : files) {
                        if (f.isDirectory() || f.getName().indexOf(".") != -1) {
                            continue;
                        }

                        if (!f.delete()) {
                            log.error("Clear ftp file failed: " + f.getAbsolutePath());
                        } else {
                            log.info("Clear ftp file: " + f.getAbsolutePath());
                        }
                    }
                } else {
                    log.info("{} not exists", cleanFtpDir.getAbsolutePath());
                }
            }
    }

    public static void main(String[] args) {


    }

}
