/*
 * Drives EvteNiaInterceptor through a real OkHttpClient against MockWebServer. Each test sets the
 * session flags and whitelist of the EvteNiaClient stub to pick which route a request takes. With
 * no session, a request goes through OkHttp's own chain unmeasured. With a valid session, the body
 * read is watched, and each outcome adds one metric to the stub's sentMetrics list. With a
 * succeeded session, the request is sent over HttpURLConnection instead. The User-Agent the server
 * records tells the routes apart, and because all EvteNiaClient state is static, setUp must reset
 * it before every test.
 */
package com.evtenia.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtenia.speed.EvteNiaClient;
import com.evtenia.speed.HTTPMetrics;
import com.evtenia.speed.HTTPMetrics.PZRequestStatus;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EvteNiaInterceptorTest {

    /**
     * Each test gets a fresh server and client, since JUnit creates a new instance of the class
     * for every test method.
     */
    private final MockWebServer server = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Aliases the list inside the static singleton, so it outlives each test and must be cleared
     * in setUp; metrics land here in the order they are reported.
     */
    private final List<HTTPMetrics> sent = EvteNiaClient.instance.sentMetrics;

    @Before
    public void setUp() throws IOException {
        // The chained assignment sets all three static flags to false; without it a flag set by
        // one test would leak into the next.
        EvteNiaClient.sessionValid = EvteNiaClient.sessionSucceeded = EvteNiaClient.enabled = false;
        EvteNiaClient.whiteList.clear();
        sent.clear();
        server.start();
        // The interceptor is added first, so an interceptor a test adds later runs inside its
        // chain.proceed call, and anything that interceptor throws reaches EvteNiaInterceptor.
        client.interceptors().add(new EvteNiaInterceptor());
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private Response get(String path) throws IOException {
        return client.newCall(new Request.Builder().url(server.url(path)).build()).execute();
    }

    @Test
    public void withoutSessionRequestPassesThroughUnmeasured() throws Exception {
        server.enqueue(new MockResponse().setBody("plain"));
        assertEquals("plain", get("/").body().string());
        // okhttp/2.7.5 is the User-Agent OkHttp adds itself, which shows the request went through
        // OkHttp's own network stack rather than HttpURLConnection.
        assertEquals("okhttp/2.7.5", server.takeRequest().getHeader("User-Agent"));
        assertTrue(sent.isEmpty());
    }

    @Test
    public void monitoredBodyReadToEndSendsOneMetric() throws IOException {
        // This is a valid and enabled session that has not succeeded, so the request stays on the
        // OkHttp route and is measured.
        EvteNiaClient.sessionValid = EvteNiaClient.enabled = true;
        // find() matches anywhere in the string, so /api/ matches the full mock URL that ends in
        // /api/x.
        EvteNiaClient.whiteList.add(Pattern.compile("/api/"));
        // The mock server, not a cache, produces this answer, yet the test expects the from-cache
        // flag to follow from this response-source header alone.
        server.enqueue(new MockResponse().setResponseCode(202).setBody("hello")
                .addHeader("OkHttp-Response-Source", "CONDITIONAL_CACHE 304"));

        Response response = get("/api/x");
        assertEquals("hello", response.body().string());
        // Closing after the body was read to its end adds no metric, as the size check below
        // shows, because the end was already reported as complete.
        response.body().close();

        assertEquals(1, sent.size());
        HTTPMetrics metrics = sent.get(0);
        assertEquals(PZRequestStatus.kPZEnded, metrics.statusCode);
        // bytesReceived counts the body bytes the stream passed on: 5 for hello. Only onComplete
        // sets it.
        assertEquals(5, metrics.bytesReceived);
        assertEquals(202, metrics.httpStatusCode);
        // always, whitelisted, not succeeded, enabled, GET, from cache
        assertEquals(0b111011, metrics.pzflags);
    }

    @Test
    public void monitoredBodyClosedEarlyOrFailedIsReported() throws IOException {
        // Only sessionValid is set, with no whitelist and monitoring not enabled, yet the body is
        // still measured.
        EvteNiaClient.sessionValid = true;
        server.enqueue(new MockResponse().setBody("unread"));
        get("/").body().close();
        // Closing the body before any read reports a cancel, which MetricsStreamListener records
        // as kPZCanceled.
        assertEquals(PZRequestStatus.kPZCanceled, sent.get(0).statusCode);
        assertEquals(0b10001, sent.get(0).pzflags);

        // The server drops the connection partway through the body, so reading it throws an
        // IOException.
        server.enqueue(new MockResponse().setBody("cut off in the middle")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        Response response = get("/");
        try {
            response.body().string();
            fail();
        } catch (IOException expected) {
        }
        // There is exactly one more metric, because the close that string() performs after the
        // failed read reports nothing further.
        assertEquals(2, sent.size());
        assertEquals(PZRequestStatus.kPZFailed, sent.get(1).statusCode);
        // A failed read stores the ordinal of kPZErrorInputStream in conditions; cancel reasons
        // share this field, and statusCode tells the two apart.
        assertEquals(HTTPMetrics.PZFailureReason.kPZErrorInputStream.ordinal(), sent.get(1).conditions);
    }

    @Test
    public void monitoredProceedFailureIsReportedAndRethrown() {
        EvteNiaClient.sessionValid = true;
        // This interceptor throws from within EvteNiaInterceptor's proceed call, before any
        // response exists.
        client.interceptors().add(chain -> {
            throw new IOException("refused");
        });
        try {
            get("/");
            fail();
        } catch (IOException expected) {
            assertEquals("refused", expected.getMessage());
        }
        // The failure of proceed is still reported once, with the same reason as a broken body
        // read, and an exception with the original message still reaches the caller.
        assertEquals(1, sent.size());
        assertEquals(PZRequestStatus.kPZFailed, sent.get(0).statusCode);
        assertEquals(HTTPMetrics.PZFailureReason.kPZErrorInputStream.ordinal(), sent.get(0).conditions);
    }

    @Test
    public void succeededSessionSendsOverHttpUrlConnection() throws Exception {
        // A succeeded session moves the request to HttpURLConnection, so this test checks that the
        // method, headers, content type and body survive the crossing, and that the answer's code,
        // header and body come back.
        EvteNiaClient.sessionValid = EvteNiaClient.sessionSucceeded = true;
        server.enqueue(new MockResponse().setResponseCode(201).addHeader("X-Answer", "yes").setBody("done"));

        Response response = client.newCall(new Request.Builder().url(server.url("/post"))
                .header("X-Test", "1")
                .post(RequestBody.create(MediaType.parse("text/plain"), "payload")).build()).execute();

        assertEquals(201, response.code());
        assertEquals("yes", response.header("X-Answer"));
        assertEquals("done", response.body().string());
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals("1", recorded.getHeader("X-Test"));
        assertTrue(recorded.getHeader("Content-Type").startsWith("text/plain"));
        // HttpURLConnection's default User-Agent starts with Java, which proves which route was
        // taken.
        assertTrue(recorded.getHeader("User-Agent").startsWith("Java"));
        assertEquals("payload", recorded.getBody().readUtf8());
        // The HttpURLConnection route sends no metric.
        assertTrue(sent.isEmpty());
    }

    @Test
    public void succeededSessionReturnsErrorAnswersAndSendsUntypedBodies() throws Exception {
        EvteNiaClient.sessionValid = EvteNiaClient.sessionSucceeded = true;
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        // This 500 answer has no body, so the second call must give an empty string rather than
        // fail.
        server.enqueue(new MockResponse().setResponseCode(500));

        // A null media type gives a body with no Content-Type, and the test expects it to be sent
        // anyway.
        Response response = client.newCall(new Request.Builder().url(server.url("/"))
                .put(RequestBody.create(null, "raw")).build()).execute();
        // Error codes come back as responses with their body, not as exceptions.
        assertEquals(404, response.code());
        assertEquals("missing", response.body().string());
        assertEquals("raw", server.takeRequest().getBody().readUtf8());
        response = get("/");
        assertEquals(500, response.code());
        assertEquals("", response.body().string());
    }

    /**
     * A 300 answer on the HttpURLConnection route makes the request go again through OkHttp's
     * chain, and the caller sees only the second answer.
     */
    @Test
    public void succeededSessionSendsA300AnswerAgainThroughTheChain() throws Exception {
        EvteNiaClient.sessionValid = EvteNiaClient.sessionSucceeded = true;
        server.enqueue(new MockResponse().setResponseCode(300).setBody("choose"));
        server.enqueue(new MockResponse().setBody("again"));

        assertEquals("again", get("/").body().string());
        // takeRequest returns requests in arrival order: first the HttpURLConnection one, then the
        // one resent through OkHttp.
        assertTrue(server.takeRequest().getHeader("User-Agent").startsWith("Java"));
        assertEquals("okhttp/2.7.5", server.takeRequest().getHeader("User-Agent"));
    }
}
