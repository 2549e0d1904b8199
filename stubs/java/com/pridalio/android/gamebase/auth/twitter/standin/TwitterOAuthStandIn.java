// Stand-in for Twitter's OAuth 1.0a server (api.twitter.com: /oauth/request_token, /oauth/authenticate,
// /oauth/access_token and /1.1/account/verify_credentials.json), which can't be had here. It listens on
// 127.0.0.1 on a port chosen at start, checks each request's HMAC-SHA1 signature with the secrets of the
// consumers it was told and of the tokens it issued, and answers from the tokens it issued: a request token,
// a verifier (or PIN) once the user signs in at the authenticate page (or a denial), an access token for a
// request token with its verifier, and the signed-in user for an access token.
package com.pridalio.android.gamebase.auth.twitter.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TwitterOAuthStandIn {

    private interface Endpoint {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    // consumer key -> consumer secret
    private final Map<String, String> consumers = new HashMap<>();
    // request token -> {secret, consumer key, callback, verifier, user id, screen name}
    private final Map<String, String[]> requestTokens = new HashMap<>();
    // access token -> {secret, consumer key, user id, screen name}
    private final Map<String, String[]> accessTokens = new HashMap<>();

    private TwitterOAuthStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth/request_token", exchange -> serve(exchange, this::requestToken));
        server.createContext("/oauth/authenticate", exchange -> serve(exchange, this::authenticate));
        server.createContext("/oauth/access_token", exchange -> serve(exchange, this::accessToken));
        server.createContext("/1.1/account/verify_credentials.json", exchange -> serve(exchange, this::verifyCredentials));
    }

    public static TwitterOAuthStandIn startOnFreePort() throws IOException {
        TwitterOAuthStandIn standIn = new TwitterOAuthStandIn();
        standIn.server.start();
        return standIn;
    }

    /** The base address, standing for https://api.twitter.com. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** An app registered at Twitter: requests signed with this key must be signed with this secret. */
    public synchronized void addConsumer(String consumerKey, String consumerSecret) {
        consumers.put(consumerKey, consumerSecret);
    }

    private void serve(HttpExchange exchange, Endpoint endpoint) throws IOException {
        try {
            synchronized (this) {
                endpoint.handle(exchange);
            }
        } catch (Failure failure) {
            send(exchange, failure.code, "text/plain", failure.getMessage());
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /**
     * Any HTTP method is taken; Twitter requires POST here and at access_token.
     */
    private void requestToken(HttpExchange exchange) throws Exception {
        Map<String, String> params = signed(exchange, null);
        String callback = params.get("oauth_callback");
        if (callback == null) {
            throw new Failure(400, "oauth_callback is missing");
        }
        String token = newToken();
        String secret = newToken();
        requestTokens.put(token, new String[] {secret, params.get("oauth_consumer_key"), callback, null, null, null});
        send(exchange, 200, "application/x-www-form-urlencoded",
                "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
    }

    // The page the user sees: its sign-in form sends user_id and screen_name, its cancel sends deny. A callback
    // of "oob" shows the verifier as a PIN; any other callback is redirected to with the verifier or the denial.
    private void authenticate(HttpExchange exchange) throws Exception {
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        String token = query.get("oauth_token");
        String[] requestToken = requestTokens.get(token);
        if (requestToken == null) {
            throw new Failure(404, "This page is no longer valid");
        }
        boolean oob = "oob".equals(requestToken[2]);
        if (query.containsKey("deny")) {
            requestTokens.remove(token);
            redirectOrShow(exchange, oob, requestToken[2] + "?denied=" + token, "<p>Denied</p>");
            return;
        }
        if (query.get("user_id") == null) {
            throw new Failure(400, "Sign in first");
        }
        requestToken[3] = oob ? String.format("%07d", random.nextInt(10000000)) : newToken();
        requestToken[4] = query.get("user_id");
        requestToken[5] = query.get("screen_name");
        redirectOrShow(exchange, oob, requestToken[2] + "?oauth_token=" + token + "&oauth_verifier=" + requestToken[3],
                "<div id=\"oauth_pin\"><p><kbd><code>" + requestToken[3] + "</code></kbd></p></div>");
    }

    private void accessToken(HttpExchange exchange) throws Exception {
        Map<String, String> params = signed(exchange, requestTokens);
        String[] requestToken = requestTokens.get(params.get("oauth_token"));
        if (requestToken[3] == null || !requestToken[3].equals(params.get("oauth_verifier"))) {
            throw new Failure(401, "Invalid oauth_verifier");
        }
        requestTokens.remove(params.get("oauth_token"));
        String token = requestToken[4] + "-" + newToken();
        String secret = newToken();
        accessTokens.put(token, new String[] {secret, requestToken[1], requestToken[4], requestToken[5]});
        send(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + secret
                + "&user_id=" + encode(requestToken[4]) + "&screen_name=" + encode(requestToken[5]));
    }

    private void verifyCredentials(HttpExchange exchange) throws Exception {
        String[] accessToken = accessTokens.get(signed(exchange, accessTokens).get("oauth_token"));
        // Only id, id_str and screen_name; Twitter's user object has many more fields.
        JSONObject user = new JSONObject().put("id", Long.parseLong(accessToken[2])).put("id_str", accessToken[2])
                .put("screen_name", accessToken[3]);
        send(exchange, 200, "application/json", user.toString());
    }

    // The request's parameters (Authorization header and query) once its signature holds; tokens holds the
    // token the request must carry (null: none), whose secret signs with the consumer's.
    private Map<String, String> signed(HttpExchange exchange, Map<String, String[]> tokens) throws Exception {
        Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            for (String element : header.substring(6).split(",")) {
                String[] pair = element.trim().split("=", 2);
                if (pair.length == 2 && !pair[0].equals("realm")) {
                    params.put(pair[0], URLDecoder.decode(pair[1].replace("\"", ""), "UTF-8"));
                }
            }
        }
        // Unlike Twitter, oauth_timestamp and oauth_nonce go unchecked, so a repeated signed
        // request is accepted again.
        String signature = params.remove("oauth_signature");
        String consumerSecret = consumers.get(params.get("oauth_consumer_key"));
        if (consumerSecret == null || signature == null) {
            throw new Failure(401, "Unknown consumer or no signature");
        }
        String tokenSecret = "";
        if (tokens != null) {
            String[] token = tokens.get(params.get("oauth_token"));
            if (token == null || !token[1].equals(params.get("oauth_consumer_key"))) {
                throw new Failure(401, "Invalid or expired token");
            }
            tokenSecret = token[0];
        }
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            sorted.put(encode(param.getKey()), encode(param.getValue()));
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> param : sorted.entrySet()) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
        }
        String base = exchange.getRequestMethod().toUpperCase() + "&" + encode(getUrl() + exchange.getRequestURI().getRawPath())
                + "&" + encode(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        if (!Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(signature)) {
            throw new Failure(401, "Could not authenticate you");
        }
        return params;
    }

    private void redirectOrShow(HttpExchange exchange, boolean show, String location, String page) throws IOException {
        if (show) {
            send(exchange, 200, "text/html", page);
        } else {
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> decode(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                map.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length == 2 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return map;
    }

    // RFC 3986 percent-encoding, as OAuth 1.0a signs with.
    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
