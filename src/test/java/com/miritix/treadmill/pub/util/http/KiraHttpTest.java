package com.miritix.treadmill.pub.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.activity.LoginActivity;
import com.miritix.treadmill.pub.AppConfig;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.connect.MHttpUrl;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.common.util.KeyValue;
import org.xutils.http.cookie.DbCookieStore;

import java.io.File;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KiraHttpTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeApi api;
    /** What the last request's callback got: success body, or fail's code and result. */
    private String body;
    private Integer errorCode;
    private String errorResult;
    private final KiraHttp.HttpCallback callback = new KiraHttp.HttpCallback() {
        @Override
        public void success(int requestCode, String result) {
            body = result;
        }

        @Override
        public void fail(int requestCode, int code, String result) {
            errorCode = code;
            errorResult = result;
        }
    };

    @After
    public void tearDown() {
        if (api != null) {
            api.stop();
        }
    }

    @Test
    public void paramsSkipAbsentValues() {
        KiraParams params = new KiraParams();
        params.put("nickname", (String) null);
        params.put("height", -1);
        params.put("duration", -1L);
        params.put("speed", -1f);
        params.put("kilometer", -1f, 2);
        params.put("imgfile", (File) null);
        params.put("sex", 0);
        params.put("calorie", 0L);
        params.put("distance", 3.14159f, 2);
        params.put("birthday", "");
        Map<String, Object> sent = new LinkedHashMap<>();
        for (KeyValue kv : params.getStringParams()) {
            sent.put(kv.key, kv.value);
        }
        assertEquals("{sex=0, calorie=0, distance=3.14, birthday=}", sent.toString());
    }

    @Test
    public void cookieHeaders() throws Exception {
        api = new FakeApi().answer("getUser", "{\"code\":1,\"msg\":\"ok\"}");
        KiraHttp.saveCookie(app, "sid:abc,lang:en");// kept from an earlier run, the store is empty
        String cookies = request();
        assertTrue(cookies, cookies.contains("sid=abc") && cookies.contains("lang=en"));

        DbCookieStore.INSTANCE.add(URI.create(MHttpUrl.HOST_NAME), new HttpCookie("token", "t1"));
        cookies = request();
        assertEquals("token:t1", KiraHttp.getCookie(app));
        assertTrue(cookies, cookies.contains("token=t1") && !cookies.contains("sid=abc"));

        KiraHttp.clearCookie(app);
        assertFalse(KiraHttp.isHasCookie());
        cookies = request();
        assertFalse(cookies, cookies.contains("token=t1"));
    }

    private String request() {
        int before = api.requests.size();
        new MConnect(app).getPersonImf(callback);
        assertTrue(FakeApi.idleUntil(() -> api.requests.size() > before));
        return api.requests.get(before).get("cookie");
    }

    @Test
    public void errorsAreParsed() throws Exception {
        URI host = URI.create(MHttpUrl.HOST_NAME);
        HttpServer server = HttpServer.create(new InetSocketAddress(host.getHost(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] out = "{\"error\":[\"busy\"]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        try {
            KiraHttp.connect(app, "http://" + host.getHost() + ":" + server.getAddress().getPort() + "/api", 3, null, callback);
            assertTrue(FakeApi.idleUntil(() -> errorCode != null));
            assertEquals(500, (int) errorCode);
            assertEquals("{\"error\":[\"busy\"]}", errorResult);
        } finally {
            server.stop(0);
        }

        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName(host.getHost()))) {
            closed = socket.getLocalPort();
        }
        errorCode = null;
        errorResult = "unset";
        KiraHttp.connect(app, "http://" + host.getHost() + ":" + closed + "/api", 3, new KiraParams(), callback);
        assertTrue(FakeApi.idleUntil(() -> errorCode != null));
        assertEquals(0, (int) errorCode);
        assertNull(errorResult);
        assertNull(body);
    }

    @Test
    public void code666666LogsOut() throws Exception {
        api = new FakeApi().answer("getUser", "{\"code\":0,\"msg\":\"busy\"}");
        KiraHttp.saveCookie(app, "sid:abc");
        new MConnect(app).getPersonImf(callback);
        assertTrue(FakeApi.idleUntil(() -> body != null));
        assertEquals(1, AppConstant.USERID);
        assertNull(shadowOf(app).getNextStartedActivity());

        String out = "{\"code\":666666,\"msg\":\"Unknown user, please sign in again\",\"data\":null}";
        api.answer("getUser", out);
        body = null;
        new AppConfig(app).saveUserId(1);
        new MConnect(app).getPersonImf(callback);
        assertTrue(FakeApi.idleUntil(() -> body != null));
        assertEquals(out, body);// the screen still gets the answer
        assertEquals(0, AppConstant.USERID);
        assertEquals(0, new AppConfig(app).getUserId());
        assertEquals("", KiraHttp.getCookie(app));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
