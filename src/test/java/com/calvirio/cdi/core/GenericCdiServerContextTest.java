/*
 * Builds GenericCdiServerContext from inline JSON task configs under a temporary root, then checks
 * the per-task store, field, date-format and directory maps and the FTP/SFTP upload users it
 * derives.
 */
package com.calvirio.cdi.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.cdi.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericCdiServerContextTest {

    @TempDir
    Path root;

    private GenericCdiServerContext context(String tasks) throws Exception {
        // Each test supplies only its task array; FTP server port 2121 is fixed here and checked
        // in the second test.
        CdiProperties properties = Utils.stringToItem("{\"cdiSystem\":{\"ftpServerPort\":2121},\"task\":[" + tasks + "]}", CdiProperties.class);
        return new GenericCdiServerContext(properties, root.toFile(), root.toFile(), false);
    }

    @Test
    void mapsStoresAndFieldsOfEachTask() throws Exception {
        GenericCdiServerContext context = context("{\"taskName\":\"t\",\"integrationMode\":\"client.local\","
                + "\"datasource\":{\"localDir\":\"" + root.resolve("in") + "\"},"
                + "\"stores\":[{\"customerCode\":\"c\",\"storeCode\":\"S1\",\"calvirioStoreCode\":\"001\"},{\"customerCode\":\"c\",\"storeCode\":\"S2\"}],"
                + "\"fields\":[{\"customer\":\"code\",\"calvirio\":\"sku\"},{\"customer\":\"from\",\"calvirio\":\"promoDateFrom\",\"dateFormat\":\"yyyyMMdd\"}]}");

        // S1 has calvirioStoreCode 001, so it is keyed by 001; S2 has none and is keyed by its own
        // code.
        assertEquals("S1", context.getTaskServerStoreCodeMap().get("t").get("001").getStoreCode());
        assertEquals("S2", context.getTaskServerStoreCodeMap().get("t").get("S2").getStoreCode());
        assertEquals("001", context.getTaskServerTransformStoreCodeMap().get("t").get("S1"));
        // A store without calvirioStoreCode maps to an empty string, not null.
        assertEquals("", context.getTaskServerTransformStoreCodeMap().get("t").get("S2"));
        // Fields are looked up both ways: by calvirio name here, by customer name on the next
        // line.
        assertEquals("code", context.getTaskServerFieldsNameMap().get("t").get("sku").getCustomer());
        assertEquals("sku", context.getTaskCustomerPrismartFieldsMap().get("t").get("code").getCalvirio());
        assertEquals("yyyyMMdd", context.getTaskFieldsDateFormat().get("t").get("from").toPattern());
        // Only fields with a dateFormat get a formatter, so "code" has no entry.
        assertFalse(context.getTaskFieldsDateFormat().get("t").containsKey("code"));
        assertEquals(root.resolve("in").toFile(), context.getTaskLocalDirMap().get("t"));
        // Building the context is expected to create the local directory and the working
        // directories checked below.
        assertTrue(root.resolve("in").toFile().isDirectory());
        for (String dir : new String[] {"backup", "temp", "log", "ftp", "sftp", "msg", "msg_file"}) {
            assertTrue(new File(root.toFile(), dir).isDirectory(), dir);
        }
    }

    @Test
    void makesOneUploadUserPerServerTask() throws Exception {
        GenericCdiServerContext context = context("{\"taskName\":\"f\",\"integrationMode\":\"server.ftp\",\"datasource\":{\"ftpClientPassword\":\"Yx7Q+Ag9pBGWX6XY4DuG3i==\"}},"
                + "{\"taskName\":\"s\",\"integrationMode\":\"server.sftp\",\"datasource\":{\"ftpClientPassword\":\"Yx7Q+Ag9pBGWX6XY4DuG3i==\"}},"
                + "{\"taskName\":\"h\",\"integrationMode\":\"server.http\"}");

        assertTrue(context.isFtpServer());
        assertTrue(context.isSftpServer());
        // The http task makes no upload user and is not counted, so only the ftp and sftp tasks
        // give 2.
        assertEquals(2, context.getServerNum());
        assertEquals(2121, context.getFtpCustomerServerAddress().getPort());
        // Only server.sftp tasks become SFTP users; the ftp task f is left out.
        assertEquals(java.util.Set.of("s"), context.getUserManager().getSftpUsers());
        assertEquals("secret", context.getUserManager().getUserProperties().getProperty("ftpserver.user.s.userpassword"));
        // Homes follow <root>/sftp/<task>, the layout SftpServerWrap uses to place its host key in
        // <root>.
        assertEquals(root.resolve("sftp").resolve("s").toString(), context.getUserManager().getUserProperties().getProperty("ftpserver.user.s.homedirectory"));

        // Set before the users file is read, so f's maxloginnumber is expected as "3".
        context.setFtpMaxLogin(3);
        Properties ftpUsers = new Properties();
        ftpUsers.load(Files.newInputStream(context.getFtpCustomerUsersPropertiesFile().toPath()));
        assertEquals("secret", ftpUsers.getProperty("ftpserver.user.f.userpassword"));
        assertEquals(root.resolve("ftp").resolve("f").toString(), ftpUsers.getProperty("ftpserver.user.f.homedirectory"));
        assertEquals("3", ftpUsers.getProperty("ftpserver.user.f.maxloginnumber"));
        // SFTP users are kept out of the FTP server's users file.
        assertFalse(ftpUsers.containsKey("ftpserver.user.s.userpassword"));
    }
}
