/*
 * Stand-in for the updater library (no registry serves it), doing its work for real: it fetches
 * the update descriptor (XML holding at least <versionCode>), compares it with the installed
 * version, offers a newer one, and downloads it with resumable progress kept through the provider
 * at content://UpdateConfig.appName/UpdateConfig.appName, then starts the install prompt.
 * The system property updater.serverUrl, when set, replaces serverUrl, e.g. to point it at the
 * stand-in server lib.updater.server.UpdateServer on this machine.
 */
package lib.updater.core;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import lib.updater.config.UpdateConfig;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateChecker {
    public static String apkName;

    public String packageName;
    public String configName;
    public String serverUrl;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UpdateChecker(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
    }

    private String server() {
        return System.getProperty("updater.serverUrl", serverUrl);
    }

    public String getUpdateUrl() {
        return server() + configName;
    }

    public boolean isAutoCheck() {
        return preferences().getBoolean("AutoCheck", true);
    }

    /**
     * Whether the last check found the installed version current.
     */
    public boolean isUpToDate() {
        return preferences().getBoolean("UpToDate", false);
    }

    public void checkUpdate() {
        checkVersion(getUpdateUrl(), true);
    }

    /**
     * Off the main thread: fetches the descriptor at url and records whether the installed version
     * is current; with prompt, a newer version is offered on the main thread. A server that can't
     * be reached leaves everything as it was.
     */
    public void checkVersion(final String url, final boolean prompt) {
        new Thread() {
            public void run() {
                try {
                    int latest = readVersionCode(url);
                    int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    boolean upToDate = installed >= latest;
                    preferences().edit().putBoolean("UpToDate", upToDate).commit();
                    if (prompt && !upToDate) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                offerDownload();
                            }
                        });
                    }
                } catch (Exception e) {
                    // No update is known.
                }
            }
        }.start();
    }

    private int readVersionCode(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "versionCode".equals(parser.getName())) {
                    return Integer.parseInt(parser.nextText().trim());
                }
            }
        } finally {
            connection.disconnect();
        }
        throw new IllegalStateException("no versionCode in " + url);
    }

    private void offerDownload() {
        new AlertDialog.Builder(context).setTitle("发现新版本").setMessage("有新版本可以下载，是否现在更新？")
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread() {
                            public void run() {
                                download();
                            }
                        }.start();
                    }
                }).setNegativeButton("以后再说", null).show();
    }

    /**
     * Downloads serverUrl + apkName into the app's files. The progress row (path, threadid,
     * downloadlength) lets a stopped download resume with an HTTP range; it is removed when the
     * file is complete. A failure keeps the row and the bytes fetched so far.
     */
    void download() {
        Uri table = Uri.parse("content://" + UpdateConfig.appName + "/" + UpdateConfig.appName);
        ContentResolver resolver = context.getContentResolver();
        String path = server() + apkName;
        String where = "path=? and threadid=0";
        String[] args = {path};
        File file = new File(context.getFilesDir(), apkName);
        long done = -1;
        Cursor cursor = resolver.query(table, new String[]{"downloadlength"}, where, args, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                done = Math.min(cursor.getLong(0), file.length());
            }
            cursor.close();
        }
        ContentValues values = new ContentValues();
        if (done < 0) {
            done = 0;
            values.put("path", path);
            values.put("threadid", 0);
            values.put("downloadlength", 0);
            resolver.insert(table, values);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                done = 0;
            }
            try (InputStream in = connection.getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(done);
                out.seek(done);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    values.clear();
                    values.put("downloadlength", done);
                    resolver.update(table, values, where, args);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return;
        }
        resolver.delete(table, where, args);
        final Uri apk = Uri.fromFile(file);
        mainHandler.post(new Runnable() {
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apk, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }
}
