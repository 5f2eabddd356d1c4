/*
 * Wraps one shared, preconfigured Jackson ObjectMapper with helpers that read JSON into classes,
 * maps or type references, write objects back as indented JSON, and pull a single top-level value
 * out of a JSON text.
 */
package com.calvirio.intsmart.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonUtils {
    private static final Logger log = LogManager.getLogger(JsonUtils.class);
    public static final TypeReference<Map<String, Object>> MAP_TYPE_REFERENCE = new TypeReference<Map<String, Object>>() {};

    private static ObjectMapper MAPPER = null;
    /**
     * Input may contain comments and raw control characters inside strings, unknown properties are
     * ignored when binding to classes, output is indented and drops null fields, and under a JSON
     * view only properties marked for that view are written.
     */
    public static ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.INDENT_OUTPUT, true)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, true)
            .configure(JsonParser.Feature.ALLOW_COMMENTS, true)
            .configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false);

    public static <T> T readJson(String json, Class<T> clazz) throws IOException {
        return objectMapper.readValue(json, clazz);
    }

    public static String toJsonString(Object object) throws JsonProcessingException {
        return objectMapper.writeValueAsString(object);
    }

    /**
     * Asks for a LinkedHashMap so the map keeps the keys in document order.
     */
    public static Map<String, Object> parseToMap(String json) throws Exception{
        return objectMapper.readValue(json, new TypeReference<LinkedHashMap<String, Object>>(){});
    }

    /**
     * Looks only at top-level keys: text values come back without quotes and others as JSON, so
     * for {"a":"x","b":{"c":1}} key a gives x and b gives {"c":1}; a missing key, null or empty
     * input, or unparsable text gives null.
     */
    public static String getVal(String json,String key) {
        try {
            if (null == json || json.length() <= 0) return null;
            JsonNode node = objectMapper.readTree(json);
            return node.get(key)!=null?(node.get(key).isTextual()?node.get(key).asText():node.get(key).toString()):null;
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Any failure, errors included, is logged and rethrown as an unchecked RuntimeException that
     * wraps the cause, so callers need no throws clause.
     */
    public static Map<String, Object> silentReadMap(String jsonString) {
        try {
            return readMap(jsonString);
        } catch (Throwable t) {
            log.error("Failed to serialize JSON",t);
            throw new RuntimeException("failed to deserialize JSON", t);
        }
    }

    public static Map<String, Object> readMap(String jsonString) throws JsonProcessingException {
        return readJson(jsonString, MAP_TYPE_REFERENCE);
    }

    public static <T> T readJson(String jsonString, TypeReference<T> typeReference) throws JsonProcessingException {
        return objectMapper.readValue(jsonString, typeReference);
    }

}
