/*
 * Starts the whole application against in-process peers and checks what each pull task posts to a
 * recording HTTP server. The @DynamicPropertySource method runs before the context starts. It
 * wipes the input and data trees, starts the recorder and the FTP and SFTP servers, writes the PGP
 * secret ring into the config directory, seeds the folders of the first-full task, hands the task
 * list to TestCdi.write, and registers the recorder URL. Each test puts input where its task
 * looks, calls executor.pushAll for that task, and then polls the recorder with sent until enough
 * items have arrived. The peers are static, shared by all tests and stopped once after the last
 * one.
 */
package com.calvirio.intsmart.pull;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.cdi.util.ReadConfig;
import com.calvirio.intsmart.Bootstrap;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.executor.ClientHandlerExecutor;
import com.calvirio.intsmart.scheduler.JobExcuteScheduler;
import com.calvirio.intsmart.support.PrismartRecorder;
import com.calvirio.intsmart.support.TestCdi;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;

/**
 * The pull tasks (client.local, client.ftp, client.sftp, client.database) through the running application: each
 * test runs a task as its quartz job does (ClientHandlerExecutor.pushAll) against real peers, and reads what reached
 * the in-test Prismart. Every task's stores are S1 (Calvirio store 001) and S2, with the task name as customer code.
 */
@SpringBootTest(classes = Bootstrap.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"cdi.rootDir=target/pull-data", "cdi.sync=true", "pgp.secret-key-file-name=pull-secret.gpg",
                "pgp.secret-pass=" + PullTasksTest.PGP_PASS})
@DirtiesContext
class PullTasksTest {

    // This is a compile-time constant, so the @SpringBootTest properties can use it; the same
    // value locks the secret ring written in properties, so the application can unlock the ring
    // with the property.
    static final String PGP_PASS = "pull-pass";
    // All peer inputs live under IN: the folders of the local tasks, the FTP and SFTP homes, and
    // the SQLite file.
    private static final Path IN = Paths.get("target/pull-in").toAbsolutePath();
    // This must stay equal to cdi.rootDir in the annotation, because the backup, history and ftp
    // folders checked below are resolved against it.
    private static final Path ROOT = Paths.get("target/pull-data").toAbsolutePath();
    // These two folders are seeded with batch1 and keep.txt before the context starts, and the
    // first-full test expects only keep.txt to remain.
    private static final Path FULL_HISTORY = ROOT.resolve("history/default/full/full/001");
    private static final Path FULL_FTP = ROOT.resolve("ftp/default/full/full/001");
    // The SQLite file sits under IN, so it is deleted with IN at startup and the sqlite test can
    // create its table without dropping one first.
    private static final Path SQLITE = IN.resolve("items.db");

    // The peers are static because the static properties method creates them before any test
    // instance exists.
    private static PrismartRecorder prismart;
    private static FtpServer ftp;
    private static SshServer sftp;
    private static PGPPublicKey pgpKey;

    @Autowired
    private ClientHandlerExecutor executor;

    @Autowired
    private InitializeContext initializeContext;

    @Autowired
    private JdbcTemplate jdbc;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws Exception {
        // Every run starts from empty input, backup and history folders, and the assertions on
        // folder contents depend on that.
        FileSystemUtils.deleteRecursively(IN);
        FileSystemUtils.deleteRecursively(ROOT);
        // The recorder must exist before the task list is built, because task() embeds
        // prismart.url() into each task.
        prismart = new PrismartRecorder();
        // The FTP port is picked in advance, while the SFTP server picks its own port and reports
        // it through sftp.getPort().
        int ftpPort = TestCdi.freePort();
        Files.createDirectories(IN.resolve("ftp-home"));
        Files.createDirectories(IN.resolve("sftp-home"));
        ftp = PullPeers.ftpServer(ftpPort, "puller", "secret", IN.resolve("ftp-home").toFile());
        sftp = PullPeers.sftpServer("puller", "secret", IN.resolve("sftp-home"), IN.resolve("sftp-host.key"));
        // The ring goes into the config directory under the name given by
        // pgp.secret-key-file-name, and the two names must match.
        pgpKey = PullPeers.pgpKey(new File(ReadConfig.getConfigDir(), "pull-secret.gpg"), PGP_PASS);
        // The full task's folders are seeded here, before the context and its scheduler start.
        for (Path dir : new Path[] {FULL_HISTORY, FULL_FTP}) {
            PullPeers.write(dir.resolve("batch1"), "old");
            PullPeers.write(dir.resolve("keep.txt"), "kept");
        }
        // Each of the two server fragments ends with its path key left open, so each task appends
        // its quoted path followed by the rest of its datasource.
        String ftpServer = "'ftpClientHost':'127.0.0.1','ftpClientPort':" + ftpPort + ",'ftpClientUsername':'puller','ftpClientPassword':'"
                + TestCdi.SECRET + "','filePrefix':'item','fileExtension':'CSV','customFileSplit':',','ftpClientPath':";
        String sftpServer = "'sftpClientHost':'127.0.0.1','sftpClientPort':" + sftp.getPort() + ",'sftpClientUsername':'puller','sftpClientPassword':'"
                + TestCdi.SECRET + "','filePrefix':'item','fileExtension':'CSV','customFileSplit':',','sftpClientPath':";
        // Both MySQL tasks share this fragment, which ends with a comma so that the task's own
        // keys can follow.
        String database = "'databaseType':'MYSQL','databaseDriver':'com.mysql.cj.jdbc.Driver','databaseUrl':'jdbc:mysql://127.0.0.1:3306/intsmart',"
                + "'databaseUsername':'intsmart','databasePassword':'yYcrzQYkaiBgF5CE8U+8My==',";
        // In the Java source, \\' becomes a literal ' after task() swaps the quotes. For example,
        // the mvel text ends up as ['label': code + '!'], the dball SQL compares shop with 'S3',
        // and the filePattern S\\\\d+ becomes the JSON string "S\\d+", which is the regex S\d+.
        TestCdi.write(TestCdi.freePort(), TestCdi.freePort(), String.join(",",
                local("csv1", "'fileExtension':'CSV','customFileSplit':',','skipFirstLine':1,'fileGetType':1", "code:1,shop:2,cost:3,from:4",
                        "code:sku,shop:storeCode,cost:price,from:promoDateFrom:yyyyMMdd", ""),
                local("semi", "'fileExtension':'TXT','customFileSplit':';','fileGetType':2", "code:1,cost:2", "code:sku,cost:price", ""),
                local("quoted", "'fileExtension':'CSV','customFileSplit':',','skipFirstLine':1,'fileGetType':3,'filePattern':'S\\\\d+'",
                        "code:1,name:2,cost:3", "code:sku,name:itemName,cost:price", ""),
                local("fixed", "'fileExtension':'FIXEDLENGTH','fileColumnNum':11,'fileGetType':4", "code:1,cost:2", "code:sku", ""),
                local("xml", "'fileExtension':'XML','fileGetType':1", "", "@id:sku,shop:storeCode,price/amount:price,price/@currency:currency,"
                        + "from:promoDateFrom:yyyyMMdd", "'itemLevel':'/items/item',"),
                local("xlsx", "'fileExtension':'XLSX','skipFirstLine':1,'fileGetType':4", "code:1,cost:2,name:3", "code:sku,cost:price,name:itemName", ""),
                local("xls", "'fileExtension':'XLS','skipFirstLine':1,'fileGetType':4", "code:1,cost:2,name:3", "code:sku,cost:price,name:itemName", ""),
                task("ftp", "client.ftp", ftpServer + "'/out','fileGetType':1", "code:1,shop:2,cost:3", "code:sku,shop:storeCode,cost:price", ""),
                task("ftpdir", "client.ftp", ftpServer + "'/bystore','fileGetType':2", "code:1,cost:2", "code:sku,cost:price", ""),
                task("sftp", "client.sftp", sftpServer + "'/out/','fileGetType':1", "code:1,shop:2,cost:3", "code:sku,shop:storeCode,cost:price", ""),
                task("sftpdir", "client.sftp", sftpServer + "'/bystore/','fileGetType':2", "code:1,cost:2", "code:sku,cost:price", ""),
                task("db", "client.database", database + "'databaseLimit':'2','databaseSql':'select code, shop, cost, unit, valid from pull_task_item',"
                                + "'databaseSqlCondition':'select code, shop, cost, unit, valid from pull_task_item where shop ='", "",
                        "code:sku,shop:storeCode,cost:price,unit:unit,valid:promoDateFrom:yyyy-MM-dd",
                        "'convert':{'convertSwitch':true,'unitField':'unit','convertFields':['price']},'mvel':'[\\'label\\': code + \\'!\\']',"),
                task("dball", "client.database", database + "'databaseSql':'select code, cost from pull_task_item where shop = \\'S3\\''", "",
                        "code:sku,cost:price", ""),
                task("sqlite", "client.database", "'databaseType':'SQLITE','databaseDriver':'org.sqlite.JDBC','databaseUrl':'jdbc:sqlite:" + SQLITE
                        + "','databaseLimit':'2','databaseSql':'select code, shop, cost from item',"
                        + "'databaseSqlCondition':'select code, shop, cost from item where shop ='", "", "code:sku,shop:storeCode,cost:price", ""),
                local("xmlchunk", "'fileExtension':'XML','fileGetType':1", "", "@id:sku,shop:storeCode", "'itemLevel':'/items/item',"),
                local("pgp", "'fileExtension':'CSV','customFileSplit':',','fileGetType':4", "code:1", "code:sku", ""),
                local("full", "'fileExtension':'CSV','customFileSplit':',','fileGetType':1", "code:1", "code:sku",
                        "'cdiMode':'firstFull','integrationStatus':true,'dayOrCycle':'day','executeCycle':'23:59',")));
        // The recorder's URL is supplied to the application as integration.prismart-url.
        registry.add("integration.prismart-url", prismart::url);
    }

    /** A client.local task reading target/pull-in/name. */
    private static String local(String name, String datasource, String fieldMap, String fields, String more) {
        // Each local task reads an absolute folder named after the task and only takes files
        // starting with "item", so csv1's other.csv is left where it is.
        return task(name, "client.local", "'localDir':'" + IN.resolve(name) + "','filePrefix':'item'," + datasource, fieldMap, fields, more);
    }

    /**
     * A task in JSON written with ' for ", its fields given as customer:calvirio[:dateFormat], or for fixed length as
     * customer:calvirio with the positions of the fieldMap's columns (5 characters, then 5 after a blank).
     */
    private static String task(String name, String mode, String datasource, String fieldMap, String fields, String more) {
        // Each field entry is split on ':'. For example, "from:promoDateFrom:yyyyMMdd" becomes
        // {'customer':'from','calvirio':'promoDateFrom','dateFormat':'yyyyMMdd'}, and entries with
        // two parts get no dateFormat.
        String fieldList = Arrays.stream(fields.split(",")).map(f -> f.split(":")).map(f -> "{'customer':'" + f[0] + "','calvirio':'" + f[1]
                + (f.length > 2 ? "','dateFormat':'" + f[2] : "") + "'}").collect(Collectors.joining(","));
        // For fixed-length tasks the computed list is replaced with character positions. In "A0001
        // 1.50", positions 1 to 5 hold A0001 and positions 7 to 11 hold the price with its leading
        // blank.
        if (datasource.contains("FIXEDLENGTH")) {
            fieldList = "{'customer':'code','calvirio':'sku','startPosition':1,'endPosition':5},"
                    + "{'customer':'cost','calvirio':'price','startPosition':7,'endPosition':11}";
        }
        // more must end with a comma. Store S2 has no calvirioStoreCode, and the tests expect its
        // items to be posted under S2 itself. After every ' is turned into ", each \" is turned
        // back into ', which is how single quotes survive inside values.
        return ("{'taskName':'" + name + "','integrationMode':'" + mode + "','heartBeatSendTime':'0'," + more
                + "'serverUrls':[{'integrationUrl':'" + prismart.url() + "/integration'}],'datasource':{" + datasource + "},"
                + (fieldMap.isEmpty() ? "" : "'fieldMap':'" + fieldMap + "',") + "'fields':[" + fieldList + "],"
                + "'stores':[{'customerCode':'" + name + "','storeCode':'S1','calvirioStoreCode':'001'},{'customerCode':'" + name
                + "','storeCode':'S2'}]}").replace('\'', '"').replace("\\\"", "'");
    }

    // The peers are stopped once after all the tests, while the Spring context is discarded
    // separately because of @DirtiesContext.
    @AfterAll
    static void stopPeers() throws Exception {
        prismart.close();
        ftp.stop();
        sftp.stop();
    }

    /**
     * Waits up to 20 s for n items of the task to reach Prismart.
     *
     * @return the items by the store of the URL they were posted to, each by sku
     */
    private static Map<String, Map<String, JSONObject>> sent(String task, int n) throws InterruptedException {
        // The store code comes last in the post path, and every batch's storeCode must equal that
        // suffix.
        String prefix = "/prismart/integration/" + task + "/";
        long end = System.currentTimeMillis() + 20000;
        Map<String, Map<String, JSONObject>> byStore = new TreeMap<>();
        // When the 20 s run out the loop just stops, so a shortfall shows up in the caller's
        // asserts rather than here.
        while (byStore.values().stream().mapToInt(Map::size).sum() < n && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // The map is rebuilt from the full request list on every round, and items are keyed by
            // sku, so a sku posted twice to the same store is counted once.
            byStore.clear();
            prismart.requests.stream().filter(r -> "POST".equals(r.method) && r.path.startsWith(prefix)).forEach(r -> {
                JSONObject batch = JSON.parseObject(r.body);
                assertEquals(r.path.substring(prefix.length()), batch.getString("storeCode"));
                JSONArray items = batch.getJSONArray("items");
                for (int i = 0; i < items.size(); i++) {
                    byStore.computeIfAbsent(batch.getString("storeCode"), s -> new TreeMap<>())
                            .put(items.getJSONObject(i).getString("sku"), items.getJSONObject(i));
                }
            });
        }
        return byStore;
    }

    private static Set<String> names(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            // A leading run of 13 digits is stripped from each name, so "0000000000000item1.csv"
            // compares as "item1.csv".
            return files.map(p -> p.getFileName().toString().replaceFirst("^\\d{13}", "")).collect(Collectors.toSet());
        }
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    private static long millis(String pattern, String date) throws Exception {
        // The date is parsed in the JVM's default time zone.
        return new SimpleDateFormat(pattern).parse(date).getTime();
    }

    @Test
    void localCsvTakesTheStoreFromAColumnAndDecryptsPgp() throws Exception {
        // 001 must receive exactly A, B and P, and S2 only D. So the blank-code row, the S9 row
        // and the short E row must not reach either store.
        PullPeers.write(IN.resolve("csv1/item1.csv"), "code,shop,cost,from\n,S1,9,20240102\nA,S1,1.5,20240102\nB,S1,abc,20240102\n"
                + "C,S9,3,20240102\nD,S2,4,20240103\nE,S1\n");
        byte[] pgpCsv = "code,shop,cost,from\nP,S1,7,20240104\n".getBytes(StandardCharsets.UTF_8);
        PullPeers.write(IN.resolve("csv1/item2.csv.pgp"), PullPeers.pgpEncrypt(pgpCsv, "item2.csv", pgpKey));
        PullPeers.write(IN.resolve("csv1/other.csv"), "code,shop,cost,from\nO,S1,1,20240102\n");

        executor.pushAll("csv1");

        // The count of 4 is A, B and P for 001 plus D for S2.
        Map<String, Map<String, JSONObject>> sent = sent("csv1", 4);
        assertEquals(set("A", "B", "P"), sent.get("001").keySet());
        assertEquals(set("D"), sent.get("S2").keySet());
        JSONObject a = sent.get("001").get("A");
        assertEquals(0, new BigDecimal("1.5").compareTo(a.getBigDecimal("price")));
        assertEquals(millis("yyyyMMdd", "20240102"), a.getLongValue("promoDateFrom"));
        assertEquals("001", a.getString("storeCode"));
        assertEquals("csv1", a.getString("customerStoreCode"));
        // The customer's raw column names must not leak into the posted item.
        assertFalse(a.containsKey("cost") || a.containsKey("shop"));
        assertFalse(sent.get("001").get("B").containsKey("price"), "an illegal price is dropped");
        assertEquals(7, sent.get("001").get("P").getIntValue("price"));
        // The processed sources leave the input folder; only other.csv, which lacks the prefix,
        // stays. The backup also holds the decrypted copy of the PGP file.
        assertEquals(set("other.csv"), names(IN.resolve("csv1")));
        assertEquals(set("item1.csv", "item2.csv.pgp", "decrypted_item2.csv"), names(ROOT.resolve("backup/csv1")));
    }

    @Test
    void localTxtWithACustomSeparatorTakesTheStoreFromItsDirectory() throws Exception {
        // This task has no store column, so each file's store comes from its folder name, S1 or
        // S2.
        PullPeers.write(IN.resolve("semi/S1/item.txt"), "X1;2.5\nX2;3\n");
        PullPeers.write(IN.resolve("semi/S2/item.txt"), "X3;4\n");

        executor.pushAll("semi");

        Map<String, Map<String, JSONObject>> sent = sent("semi", 3);
        assertEquals(set("X1", "X2"), sent.get("001").keySet());
        assertEquals(set("X3"), sent.get("S2").keySet());
        assertEquals("001", sent.get("001").get("X1").getString("storeCode"));
    }

    @Test
    void localTxtOfExactlyOneChunkIsQueuedAtItsEndInAsyncMode() throws Exception {
        StringBuilder lines = new StringBuilder();
        // The sku prefix N is used by no other test, because itemsSent counts matching skus across
        // every recorded request.
        for (int i = 0; i < 5000; i++) {
            lines.append('N').append(i).append(";1\n");
        }
        PullPeers.write(IN.resolve("semi/S2/item-chunk.txt"), lines.toString());

        assertEquals(5000, pushAsyncUntil5000Sent("semi", "N"));
    }

    /** Pushes the task in async mode and waits (a minute at most) until 5000 items whose sku starts so are sent. */
    private int pushAsyncUntil5000Sent(String task, String skuPrefix) throws Exception {
        // Async mode is turned off again in finally, so a failure cannot leave the later tests
        // running asynchronously.
        initializeContext.setIntegrationSync(false);
        try {
            executor.pushAll(task);
            long end = System.currentTimeMillis() + 60000;
            while (itemsSent(skuPrefix) < 5000 && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
        } finally {
            initializeContext.setIntegrationSync(true);
        }
        return itemsSent(skuPrefix);
    }

    private static int itemsSent(String skuPrefix) {
        // Splitting with limit -1 keeps trailing empty parts, so a body containing "sku":"N twice
        // splits into 3 parts and counts 2.
        return prismart.requests.stream().mapToInt(r -> r.body.split("\"sku\":\"" + skuPrefix, -1).length - 1).sum();
    }

    @Test
    void localQuotedCsvTakesTheStoreFromTheFileName() throws Exception {
        // The first file tests commas and doubled quotes inside quoted fields. The filePattern
        // S\d+ takes the store from each file name, so item_S7.csv maps to S7, which is not
        // configured.
        PullPeers.write(IN.resolve("quoted/item_S1.csv"), "code,name,cost\n\"Q1\",\"Milk, 1L\",\"1.20\"\n\"Q2\",\"Bread \"\"fresh\"\"\",2\n");
        PullPeers.write(IN.resolve("quoted/item_S7.csv"), "code,name,cost\nQ9,x,1\n");

        // Quote mode is a shared setting, so it is restored in finally.
        initializeContext.setQuote(true);
        try {
            executor.pushAll("quoted");
        } finally {
            initializeContext.setQuote(false);
        }

        Map<String, Map<String, JSONObject>> sent = sent("quoted", 2);
        assertEquals(set("001"), sent.keySet());
        assertEquals("Milk, 1L", sent.get("001").get("Q1").getString("itemName"));
        assertEquals("1.20", sent.get("001").get("Q1").getBigDecimal("price").toPlainString());
        assertEquals("Bread \"fresh\"", sent.get("001").get("Q2").getString("itemName"));
        assertEquals(set("item_S7.csv"), names(IN.resolve("quoted")), "a file of a store that is not configured stays");
    }

    @Test
    void localFixedLengthGoesToAllStores() throws Exception {
        // No column gives a store, so each item goes to both stores. "B3 2" is shorter than the 11
        // configured characters and must not be sent.
        PullPeers.write(IN.resolve("fixed/item.dat"), "A0001  1.50\nA0002 12.00\nB3 2\n");

        executor.pushAll("fixed");

        // The count of 4 is A0001 and A0002 in each of the two stores.
        Map<String, Map<String, JSONObject>> sent = sent("fixed", 4);
        for (String store : new String[] {"001", "S2"}) {
            assertEquals(set("A0001", "A0002"), sent.get(store).keySet());
            assertEquals("1.50", sent.get(store).get("A0001").getBigDecimal("price").toPlainString());
            assertEquals(store, sent.get(store).get("A0002").getString("storeCode"));
        }
    }

    @Test
    void localXmlReadsElementPathsAndAttributes() throws Exception {
        // The first item has no id, X2's amount is not a number, and X3 belongs to the
        // unconfigured S9. The expected results are X1 and X2 in 001 and X4 in S2.
        PullPeers.write(IN.resolve("xml/item.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<items><item><shop>S1</shop></item>"
                + "<item id=\"X1\"><shop>S1</shop><price currency=\"EUR\"><amount>2.5</amount></price><from>20240102</from></item>"
                + "<item id=\"X2\"><shop>S1</shop><price currency=\"EUR\"><amount>cheap</amount></price></item>"
                + "<item id=\"X3\"><shop>S9</shop><price currency=\"EUR\"><amount>1</amount></price></item>"
                + "<item id=\"X4\"><shop>S2</shop><price currency=\"USD\"><amount>4</amount></price></item></items>");

        executor.pushAll("xml");

        Map<String, Map<String, JSONObject>> sent = sent("xml", 3);
        assertEquals(set("X1", "X2"), sent.get("001").keySet());
        assertEquals(set("X4"), sent.get("S2").keySet());
        JSONObject x1 = sent.get("001").get("X1");
        assertEquals(0, new BigDecimal("2.5").compareTo(x1.getBigDecimal("price")));
        assertEquals("EUR", x1.getString("currency"));
        assertEquals(millis("yyyyMMdd", "20240102"), x1.getLongValue("promoDateFrom"));
        assertNull(sent.get("001").get("X2").get("price"), "an illegal price is dropped");
        assertEquals("USD", sent.get("S2").get("X4").getString("currency"));
    }

    @Test
    void localXmlOfExactlyOneChunkIsQueuedAtItsEndInAsyncMode() throws Exception {
        StringBuilder xml = new StringBuilder("<items>");
        for (int i = 0; i < 5000; i++) {
            // All 5000 items go to S2, and the prefix Z is used by no other test.
            xml.append("<item id=\"Z").append(i).append("\"><shop>S2</shop></item>");
        }
        PullPeers.write(IN.resolve("xmlchunk/item.xml"), xml.append("</items>").toString());

        assertEquals(5000, pushAsyncUntil5000Sent("xmlchunk", "Z"));
    }

    @Test
    void localPgpOfSeveralRecipientsUncompressedOrSignedIsDecryptedButNotWhenTampered() throws Exception {
        // The other pair is not in the secret ring. item1 is encrypted to both keys, item3 is
        // signed with the other key, and item4 has its last byte flipped.
        PGPKeyPair other = PullPeers.pgpPair();
        byte[] tampered = PullPeers.pgpEncrypt("T1\n".getBytes(StandardCharsets.UTF_8), "t.csv", pgpKey);
        tampered[tampered.length - 1] ^= 1;
        PullPeers.write(IN.resolve("pgp/item1.csv.pgp"), PullPeers.pgpEncrypt("M1\n".getBytes(StandardCharsets.UTF_8), "m.csv", true, null,
                other.getPublicKey(), pgpKey));
        PullPeers.write(IN.resolve("pgp/item2.csv.pgp"), PullPeers.pgpEncrypt("U1\n".getBytes(StandardCharsets.UTF_8), "u.csv", false, null, pgpKey));
        PullPeers.write(IN.resolve("pgp/item3.csv.pgp"), PullPeers.pgpEncrypt("G1\n".getBytes(StandardCharsets.UTF_8), "g.csv", true, other, pgpKey));
        PullPeers.write(IN.resolve("pgp/item4.csv.pgp"), tampered);

        executor.pushAll("pgp");

        // The count of 6 is three readable files, each holding one sku, times two stores, since no
        // column gives a store.
        assertEquals(set("M1", "U1", "G1"), sent("pgp", 6).get("001").keySet());
        // The tampered file also leaves the input folder, even though its content is never sent.
        assertEquals(set(), names(IN.resolve("pgp")), "no decrypted file is left behind");
    }

    @Test
    void localXlsxAndXlsRowsWithAnEmptyLastCellAreItems() throws Exception {
        // E2's name cell is absent and E3 has only its code cell, yet all three rows must become
        // items, and E2's name must arrive as an empty string.
        String[][] rows = {{"code", "cost", "name"}, {"E1", "1.5", "Apple"}, {"E2", "2", null}, {"E3"}};
        PullPeers.write(IN.resolve("xlsx/item.xlsx"), PullPeers.workbook(false, rows));
        PullPeers.write(IN.resolve("xls/item.xls"), PullPeers.workbook(true, rows));

        for (String task : new String[] {"xlsx", "xls"}) {
            executor.pushAll(task);

            // The count of 6 is three rows times two stores.
            Map<String, Map<String, JSONObject>> sent = sent(task, 6);
            for (String store : new String[] {"001", "S2"}) {
                assertEquals(set("E1", "E2", "E3"), sent.get(store).keySet(), task);
                assertEquals("Apple", sent.get(store).get("E1").getString("itemName"), task);
                assertEquals(0, new BigDecimal("1.5").compareTo(sent.get(store).get("E1").getBigDecimal("price")), task);
                assertEquals("", sent.get(store).get("E2").getString("itemName"), task);
            }
            assertEquals(set("item." + task), names(ROOT.resolve("backup/" + task)));
        }
    }

    @Test
    void ftpFilesAreDownloadedByPrefixAndExtensionThenDeleted() throws Exception {
        Path home = IN.resolve("ftp-home");
        // The ftp task's files hold store columns and have no header line. other.csv lacks the
        // prefix and item3.txt has the wrong extension, so both must stay on the server.
        PullPeers.write(home.resolve("out/item1.csv"), "F1,S1,1\nF2,S2,2\n");
        PullPeers.write(home.resolve("out/other.csv"), "O1,S1,1\n");
        PullPeers.write(home.resolve("out/item3.txt"), "O2,S1,1\n");
        PullPeers.write(home.resolve("bystore/S1/item.csv"), "G1,5\n");
        PullPeers.write(home.resolve("bystore/S2/item.csv"), "G2,6\n");

        executor.pushAll("ftp");
        // Both tasks are pushed before either result is awaited.
        executor.pushAll("ftpdir");

        Map<String, Map<String, JSONObject>> sent = sent("ftp", 2);
        assertEquals(set("F1"), sent.get("001").keySet());
        assertEquals(set("F2"), sent.get("S2").keySet());
        sent = sent("ftpdir", 2);
        assertEquals(set("G1"), sent.get("001").keySet());
        assertEquals(set("G2"), sent.get("S2").keySet());
        assertEquals(set("other.csv", "item3.txt"), names(home.resolve("out")));
        assertEquals(set(), names(home.resolve("bystore/S1")));
        // The backup folder is per task, so backup/ftp holds only the out folder's download.
        assertEquals(set("item1.csv"), names(ROOT.resolve("backup/ftp")));
    }

    @Test
    void sftpFilesAreDownloadedByPrefixAndExtensionThenDeleted() throws Exception {
        Path home = IN.resolve("sftp-home");
        // The upper-case ITEM1.CSV must still be picked up and deleted.
        PullPeers.write(home.resolve("out/ITEM1.CSV"), "H1,S1,1\nH2,S2,2\n");
        PullPeers.write(home.resolve("out/other.csv"), "O1,S1,1\n");
        PullPeers.write(home.resolve("bystore/S1/item.csv"), "J1,5\n");
        PullPeers.write(home.resolve("bystore/S2/item.csv"), "J2,6\n");

        executor.pushAll("sftp");
        executor.pushAll("sftpdir");

        Map<String, Map<String, JSONObject>> sent = sent("sftp", 2);
        assertEquals(set("H1"), sent.get("001").keySet());
        assertEquals(set("H2"), sent.get("S2").keySet());
        sent = sent("sftpdir", 2);
        assertEquals(set("J1"), sent.get("001").keySet());
        assertEquals(set("J2"), sent.get("S2").keySet());
        assertEquals(set("other.csv"), names(home.resolve("out")));
        assertEquals(set(), names(home.resolve("bystore/S2")));
        assertEquals(set("ITEM1.CSV"), names(ROOT.resolve("backup/sftp")));
    }

    @Test
    void databaseRowsGoPerStorePagedWithConvertMvelAndDates() throws Exception {
        // The table is dropped and recreated so that a rerun against the same database starts from
        // these six rows.
        jdbc.execute("DROP TABLE IF EXISTS pull_task_item");
        jdbc.execute("CREATE TABLE pull_task_item (code VARCHAR(16), shop VARCHAR(16), cost VARCHAR(16), unit VARCHAR(8), valid VARCHAR(16))");
        // K1 costs 3.00 per kg and must arrive as 1.50 with unit 500g. K3 has no valid date, and
        // K6 belongs to S3, which only the dball query selects.
        jdbc.update("INSERT INTO pull_task_item VALUES ('K1','S1','3.00','kg','2024-01-02'),('K2','S1','2','pc','2024-01-02'),"
                + "('K3','S1','5','pc',NULL),('K4','S1','1','pc','2024-01-02'),('K5','S2','9','pc','2024-01-02'),('K6','S3','7','pc',NULL)");

        executor.pushAll("db");
        executor.pushAll("dball");

        // The count of 5 is K1 to K4 for 001 plus K5 for S2.
        Map<String, Map<String, JSONObject>> sent = sent("db", 5);
        // With databaseLimit 2, the four S1 rows are read in two pages.
        assertEquals(set("K1", "K2", "K3", "K4"), sent.get("001").keySet(), "four rows in pages of two");
        assertEquals(set("K5"), sent.get("S2").keySet());
        JSONObject k1 = sent.get("001").get("K1");
        assertEquals("1.50", k1.getString("price"));
        assertEquals("500g", k1.getString("unit"));
        assertEquals("K1!", k1.getString("label"));
        // K3 is left out of this loop because its valid column is NULL.
        for (String sku : new String[] {"K1", "K2", "K4"}) {
            assertEquals(millis("yyyy-MM-dd", "2024-01-02"), sent.get("001").get(sku).getLongValue("promoDateFrom"), sku);
        }
        assertEquals(millis("yyyy-MM-dd", "2024-01-02"), sent.get("S2").get("K5").getLongValue("promoDateFrom"), "K5");
        assertEquals("2", sent.get("001").get("K2").getString("price"));
        assertEquals("pc", sent.get("001").get("K2").getString("unit"));
        // dball's query has no store column, so K6 goes to both stores, which gives a count of 2.
        sent = sent("dball", 2);
        assertEquals(set("K6"), sent.get("001").keySet());
        assertEquals(set("K6"), sent.get("S2").keySet());
    }

    @Test
    void sqliteRowsGoPerStoreInPages() throws Exception {
        // The table is created without being dropped first, which relies on the SQLite file having
        // been deleted with IN at startup.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + SQLITE); Statement statement = db.createStatement()) {
            statement.execute("CREATE TABLE item (code TEXT, shop TEXT, cost TEXT)");
            statement.execute("INSERT INTO item VALUES ('L1','S1','1'),('L2','S1','2'),('L3','S1','3'),('L4','S2','4')");
        }

        executor.pushAll("sqlite");

        Map<String, Map<String, JSONObject>> sent = sent("sqlite", 4);
        // With databaseLimit 2, the three S1 rows take two pages.
        assertEquals(set("L1", "L2", "L3"), sent.get("001").keySet(), "three rows in pages of two");
        assertEquals(set("L4"), sent.get("S2").keySet());
        assertEquals("3", sent.get("001").get("L3").getString("price"));
    }

    @Test
    void firstFullTaskCleansItsHistoryAndFtpFoldersWhenScheduled() throws Exception {
        // Nothing is run here: the folders were seeded before the context started, and by now the
        // scheduled first-full setup must have removed batch1 while keeping keep.txt.
        for (Path dir : new Path[] {FULL_HISTORY, FULL_FTP}) {
            assertEquals(set("keep.txt"), names(dir));
        }
    }

    /** The scheduled task pauses and resumes with the others; a single run of it is refused without cleaning its folders. */
    @Test
    void scheduledTaskPausesResumesAndKeepsItsFoldersWhenASingleRunIsRefused() throws Exception {
        // Pausing and resuming act on all the client jobs, and the "full" task's status is read
        // after each step.
        JobExcuteScheduler.pauseClientIntegrationJob();
        assertEquals("PAUSED", JobExcuteScheduler.getClientIntegrationJobStatus("full"));
        JobExcuteScheduler.resumeClientIntegrationJob();
        assertEquals("NORMAL", JobExcuteScheduler.getClientIntegrationJobStatus("full"));

        // batch2 is the marker that the refused single run must leave in place.
        PullPeers.write(FULL_HISTORY.resolve("batch2"), "in use");
        CdiProperties.Task full = initializeContext.getServerContext().getTaskMap().get("full");
        assertThrows(SchedulerException.class, () -> JobExcuteScheduler.initClientSingleExecutionJob("full", full.getCdiMode(),
                full.getStores(), initializeContext.getServerContext().getRootDir().getAbsolutePath()));
        // deleteIfExists returning true shows that batch2 survived, and deleting it restores the
        // folder for the other tests.
        assertTrue(Files.deleteIfExists(FULL_HISTORY.resolve("batch2")));
    }
}
