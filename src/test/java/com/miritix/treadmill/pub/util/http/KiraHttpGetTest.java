/*
 * Runs two KiraHttp calls against FakeApi. download hands the raw bytes of a URL to
 * doanloadSuccess. connect issues a GET whose body reaches success together with the request code
 * it was given, and the request carries the cookie stored by saveCookie. Each test waits with
 * FakeApi.idleUntil until the callback has filled its one-element array, then compares the result.
 */
package com.miritix.treadmill.pub.util.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.pub.connect.MHttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KiraHttpGetTest {
    private FakeApi api;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        api = new FakeApi();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void downloadHandsTheBytesOfTheUrlToItsCallback() {
        // Includes a zero byte and 0xff, so an unchanged array shows the body is handed over as
        // bytes with no text decoding.
        byte[] song = {0, 1, 2, (byte) 0xff, 'I', 'D', '3'};
        api.file("/files/song.mp3", song);
        final byte[][] got = {null};
        KiraHttp.download(context, MHttpUrl.HOST_NAME + "/files/song.mp3", new KiraHttp.DownloadCallback() {
            @Override
            public void doanloadSuccess(byte[] content) {
                got[0] = content;
            }

            @Override
            public void doanloadFail(int errorCode, String result) {
            }
        });
        assertTrue(FakeApi.idleUntil(() -> got[0] != null));
        assertArrayEquals(song, got[0]);
    }

    @Test
    public void getFormSendsTheSavedCookieAndHandsTheBodyWithItsRequestCode() {
        api.answer("/App/Base/status", "{\"code\":1,\"msg\":\"ok\"}");
        // Saved in name:value form; the request must send it as name=value in the cookie header.
        KiraHttp.saveCookie(context, "PHPSESSID:s42");
        final String[] got = {null};
        // Request code 7 must come back unchanged as the first argument of success.
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + "/App/Base/status", 7, new KiraHttp.HttpCallback() {
            @Override
            public void success(int requestCode, String result) {
                got[0] = requestCode + " " + result;
            }

            @Override
            public void fail(int requestCode, int errorCode, String result) {
            }
        });
        assertTrue(FakeApi.idleUntil(() -> got[0] != null));
        assertEquals("7 {\"code\":1,\"msg\":\"ok\"}", got[0]);
        // api.last returns the headers of the latest request to that path, keyed by the lower-case
        // header name.
        assertTrue(api.last("/App/Base/status").get("cookie").contains("PHPSESSID=s42"));
    }
}
