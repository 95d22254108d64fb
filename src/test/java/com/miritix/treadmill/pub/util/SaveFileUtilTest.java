/*
 * Drives SaveFileUtil's download and storage against FakeApi. Each download shows a progress
 * dialog, fetches the bytes over HTTP, writes them under the mMusic directory and tells the
 * listener set in setUp whether it finished or failed. That listener appends to one shared string,
 * so each wait on FakeApi.idleUntil for an exact string such as "finish finish fail " checks both
 * how many outcomes there were and their order. The tests also cover listing files, deleting one,
 * deleting all, an unreachable server, two downloads at once, and a directory that no longer
 * exists.
 */
package com.miritix.treadmill.pub.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.pub.connect.MHttpUrl;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveFileUtilTest {
    private FakeApi api;
    private SaveFileUtil files;
    /**
     * A one-element array, so the anonymous listener can change it; each callback appends its word
     * and a space.
     */
    private final String[] events = {""};

    @Before
    public void setUp() throws Exception {
        api = new FakeApi();
        files = new SaveFileUtil(Robolectric.buildActivity(Activity.class).setup().get());
        files.setDownLoadListener(new SaveFileUtil.DownLoadListener() {
            @Override
            public void onDownLoadFinish() {
                events[0] += "finish ";
            }

            @Override
            public void onDownLoadFail() {
                events[0] += "fail ";
            }
        });
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void downloadsIntoMMusicThenListsAndDeletes() throws Exception {
        // Includes a byte above 0x7f, so the file comparison shows the song is stored as raw bytes
        // and not re-encoded as text.
        byte[] song = {'I', 'D', '3', 4, 0, (byte) 0xfe};
        api.file("/files/a.mp3", song).file("/files/b.mp3", new byte[]{1, 2});
        files.downloadFile(MHttpUrl.HOST_NAME + "/files/a.mp3", "a.mp3");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(FakeApi.idleUntil(() -> events[0].equals("finish ")));
        // The dialog must still be showing right after downloadFile returns, and it must be
        // dismissed by the time the finish callback has run.
        assertFalse(progress.isShowing());
        assertArrayEquals(song, Files.readAllBytes(new File(files.getDirPath(), "a.mp3").toPath()));
        // Files land in a directory named mMusic, and isHasFile looks there by file name.
        assertTrue(new File(files.getDirPath()).getPath().endsWith("/mMusic"));
        assertTrue(files.isHasFile("a.mp3"));

        files.downloadFile(MHttpUrl.HOST_NAME + "/files/b.mp3", "b.mp3");
        assertTrue(FakeApi.idleUntil(() -> events[0].equals("finish finish ")));
        // getFileNames gives no order, so the names are sorted before they are compared.
        String[] names = files.getFileNames();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"a.mp3", "b.mp3"}, names);
        files.delFile("a.mp3");
        assertFalse(files.isHasFile("a.mp3"));
        assertTrue(files.isHasFile("b.mp3"));
        files.delAllFiles();
        assertEquals(0, files.getFileNames().length);
    }

    @Test
    public void unreachableServerToastsAndTellsTheListener() {
        // Nothing answers on port 1 of the test host, so the request fails before any byte is
        // read.
        files.downloadFile("http://" + System.getProperty("treadmill.tcp") + ":1/a.mp3", "a.mp3");
        assertTrue(FakeApi.idleUntil(() -> events[0].equals("fail ")));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed download leaves no file behind under that name.
        assertFalse(files.isHasFile("a.mp3"));
    }

    @Test
    public void twoDownloadsAtOnceKeepTheirFilesAndAMissingFolderFails() throws Exception {
        api.file("/files/a.mp3", new byte[]{1}).file("/files/b.mp3", new byte[]{2, 2});
        // both start before either answer is handed over on the main looper
        files.downloadFile(MHttpUrl.HOST_NAME + "/files/a.mp3", "a.mp3");
        // Both requests are in flight together; each file must end up with its own bytes rather
        // than the other download's.
        files.downloadFile(MHttpUrl.HOST_NAME + "/files/b.mp3", "b.mp3");
        assertTrue(FakeApi.idleUntil(() -> events[0].equals("finish finish ")));
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(files.getDirPath(), "a.mp3").toPath()));
        assertArrayEquals(new byte[]{2, 2}, Files.readAllBytes(new File(files.getDirPath(), "b.mp3").toPath()));

        // the folder gone: nothing to delete, and a song that cannot be saved is a failed download
        files.delAllFiles();
        // delAllFiles removes the files but keeps the directory, so File.delete on the now-empty
        // folder succeeds; the next delAllFiles then runs with no directory at all.
        assertTrue(new File(files.getDirPath()).delete());
        files.delAllFiles();
        files.downloadFile(MHttpUrl.HOST_NAME + "/files/a.mp3", "a.mp3");
        // The server still serves a.mp3, so this failure comes from saving into the missing
        // folder, not from fetching.
        assertTrue(FakeApi.idleUntil(() -> events[0].equals("finish finish fail ")));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }
}
