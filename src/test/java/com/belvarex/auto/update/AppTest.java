/*
 * Robolectric tests that run the app's list screen, UpdateService and the ezy update library
 * against the local UpdateServer on loopback. Each test seeds releases on the server, fakes
 * installed packages in the shadow package manager, and advances the main looper with RunApp's
 * helpers so that background checks finish before it asserts. Service checks are read back from
 * the log lines UpdateService writes under its tag.
 */
package com.belvarex.auto.update;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.belvarex.auto.update.update.UpdateService;

import ezy.boost.update.OnFinishListener;
import ezy.boost.update.UpdateError;
import ezy.boost.update.UpdateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.UpdateServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the stand-in server once per JVM, before AppSet reads update.address, and empties its releases. */
    @Before
    public void clearReleases() throws Exception {
        if (System.getProperty("test.releases") == null) {
            File dir = Files.createTempDirectory("releases").toFile();
            // Port 0 lets the system choose a free port, which is read back from the started
            // server.
            System.setProperty("update.address", "http://127.0.0.1:" + UpdateServer.start(0, dir).getAddress().getPort());
            System.setProperty("test.releases", dir.getPath());
        }
        Path dir = Paths.get(System.getProperty("test.releases"));
        // Reverse order deletes files before the folders that hold them; the root is kept because
        // the running server serves from it.
        Files.walk(dir).filter(p -> !p.equals(dir)).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    /** Puts a release of an app of group "auto" on the server. */
    private static void release(String app, String versionName, byte[] apk) throws Exception {
        // Matches the server's <dir>/<group>/<app>/<versionName>.apk layout.
        File dir = new File(System.getProperty("test.releases"), "auto/" + app);
        dir.mkdirs();
        Files.write(new File(dir, versionName + ".apk").toPath(), apk);
    }

    private static void install(String pkgName, String versionName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkgName;
        info.versionName = versionName;
        info.versionCode = versionCode;
        // Adds the package to Robolectric's package manager, where the app's installed-version
        // lookups find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Moves the clock on, then compares the "app version" checks logged so far. */
    private void after(int seconds, String checks) throws Exception {
        RunApp.pass(seconds);
        String logged = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UpdateService")) {
            // Reduces each check URL to app and version, e.g.
            // ".../api/check/auto/shell?versionName=0.0.0&from=..." becomes "shell 0.0.0,".
            if (item.msg.startsWith("检查更新: ")) logged += item.msg.replaceAll(".*/auto/(.*)\\?versionName=(.*)&from=.*", "$1 $2,");
        }
        // ShadowLog keeps every line logged in the test, so the expected checks are cumulative.
        assertEquals(checks, logged);
    }

    @Test
    public void listsManagedAppsAndRereadsThemOnResume() {
        install("com.belvarex.auto.shell", "2.1.0", 21);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("自动更新系统 v1.0.7(26)", RunApp.text(activity.getWindow().getDecorView(), R.id.info_text_view));
        // Only shell is installed, so master-control shows as not installed while shell shows its
        // version and code.
        assertEquals("主控系统|com.belvarex.auto.mastercontrol|未安装", RunApp.row(activity, 1));
        assertEquals("Shell|com.belvarex.auto.shell|v2.1.0(21)", RunApp.row(activity, 2));

        controller.pause();
        // Installing while paused and then resuming shows that the list is read again on resume;
        // idle runs what resume posted.
        install("com.belvarex.auto.mastercontrol", "1.2.0", 12);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("主控系统|com.belvarex.auto.mastercontrol|v1.2.0(12)", RunApp.row(activity, 1));
    }

    @Test
    public void tapChecksTheAppNowAndPushesTheNextRoundBack() throws Exception {
        // master-control's installed version equals its release, so its check finds nothing newer,
        // while shell is not installed and any release of it is an update.
        install("com.belvarex.auto.mastercontrol", "1.2.0", 12);
        release("master-control", "1.2.0", new byte[]{1});
        release("shell", "1.0.0", new byte[]{2});
        // The service is bound before the activity is built, as the taps below need it.
        RunApp.startService();
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.app_list);

        shadowOf(list).performItemClick(2);
        assertEquals("正在尝试安装", RunApp.toast());
        RunApp.settle();
        assertEquals("App 更新成功: Shell", RunApp.toast());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer is handed the downloaded file, whose bytes are those of shell's release.
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(Paths.get(installer.getData().getPath())));
        // The progress notification is cancelled once the download ends.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());

        shadowOf(list).performItemClick(1);
        assertEquals("正在检查正新", RunApp.toast());
        RunApp.settle();
        // A tap is a manual check, so even a no-newer result is reported, in UpdateError.toString
        // form.
        assertEquals("[1001]已是最新版本", RunApp.toast());

        // After the taps, no round check appears for a full hour: at 3599 s only the two tap
        // checks are logged, and the next second adds auto-update's.
        ShadowLooper.idleMainLooper(3599, TimeUnit.SECONDS);
        after(0, "shell 0.0.0,master-control 1.2.0,");
        after(1, "shell 0.0.0,master-control 1.2.0,auto-update 1.0.7,");
    }

    @Test
    public void roundChecksEveryAppInTurnAndAnnouncesUpdates() throws Exception {
        // The installed 1.0.0 is older than the 1.2.0 release, so master-control's check finds an
        // update and should broadcast once.
        install("com.belvarex.auto.mastercontrol", "1.0.0", 10);
        release("master-control", "1.2.0", new byte[]{1});
        final int[] updates = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter(BroadcastActions.ACTION_APP_UPDATED));
        // The service is only created, not bound, yet checks still run on the schedule below.
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();

        // Per these expectations, the first check comes at 30 s and the next ones 10 s apart:
        // auto-update at 30, master-control at 40 with its broadcast, shell at 50.
        after(29, "");
        after(1, "auto-update 1.0.7,");
        after(9, "auto-update 1.0.7,");
        assertEquals(0, updates[0]);
        after(1, "auto-update 1.0.7,master-control 1.0.0,");
        assertEquals(1, updates[0]);
        after(10, "auto-update 1.0.7,master-control 1.0.0,shell 0.0.0,");
        // After onDestroy an hour passes with no further checks logged.
        service.onDestroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        after(0, "auto-update 1.0.7,master-control 1.0.0,shell 0.0.0,");
    }

    @Test
    public void redrawsListWhenAnAppIsUpdatedAndClosesAfterTwentySeconds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final int[] changes = {0};
        ((ListView) activity.findViewById(R.id.app_list)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // One broadcast causes exactly one dataset change; the activity is still open at 19 s and
        // finishing at 20.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BroadcastActions.ACTION_APP_UPDATED));
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertEquals(1, changes[0]);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void libraryReportsNoNewerVersionOnlyWhenManualAndFailsOnUnknownAppOrNoWifi() throws Exception {
        // shell's release equals the 1.2.0 that every request sends, so it has nothing newer;
        // master-control's 2.0.0 is newer.
        release("shell", "1.2.0", new byte[]{1});
        release("master-control", "2.0.0", new byte[]{1});
        // The active network is mobile, so the wifiOnly case fails before any request.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        final List<Boolean> errors = new ArrayList<>();
        // Expected outcomes: plain shell is silent, shell manual reports no newer (false), unknown
        // gets a 404 and CHECK_FAILED (true), and master-control wifi gets CHECK_NO_WIFI (true),
        // which gives three entries.
        for (String check : new String[]{"shell", "shell manual", "unknown", "master-control wifi"}) {
            UpdateManager.create(app)
                    .setUrl(System.getProperty("update.address") + "/api/check/auto/" + check.split(" ")[0] + "?versionName=1.2.0")
                    .setWifiOnly(check.endsWith("wifi"))
                    .setManual(check.endsWith("manual"))
                    .setOnFinishListener(new OnFinishListener() {
                        @Override
                        public void onSuccess() {
                            fail();
                        }

                        @Override
                        public void onFailure(UpdateError error) {
                            errors.add(error.isError());
                        }
                    })
                    .check();
            // Runs each check through to its listener call before the next begins.
            RunApp.settle();
        }
        assertEquals("[false, true, true]", errors.toString());
        // No download happened, so no installer was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
