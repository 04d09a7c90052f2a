/*
 * Routes each OkHttp request down one of three paths chosen by the EvteNiaClient session state and
 * records timing and outcome metrics. With no valid session the request goes through the chain
 * untouched. After a successful session it is replayed over a plain HttpURLConnection and rebuilt
 * as an OkHttp Response. Otherwise it goes through the chain with an HTTPMetrics record, which
 * MetricsStreamListener later reports through reportMetrics once the body has been consumed.
 */
package com.evtenia.okhttp;

import com.evtenia.speed.HTTPMetrics;
import com.evtenia.speed.HTTPMetrics.PZFailureReason;
import com.evtenia.speed.HTTPMetrics.PZRequestStatus;
import com.evtenia.speed.PZLog;
import com.evtenia.speed.PZUtils;
import com.evtenia.speed.EvteNiaClient;
import com.evtenia.speed.ProxyInputStream;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.http.RealResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class EvteNiaInterceptor
        implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain)
            throws IOException {

        Request request = chain.request();

        // The start time is taken before the branch, but only the HttpURLConnection path reaches
        // the elapsed-time log below, since the other two paths return early.
        long t1 = System.nanoTime();
        PZLog.d("EvteNiaInterceptor", String.format("Sending request %s on %s%n%s",

                request.url(), chain.connection(), request.headers()));

        Response response;

        if (!EvteNiaClient.isSessionValid()) {
            return chain.proceed(request);
        } else if (EvteNiaClient.isSessionSucceeded()) {

            HttpURLConnection connection =
                    (HttpURLConnection) request.url().openConnection();

            // Only one value per header name is copied, because Headers.get returns the last value
            // for that name.
            for (String field : request.headers().names()) {

                connection.addRequestProperty(field,
                        request.headers().get(field));
            }

            connection.setRequestMethod(request.method());

            if (request.body() != null) {

                if (request.body().contentType() != null) {
                    connection.addRequestProperty(
                            "Content-Type",
                            request.body().contentType().toString()
                    );
                }

                // Output must be enabled before getOutputStream is called, and the body is fully
                // written and closed before getResponseCode sends the request.
                connection.setDoOutput(true);

                final OutputStream out = connection.getOutputStream();

                BufferedSink sink = Okio.buffer(Okio.sink(out));

                request.body().writeTo(sink);

                sink.flush();

                out.close();
            }

            final int code = connection.getResponseCode();

            // Statuses from 300 through 310 inclusive are not followed here; the connection is
            // dropped and the same request is re-sent through the OkHttp chain.
            if (code >= HttpURLConnection.HTTP_MULT_CHOICE && code <= 310) {
                PZLog.d("EvteNiaInterceptor", "handling http redirect");
                connection.disconnect();
                return chain.proceed(request);
            }

            final Map<String, List<String>> headers = connection.getHeaderFields();

            Response.Builder builder = new Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(code);

            final Headers.Builder respHeaders = new Headers.Builder();

            // HttpURLConnection reports the status line under a null key, so entries with a null
            // key are skipped.
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                for (String val : entry.getValue()) {
                    if (entry.getKey() != null) {
                        builder.addHeader(entry.getKey(), val);
                        respHeaders.add(entry.getKey(), val);
                    }
                }
            }

            // The body is streamed from the connection, not read into memory here. An error status
            // carries it in the error stream, which is null when the body is empty.
            final InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getErrorStream() : connection.getInputStream();
            // When no stream is available, an empty Buffer is used so the response still has a
            // non-null, readable body.
            BufferedSource buf = in != null ? Okio.buffer(Okio.source(in)) : new Buffer();

            // RealResponseBody takes its content type and length from respHeaders, so those
            // headers are collected separately from the builder's own copy.
            builder.body(new RealResponseBody(respHeaders.build(), buf));

            response = builder.build();
        } else {
            return interceptWithMetrics(chain, request);
        }

        long t2 = System.nanoTime();
        // For example, a difference of 2,500,000 ns is logged as 2.5ms.
        double elapsedInMs = (t2 - t1) / 1e6;

        PZLog.d("EvteNiaInterceptor", String.format(
                "Received response for %s in %.1fms%n%s",
                response.request().url(),
                elapsedInMs,
                response.headers()
        ));

        return response;
    }

    private Response interceptWithMetrics(Interceptor.Chain chain, Request request) throws IOException {
        // One HTTPMetrics object is created per request and shared with the stream listener until
        // it is reported.
        final HTTPMetrics metrics = new HTTPMetrics(request.urlString());
        metrics.isWhiteListed = EvteNiaClient.matchesAnyWhiteList(request.urlString());

        Response response;

        try {
            metrics.setRequestMethod(request.method());
            response = chain.proceed(request);
        } catch (IOException exception) {
            metrics.statusCode = PZRequestStatus.kPZFailed;
            // The failure reason is stored as its enum ordinal. The metrics are reported before
            // the exception is rethrown to the caller.
            metrics.conditions = PZFailureReason.kPZErrorInputStream.ordinal();

            reportMetrics(metrics);

            throw exception;
        }

        metrics.firstByteReceived();
        metrics.httpStatusCode = response.code();

        // A value containing "CACHE" in this header marks the response as served from OkHttp's
        // cache.
        final String cacheHeader = response.header("OkHttp-Response-Source");

        if (cacheHeader != null) {
            metrics.isFromCache = cacheHeader.contains("CACHE");
        }

        // Only a RealResponseBody can have its stream swapped. For any other body, the metrics are
        // reported at once, without byte counts.
        RealResponseBody body = response.body() instanceof RealResponseBody ?
                (RealResponseBody) response.body() : null;

        if (body != null) {
            // Wrap the body stream so metrics are reported once it is fully read, fails or is cancelled
            ProxyInputStream proxy = new ProxyInputStream(body.source().inputStream(),
                    new MetricsStreamListener(this, metrics));
            try {
                // Reflection replaces the body's private source field so that reads by the caller
                // pass through the proxy. If the field cannot be set, the body stays unwrapped and
                // the error is only printed.
                Field field = RealResponseBody.class.getDeclaredField("source");
                field.setAccessible(true);
                field.set(body, Okio.buffer(Okio.source(proxy)));
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            reportMetrics(metrics);
        }

        return response;
    }

    /**
     * Packs six booleans into pzflags. Bit 0 is always set; bits 1 through 5 record whitelisting,
     * session success, client enabled, GET method and cache hit.
     */
    private void setPzFlags(HTTPMetrics metrics) {
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 0, true);
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 1, metrics.isWhiteListed);
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 2, EvteNiaClient.isSessionSucceeded());
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 3, EvteNiaClient.isEnabled());
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 4, metrics.isGetRequest());
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 5, metrics.isFromCache);
    }

    /**
     * Does nothing if the metrics already report complete. Otherwise it ends the timing, sets the
     * flags and sends the metrics to the shared EvteNiaClient instance.
     */
    final void reportMetrics(HTTPMetrics metrics) {
        if (!metrics.isComplete()) {
            metrics.end();

            setPzFlags(metrics);

            metrics.sendNonPZMetric(EvteNiaClient.instance);
        }
    }
}
