/*
 * Intercepts OkHttp requests to either pass them on, pass them on while timing the response body,
 * or send them again through an HttpURLConnection and rebuild an OkHttp Response from the result.
 * Which path runs depends on EvteNiaClient state read at each call. On the timed path, an
 * HTTPMetrics object is shared by closures that report it once the body stream ends, fails or is
 * cancelled. Reflection on private OkHttp body fields is resolved once in the static block and
 * lets the timed path swap a body's source for a counting stream.
 */
package com.evtenia.okhttp;

import android.util.Log;

import com.evtenia.speed.HTTPMethod;
import com.evtenia.speed.HTTPMetrics;
import com.evtenia.speed.PZLog;
import com.evtenia.speed.PZUtils;
import com.evtenia.speed.EvteNiaClient;
import com.evtenia.speed.ProxyInputStream;
import com.evtenia.speed.ProxyStreamListener;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.internal.http.RealResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Class that tracks speed metrics for sent requests.
 */
public class EvteNiaInterceptor implements Interceptor {

    /**
     * Stays null when RealResponseBody has no "source" field; getBodySourceField then returns null
     * and the timed path returns the response untouched.
     */
    private static Field realBodySourceField;

    /**
     * Both stay null when the cache body class or its field is absent, so isCacheResponseBody is
     * false for every body.
     */
    private static Class<?> cacheBodyClass;
    private static Field cacheBodySourceField;

    /**
     * Only these five method names qualify for the timed path; any other method, such as PATCH, is
     * passed straight on when the session is valid.
     */
    private static final Map<String, HTTPMethod> requestMethods = new HashMap<String, HTTPMethod>() {
        {
            put("GET", HTTPMethod.REQUEST_METHOD_GET);
            put("POST", HTTPMethod.REQUEST_METHOD_POST);
            put("PUT", HTTPMethod.REQUEST_METHOD_PUT);
            put("HEAD", HTTPMethod.REQUEST_METHOD_HEAD);
            put("DELETE", HTTPMethod.REQUEST_METHOD_DELETE);
        }
    };

    static {
        // Each lookup has its own try so that one missing field does not disable the other body
        // type.
        try {
            realBodySourceField = RealResponseBody.class.getDeclaredField("source");
            realBodySourceField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            // Field not present in this OkHttp version; monitoring is skipped for this body type.
        }

        try {
            cacheBodyClass = Class.forName("com.squareup.okhttp.Cache$CacheResponseBody");
            cacheBodySourceField = cacheBodyClass.getDeclaredField("bodySource");
            cacheBodySourceField.setAccessible(true);
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            // Class or field not present in this OkHttp version; monitoring is skipped for this body type.
        }
    }

    /**
     * Picks a path from EvteNiaClient state; without a rewrite config it passes the request on or
     * times it, and otherwise it performs the request itself.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // Start time for the duration logged at the end of the manual path.
        long t1 = System.nanoTime();
        PZLog.d("EvteNiaInterceptor",  String.format("Sending request %s on %s%n%s",
                request.url(), chain.connection(), request.headers()));

        if (!EvteNiaClient.hasRewriteConfig()) {
            // A valid session with a known method whose monitoring is not wanted falls through to
            // the manual connection below rather than returning here.
            if (EvteNiaClient.isSessionValid() && requestMethods.containsKey(request.method())) {
                boolean shouldMonitor = !EvteNiaClient.isSessionSucceeded() && EvteNiaClient.isHttpConfigApp();

                if (shouldMonitor) {
                    return proceedMonitored(chain, request);
                }
            } else {
                return chain.proceed(request);
            }
        }

        // Manual path: the request is replayed over HttpURLConnection, so OkHttp's own connection
        // handling is not used for it.
        HttpURLConnection c = (HttpURLConnection) request.url().openConnection();

        Headers headers = request.headers();
        // headers.get returns the last value for a name, so a header repeated with several values
        // is copied once per occurrence with that same last value.
        for (String headerName: headers.names()) {
            c.addRequestProperty(headerName, headers.get(headerName));
        }

        c.setRequestMethod( request.method() );

        if( request.body() != null ) {

            if (request.body().contentType() != null) {
                c.setRequestProperty("Content-Type", request.body().contentType().toString());
            }

            // Must be set before getOutputStream; the body is written and the stream closed before
            // getResponseCode sends the request.
            c.setDoOutput( true );

            OutputStream out = c.getOutputStream();
            BufferedSink sink = Okio.buffer(Okio.sink( out ));

            request.body().writeTo( sink );

            sink.flush();
            out.close();
        }

        int responseCode = c.getResponseCode();

        // Codes 300 to 310, for example 302 or even 304, drop this connection and resend the
        // original request through the chain so OkHttp handles it.
        if( responseCode >= HttpURLConnection.HTTP_MULT_CHOICE && responseCode <= 310 ) {

            PZLog.d("EvteNiaInterceptor",   "handling http redirect");
            c.disconnect();

            return chain.proceed(request);

        }

        Map<String, List<String>> m = c.getHeaderFields();

        Response.Builder b = new Response.Builder();

        String message = c.getResponseMessage();

        // Status code and message come from the connection; the protocol is fixed at HTTP/1.1
        // whatever the connection used.
        b
                .request( request )
                .protocol(Protocol.HTTP_1_1)       // required by the builder
                .code( responseCode )
                .message( message )
        ;

        Headers.Builder headerBuilder = new Headers.Builder();

        // Each value is added both to the response headers and to the headers handed to the body.
        for( Map.Entry<String, List<String>> e : m.entrySet() ) {
            for( String v : e.getValue() ) {
                // HttpURLConnection lists the status line under a null key; this check keeps it
                // out of the headers.
                if ( null != e.getKey() && ! e.getKey().isEmpty() && null != e.getValue() ) {
                    b.addHeader( e.getKey(), v );
                    headerBuilder.add(e.getKey(), v);
                }
            }
        }

        // Controls the reading of the contents

        InputStream s;

        // 2xx and 3xx read the normal stream; any other code, including 1xx, reads the error
        // stream.
        if( responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
            s = c.getInputStream();
        } else {
            // Error responses carry their body in the error stream, which is null when it is empty
            s = c.getErrorStream();
        }

        // An empty Buffer stands in when the error stream is null, so the body is never null.
        BufferedSource src = s != null ? Okio.buffer(Okio.source( s )) : new Buffer();

        b.body(new RealResponseBody(headerBuilder.build(), src));

        PZLog.d("EvteNiaInterceptor", "Response message: " + message);

        Response response = b.build();

        // Nanoseconds divided by 1e6 give milliseconds, e.g. 2,500,000 ns logs as 2.5ms.
        long t2 = System.nanoTime();
        PZLog.d("EvteNiaInterceptor",   String.format("Received response for %s in %.1fms%n%s",
                response.request().url(), (t2 - t1) / 1e6d, response.headers()));

        return response;

    }

    /**
     * Sends the request through the chain and records timing, status and cache origin, then wraps
     * the body so its end is reported.
     */
    private Response proceedMonitored(Chain chain, Request request) throws IOException {
        final Response response;
        final HTTPMetrics metrics = new HTTPMetrics( request.urlString() );
        metrics.regexStatus = EvteNiaClient.getRegexStatus(request.urlString());
        metrics.isWhiteListed = EvteNiaClient.matchesAnyWhiteList(metrics.regexStatus);
        try {
            metrics.setRequestMethod( request.method() );
            response = chain.proceed(request);
        } catch (IOException e) {
            // A failure before any response marks the metric failed with the input-stream reason
            // and reports it before rethrowing.
            metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZFailed;
            metrics.conditions = HTTPMetrics.PZFailureReason.kPZErrorInputStream.ordinal();

            finishMetrics(metrics);
            throw e;

        }
        // Marked when chain.proceed returns, i.e. once the response headers are available, before
        // any body bytes are read.
        metrics.firstByteReceived();
        metrics.httpStatusCode = response.code();

        // isFromCache is true when the header value contains CACHE and keeps its default when the
        // header is missing.
        String responseHeaderOkhttpResponseSource = response.header("OkHttp-Response-Source");
        if (responseHeaderOkhttpResponseSource != null) {
            metrics.isFromCache = responseHeaderOkhttpResponseSource.contains("CACHE");
        }

        final ResponseBody body = response.body();
        Field bodySourceField = getBodySourceField(body);
        if (bodySourceField == null) {
            Log.d("EvteNiaInterceptor", "unknown response body type");
            return response;
        }

        // The original source must be taken before the field is replaced below; the proxy reads
        // from it and calls the listener with the byte count.
        ProxyInputStream proxyIS = new ProxyInputStream(body.source().inputStream(), new ProxyStreamListener() {

            @Override
            public void onError(Exception e, long bytesReceived, HTTPMetrics.PZFailureReason reason) {
                PZLog.d("EvteNiaInterceptor",   "onError");

                metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZFailed;
                metrics.conditions = reason.ordinal();
                finishMetrics(metrics);
            }

            @Override
            public void onComplete(long bytesReceived) {
                PZLog.d("EvteNiaInterceptor",   "onComplete");

                metrics.bytesReceived = bytesReceived;
                metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZEnded;
                finishMetrics(metrics);
            }

            @Override
            public void onCancelled(long bytesReceived, HTTPMetrics.PZCancelReason reason) {
                PZLog.d("EvteNiaInterceptor",   "onCancelled");

                metrics.conditions = reason.ordinal();
                metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZCanceled;
                finishMetrics(metrics);
            }

        });

        // Replacing the private field makes the caller's later body reads go through the proxy; if
        // this fails, the response is returned unwrapped and no end is reported.
        try {
            bodySourceField.set(body, Okio.buffer(Okio.source(proxyIS)));
        } catch (IllegalAccessException e) {
            Log.d("EvteNiaInterceptor", "failed to inject monitoring into KNOWN body type");
        }
        return response;
    }

    private static boolean isRealResponseBody(ResponseBody body) {
        return RealResponseBody.class.isInstance(body);
    }

    private static boolean isCacheResponseBody(ResponseBody body) {
        return (cacheBodyClass != null && cacheBodyClass.isInstance(body));
    }

    /**
     * Returns null for any body type other than the two known ones, or when the matching field was
     * not found.
     */
    private static Field getBodySourceField(ResponseBody body) {
        if (isRealResponseBody(body)) {
            return realBodySourceField;
        } else if (isCacheResponseBody(body)) {
            return cacheBodySourceField;
        } else {
            return null;
        }
    }

    /**
     * Bit 0 is always set; bits 1 to 5 hold whitelist match, session success, enabled state, GET
     * method and cache origin, read at finish time.
     */
    private void setPZFlags(HTTPMetrics m) {
        m.pzflags = PZUtils.setBit(m.pzflags, 0, true);
        m.pzflags = PZUtils.setBit(m.pzflags, 1, m.isWhiteListed);
        m.pzflags = PZUtils.setBit(m.pzflags, 2, EvteNiaClient.isSessionSucceeded());
        m.pzflags = PZUtils.setBit(m.pzflags, 3, EvteNiaClient.isEnabled());
        m.pzflags = PZUtils.setBit(m.pzflags, 4, m.isGetRequest());
        m.pzflags = PZUtils.setBit(m.pzflags, 5, m.isFromCache);
    }

    /**
     * Skips ending, flagging and sending when the metric already reports itself complete, so
     * several callbacks do not each send it.
     */
    private void finishMetrics(HTTPMetrics m) {
        if (m.isComplete()) {
            return;
        }

        m.end();
        setPZFlags(m);

        m.sendNonPZMetric(EvteNiaClient.instance);
    }

}
