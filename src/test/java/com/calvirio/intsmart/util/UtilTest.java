package com.calvirio.intsmart.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.intsmart.configuration.DbProperties;
import com.calvirio.intsmart.support.PrismartRecorder;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

class UtilTest {

    @TempDir
    Path dir;

    @Test
    void httpClientWrapSendsBeforeGetInstance() throws Exception {
        try (PrismartRecorder prismart = new PrismartRecorder()) {
            // destroy drops any client left by another test, so each call here runs with no
            // getInstance before it.
            HttpClientWrap.destroy();
            // The recorder echoes the method and path in its answer, so the returned text shows
            // the request reached it.
            assertTrue(HttpClientWrap.getURL(prismart.url() + "/a").contains("GET /prismart/a"));
            HttpClientWrap.destroy();
            assertTrue(HttpClientWrap.postJsonToURL(prismart.url() + "/b", "{}", "UTF-8").contains("POST /prismart/b"));
        }
    }

    @Test
    void httpsClientWrapLoadsItsKeyStoreFromAJar() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // Loading from null makes an empty key store. It is stored under storepass, the same
        // password given below as both KEYPASS and STOREPASS.
        keyStore.load(null, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        keyStore.store(bytes, "storepass".toCharArray());
        Path jar = dir.resolve("certs.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("client.jks"));
            out.write(bytes.toByteArray());
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // A null parent lets this loader see only the jar. Made the context class loader, it
        // leaves client.jks findable only inside that jar.
        try (URLClassLoader jarLoader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, null)) {
            Thread.currentThread().setContextClassLoader(jarLoader);
            HttpsClientWrap.setCertificateName("client.jks");
            HttpsClientWrap.setKEYPASS("storepass");
            HttpsClientWrap.setSTOREPASS("storepass");
            HttpsClientWrap.destroy();
            assertNotNull(HttpsClientWrap.getInstance());
        } finally {
            // Restores the loader and drops the client, so later tests do not reuse one built from
            // this key store.
            Thread.currentThread().setContextClassLoader(loader);
            HttpsClientWrap.destroy();
        }
    }

    @Test
    void schemaMessageOutsideTheItemsFailsEachItem() throws Exception {
        // The schema requires batchNo at the top, which is absent, and sku in each item. The
        // top-level message goes to every item: item 0 gets 1 message, and item 1, which also
        // lacks sku, gets 2.
        Map<Integer, Map<String, Object>> report = JsonSchemaUtil.getPrismartProcessingReport(
                JsonSchemaUtil.strToJsonNode("{\"items\":[{\"sku\":\"A\"},{\"price\":\"x\"}]}"),
                JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V4).getSchema("{\"type\":\"object\",\"required\":[\"batchNo\"],"
                        + "\"properties\":{\"items\":{\"items\":{\"required\":[\"sku\"]}}}}"));
        assertEquals(2, report.size());
        assertEquals(1, ((List<?>) report.get(0).get("failedMsg")).size());
        assertEquals(2, ((List<?>) report.get(1).get("failedMsg")).size());
    }

    @Test
    void oracleByPortGetsItsDriverAndUrl() {
        DbProperties dbProperties = new DbProperties();
        DbUrlUtil dbUrlUtil = new DbUrlUtil();
        // There is no Spring context here, so the fields are set by reflection, and both objects
        // share one DbProperties.
        ReflectionTestUtils.setField(dbUrlUtil, "dbProperties", dbProperties);
        DBUtil dbUtil = new DBUtil();
        ReflectionTestUtils.setField(dbUtil, "dbUrlUtil", dbUrlUtil);
        ReflectionTestUtils.setField(dbUtil, "dbProperties", dbProperties);
        CdiProperties.Task task = new CdiProperties.Task();
        task.setDatasource(new CdiProperties.Datasource());
        task.getDatasource().setDatabaseType("ORACLE");
        task.getDatasource().setConnectMethod("PORT");
        task.getDatasource().setDatabaseIp("localhost");
        task.getDatasource().setDatabasePort("1521");
        task.getDatasource().setDatabaseName("ORCL");
        dbUtil.structureTaskDatasource(task);
        assertEquals("oracle.jdbc.OracleDriver", task.getDatasource().getDatabaseDriver());
        // The datasource URL must match what getUrl builds for the same task.
        assertEquals(dbUtil.getUrl(task), task.getDatasource().getDatabaseUrl());
    }
}
