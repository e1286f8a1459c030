/*
 * Runs the start-up update check against a local HTTP server that serves an update descriptor and
 * a package file from a temporary folder. serve must run first in each test, because stopServer
 * uses the server it creates. serve writes both files and points the updater at the server through
 * the updater.serverUrl property, which stopServer clears after each test. acceptDownload accepts
 * the offer, then checks the install prompt and that the progress table is empty. The tests cover
 * a full download, a download resumed from a stored progress row, and a current version that
 * prompts nothing and is not fetched again.
 */
package com.lemon.prajna.loan;

import static com.lemon.prajna.loan.Drive.alert;
import static com.lemon.prajna.loan.Drive.app;
import static com.lemon.prajna.loan.Drive.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import lib.updater.server.UpdateServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The update check at start against the stand-in update server, and the download.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Longer than ten bytes, which the resume test needs when it takes the rest after its first
     * ten.
     */
    private static final byte[] APK = "new version of the app, served for the download test".getBytes(StandardCharsets.UTF_8);
    private static final Uri TABLE = Uri.parse("content://tqfangdai/tqfangdai");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;

    private void serve(int versionCode) throws IOException {
        Files.write(new File(folder.getRoot(), "up_dai.xml").toPath(),
                ("<?xml version=\"1.0\"?><update><versionCode>" + versionCode + "</versionCode></update>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder.getRoot(), "fangdai.apk").toPath(), APK);
        // Port 0 takes a free port, so url() reports the port actually bound.
        server = new UpdateServer(folder.getRoot(), 0);
        // The updater reads this property on each use in place of its configured server URL.
        System.setProperty("updater.serverUrl", server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty("updater.serverUrl");
        server.stop();
    }

    /** Accepts the offer and returns the downloaded file once the install prompt starts. */
    private static File acceptDownload(MianUI ui) throws IOException {
        idleUntil(() -> alert() != null);
        assertEquals("发现新版本", shadowOf(alert()).getTitle());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(ui).peekNextStartedActivity() != null);
        Intent install = shadowOf(ui).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloader deletes its row once the file is complete, so an empty table shows the
        // download finished.
        try (Cursor rows = app().getContentResolver().query(TABLE, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        // The install intent carries a file URI, so its path is the downloaded file.
        return new File(install.getData().getPath());
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws IOException {
        serve(2);
        // Version 2 is newer than the installed version, so the check posts the offer.
        File apk = acceptDownload(Drive.start(true).get());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void stoppedDownloadResumesFromItsRow() throws IOException {
        serve(2);
        File apk = new File(app().getFilesDir(), "fangdai.apk");
        // Ten bytes on disk plus a row with downloadlength 10 make the downloader resume at
        // min(10, 10) = 10 with Range bytes=10-, so the server answers 206 from offset 10.
        Files.write(apk.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        ContentValues row = new ContentValues();
        // The row must name the same URL and thread 0 that the downloader looks up, or it starts
        // over from byte 0.
        row.put("path", server.url() + "fangdai.apk");
        row.put("threadid", 0);
        row.put("downloadlength", 10);
        app().getContentResolver().insert(TABLE, row);

        acceptDownload(Drive.start(true).get());
        // The kept prefix differs from the package's first ten bytes, so this proves the range was
        // used rather than a full rewrite.
        assertEquals("0123456789" + new String(APK, StandardCharsets.UTF_8).substring(10),
                new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void sameVersionOffersNothingAndIsNotCheckedAgainThatDay() throws Exception {
        serve(1);
        // The first start finds version 1 not newer, commits UpToDate and posts no offer; the
        // check may still be running after teardown, so the flag is awaited.
        Drive.start(true).pause().stop().destroy();
        idleUntil(() -> app().getSharedPreferences(MianUI.packageName, Context.MODE_PRIVATE).getBoolean("UpToDate", false));
        // Only the descriptor was fetched.
        assertEquals(1, server.requests.get());

        Drive.start(true);
        // The sleeps give any background check time to reach the server and post its result; the
        // count staying at 1 with no alert shows the second start checked nothing.
        Thread.sleep(300);
        Drive.idle();
        Thread.sleep(300);
        assertEquals(1, server.requests.get());
        assertNull(alert());
    }
}
