/*
 * Runs the application's Quartz jobs and the services behind the web console on the started
 * application, with its data root under target/housekeeping-data. The properties hook records the
 * start time and writes two server.http tasks, hb with heartBeatSendTime 1 and quiet without it,
 * both posting to a PrismartRecorder. The heartbeat test is ordered first, while the one-off
 * heartbeat trigger still lies ahead of it. The cleaner tests fire their jobs through the
 * Scheduler and poll with await. Several tests change the live CdiProperties held by
 * InitializeContext, which the other tests share.
 */
package com.calvirio.intsmart.housekeeping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.core.ServerMode;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.cdi.util.ReadConfig;
import com.calvirio.cdi.util.Utils;
import com.calvirio.intsmart.Bootstrap;
import com.calvirio.intsmart.api.vo.CdiSystemVo;
import com.calvirio.intsmart.api.vo.CertificateVo;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.enums.DbTypeEnum;
import com.calvirio.intsmart.model.entity.Field;
import com.calvirio.intsmart.model.entity.XsdElement;
import com.calvirio.intsmart.service.DatabaseLinkService;
import com.calvirio.intsmart.service.FieldService;
import com.calvirio.intsmart.service.PropertiesService;
import com.calvirio.intsmart.service.XsdParseService;
import com.calvirio.intsmart.support.PrismartRecorder;
import com.calvirio.intsmart.support.TestCdi;
import com.calvirio.intsmart.util.DBUtil;
import com.calvirio.intsmart.util.PropertiesUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The housekeeping jobs (through the application's quartz scheduler) and the service calls of the web console,
 * on the beans of the application as Bootstrap starts it, with MariaDB and an in-test Prismart.
 */
@SpringBootTest(classes = Bootstrap.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "cdi.rootDir=target/housekeeping-data")
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HousekeepingTest {

    /**
     * Used to age files and rows: 2 * DAY must count as old to both cleaners, while DAY / 2 and
     * the current time must count as fresh.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * The local database used by the getSysColumns overload that takes a raw URL.
     */
    private static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/intsmart";

    private static PrismartRecorder prismart;
    /**
     * The time taken just before the context starts; the one-off heartbeat must start at least 15
     * 000 ms after it.
     */
    private static long started;

    @Autowired
    private Scheduler scheduler;
    @Autowired
    private InitializeContext initializeContext;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private FieldService fieldService;
    @Autowired
    private DatabaseLinkService databaseLinkService;
    @Autowired
    private PropertiesService propertiesService;
    @Autowired
    private DBUtil dbUtil;
    @Autowired
    private XsdParseService xsdParseService;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws Exception {
        prismart = new PrismartRecorder();
        started = System.currentTimeMillis();
        TestCdi.write(TestCdi.freePort(), TestCdi.freePort(),
                "{\"taskName\":\"hb\",\"integrationMode\":\"server.http\",\"heartBeatSendTime\":\"1\","
                + "\"serverUrls\":[{\"integrationUrl\":\"" + prismart.url() + "/hb\"}]},"
                + "{\"taskName\":\"quiet\",\"integrationMode\":\"server.http\","
                + "\"serverUrls\":[{\"integrationUrl\":\"" + prismart.url() + "/quiet\"}]}");
        registry.add("integration.prismart-url", prismart::url);
    }

    @AfterAll
    static void stopPrismart() {
        prismart.close();
    }

    /**
     * Polls every 100 ms until the condition holds or millis have passed, and returns either way,
     * so callers assert afterwards. With millis of zero or less, the condition is checked once.
     */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    /**
     * Reads every heartbeat the recorder received for hb, checks its taskName and version, and
     * returns each requestTime as epoch milliseconds. A requestTime that cannot be parsed becomes
     * an IllegalStateException, which fails the test from inside the stream.
     */
    private List<Long> heartbeatTimes() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return prismart.requests.stream().filter(r -> r.path.equals("/prismart/hb/heartbeat")).map(r -> {
            JSONObject beat = JSON.parseObject(r.body);
            assertEquals("hb", beat.getString("taskName"));
            assertTrue(beat.getString("version").startsWith("Intsmart"));
            try {
                return format.parse(beat.getString("requestTime")).getTime();
            } catch (java.text.ParseException e) {
                throw new IllegalStateException(e);
            }
        }).collect(Collectors.toList());
    }

    @Test
    @Order(1)
    void heartbeatComes15SecondsAfterTheStartThenEachMinute() throws Exception {
        // The one-off trigger is named after the task and sits in heartbeatGroup. It must exist
        // and start at least 15 s after started.
        Trigger once = scheduler.getTrigger(TriggerKey.triggerKey("runHeartbeatSendJobForOnceTrigger-hb", "heartbeatGroup"));
        assertNotNull(once);
        long onceAt = once.getStartTime().getTime();
        assertTrue(onceAt - started >= 15000);
        // Waits until 8 s past the planned fire time for a heartbeat stamped at or after it; the
        // next line then requires one within 5 s of that time.
        await(() -> heartbeatTimes().stream().anyMatch(t -> t >= onceAt), onceAt + 8000 - System.currentTimeMillis());
        assertTrue(heartbeatTimes().stream().anyMatch(t -> t >= onceAt && t < onceAt + 5000));

        CronTrigger everyMinute = (CronTrigger) scheduler.getTrigger(TriggerKey.triggerKey("heartbeatSendJobTrigger-hb", "heartbeatGroup"));
        java.util.Date next = everyMinute.getNextFireTime();
        // The gap between two consecutive fire times of the cron trigger must be 60 000 ms, which
        // is one heartbeat per minute.
        assertEquals(60000, everyMinute.getFireTimeAfter(next).getTime() - next.getTime());
        int before = heartbeatTimes().size();
        // Fires the per-minute job at once instead of waiting for it, and expects at least one
        // more heartbeat within 5 s.
        scheduler.triggerJob(everyMinute.getJobKey());
        await(() -> heartbeatTimes().size() > before, 5000);
        assertTrue(heartbeatTimes().size() > before);

        // quiet has no heartBeatSendTime, so it gets no cron trigger and the recorder never sees a
        // /quiet path.
        assertNull(scheduler.getTrigger(TriggerKey.triggerKey("heartbeatSendJobTrigger-quiet", "heartbeatGroup")));
        assertTrue(prismart.requests.stream().noneMatch(r -> r.path.contains("/quiet")));
    }

    @Test
    void dataCleanerDeletesFilesOlderThanTheKeepingDays() throws Exception {
        File root = initializeContext.getServerContext().getRootDir();
        List<File> old = new ArrayList<>();
        List<File> fresh = new ArrayList<>();
        // In each of seven directories under the root, writes an old.csv dated two days back and a
        // new.csv with the current time. One manual run must delete every old file and keep every
        // new one.
        for (String dir : new String[] {"ftp/hb/in", "sftp", "msg", "msg_file", "temp/hb", "log", "backup"}) {
            File oldFile = new File(root, dir + "/old.csv");
            File newFile = new File(root, dir + "/new.csv");
            oldFile.getParentFile().mkdirs();
            Files.write(oldFile.toPath(), "a,1".getBytes(StandardCharsets.UTF_8));
            Files.write(newFile.toPath(), "a,1".getBytes(StandardCharsets.UTF_8));
            // setLastModified returns false when the time cannot be set, and the old files would
            // then not be old, so the result is asserted.
            assertTrue(oldFile.setLastModified(System.currentTimeMillis() - 2 * DAY));
            old.add(oldFile);
            fresh.add(newFile);
        }

        JobKey job = JobKey.jobKey("dataCleanerJob", "cleanerGroup");
        // A trigger on the job shows it is scheduled, not just defined.
        assertFalse(scheduler.getTriggersOfJob(job).isEmpty());
        scheduler.triggerJob(job);
        await(() -> old.stream().noneMatch(File::exists), 10000);
        old.forEach(f -> assertFalse(f.exists(), f.getPath()));
        fresh.forEach(f -> assertTrue(f.exists(), f.getPath()));
    }

    @Test
    void dataBaseCleanDeletesHistoryOlderThanTheKeepingDays() throws Exception {
        // Rows for task_name housekeeping are removed first, so the test always starts from these
        // two rows: one two days old and one half a day old.
        jdbc.update("DELETE FROM integration_history WHERE task_name = 'housekeeping'");
        String insert = "INSERT INTO integration_history (task_name, batch_no, create_time) VALUES ('housekeeping', ?, ?)";
        jdbc.update(insert, "old", new Timestamp(System.currentTimeMillis() - 2 * DAY));
        jdbc.update(insert, "new", new Timestamp(System.currentTimeMillis() - DAY / 2));
        String count = "SELECT COUNT(*) FROM integration_history WHERE task_name = 'housekeeping' AND batch_no = ?";

        JobKey job = JobKey.jobKey("databaseCleanJob", "databaseCleanerGroup");
        assertFalse(scheduler.getTriggersOfJob(job).isEmpty());
        scheduler.triggerJob(job);
        // Polls for up to 10 s until the old row is gone; the new row must survive.
        await(() -> jdbc.queryForObject(count, Integer.class, "old") == 0, 10000);
        assertEquals(0, jdbc.queryForObject(count, Integer.class, "old"));
        assertEquals(1, jdbc.queryForObject(count, Integer.class, "new"));
    }

    @Test
    void allFieldsOfEachServerMode() {
        // For every ServerMode, sku and price must carry their type, remark and combined
        // name-and-type text, and vipDateFrom must be present only in PRISMART220RC6.
        for (ServerMode mode : ServerMode.values()) {
            // Collectors.toMap throws on a duplicate key, so each mode's fields must have unique
            // names.
            Map<String, Field> fields = fieldService.getAllField(mode.getName()).stream()
                    .collect(Collectors.toMap(Field::getName, f -> f));
            assertEquals("String", fields.get("sku").getType(), mode.getName());
            assertEquals("Item code (required)", fields.get("sku").getRemark());
            assertEquals("price(BigDecimal|Price)", fields.get("price").getNameAndType());
            assertEquals(mode == ServerMode.PRISMART220RC6, fields.containsKey("vipDateFrom"), mode.getName());
        }
    }

    /**
     * Builds a client.database task with fixed connection values. Setting both the host, port and
     * name and a file path lets one helper serve file-based and network database types.
     * getDatasource is used without a null check, so a new Task already holds a Datasource.
     */
    private CdiProperties.Task databaseTask(String type, String connectMethod) {
        CdiProperties.Task task = new CdiProperties.Task();
        task.setIntegrationMode("client.database");
        CdiProperties.Datasource datasource = task.getDatasource();
        datasource.setDatabaseType(type);
        datasource.setConnectMethod(connectMethod);
        datasource.setDatabaseIp("127.0.0.1");
        datasource.setDatabasePort("3306");
        datasource.setDatabaseName("intsmart");
        datasource.setDatabaseFilePath("/srv/shop.db");
        datasource.setDatabaseUsername("intsmart");
        datasource.setDatabasePassword("intsmart");
        return task;
    }

    @Test
    void sysColumnsOfAQueryOnMariaDb() {
        CdiProperties.Task task = databaseTask("MYSQL", null);
        // getSysColumns runs the task's SQL and maps each selected column to its SQL type name,
        // for example create_time to DATETIME.
        task.getDatasource().setDatabaseSql("SELECT task_name, item_count, create_time FROM integration_history");
        assertEquals(Map.of("task_name", "VARCHAR", "item_count", "INT", "create_time", "DATETIME"),
                databaseLinkService.getSysColumns(task));

        // This overload takes driver, URL, user, password and SQL directly. WHERE 1 = 0 returns no
        // rows yet still yields the column types.
        assertEquals(Map.of("batch_no", "VARCHAR", "id", "BIGINT"), databaseLinkService.getSysColumns(
                "com.mysql.cj.jdbc.Driver", MYSQL_URL, "intsmart", "intsmart", "SELECT batch_no, id FROM integration_history WHERE 1 = 0"));
    }

    @Test
    void badSqlAnswersNoColumns() {
        // An SQL error gives an empty map, not an exception.
        assertTrue(databaseLinkService.getSysColumns("com.mysql.cj.jdbc.Driver", MYSQL_URL, "intsmart", "intsmart",
                "SELECT task_name FROM no_such_table").isEmpty());
    }

    @Test
    void datasourceDriverAndUrlOfEachDatabaseTypeAndConnectMethod() {
        // Each row holds a database type, a connect method (null where the type has only one form)
        // and the URL expected from databaseTask's values. For example, SQLSERVER with
        // INSTANCENAME puts a backslash before the port value where PORT puts a colon.
        String[][] cases = {
            {"MYSQL", null, "jdbc:mysql://127.0.0.1:3306/intsmart?useUnicode=true&characterEncoding=utf8&serverTimezone=UTC"},
            {"SYBASE", null, "jdbc:sybase:Tds:127.0.0.1:3306/intsmart"},
            {"POSTGRESQL", null, "jdbc:postgresql://127.0.0.1:3306/intsmart"},
            {"SQLITE", null, "jdbc:sqlite:/srv/shop.db"},
            {"SQLSERVER", "PORT", "jdbc:sqlserver://127.0.0.1:3306;databaseName=intsmart"},
            {"SQLSERVER", "INSTANCENAME", "jdbc:sqlserver://127.0.0.1\\3306;databaseName=intsmart"},
            {"ORACLE", "SID", "jdbc:oracle:thin:@127.0.0.1:3306:intsmart"},
            {"ORACLE", "SERVICENAME", "jdbc:oracle:thin:@//127.0.0.1:3306/intsmart"},
            {"ORACLE", "TNSNAME", "jdbc:oracle:thin:@intsmart"},
        };
        for (String[] c : cases) {
            CdiProperties.Task task = databaseTask(c[0], c[1]);
            // structureTaskDatasource fills in the driver and URL on the task, and dbUtil.getUrl
            // must build the same URL from the same task.
            propertiesService.structureTaskDatasource(task);
            assertEquals(DbTypeEnum.getDrive(c[0]), task.getDatasource().getDatabaseDriver(), c[0]);
            assertEquals(c[2], task.getDatasource().getDatabaseUrl(), c[0] + " " + c[1]);
            assertEquals(c[2], dbUtil.getUrl(task), c[0] + " " + c[1]);
        }
        // ORACLE with PORT, which is not in the table, gets the same URL form as SID from
        // dbUtil.getUrl.
        assertEquals("jdbc:oracle:thin:@127.0.0.1:3306:intsmart", dbUtil.getUrl(databaseTask("ORACLE", "PORT")));

        CdiProperties.Task http = databaseTask("MYSQL", null);
        http.setIntegrationMode("server.http");
        // For a server.http task the datasource URL stays null, even though a database type is
        // set.
        propertiesService.structureTaskDatasource(http);
        assertNull(http.getDatasource().getDatabaseUrl());
    }

    /**
     * Wraps the body in an xs:schema element, parses it with namespaces on, and walks it from the
     * document element into a new root named schema.
     */
    private XsdElement parseXsd(String body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        String xsd = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">" + body + "</xs:schema>";
        XsdElement root = new XsdElement("schema", null);
        xsdParseService.traverseNodes(factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xsd.getBytes(StandardCharsets.UTF_8))).getDocumentElement(), root);
        return root;
    }

    @Test
    void xsdToTreeMapAndPaths() throws Exception {
        XsdElement root = parseXsd("<xs:element name=\"items\"><xs:complexType><xs:sequence>"
                + "<xs:element name=\"item\" maxOccurs=\"unbounded\"><xs:complexType><xs:sequence>"
                + "<xs:element name=\"price\" type=\"xs:decimal\"/></xs:sequence>"
                + "<xs:attribute name=\"sku\" type=\"xs:string\"/></xs:complexType></xs:element>"
                + "</xs:sequence></xs:complexType></xs:element>");
        assertEquals("items", root.children.get(0).name);

        // convertToMap nests each element under children, lists attributes by name, and turns a
        // leaf element into an empty object.
        assertEquals(JSON.parseObject("{\"children\":{\"items\":{\"children\":{\"item\":{"
                + "\"children\":{\"price\":{}},\"attributes\":[\"sku\"]}}}}}"), new JSONObject(xsdParseService.convertToMap(root)));
        // The attribute sku becomes the path /items/item/@sku, listed before the child element
        // price.
        assertEquals(Arrays.asList("/items", "/items/item", "/items/item/@sku", "/items/item/price"),
                xsdParseService.convertToPaths(root));
    }

    @Test
    void xsdElementWithoutANameIsLeftOut() throws Exception {
        // An element with no name is dropped together with everything inside it, so inner never
        // appears among the paths.
        XsdElement root = parseXsd("<xs:element name=\"note\" type=\"xs:string\"/><xs:element><xs:complexType><xs:sequence>"
                + "<xs:element name=\"inner\"/></xs:sequence></xs:complexType></xs:element>");
        assertEquals(Arrays.asList("/note"), xsdParseService.convertToPaths(root));
    }

    @Test
    void propertiesUtilChangesTheLiveConfig() throws Exception {
        GenericCdiServerContext context = initializeContext.getServerContext();
        CdiProperties live = context.getCdiProperties();

        CdiSystemVo system = new CdiSystemVo();
        // Starts from a copy of the live system settings, so only publicNetworkIp changes.
        // setPropertiesMap applies the change to the live config and also returns it in a map.
        BeanUtils.copyProperties(live.getCdiSystem(), system);
        system.setPublicNetworkIp("10.0.0.9");
        assertEquals("10.0.0.9", PropertiesUtil.setPropertiesMap(system, live).get("publicNetworkIp"));
        assertEquals("10.0.0.9", live.getCdiSystem().getPublicNetworkIp());

        CertificateVo certificate = new CertificateVo();
        certificate.setCustomerCode("corp");
        certificate.setCertificateName("corp.jks");
        Map<String, Object> withCertificate = PropertiesUtil.setPropertiesMap(certificate, live);
        // The certificate is stored in the live certificate map under its customerCode.
        assertEquals("corp.jks", live.getCdiSystem().getCertificateMap().get("corp").getCertificateName());
        assertTrue(withCertificate.toString().contains("corp.jks"));

        CdiProperties.Task task = databaseTask("MYSQL", null);
        task.setTaskName("shopdb");
        task.getDatasource().setDatabaseSql("select code, shop from item");
        CdiProperties.Field shop = new CdiProperties.Field();
        shop.setCustomer("shop");
        shop.setCalvirio("storeCode");
        task.getFields().add(shop);
        // Adding a task derives databaseSqlCondition from its SQL and the field mapped to
        // storeCode: the SQL followed by where shop =.
        assertTrue(PropertiesUtil.setPropertiesMap(task, live).toString().contains("shopdb"));
        CdiProperties.Task added = live.getTask().stream().filter(t -> "shopdb".equals(t.getTaskName())).findFirst().get();
        assertEquals("select code, shop from item where shop =", added.getDatasource().getDatabaseSqlCondition());
        // deletedPropertiesTask removes the task by name from both the returned map and the live
        // task list.
        assertFalse(PropertiesUtil.deletedPropertiesTask("shopdb", live).toString().contains("shopdb"));
        assertTrue(live.getTask().stream().noneMatch(t -> "shopdb".equals(t.getTaskName())));

        // startTask sets integrationStatus in the context's task map and in the live config.
        // stopTask clears it in the task map, which is the only place checked afterwards.
        PropertiesUtil.startTask("quiet", context);
        assertTrue(context.getTaskMap().get("quiet").isIntegrationStatus());
        assertTrue(live.getTask().stream().filter(t -> "quiet".equals(t.getTaskName())).findFirst().get().isIntegrationStatus());
        PropertiesUtil.stopTask("quiet", context);
        assertFalse(context.getTaskMap().get("quiet").isIntegrationStatus());
    }

    @Test
    void readConfigWritesCdiBack() throws Exception {
        CdiProperties live = initializeContext.getServerContext().getCdiProperties();
        // Changes localIp, writes the live config through ReadConfig, and reads the cdi file back
        // from the config directory. The parsed copy must equal the live object, so every value
        // that CdiProperties.equals compares has to survive the JSON round trip.
        live.getCdiSystem().setLocalIp("192.0.2.7");
        ReadConfig.write(Utils.toJson(live, true));
        CdiProperties written = Utils.stringToItem(ReadConfig.read(new File(ReadConfig.getConfigDir(), "cdi")), CdiProperties.class);
        assertEquals("192.0.2.7", written.getCdiSystem().getLocalIp());
        assertEquals(live, written);
    }
}
