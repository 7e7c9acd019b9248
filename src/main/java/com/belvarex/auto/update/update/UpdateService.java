/*
 * Runs background update checks for every app in AppSet, first 30 seconds after creation and then
 * hourly. Each round walks the list one app at a time and waits 10 seconds after each check
 * finishes before starting the next. A check builds a request URL from the app's group, name and
 * installed version and hands it to UpdateManager. On success it refreshes AppSet, launches the
 * app and broadcasts ACTION_APP_UPDATED so the list screen redraws. Bound clients can also check
 * one app at once through UpdateBinder, which restarts the hourly timer. All timing goes through
 * one Handler created in onCreate.
 */
package com.belvarex.auto.update.update;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.belvarex.auto.update.BroadcastActions;

import ezy.boost.update.OnFinishListener;
import ezy.boost.update.UpdateError;
import ezy.boost.update.UpdateManager;

import java.util.Date;

/**
 * 检查更新的服务, 只需要运行一次
 */
public class UpdateService extends Service {
    private final static String TAG = "UpdateService";
    /**
     * 3,600,000 ms, one hour between the starts of automatic rounds.
     */
    private final static int CHECK_INTERVAL = 1 * 60 * 60 * 1000;
    /**
     * 30,000 ms before the first round after the service is created.
     */
    private final static int FIRST_CHECK_INTERVAL = 30 * 1000;

    private Handler handler;
    UpdateBinder binder;

    /**
     * Reschedules itself, so a round over all apps repeats every CHECK_INTERVAL until the
     * service is destroyed.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Restarts from index 0; the next round is timed from now, not from when this chain of
            // checks ends.
            checkUpdate(0);
            handler.postDelayed(runnable, CHECK_INTERVAL);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        binder = new UpdateBinder();
        // 修正版本状态
        AppSet.updateStatus();

        // 定时器
        handler = new Handler();
        handler.postDelayed(runnable, FIRST_CHECK_INTERVAL);
    }

    @Override
    public void onDestroy() {
        // Stops the rounds once the last client unbinds.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 递归检查所有更新
     *
     * @param index 起始
     */
    private void checkUpdate(final int index) {
        // Ends the chain after the last entry; with three apps, index 3 stops it.
        if (index >= AppSet.appInfoList.size()) {
            // 所有的都检查完啦
            Log.i(TAG, "全部检查结束");
            return;
        }

        // 检查下个APP的正新
        AppSet.updateStatus();
        // Status was just refreshed, so the version sent reflects any update applied earlier in
        // the round.
        final AppInfo appInfo = AppSet.appInfoList.get(index);
        // The callback runs on both success and failure, so a failed check still moves on, 10
        // seconds later, to the next app.
        doCheck(appInfo, false, new CheckCompleted() {
            @Override
            public void onCompleted(UpdateError error) {
                // 10秒后检查下一个
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkUpdate(index+1);
                    }
                }, 10 * 1000);
            }
        });
    }

    /**
     * 执行检查更新
     *
     * @param appInfo
     */
    private void doCheck(final AppInfo appInfo, final boolean manual, final CheckCompleted completed) {
        String versionName = appInfo.getVersionName();
        // An empty version name is sent as 0.0.0, giving for example
        // <address>/api/check/auto/shell?versionName=0.0.0&from=auto-update&v=1.0.7.
        if(StringUtils.isEmpty(versionName)) {
            versionName = "0.0.0";
        }
        String url = String.format("%s/api/check/%s/%s?versionName=%s&from=auto-update&v=%s", AppSet.updateAddress, appInfo.getGroup(), appInfo.getApp(), versionName, "1.0.7");
        Log.d(TAG, "检查更新: " + url);
        UpdateManager.create(getApplicationContext())
                .setUrl(url)
                .setNotifyId(100)
                .setWifiOnly(false)
                .setOnFinishListener(new OnFinishListener() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "App 更新成功");
                        // 更新版本信息
                        AppSet.updateStatus();
                        if (manual) {
                            // 提示
                            ToastUtils.showShort("App 更新成功: " + appInfo.getAppName());
                        }
                        // Starts the updated app by package name after the status refresh.
                        AppUtils.launchApp(appInfo.getPkgName());
                        // 发送广播
                        Intent intent = new Intent(BroadcastActions.ACTION_APP_UPDATED);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        if(completed != null) {
                            completed.onCompleted(null);
                        }
                    }

                    @Override
                    public void onFailure(UpdateError e) {
                        Log.d(TAG, "App 更新失败/或未更新: " + e.isError() + ", " + e.toString() + " app=> " + appInfo.getAppName());
                        if (manual) {
                            // 提示
                            ToastUtils.showShort(e.toString());
                        }
                        if(completed != null) {
                            completed.onCompleted(e);
                        }
                    }
                })
                .setManual(true)
                .check();
    }

    private interface CheckCompleted {
        void onCompleted(UpdateError error);
    }

    /**
     * 返回的Binder, 提供APP交互
     */
    public class UpdateBinder extends Binder {
        public Date getLastCheckDate() {
            return new Date();
        }

        /**
         * 立即检查
         */
        public void check(final AppInfo appInfo) {
            // Pushes the next automatic round to one hour after this manual check. Manual mode
            // shows toasts and passes no completion callback, so no chain of checks follows.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, CHECK_INTERVAL);
            doCheck(appInfo, true, null);
        }
    }
}
