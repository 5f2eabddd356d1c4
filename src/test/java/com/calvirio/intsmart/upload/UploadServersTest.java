package com.calvirio.intsmart.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvirio.intsmart.Bootstrap;
import com.calvirio.intsmart.support.PrismartRecorder;
import com.calvirio.intsmart.support.TestCdi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.subsystem.sftp.SftpClient;
import org.apache.sshd.client.subsystem.sftp.SftpClientFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;

/**
 * The upload tasks (server.ftp and server.sftp) through the application as Bootstrap starts them: a customer logs in
 * to the service's FTP or SFTP server as the task and uploads a file, whose items go on to an in-test Prismart.
 */
@SpringBootTest(classes = Bootstrap.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "cdi.rootDir=target/upload-data")
@DirtiesContext
class UploadServersTest {

    private static final File ROOT = new File("target/upload-data");

    private static PrismartRecorder prismart;
    private static int ftpPort;
    private static int sftpPort;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws Exception {
        // Runs before the context starts, so the data from earlier runs is cleared and the cdi
        // file is written before Bootstrap reads its config.
        FileSystemUtils.deleteRecursively(ROOT);
        // Must exist before task() runs, since task() puts prismart.url() into the config.
        prismart = new PrismartRecorder();
        ftpPort = TestCdi.freePort();
        sftpPort = TestCdi.freePort();
        TestCdi.write(ftpPort, sftpPort, task("shopftp", "server.ftp") + "," + task("shopsftp", "server.sftp"));
    }

    /** A task as in the README: files item*.CSV, the store code from the file name (fileGetType 3), one store S1. */
    private static String task(String name, String mode) {
        // The Java text S\\\\d+ becomes S\\d+ in the JSON, the pattern S\d+. fieldMap takes code
        // from column 1 and cost from column 2, and fields renames them sku and price.
        return "{\"taskName\":\"" + name + "\",\"integrationMode\":\"" + mode + "\",\"heartBeatSendTime\":\"0\","
                + "\"serverUrls\":[{\"integrationUrl\":\"" + prismart.url() + "/integration\"}],"
                + "\"datasource\":{\"ftpClientPassword\":\"" + TestCdi.SECRET + "\",\"filePrefix\":\"item\",\"fileExtension\":\"CSV\","
                + "\"customFileSplit\":\",\",\"fileGetType\":3,\"filePattern\":\"S\\\\d+\"},"
                + "\"fieldMap\":\"code:1,cost:2\","
                + "\"fields\":[{\"customer\":\"code\",\"calvirio\":\"sku\"},{\"customer\":\"cost\",\"calvirio\":\"price\"}],"
                + "\"stores\":[{\"customerCode\":\"" + name + "corp\",\"storeCode\":\"S1\",\"calvirioStoreCode\":\"001\"}]}";
    }

    @AfterAll
    static void stopPrismart() {
        prismart.close();
    }

    private static FTPClient ftp(String password) throws IOException {
        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", ftpPort);
        // Settings are applied only after a login that succeeds. On a refused login the client is
        // still returned connected, so the caller can read the reply code.
        if (client.login("shopftp", password)) {
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
        }
        return client;
    }

    private static ClientSession sftpSession(SshClient ssh, String password) throws IOException {
        ClientSession session = ssh.connect("shopsftp", "127.0.0.1", sftpPort).verify(10000).getSession();
        session.addPasswordIdentity(password);
        session.auth().verify(10000);
        return session;
    }

    private static SshClient sshClient() {
        SshClient ssh = SshClient.setUpDefaultClient();
        // Any host key is accepted, because the test cannot know the service's SSH key in advance.
        ssh.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        ssh.start();
        return ssh;
    }

    private static void ftpUpload(String... namesAndContents) throws IOException {
        FTPClient client = ftp("secret");
        try {
            // Arguments come in pairs: a file name at each even index, its content after it.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                assertTrue(client.storeFile(namesAndContents[i],
                        new ByteArrayInputStream(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8))), client.getReplyString());
            }
            client.logout();
        } finally {
            client.disconnect();
        }
    }

    private static void sftpUpload(String... namesAndContents) throws IOException {
        try (SshClient ssh = sshClient(); ClientSession session = sftpSession(ssh, "secret");
             SftpClient sftp = SftpClientFactory.instance().createSftpClient(session)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                try (OutputStream out = sftp.write(namesAndContents[i])) {
                    out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    /** The items, sent in batches of two (maxNumPerPost) for store 001 of the task's customer, and the upload backed up. */
    private static void assertReachedPrismart(String task, String fileName, String... skus) throws Exception {
        // With maxNumPerPost 2, three skus make two posts: the first with skus 0 and 1, the second
        // with sku 2.
        List<PrismartRecorder.Request> posts = awaitSent(skus);
        assertEquals(2, posts.size());
        assertTrue(posts.get(0).path.startsWith("/prismart/integration/" + task + "corp/"), posts.get(0).path);
        JSONObject first = JSON.parseObject(posts.get(0).body);
        assertEquals(task + "corp", first.getString("customerStoreCode"));
        JSONArray items = first.getJSONArray("items");
        assertEquals(2, items.size());
        assertEquals(skus[0], items.getJSONObject(0).getString("sku"));
        // compareTo compares values only, so 1.5 and 1.50 count as equal.
        assertEquals(0, items.getJSONObject(0).getBigDecimal("price").compareTo(new BigDecimal("1.5")));
        assertEquals("001", items.getJSONObject(0).getString("storeCode"));
        // The customer field name must be gone once it is mapped to sku.
        assertFalse(items.getJSONObject(0).containsKey("code"));
        assertEquals(skus[2], JSON.parseObject(posts.get(1).body).getJSONArray("items").getJSONObject(0).getString("sku"));

        // Backup names carry a prefix and end in -fileName, so the file is matched by its suffix.
        File[] backups = new File(ROOT, "backup/" + task).listFiles((dir, name) -> name.endsWith("-" + fileName));
        assertEquals(1, backups.length);
        assertTrue(new String(Files.readAllBytes(backups[0].toPath()), StandardCharsets.UTF_8).startsWith(skus[0] + ","));
        // The upload is moved out of the task's ftp/ or sftp/ directory after it is sent.
        assertFalse(new File(ROOT, (task.equals("shopftp") ? "ftp/" : "sftp/") + task + "/" + fileName).exists());
    }

    private static void awaitGone(File file) throws InterruptedException {
        // Waits at most 100 × 100 ms = 10 s.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(file.exists(), file + " is still there");
    }

    private static boolean sent(String sku) {
        // The quotes make a sku match only a whole JSON string, so F1 does not match F10.
        return prismart.requests.stream().anyMatch(r -> r.body.contains("\"" + sku + "\""));
    }

    /** Waits up to 20 s until every sku was sent, and returns the POSTs holding any of them. */
    private static List<PrismartRecorder.Request> awaitSent(String... skus) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Gives up after 20 s without failing; callers assert on the count returned.
        while (!Arrays.stream(skus).allMatch(UploadServersTest::sent) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return prismart.requests.stream().filter(r -> Arrays.stream(skus).anyMatch(sku -> r.body.contains("\"" + sku + "\"")))
                .collect(Collectors.toList());
    }

    @Test
    void ftpUploadReachesPrismart() throws Exception {
        ftpUpload("item_S1_20240101.csv", "F1,1.5\nF2,2\nF3,3\n");
        assertReachedPrismart("shopftp", "item_S1_20240101.csv", "F1", "F2", "F3");
    }

    @Test
    void sftpUploadReachesPrismart() throws Exception {
        sftpUpload("item_S1_20240101.csv", "P1,1.5\nP2,2\nP3,3\n");
        assertReachedPrismart("shopsftp", "item_S1_20240101.csv", "P1", "P2", "P3");
    }

    @Test
    void uploadWithAPercentSignInItsNameReachesPrismart() throws Exception {
        // The same file name goes to both tasks. Q1 and R1 each fill one post, so two posts are
        // expected.
        ftpUpload("item_S1_100%.csv", "Q1,1\n");
        sftpUpload("item_S1_100%.csv", "R1,1\n");
        assertEquals(2, awaitSent("Q1", "R1").size());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        FTPClient client = ftp("wrong");
        try {
            // 530 is the FTP reply for a login that was not accepted.
            assertEquals(530, client.getReplyCode());
        } finally {
            client.disconnect();
        }
        try (SshClient ssh = sshClient()) {
            // A refused password makes auth().verify throw.
            assertThrows(IOException.class, () -> sftpSession(ssh, "wrong"));
        }
    }

    /**
     * A store the task does not have (S9 in the name, fileGetType 3): the file is deleted at once and not sent;
     * a file of another extension is not sent either. Files of store S1 uploaded after them still go through.
     */
    @Test
    void unconfiguredStoreAndOtherExtensionAreNotSent() throws Exception {
        ftpUpload("item_S9.csv", "X1,1\n", "item_S1.txt", "X2,1\n", "item_S1_ok.csv", "X3,1\n");
        sftpUpload("item_S9.csv", "Y1,1\n", "item_S1_ok.csv", "Y3,1\n");
        awaitGone(new File(ROOT, "ftp/shopftp/item_S9.csv"));
        awaitGone(new File(ROOT, "sftp/shopsftp/item_S9.csv"));
        awaitGone(new File(ROOT, "ftp/shopftp/item_S1.txt"));
        assertEquals(2, awaitSent("X3", "Y3").size());
        // The S1 files have now arrived. The extra 500 ms gives any post of the other files time
        // to show up before checking that none was sent.
        Thread.sleep(500);
        assertFalse(sent("X1") || sent("Y1") || sent("X2"));
        // The S9 file is deleted, not backed up.
        assertEquals(0, new File(ROOT, "backup/shopftp").listFiles((dir, name) -> name.endsWith("-item_S9.csv")).length);
    }
}
