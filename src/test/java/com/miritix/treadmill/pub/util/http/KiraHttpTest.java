/*
 * Checks KiraHttp and KiraParams beyond plain requests. It covers which parameters KiraParams
 * keeps, and how the cookie store and saved cookies decide the cookie header. It also covers how a
 * server error and a refused connection reach fail, and how the reply code 666666 logs the user
 * out. One shared callback records either success's body or fail's code and result into fields.
 * Requests made through MConnect or KiraHttp.connect are awaited with FakeApi.idleUntil before
 * those fields are checked.
 */
package com.miritix.treadmill.pub.util.http;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.activity.*;
import com.miritix.treadmill.pub.AppConfig;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.connect.MHttpUrl;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.xutils.common.util.KeyValue;
import org.xutils.http.cookie.DbCookieStore;

import java.io.*;
import java.net.*;

@RunWith(RobolectricTestRunner.class)
public class KiraHttpTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String host = URI.create(MHttpUrl.HOST_NAME).getHost();
    /** What the last request's callback got: success's body, or fail's code and result. */
    private String body;
    private Integer errorCode;
    /**
     * Starts as "unset" rather than null, so the later null check shows that fail really passed
     * null.
     */
    private String errorResult = "unset";
    private final KiraHttp.HttpCallback callback = new KiraHttp.HttpCallback() {
        public void success(int requestCode, String result) {
            body = result;
        }

        public void fail(int requestCode, int code, String result) {
            errorCode = code;
            errorResult = result;
        }
    };

    @Test
    public void paramsSkipAbsentValues() {
        KiraParams params = new KiraParams();
        // Every null, -1, -1L and -1f value here is left out, including the two-decimal -1f; 0 and
        // the empty string are kept, as the expected line shows.
        params.put("nickname", (String) null);
        params.put("height", -1);
        params.put("duration", -1L);
        params.put("speed", -1f);
        params.put("kilometer", -1f, 2);
        params.put("imgfile", (File) null);
        params.put("sex", 0);
        // Rounded to two decimals, 3.14159 is sent as 3.14.
        params.put("distance", 3.14159f, 2);
        params.put("birthday", "");
        StringBuilder sent = new StringBuilder();
        for (KeyValue kv : params.getStringParams()) {
            sent.append(kv.key).append('=').append(kv.value).append(' ');
        }
        assertEquals("sex=0 distance=3.14 birthday= ", sent.toString());
    }

    @Test
    public void cookieHeaders() throws Exception {
        FakeApi api = new FakeApi();
        try {
            KiraHttp.saveCookie(app, "sid:abc,lang:en");// kept from an earlier run, the store is empty
            String cookies = request(api);
            assertTrue(cookies, cookies.contains("sid=abc") && cookies.contains("lang=en"));
            // Once the store holds a cookie for the host, it wins over the saved string: token is
            // sent, sid is not, and getCookie reports the token in name:value form.
            DbCookieStore.INSTANCE.add(URI.create(MHttpUrl.HOST_NAME), new HttpCookie("token", "t1"));
            cookies = request(api);
            assertEquals("token:t1", KiraHttp.getCookie(app));
            assertTrue(cookies, cookies.contains("token=t1") && !cookies.contains("sid=abc"));
            // After clearCookie the token is neither stored nor sent.
            KiraHttp.clearCookie(app);
            assertFalse(request(api).contains("token=t1"));
            KiraHttp.saveCookie(app, "lang:,sid:abc");// a cookie with an empty value
            cookies = request(api);
            assertTrue(cookies, cookies.contains("lang=") && cookies.contains("sid=abc"));
        } finally {
            api.stop();
        }
    }

    private String request(FakeApi api) {
        // Counting first lets the helper return the cookie header of exactly the request it
        // caused, even when earlier requests are still recorded.
        int before = api.requests.size();
        new MConnect(app).getPersonImf(callback);
        assertTrue(FakeApi.idleUntil(() -> api.requests.size() > before));
        return api.requests.get(before).get("cookie");
    }

    @Test
    public void errorsAreParsed() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        server.createContext("/", exchange -> {
            // 18 is the byte length of the JSON body written on the next line.
            exchange.sendResponseHeaders(500, 18);
            exchange.getResponseBody().write("{\"error\":[\"busy\"]}".getBytes());
            exchange.close();
        });
        server.start();
        KiraHttp.connect(app, "http://" + host + ":" + server.getAddress().getPort() + "/api", 3, null, callback);
        assertTrue(FakeApi.idleUntil(() -> errorCode != null));
        server.stop(0);
        assertEquals(500, (int) errorCode);
        assertEquals("{\"error\":[\"busy\"]}", errorResult);

        int closed;
        // Binding to port 0 and then closing the socket gives a port that, for the moment, has
        // nothing listening, so the connect below is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            closed = socket.getLocalPort();
        }
        errorCode = null;
        KiraHttp.connect(app, "http://" + host + ":" + closed + "/api", 3, new KiraParams(), callback);
        assertTrue(FakeApi.idleUntil(() -> errorCode != null));
        // A refused connection reports code 0 with a null result, and success is never called in
        // this test.
        assertEquals(0, (int) errorCode);
        assertNull(errorResult);
        assertNull(body);
    }

    @Test
    public void code666666LogsOut() throws Exception {
        String out = "{\"code\":666666,\"msg\":\"Unknown user, please sign in again\",\"data\":null}";
        FakeApi api = new FakeApi().answer("getUser", out);
        // The cookie and user id are set first, so the test can see the 666666 reply clear both of
        // them.
        KiraHttp.saveCookie(app, "sid:abc");
        new AppConfig(app).saveUserId(1);
        new MConnect(app).getPersonImf(callback);
        assertTrue(FakeApi.idleUntil(() -> body != null));
        api.stop();
        // The 666666 reply is still passed to success unchanged, alongside the logout.
        assertEquals(out, body);// the screen still gets the answer
        assertEquals(0, AppConstant.USERID);
        assertEquals(0, new AppConfig(app).getUserId());
        assertEquals("", KiraHttp.getCookie(app));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with the two flags checks that both NEW_TASK and CLEAR_TASK are set, whatever
        // other flags are present.
        assertEquals(flags, login.getFlags() & flags);
    }
}
