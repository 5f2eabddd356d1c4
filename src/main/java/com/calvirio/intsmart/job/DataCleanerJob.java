/*
 * Quartz job that deletes old files under the server's working directories. Each run turns the
 * configured keeping days into millisecond limits and maps each directory to its limit. The data
 * limit covers the ftp, sftp, msg and msg_file folders under the root and the temporary directory;
 * the log and backup directories have their own limits. After logging the settings, it walks every
 * directory recursively and deletes each plain file whose age meets its limit.
 */
package com.calvirio.intsmart.job;

import com.calvirio.intsmart.centre.InitializeContext;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerJob implements Job {
    private static final Logger log = LogManager.getLogger(DataCleanerJob.class);
    @Autowired
    private InitializeContext initializeContext;
    private long dataKeepingMillis;
    private long logKeepingMillis;
    private long backupKeepingMillis;
    private Map<File, Long> dirs;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // Days become milliseconds, e.g. 7 days gives 7 × 86,400 × 1000 = 604,800,000 ms.
        dataKeepingMillis = initializeContext.getServerContext().getCdiProperties().getCdiSystem().getDataFileKeepingDays() * 24 * 60 * 60 * 1000L;
        logKeepingMillis = initializeContext.getServerContext().getCdiProperties().getCdiSystem().getLogFileKeepingDays() * 24 * 60 * 60 * 1000L;
        backupKeepingMillis = initializeContext.getServerContext().getCdiProperties().getCdiSystem().getBackupFileKeepingDays() * 24 * 60 * 60 * 1000L;
        // A LinkedHashMap keeps insertion order, so directories are logged and cleaned in the
        // order they are put below. If two entries name the same path, the later put replaces the
        // earlier limit.
        dirs = new LinkedHashMap<>();
        dirs.put(new File(initializeContext.getServerContext().getRootDir(), "ftp"), dataKeepingMillis);
        dirs.put(new File(initializeContext.getServerContext().getRootDir(), "sftp"), dataKeepingMillis);
        dirs.put(new File(initializeContext.getServerContext().getRootDir(), "msg"), dataKeepingMillis);
        dirs.put(new File(initializeContext.getServerContext().getRootDir(), "msg_file"), dataKeepingMillis);
        dirs.put(initializeContext.getServerContext().getTemporaryDir(), dataKeepingMillis);
        dirs.put(initializeContext.getServerContext().getLogDir(), logKeepingMillis);
        dirs.put(initializeContext.getServerContext().getBackupDir(), backupKeepingMillis);

        log.info("================================CLEANING=====================================");
        log.info("Data file keeping days: " + initializeContext.getServerContext().getCdiProperties().getCdiSystem().getDataFileKeepingDays());
        log.info("Log file keeping days: " + initializeContext.getServerContext().getCdiProperties().getCdiSystem().getLogFileKeepingDays());
        log.info("Backup file keeping days: " + initializeContext.getServerContext().getCdiProperties().getCdiSystem().getBackupFileKeepingDays());

        dirs.forEach((file, mills) -> log.info("Clean directory: " + file.getAbsolutePath()));
        dirs.forEach(this::cleanDir);

        log.info("================================CLEANED FINISHED=====================================");
    }

    /**
     * Walks dir depth-first, passing the same limit to each subdirectory. Directories are never
     * deleted; only old files inside them are. A null or missing dir, or one that can't be listed,
     * is skipped silently.
     */
    private void cleanDir(File dir, long mills) {
        if (dir == null) return;
        if (!dir.exists()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) cleanDir(f, mills);
            else if (System.currentTimeMillis() - f.lastModified() >= mills) {
                if (!f.delete()) log.error("Clear history file failed: " + f.getAbsolutePath());
                else log.info("Clear history file: " + f.getAbsolutePath());
            }
        }
    }

}
