/*
 * Configure with create and the chained setters, then call check; url and listener have no
 * defaults and must be set first. update() does all network work on the background thread and
 * returns either the APK File or an UpdateError, which onPostExecute turns into an installer
 * intent and a listener call. get() serves both the JSON check and the APK download, and shows a
 * notification only when given a builder.
 */
package ezy.boost.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

/**
 * Asks the update server at the url off the main thread; when it has a newer version, downloads
 * the APK with a progress notification, checks its MD5 and hands it to the system installer.
 * The listener is called on the main thread.
 */
public class UpdateManager {
    private final Context context;
    private String url;
    /**
     * Defaults to 0; the same id is used both to post progress and to cancel it.
     */
    private int notifyId;
    private boolean wifiOnly;
    /**
     * When false, UPDATE_NO_NEWER ends the check with no listener call; other errors are always
     * reported.
     */
    private boolean manual;
    private OnFinishListener listener;

    private UpdateManager(Context context) {
        this.context = context;
    }

    public static UpdateManager create(Context context) {
        return new UpdateManager(context);
    }

    public UpdateManager setUrl(String url) {
        this.url = url;
        return this;
    }

    public UpdateManager setNotifyId(int notifyId) {
        this.notifyId = notifyId;
        return this;
    }

    public UpdateManager setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
        return this;
    }

    public UpdateManager setManual(boolean manual) {
        this.manual = manual;
        return this;
    }

    public UpdateManager setOnFinishListener(OnFinishListener listener) {
        this.listener = listener;
        return this;
    }

    public void check() {
        // execute uses AsyncTask's serial executor, so checks queued by several managers run one
        // after another.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                return update();
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof File) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.fromFile((File) result), "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    listener.onSuccess();
                } else if (manual || ((UpdateError) result).isError()) {
                    listener.onFailure((UpdateError) result);
                }
            }
        }.execute();
    }

    /** @return the downloaded APK, or the UpdateError that ended the check */
    private Object update() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network counts as not on WiFi.
        if (wifiOnly && (network == null || network.getType() != ConnectivityManager.TYPE_WIFI)) {
            return new UpdateError(UpdateError.CHECK_NO_WIFI, "仅在 WiFi 下更新");
        }
        JSONObject info;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            get(url, body, null);
            info = new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            return new UpdateError(UpdateError.CHECK_FAILED, "检查更新失败: " + e);
        }
        // A missing hasUpdate reads as false, meaning no newer version.
        if (!info.optBoolean("hasUpdate")) {
            return new UpdateError(UpdateError.UPDATE_NO_NEWER, "已是最新版本");
        }
        String md5 = info.optString("md5");
        // Naming the file by the server's md5 means a second download of the same release
        // overwrites the same cache file.
        File file = new File(context.getExternalCacheDir(), md5 + ".apk");
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The digest sees every byte as it is written, so hashing needs no second read; the
            // try block closes the file before the comparison.
            try (OutputStream out = new DigestOutputStream(new FileOutputStream(file), digest)) {
                get(info.getString("url"), out, new Notification.Builder(context).setOngoing(true)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle("正在下载 " + info.optString("versionName")));
            }
            // %032x keeps leading zeros, so a hash beginning 0x0a prints as 0a rather than a; the
            // case-insensitive compare accepts hex from the server in either case.
            if (!String.format("%032x", new BigInteger(1, digest.digest())).equalsIgnoreCase(md5)) {
                file.delete();
                return new UpdateError(UpdateError.DOWNLOAD_VERIFY, "安装包校验失败");
            }
        } catch (Exception e) {
            return new UpdateError(UpdateError.DOWNLOAD_FAILED, "下载失败: " + e);
        }
        return file;
    }

    /** GETs address into out; with progress set, shows each new percent under notifyId until done. */
    private void get(String address, OutputStream out, Notification.Builder progress) throws IOException {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            // getContentLength is -1 when the length is unknown, which the total > 0 test below
            // treats as no progress; percent starts at -1 so the first chunk always posts.
            long total = connection.getContentLength(), done = 0, percent = -1;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // Posts only when the whole percent changes, e.g. 8192 of 200000 bytes gives 4, so
                // a download posts at most 101 updates.
                if (progress != null && total > 0 && done * 100 / total != percent) {
                    percent = done * 100 / total;
                    notifications.notify(notifyId, progress.setProgress(100, (int) percent, false).build());
                }
            }
        } finally {
            connection.disconnect();
            // Runs on success and failure alike, so the progress notification never outlives the
            // download.
            if (progress != null) {
                notifications.cancel(notifyId);
            }
        }
    }
}
