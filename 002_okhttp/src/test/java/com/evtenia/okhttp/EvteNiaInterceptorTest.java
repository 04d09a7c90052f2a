/*
 * Drives EvteNiaInterceptor under Robolectric through a real OkHttpClient against MockWebServer,
 * choosing each route by the static flags of the EvteNiaClient stub. monitor() sets the three
 * flags the measured tests use. A measured request reports one metric for each body outcome into
 * sentMetrics. rewriteConfig, or a valid and succeeded session, sends the request over
 * HttpURLConnection instead, which shows in a User-Agent starting with Java. Other requests pass
 * through OkHttp's chain untouched. setUp resets every flag, the whitelist and the metric list,
 * since all of them are static and outlive each test.
 */
package com.evtenia.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtenia.speed.EvteNiaClient;
import com.evtenia.speed.HTTPMetrics;
import com.evtenia.speed.HTTPMetrics.PZRequestStatus;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The Robolectric runner is what lets ShadowLog capture the log entry that the unknown-body test
 * checks.
 */
@RunWith(RobolectricTestRunner.class)
public class EvteNiaInterceptorTest {

    /**
     * Gives the cache test a fresh directory, which JUnit deletes after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient();
    private final List<HTTPMetrics> sent = EvteNiaClient.instance.sentMetrics;

    @Before
    public void setUp() throws IOException {
        EvteNiaClient.sessionValid = EvteNiaClient.sessionSucceeded = EvteNiaClient.enabled = false;
        // These two flags are reset too, because the rewrite and monitored tests set them and they
        // are static.
        EvteNiaClient.httpConfigApp = EvteNiaClient.rewriteConfig = false;
        EvteNiaClient.whiteList.clear();
        sent.clear();
        server.start();
        client.interceptors().add(new EvteNiaInterceptor());
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private Response call(Request.Builder request) throws IOException {
        return client.newCall(request.build()).execute();
    }

    private Request.Builder request(String path) {
        return new Request.Builder().url(server.url(path));
    }

    /**
     * Sets the three flags a measured request uses here; sessionSucceeded stays false, which keeps
     * the request off the HttpURLConnection route.
     */
    private void monitor() {
        EvteNiaClient.sessionValid = EvteNiaClient.httpConfigApp = EvteNiaClient.enabled = true;
    }

    @Test
    public void requestsOutsideMonitoringPassThroughTheChain() throws Exception {
        server.enqueue(new MockResponse().setBody("plain"));
        server.enqueue(new MockResponse().setBody("patched"));

        // Before monitor() the request takes OkHttp's chain, as the okhttp User-Agent below
        // confirms.
        assertEquals("plain", call(request("/")).body().string());
        monitor();
        // Even when monitored, a PATCH, which HTTPMethod does not list, passes through the chain
        // and sends no metric.
        assertEquals("patched", call(request("/").patch(RequestBody.create(null, "p"))).body().string());

        assertEquals("okhttp/2.7.5", server.takeRequest().getHeader("User-Agent"));
        // takeRequest gives requests in arrival order, so this second one is the PATCH.
        assertEquals("PATCH", server.takeRequest().getMethod());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void monitoredBodyReadToEndSendsOneMetric() throws IOException {
        monitor();
        // The two patterns fix the bit order: /other/ is bit 0 and /api/ is bit 1.
        EvteNiaClient.whiteList.add(Pattern.compile("/other/"));
        EvteNiaClient.whiteList.add(Pattern.compile("/api/"));
        server.enqueue(new MockResponse().setBody("hello").addHeader("OkHttp-Response-Source", "CACHE 200"));

        Response response = call(request("/api/x"));
        assertEquals("hello", response.body().string());
        response.body().close();

        assertEquals(1, sent.size());
        HTTPMetrics metrics = sent.get(0);
        assertEquals(PZRequestStatus.kPZEnded, metrics.statusCode);
        assertEquals(5, metrics.bytesReceived);
        assertEquals(200, metrics.httpStatusCode);
        // Only /api/ matches /api/x, so getRegexStatus sets bit 1 alone, which gives 0b10.
        assertEquals(0b10, metrics.regexStatus);
        // always, whitelisted, not succeeded, enabled, GET, from cache
        assertEquals(0b111011, metrics.pzflags);
    }

    @Test
    public void monitoredCloseReadFailureAndProceedFailureAreReported() throws IOException {
        monitor();
        server.enqueue(new MockResponse().setBody("unread"));
        // Closing the body unread reports a cancel as the first metric.
        call(request("/")).body().close();
        assertEquals(PZRequestStatus.kPZCanceled, sent.get(0).statusCode);

        server.enqueue(new MockResponse().setBody("cut off in the middle")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        Response response = call(request("/"));
        try {
            response.body().string();
            fail();
        } catch (IOException expected) {
        }
        // The dropped connection makes the read throw, which reports a failure as the second
        // metric.
        assertEquals(PZRequestStatus.kPZFailed, sent.get(1).statusCode);

        // This interceptor is added after EvteNiaInterceptor, so it throws from inside that
        // interceptor's proceed call.
        client.interceptors().add(chain -> {
            throw new IOException("refused");
        });
        try {
            call(request("/"));
            fail();
        } catch (IOException expected) {
            assertEquals("refused", expected.getMessage());
        }
        // The proceed failure becomes the third metric, with the same failure reason as a broken
        // body read.
        assertEquals(3, sent.size());
        assertEquals(PZRequestStatus.kPZFailed, sent.get(2).statusCode);
        assertEquals(HTTPMetrics.PZFailureReason.kPZErrorInputStream.ordinal(), sent.get(2).conditions);
    }

    @Test
    public void monitoredAnswerFromTheCacheIsMeasured() throws IOException {
        monitor();
        // Sets up a disk cache of 1 << 20 bytes, which is 1 MiB; max-age=60 lets the second call
        // be answered from it without reaching the server.
        client.setCache(new Cache(folder.newFolder(), 1 << 20));
        server.enqueue(new MockResponse().addHeader("Cache-Control", "max-age=60").setBody("cached"));

        assertEquals("cached", call(request("/c")).body().string());
        // Application interceptors sit above OkHttp's cache, so this cached answer also passes
        // through EvteNiaInterceptor.
        assertEquals("cached", call(request("/c")).body().string());

        // There is one server request but two metrics: the cached answer is measured too, with the
        // 6 bytes of cached.
        assertEquals(1, server.getRequestCount());
        assertEquals(2, sent.size());
        assertEquals(PZRequestStatus.kPZEnded, sent.get(1).statusCode);
        assertEquals(6, sent.get(1).bytesReceived);
    }

    @Test
    public void monitoredBodyOfUnknownTypeIsReturnedUnmeasured() throws IOException {
        monitor();
        // ResponseBody.create gives a body type that the test expects the interceptor not to wrap.
        ResponseBody body = ResponseBody.create(null, "own");
        // This interceptor answers without touching the network, and its body must reach the
        // caller as the very same object.
        client.interceptors().add(chain -> new Response.Builder().request(chain.request())
                .protocol(Protocol.HTTP_1_1).code(200).body(body).build());

        assertSame(body, call(request("/")).body());
        // The test relies on this log tag and message to see that the unknown body type was
        // noticed.
        assertEquals("unknown response body type",
                ShadowLog.getLogsForTag("EvteNiaInterceptor").get(0).msg);
        assertTrue(sent.isEmpty());
    }

    @Test
    public void rewriteConfigSendsAnyMethodOverHttpUrlConnection() throws Exception {
        // rewriteConfig alone, with no session, selects the HttpURLConnection route.
        EvteNiaClient.rewriteConfig = true;
        server.enqueue(new MockResponse().addHeader("Allow", "GET").setBody("options"));
        server.enqueue(new MockResponse().setResponseCode(201));

        // An OPTIONS request with no body, a method HTTPMethod does not list, still goes over
        // HttpURLConnection with its header, and the answer's Allow header comes back.
        Response response = call(request("/").method("OPTIONS", null).header("X-Test", "1"));
        assertEquals("GET", response.header("Allow"));
        assertEquals("options", response.body().string());
        assertEquals(201, call(request("/").put(RequestBody.create(null, "raw"))).code());

        RecordedRequest recorded = server.takeRequest();
        assertEquals("OPTIONS", recorded.getMethod());
        assertEquals("1", recorded.getHeader("X-Test"));
        assertTrue(recorded.getHeader("User-Agent").startsWith("Java"));
        // The PUT body reaches the server intact over the same route.
        assertEquals("raw", server.takeRequest().getBody().readUtf8());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void unmonitoredSessionSendsKnownMethodOverHttpUrlConnection() throws Exception {
        // A valid and succeeded session without the monitoring flags sends requests over
        // HttpURLConnection, and they are not measured.
        EvteNiaClient.sessionValid = EvteNiaClient.sessionSucceeded = true;
        server.enqueue(new MockResponse().setResponseCode(500).addHeader("X-Answer", "no").setBody("broken"));

        Response response = call(request("/post").post(RequestBody.create(MediaType.parse("text/plain"), "payload")));
        // The 500 comes back as a response with its header and body, not as an exception.
        assertEquals(500, response.code());
        assertEquals("no", response.header("X-Answer"));
        assertEquals("broken", response.body().string());

        RecordedRequest recorded = server.takeRequest();
        assertTrue(recorded.getHeader("Content-Type").startsWith("text/plain"));
        assertEquals("payload", recorded.getBody().readUtf8());
        assertTrue(recorded.getHeader("User-Agent").startsWith("Java"));

        server.enqueue(new MockResponse().setResponseCode(404));
        response = call(request("/"));
        assertEquals(404, response.code());
        // A 404 with no body reads as an empty string.
        assertEquals("", response.body().string());
    }

    /**
     * A 300 answer on the HttpURLConnection route makes the request go again through OkHttp's
     * chain, and only the second answer reaches the caller.
     */
    @Test
    public void answerFrom300To310IsSentAgainThroughTheChain() throws Exception {
        EvteNiaClient.rewriteConfig = true;
        server.enqueue(new MockResponse().setResponseCode(300).setBody("choose"));
        server.enqueue(new MockResponse().setBody("again"));

        assertEquals("again", call(request("/")).body().string());
        // Requests arrive in order: first the HttpURLConnection one, then the resend through
        // OkHttp.
        assertTrue(server.takeRequest().getHeader("User-Agent").startsWith("Java"));
        assertEquals("okhttp/2.7.5", server.takeRequest().getHeader("User-Agent"));
    }
}
