// Stand-in for the game server (the gateway and product servers the SDK talks to over one WebSocket),
// which can't be had here. It listens on 127.0.0.1 on a port chosen at start, reads the SDK's request
// messages, answers each API from the state it keeps (what it was told and what earlier requests did),
// and can push a message to every connected client.
package com.pridalio.android.gamebase.server.standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Requests come as {"id", "productId", "apiId", "apiVersion", "appId", "accessToken", "parameters", "payload"};
 * an answer is {"id", "header": {"isSuccessful", "resultCode", "resultMessage"}, ...the body's fields}.
 * A handler is registered per (productId, apiId); it runs under this server's lock, so it may read and
 * change the state freely.
 */
public class GameServerStandIn extends WebSocketServer {

    /** Answers one request (the whole request message): returns the body, or null to send no answer. */
    public interface Handler {
        JSONObject handle(JSONObject request) throws JSONException;
    }

    /** Thrown by a handler to answer with a failed header (and, where given, a body). */
    public static class Failure extends RuntimeException {
        final int code;
        final JSONObject body;

        public Failure(int code, String message) {
            this(code, message, new JSONObject());
        }

        public Failure(int code, String message, JSONObject body) {
            super(message);
            this.code = code;
            this.body = body;
        }
    }

    private final Map<String, Handler> handlers = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "stand-in flusher");
        thread.setDaemon(true);
        return thread;
    });
    // userId -> what is kept for the user
    private final Map<String, JSONObject> users = new HashMap<>();
    // "idPCode:idPUserId" -> userId
    private final Map<String, String> idPUsers = new HashMap<>();
    // "idPCode:token" -> idPUserId, the tokens an IdP vouches for
    private final Map<String, String> idPTokens = new HashMap<>();
    // accessToken -> userId
    private final Map<String, String> sessions = new HashMap<>();
    // forcingMappingKey -> the "idPCode:idPUserId" a refused addMapping gave it for
    private final Map<String, String> forcingMappingKeys = new HashMap<>();
    // transfer account id -> {password, userId}
    private final Map<String, String[]> transferAccounts = new HashMap<>();
    private final List<JSONObject> products = new ArrayList<>();
    private final JSONObject appData = new JSONObject();

    private GameServerStandIn() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        register("gateway", "idPLogin", request -> session(userOf(idPKey(request))));
        register("gateway", "addMapping", this::addMapping);
        register("gateway", "transferAccountWithIdPLogin", this::transferAccount);
        register("iap-backend", "getGamebaseProducts", this::products);
        register("iap-backend", "getProductWithGamebaseProductId", this::product);
        register("launching", "getLaunching", request -> new JSONObject(appData.optString("launching", "{}")));
        register("terms", "queryTerms", this::queryTerms);
        register("terms", "updateTerms", this::updateTerms);
        register("gateway", "issueShortTermTicket", this::issueShortTermTicket);
        register("tracking", "setGameUserData", this::keep);
        register("tracking", "setLevelUpData", this::keep);
        register("tracking", "completePurchase", this::keep);
        register("launching", "getImageNotices", this::imageNotices);
    }

    /** Starts a stand-in on a free port and returns once it listens; see getUrl(). */
    public static GameServerStandIn startOnFreePort() throws InterruptedException {
        GameServerStandIn server = new GameServerStandIn();
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("The game server stand-in did not start");
        }
        return server;
    }

    public String getUrl() {
        return "ws://127.0.0.1:" + getPort();
    }

    public synchronized void register(String productId, String apiId, Handler handler) {
        handlers.put(productId + "/" + apiId, handler);
    }

    /** Sends one message to every connected client, e.g. {"pushType": ..., "pushData": ...}. */
    public void push(JSONObject message) {
        broadcast(message.toString());
        for (WebSocket conn : getConnections()) {
            flushLater(conn);
        }
    }

    // Java-WebSocket's selector thread can overwrite a send's write demand with read-only interest (a race
    // in the library), leaving a message queued: while the connection still holds one, ask again.
    private void flushLater(WebSocket conn) {
        flusher.schedule(() -> {
            if (conn.isOpen() && conn.hasBufferedData()) {
                onWriteDemand(conn);
                flushLater(conn);
            }
        }, 20, TimeUnit.MILLISECONDS);
    }

    /** Makes the IdP vouch for a token: a login with idPCode and this token is the IdP user idPUserId. */
    public synchronized void addIdPAccount(String idPCode, String token, String idPUserId) {
        idPTokens.put(idPCode + ":" + token, idPUserId);
    }

    /** A transfer account: a login with its id and password is the user userId. */
    public synchronized void addTransferAccount(String accountId, String password, String userId) {
        transferAccounts.put(accountId, new String[] {password, userId});
    }

    /** A product as the product APIs answer it: {marketItemId, gamebaseProductId, gamebaseProductName, isActive[, storeCode]}. */
    public synchronized void addProduct(JSONObject product) {
        products.add(product);
    }

    /** What is kept for a user (created empty when new); handlers keep their per-user state here. */
    public synchronized JSONObject getUser(String userId) {
        JSONObject user = users.get(userId);
        if (user == null) {
            user = new JSONObject();
            users.put(userId, user);
        }
        return user;
    }

    /** App-wide state the handlers keep (launching, notices, terms ...). */
    public JSONObject getAppData() {
        return appData;
    }

    /** The user whose session the request's access token is; fails with 401 when there is none. */
    public synchronized String userOf(JSONObject request) {
        String userId = sessions.get(request.optString("accessToken"));
        if (userId == null) {
            throw new Failure(401, "No session for this access token");
        }
        return userId;
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject request = null;
        JSONObject answer;
        try {
            request = new JSONObject(message);
            JSONObject body;
            synchronized (this) {
                Handler handler = handlers.get(request.optString("productId") + "/" + request.optString("apiId"));
                if (handler == null) {
                    throw new Failure(404, "Unknown API " + request.optString("productId") + "/" + request.optString("apiId"));
                }
                body = handler.handle(request);
            }
            if (body == null) {
                return;
            }
            answer = answer(request, new JSONObject(body.toString()), 0, "SUCCESS");
        } catch (Failure failure) {
            answer = answer(request, failure.body, failure.code, failure.getMessage());
        } catch (JSONException e) {
            answer = answer(request, new JSONObject(), 400, "Bad request: " + e.getMessage());
        }
        conn.send(answer.toString());
        flushLater(conn);
    }

    // The body with the request's id and a header beside its fields; code 0 is success.
    private static JSONObject answer(JSONObject request, JSONObject body, int code, String message) {
        try {
            return body.put("id", request != null ? request.opt("id") : null).put("header", new JSONObject()
                    .put("isSuccessful", code == 0).put("resultCode", code).put("resultMessage", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // "idPCode:idPUserId" of the request's idPInfo. A guest is its device (member.uuid); any other IdP
    // must have vouched for the token (addIdPAccount).
    private String idPKey(JSONObject request) throws JSONException {
        JSONObject payload = request.getJSONObject("payload");
        JSONObject idPInfo = payload.getJSONObject("idPInfo");
        String idPCode = idPInfo.getString("idPCode");
        if ("guest".equals(idPCode)) {
            return idPCode + ":" + payload.getJSONObject("member").getString("uuid");
        }
        String idPUserId = idPTokens.get(idPCode + ":" + idPInfo.optString("accessToken"));
        if (idPUserId == null) {
            throw new Failure(401, "The IdP refused the credential of " + idPCode);
        }
        return idPCode + ":" + idPUserId;
    }

    private String userOf(String idPKey) throws JSONException {
        String userId = idPUsers.get(idPKey);
        if (userId == null) {
            userId = "user-" + (users.size() + 1);
            getUser(userId).put("userId", userId);
            idPUsers.put(idPKey, userId);
        }
        return userId;
    }

    private JSONObject member(String userId) throws JSONException {
        JSONArray authList = new JSONArray();
        for (Map.Entry<String, String> mapping : idPUsers.entrySet()) {
            if (mapping.getValue().equals(userId)) {
                String[] idP = mapping.getKey().split(":", 2);
                authList.put(new JSONObject().put("idPCode", idP[0]).put("idPUserId", idP[1]));
            }
        }
        return new JSONObject().put("userId", userId).put("authList", authList);
    }

    private JSONObject session(String userId) throws JSONException {
        String accessToken = UUID.randomUUID().toString();
        sessions.put(accessToken, userId);
        return new JSONObject().put("member", member(userId)).put("token", new JSONObject().put("accessToken", accessToken));
    }

    // The user of the request's session, who must be the user its "userId" parameter names.
    private String sessionUser(JSONObject request) throws JSONException {
        String userId = userOf(request);
        if (!userId.equals(request.getJSONObject("parameters").optString("userId"))) {
            throw new Failure(403, "The session is not of user " + request.getJSONObject("parameters").optString("userId"));
        }
        return userId;
    }

    // Joins the request's IdP account to the session's user. One that is another user's is refused (409)
    // with a forcingMappingKey in the body; a forcing request with that key moves it.
    private JSONObject addMapping(JSONObject request) throws JSONException {
        String userId = sessionUser(request);
        String idPKey = idPKey(request);
        String owner = idPUsers.get(idPKey);
        JSONObject parameters = request.getJSONObject("parameters");
        boolean forced = parameters.optBoolean("forcing") && idPKey.equals(forcingMappingKeys.remove(parameters.optString("forcingMappingKey")));
        if (owner != null && !owner.equals(userId) && !forced) {
            String key = UUID.randomUUID().toString();
            forcingMappingKeys.put(key, idPKey);
            throw new Failure(409, "The IdP account is user " + owner + "'s", new JSONObject().put("forcingMappingKey", key));
        }
        idPUsers.put(idPKey, userId);
        return new JSONObject().put("member", member(userId)).put("token", new JSONObject().put("accessToken", request.getString("accessToken")));
    }

    // Logs in as the user of the request's transfer account, whose password must match; the request's IdP
    // account joins that user.
    private JSONObject transferAccount(JSONObject request) throws JSONException {
        JSONObject account = request.getJSONObject("payload").getJSONObject("account");
        String[] kept = transferAccounts.get(account.optString("id"));
        if (kept == null || !kept[0].equals(account.optString("password"))) {
            throw new Failure(401, "Wrong transfer account id or password");
        }
        idPUsers.put(idPKey(request), kept[1]);
        return session(kept[1]);
    }

    // Adds value to the user's list under key.
    private static void append(JSONObject user, String key, Object value) throws JSONException {
        if (user.optJSONArray(key) == null) {
            user.put(key, new JSONArray());
        }
        user.getJSONArray(key).put(value);
    }

    // The user's agreement as the last updateTerms left it (its payload and termsSeq); {} when none.
    private JSONObject queryTerms(JSONObject request) throws JSONException {
        JSONObject terms = getUser(sessionUser(request)).optJSONObject("terms");
        return new JSONObject().put("terms", terms != null ? terms : new JSONObject());
    }

    private JSONObject updateTerms(JSONObject request) throws JSONException {
        JSONObject terms = new JSONObject(request.getJSONObject("payload").toString())
                .put("termsSeq", request.getJSONObject("parameters").getInt("termsSeq"));
        getUser(sessionUser(request)).put("terms", terms);
        return new JSONObject();
    }

    // Issues a ticket and keeps it with its purpose; a user marked "ticketRefused" gets none (403).
    private JSONObject issueShortTermTicket(JSONObject request) throws JSONException {
        JSONObject user = getUser(sessionUser(request));
        if (user.optBoolean("ticketRefused")) {
            throw new Failure(403, "No ticket for this user");
        }
        JSONObject parameters = request.getJSONObject("parameters");
        String ticket = UUID.randomUUID().toString();
        append(user, "tickets", new JSONObject().put("ticket", ticket).put("purpose", parameters.opt("purpose")));
        return new JSONObject().put("ticket", ticket);
    }

    // Keeps the payload in the user's list named by the API (setGameUserData, setLevelUpData, completePurchase).
    private JSONObject keep(JSONObject request) throws JSONException {
        append(getUser(sessionUser(request)), request.getString("apiId"), request.getJSONObject("payload"));
        return new JSONObject();
    }

    private JSONObject products(JSONObject request) throws JSONException {
        String storeCode = request.getJSONObject("parameters").optString("storeCode");
        JSONArray valid = new JSONArray();
        JSONArray invalid = new JSONArray();
        for (JSONObject product : products) {
            if (product.optString("storeCode", storeCode).equals(storeCode)) {
                (product.optBoolean("isActive") ? valid : invalid).put(product);
            }
        }
        return new JSONObject().put("products", valid).put("invalidProducts", invalid);
    }

    private JSONObject product(JSONObject request) throws JSONException {
        String productId = request.getJSONObject("parameters").optString("gamebaseProductId");
        for (JSONObject product : products) {
            if (product.optString("gamebaseProductId").equals(productId)) {
                return new JSONObject().put("product", product);
            }
        }
        throw new Failure(404, "No product " + productId);
    }

    // The image notices the app holds (appData "imageNotices": {domain, footerHeight, pageList}); an app
    // with none set up fails with 404.
    private JSONObject imageNotices(JSONObject request) throws JSONException {
        JSONObject notices = appData.optJSONObject("imageNotices");
        if (notices == null) {
            throw new Failure(404, "No image notices for app " + request.optString("appId"));
        }
        return notices;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
