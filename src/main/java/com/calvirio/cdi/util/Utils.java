package com.calvirio.cdi.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * JSON and file helpers of the integration core.
 */
public class Utils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * For logs: what Jackson cannot write (such as a servlet request among a method's arguments) comes as its toString.
     */
    public static String toJson(Object o) {
        try {
            return toJson(o, false);
        } catch (JsonProcessingException e) {
            return String.valueOf(o instanceof Object[] ? Arrays.asList((Object[]) o) : o);
        }
    }

    public static String toJson(Object o, boolean pretty) throws JsonProcessingException {
        return pretty ? MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(o) : MAPPER.writeValueAsString(o);
    }

    public static <T> T stringToItem(String json, Class<T> clazz) throws JsonProcessingException {
        return MAPPER.readValue(json, clazz);
    }

    /**
     * Copies src to dst, creating the parent directories of dst.
     */
    public static void copyFile(File src, File dst) throws IOException {
        Files.createDirectories(dst.getAbsoluteFile().getParentFile().toPath());
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
