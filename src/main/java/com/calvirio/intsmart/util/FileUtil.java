/*
 * Reads text lines from a stream and copies files, logging any IOException instead of throwing it,
 * so callers get a partial list or an uncopied file with no error.
 */
package com.calvirio.intsmart.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileUtil {

    private static final Logger log = LogManager.getLogger(FileUtil.class);

    /**
     * read the lines of a stream; on error, what was read so far
     */
    public static List<String> readFile(InputStream inputStream, String charset) {
        List<String> lines = new ArrayList<>();
        if (inputStream == null) {
            log.error("read file failed: no input stream");
            return lines;
        }
        // Closing the reader also closes the caller's stream; an unknown charset name makes
        // Charset.forName throw an unchecked exception that is not caught here.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(charset)))) {
            String line;
            // readLine strips line terminators, and an empty stream yields an empty list.
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            log.error("read file failed: {}", e.getMessage(), e);
        }
        return lines;
    }

    /**
     * copy src to dst, creating the parent directories
     */
    public static void backupFile(File src, File dst) {
        try {
            // Commons IO overwrites an existing dst and throws IOException when src is missing or
            // a directory, which is then only logged.
            FileUtils.copyFile(src, dst);
        } catch (IOException e) {
            log.error("backup file {} to {} failed: {}", src, dst, e.getMessage(), e);
        }
    }
}
