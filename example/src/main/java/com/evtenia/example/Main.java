/*
 * Runs one request the way an app would. It sets the EvteNiaClient session flags for the chosen
 * mode, adds EvteNiaInterceptor and PZOptimizer to a fresh OkHttpClient, and pushes the config
 * from the arguments. It then prints the settings the client ended up with, followed by the
 * answer's code and body.
 */
package com.evtenia.example;

import com.evtenia.okhttp.EvteNiaInterceptor;
import com.evtenia.okhttp.PZOptimizer;
import com.evtenia.speed.EvteNiaClient;
import com.evtenia.speed.PZNetworkConfig;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Uses the library as an app does: MODE CONNECT_MS READ_MS CONCURRENCY URL [BODY].
 */
public class Main {

    public static void main(String[] args) throws IOException {
        // Five arguments are required and the body is optional; exit code 2 marks a usage error.
        if (args.length < 5) {
            System.err.println("usage: off|monitor|direct|rewrite CONNECT_MS READ_MS CONCURRENCY URL [BODY]");
            System.exit(2);
        }
        // The session as the EvteNia service would answer for the mode.
        switch (args[0]) {
            case "off":
                break;
            case "monitor":
                EvteNiaClient.sessionValid = EvteNiaClient.enabled = EvteNiaClient.httpConfigApp = true;
                break;
            case "direct":
                // direct differs from monitor by setting sessionSucceeded instead of
                // httpConfigApp.
                EvteNiaClient.sessionValid = EvteNiaClient.enabled = EvteNiaClient.sessionSucceeded = true;
                break;
            case "rewrite":
                EvteNiaClient.rewriteConfig = true;
                break;
            default:
                System.err.println("unknown MODE " + args[0]);
                System.exit(2);
        }

        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new EvteNiaInterceptor());
        // applyTo must come before pushConfig, because the stub hands a config only to a listener
        // that is already registered and drops it otherwise.
        new PZOptimizer().applyTo(client);
        // parseInt throws on anything that is not a number; a value of 0 or less makes the config
        // invalid, and then the client's own defaults are printed.
        EvteNiaClient.pushConfig(new PZNetworkConfig(
                Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3])));
        System.out.printf("connect timeout %d ms, read timeout %d ms, max requests per host %d%n",
                client.getConnectTimeout(), client.getReadTimeout(),
                client.getDispatcher().getMaxRequestsPerHost());

        Request.Builder request = new Request.Builder().url(args[4]);
        if (args.length > 5) {
            // A sixth argument turns the GET into a text/plain POST of that text.
            request.post(RequestBody.create(MediaType.parse("text/plain"), args[5]));
        }
        Response response = client.newCall(request.build()).execute();
        try {
            System.out.println(response.code());
            System.out.println(response.body().string());
        } finally {
            // Closes the body even when reading or printing it throws.
            response.body().close();
        }
    }
}
