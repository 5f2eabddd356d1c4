/*
 * Drives the application's HTTP side end to end: Spring Boot starts Bootstrap on a random port
 * with its data root under target/http-jobs, and a PrismartRecorder records what the application
 * forwards. The static properties hook runs before the context exists. It writes the task
 * configuration through TestCdi and points integration.prismart-url at the recorder. Tests post
 * JSON through TestRestTemplate, then check the reply's resultCode, the recorder's requests or the
 * integration_history table. The recorder is shared by every test and closed once after them all,
 * so checks filter its requests by path or body instead of counting from zero.
 */
package com.calvirio.intsmart.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvirio.cdi.core.InitializeCdiServer;
import com.calvirio.intsmart.Bootstrap;
import com.calvirio.intsmart.api.vo.TaskVo;
import com.calvirio.intsmart.api.webui.AbstractController;
import com.calvirio.intsmart.api.webui.LoginController;
import com.calvirio.intsmart.exception.ApiException;
import com.calvirio.intsmart.exception.UserAuthorizeException;
import com.calvirio.intsmart.support.PrismartRecorder;
import com.calvirio.intsmart.support.TestCdi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExceptionResolver;

/**
 * The HTTP jobs, through the application as Bootstrap starts it, with MariaDB and an in-test Prismart.
 */
@SpringBootTest(classes = Bootstrap.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "cdi.rootDir=target/http-jobs")
@DirtiesContext
class HttpJobsTest {

    /** The AES ciphertext of admin123, the configured password. */
    private static final String ADMIN_PASSWORD = "5jxp91DI6A3H8Yfcs7OTVR==";

    /**
     * Static because it is created in the properties hook, before any test instance exists; every
     * test reads the same growing request list.
     */
    private static PrismartRecorder prismart;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Injecting by bean name keeps the injection from failing when several
     * HandlerExceptionResolver beans exist.
     */
    @Autowired
    @Qualifier("handlerExceptionResolver")
    private HandlerExceptionResolver exceptionResolver;

    @Autowired
    private LoginController loginController;

    @Autowired
    private InitializeCdiServer initializeCdiServer;

    /**
     * Writes two server.http tasks. The api task posts to the recorder and maps customer fields
     * onto product fields, for example code to sku, cost to price and from to promoDateFrom. The
     * down task posts to a port that was free when it was picked, so forwards to it are expected
     * to fail, as v2AnswersAFailureWhenPrismartCannotBeReached checks.
     */
    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws Exception {
        prismart = new PrismartRecorder();
        TestCdi.write(TestCdi.freePort(), TestCdi.freePort(), "{\"taskName\":\"api\",\"integrationMode\":\"server.http\","
                + "\"serverUrls\":[{\"integrationUrl\":\"" + prismart.url() + "/integration\"}],"
                + "\"fields\":[{\"customer\":\"code\",\"calvirio\":\"sku\"},{\"customer\":\"cost\",\"calvirio\":\"price\"},"
                + "{\"customer\":\"shop\",\"calvirio\":\"storeCode\"},{\"customer\":\"from\",\"calvirio\":\"promoDateFrom\"},"
                + "{\"customer\":\"at\",\"calvirio\":\"promoTimeFrom\"}]},{\"taskName\":\"down\",\"integrationMode\":\"server.http\","
                + "\"serverUrls\":[{\"integrationUrl\":\"http://127.0.0.1:" + TestCdi.freePort() + "/prismart/integration\"}],"
                + "\"fields\":[{\"customer\":\"code\",\"calvirio\":\"sku\"}]}");
        // A method reference, so the recorder's URL is read when Spring asks for the property.
        registry.add("integration.prismart-url", prismart::url);
    }

    @AfterAll
    static void stopPrismart() {
        prismart.close();
    }

    /**
     * Sets the JSON content type on the caller's headers, which are changed in place, and parses
     * the reply body as a JSON object; each caller passes a fresh HttpHeaders.
     */
    private JSONObject post(String path, String body, HttpHeaders headers) {
        headers.setContentType(MediaType.APPLICATION_JSON);
        return JSON.parseObject(rest.postForObject(path, new HttpEntity<>(body, headers), String.class));
    }

    @Test
    void startsWithHistoryTableAndVersion() {
        // The query is limited to the current schema, so a count of 1 means the application
        // created integration_history at start.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM information_schema.tables"
                + " WHERE table_schema = DATABASE() AND table_name = 'integration_history'", Integer.class));
        JSONObject version = JSON.parseObject(rest.getForObject("/intsmart/version", String.class));
        assertTrue(version.getJSONObject("data").getString("version").startsWith("Intsmart"));
    }

    @Test
    void loginAndLogout() {
        // Login takes the ciphertext of the password, not the plain text. In these tests
        // resultCode 1001 means success, and the session token comes back in a Set-Cookie header.
        ResponseEntity<String> login = rest.postForEntity("/intsmart/login", new HttpEntity<>(
                "{\"username\":\"admin\",\"password\":\"" + ADMIN_PASSWORD + "\"}", new HttpHeaders()), String.class);
        assertEquals(1001, JSON.parseObject(login.getBody()).getIntValue("resultCode"));
        String cookie = login.getHeaders().getFirst(HttpHeaders.SET_COOKIE);
        assertTrue(cookie.startsWith("token="));

        // A password of TestCdi.SECRET must give 1501, and a body with no username must give 1503.
        assertEquals(1501, post("/intsmart/login", "{\"username\":\"admin\",\"password\":\"" + TestCdi.SECRET + "\"}",
                new HttpHeaders()).getIntValue("resultCode"));
        assertEquals(1503, post("/intsmart/login", "{\"password\":\"" + ADMIN_PASSWORD + "\"}",
                new HttpHeaders()).getIntValue("resultCode"));

        // Any logout whose token is unknown gives 1502: a token never issued, one already logged
        // out, or no cookie at all. Logging out twice therefore fails the second time.
        assertEquals(1502, logout("token=a-token-never-issued"));
        // Only the name=value part of Set-Cookie, before the first semicolon, is sent back as the
        // Cookie header.
        assertEquals(1001, logout(cookie.split(";")[0]));
        assertEquals(1502, logout(cookie.split(";")[0]));
        assertEquals(1502, JSON.parseObject(rest.getForObject("/intsmart/logout", String.class)).getIntValue("resultCode"));
    }

    private int logout(String cookie) {
        HttpHeaders withCookie = new HttpHeaders();
        withCookie.add(HttpHeaders.COOKIE, cookie);
        return JSON.parseObject(rest.exchange("/intsmart/logout", HttpMethod.GET,
                new HttpEntity<>(withCookie), String.class).getBody()).getIntValue("resultCode");
    }

    @Test
    void aUserAuthorizeExceptionAnswersAuthenticationInvalid() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Calls the resolver directly with a HandlerMethod on LoginController.logout. This checks
        // that UserAuthorizeException maps to 1502 without making a real request.
        assertNotNull(exceptionResolver.resolveException(new MockHttpServletRequest("GET", "/intsmart/logout"), response,
                new HandlerMethod(loginController, "logout"), new UserAuthorizeException()));
        assertEquals(1502, JSON.parseObject(response.getContentAsString()).getIntValue("resultCode"));
    }

    @Test
    void aReloadThatCannotBindTheFtpPortIsAnError() {
        // An anonymous subclass gives access to handle. Its third lambda throws an IOException
        // with a bind-failure message, and handle must turn that into an ApiException whose
        // response code is 1504.
        var controller = new AbstractController() {
            Object save() throws Exception {
                return handle(() -> { }, () -> "saved", () -> {
                    throw new IOException("Address already in use");
                });
            }
        };
        assertEquals(1504, assertThrows(ApiException.class, controller::save).getResponse().getResultCode());
    }

    @Test
    void aTaskVoWithItsPartsSerializes() throws Exception {
        // Every nested part is set, so the serialization round trip fails unless each nested type
        // is serializable and the read copy equals the original.
        TaskVo task = new TaskVo();
        task.setServerUrls(List.of(new TaskVo.ServerUrl()));
        task.setDatasource(new TaskVo.Datasource());
        task.setStores(List.of(new TaskVo.Store()));
        task.setFields(List.of(new TaskVo.Field()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(task);
        assertEquals(task, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
    }

    @Test
    void v1ItemsReachPrismartInBatchesWithHistory() throws Exception {
        // Three items arrive at the recorder as two posts, one with 2 items and one with 1, under
        // a path that carries v1corp and 001.
        JSONObject answer = post("/proxy/v1corp/integration", "{\"storeCode\":\"001\",\"customerStoreCode\":\"v1corp\",\"items\":["
                + "{\"code\":\"A\",\"cost\":\"1.5\",\"shop\":\"S9\",\"storeCode\":\"001\"},{\"code\":\"B\"},{\"code\":\"C\"}]}", new HttpHeaders());
        assertEquals(1001, answer.getIntValue("resultCode"));

        List<PrismartRecorder.Request> posts = prismart.awaitPosts("/integration/v1corp/001", 2);
        assertEquals(2, posts.size());
        // The api task's mapping renames the fields: code becomes sku and cost becomes price, and
        // the code key is dropped. storeCode is expected to be 001, not the S9 that the shop
        // mapping would give.
        JSONObject first = JSON.parseObject(posts.get(0).body);
        JSONArray items = first.getJSONArray("items");
        assertEquals(2, items.size());
        assertEquals("A", items.getJSONObject(0).getString("sku"));
        assertEquals("1.5", items.getJSONObject(0).getString("price"));
        assertEquals("001", items.getJSONObject(0).getString("storeCode"));
        assertFalse(items.getJSONObject(0).containsKey("code"));
        assertEquals("v1corp", first.getString("customerStoreCode"));
        assertNotNull(first.getString("batchNo"));
        assertEquals(1, JSON.parseObject(posts.get(1).body).getJSONArray("items").size());

        // The pause gives the history rows time to appear. The count must find both batch numbers
        // the recorder saw, each with 1 or 2 items and result 1001.
        Thread.sleep(500);
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM integration_history WHERE task_name = 'api'"
                + " AND store_code = '001' AND item_count IN (1, 2) AND result_code = 1001 AND batch_no IN (?, ?)", Integer.class,
                first.getString("batchNo"), JSON.parseObject(posts.get(1).body).getString("batchNo")));
    }

    @Test
    void cdiServerSendsWhatWasQueuedOnceStartedAgain() throws Exception {
        // The CDI server is stopped, yet the proxy still answers 1001. Nothing may reach the
        // recorder until start is called; after that, the queued item arrives exactly once.
        initializeCdiServer.getCdiServer().stop();
        Thread.sleep(1500);
        assertEquals(1001, post("/proxy/restart/integration", "{\"storeCode\":\"001\",\"customerStoreCode\":\"restart\","
                + "\"items\":[{\"code\":\"A\"}]}", new HttpHeaders()).getIntValue("resultCode"));
        Thread.sleep(1500);
        // With zero posts expected, this check relies on the 1.5 s sleep before it to give any
        // early send time to arrive.
        assertTrue(prismart.awaitPosts("/integration/restart/001", 0).isEmpty());
        initializeCdiServer.getCdiServer().start();
        assertEquals(1, prismart.awaitPosts("/integration/restart/001", 1).size());
    }

    @Test
    void v2ChecksTheSchemaAndAnswersWhatPrismartAnswers() throws Exception {
        // The v2 route checks each item. Item B's cost of cheap fails, so only A is forwarded. The
        // reply's inner data is the recorder's answer, which echoes the method and path.
        JSONObject answer = post("/proxy/integration/api/v2corp/002", "{\"storeCode\":\"002\",\"customerStoreCode\":\"v2corp\","
                + "\"batchNo\":\"b1\",\"items\":[{\"code\":\"A\",\"cost\":\"2.5\"},{\"code\":\"B\",\"cost\":\"cheap\"}]}", new HttpHeaders());
        assertEquals("POST /prismart/integration", answer.getJSONObject("data").getString("data"));
        JSONArray sent = JSON.parseObject(prismart.awaitPosts("/prismart/integration", 1).stream()
                .filter(r -> r.body.contains("v2corp")).findFirst().get().body).getJSONArray("items");
        assertEquals(1, sent.size());
        assertEquals("A", sent.getJSONObject(0).getString("sku"));

        // When every item fails, the reply is 1013 and lists each failed item, already renamed to
        // sku, with a non-empty failedMsg. The second item, which has no code, counts as failed as
        // well.
        JSONObject allFailed = post("/proxy/integration/api/v2corp/002", "{\"storeCode\":\"002\",\"customerStoreCode\":\"v2corp\","
                + "\"batchNo\":\"b2\",\"items\":[{\"code\":\"A\",\"cost\":\"cheap\"},{\"cost\":\"1\"}]}", new HttpHeaders()).getJSONObject("data");
        assertEquals(1013, allFailed.getIntValue("resultCode"));
        JSONArray failed = allFailed.getJSONArray("data");
        assertEquals(2, failed.size());
        assertEquals("A", failed.getJSONObject(0).getString("sku"));
        assertFalse(failed.getJSONObject(0).getJSONArray("failedMsg").isEmpty());

        // A body without batchNo is refused with 1402.
        JSONObject noBatch = post("/proxy/integration/api/v2corp/002", "{\"storeCode\":\"002\",\"customerStoreCode\":\"v2corp\","
                + "\"items\":[{\"code\":\"A\"}]}", new HttpHeaders()).getJSONObject("data");
        assertEquals(1402, noBatch.getIntValue("resultCode"));
    }

    @Test
    void v2SendsDatesAndTimesThatNeedNoConversionAsTheyCome() {
        // from is sent as epoch milliseconds and at as a four-digit string; both must arrive
        // unchanged as promoDateFrom and promoTimeFrom.
        post("/proxy/integration/api/v2date/003", "{\"storeCode\":\"003\",\"customerStoreCode\":\"v2date\",\"batchNo\":\"b3\","
                + "\"items\":[{\"code\":\"D\",\"from\":1704153600000,\"at\":\"0930\"}]}", new HttpHeaders());
        // No wait is needed here, because v2 answers with the recorder's reply, so the forward has
        // already happened.
        JSONObject item = JSON.parseObject(prismart.requests.stream().filter(r -> r.body.contains("\"b3\"")).findFirst().get().body)
                .getJSONArray("items").getJSONObject(0);
        assertEquals(1704153600000L, item.getLongValue("promoDateFrom"));
        assertEquals("0930", item.getString("promoTimeFrom"));
    }

    @Test
    void v2AnswersAFailureWhenPrismartCannotBeReached() {
        // The down task's URL has no listener, so the forward fails and the inner resultCode is
        // 1403.
        JSONObject answer = post("/proxy/integration/down/v2corp/002", "{\"storeCode\":\"002\",\"customerStoreCode\":\"v2corp\","
                + "\"batchNo\":\"b4\",\"items\":[{\"code\":\"A\"}]}", new HttpHeaders());
        assertEquals(1403, answer.getJSONObject("data").getIntValue("resultCode"));
    }

    @Test
    void ogiRequestsAreForwardedToPrismart() {
        // Both the /prismart-api prefix and /proxy/{customer} forward GET calls to
        // /prismart/ogi/... on the recorder, whose echo of the method and path appears in the
        // reply.
        assertTrue(rest.getForObject("/prismart-api/ogi/runtime/001/status", String.class)
                .contains("GET /prismart/ogi/runtime/001/status"));
        assertTrue(rest.getForObject("/proxy/examplecorp/ogi/label/list", String.class)
                .contains("GET /prismart/ogi/label/list"));
    }

    @Test
    void showAndUploadAnswerAndSendNothing() throws Exception {
        // Counts the recorder's requests before and again after a 1.5 s pause, so a late forward
        // from either endpoint would show up; each endpoint must still answer with a message.
        int before = prismart.requests.size();
        assertTrue(rest.getForObject("/show", String.class).contains("message"));
        assertTrue(rest.getForObject("/upload", String.class).contains("message"));
        Thread.sleep(1500);
        assertEquals(before, prismart.requests.size());
    }
}
