/*
 * Shows the tracked apps in a list and lets the user start an update check for one by tapping it.
 * On creation it binds to UpdateService, registers for the app-updated local broadcast and
 * schedules itself to close. Taps go through the service binder, so they do nothing until the
 * connection arrives. List rows read the shared AppSet entries, which both this screen and the
 * service rewrite in place, so each refresh only needs notifyDataSetChanged. onDestroy undoes the
 * binding, the timer and the receiver.
 */
package com.belvarex.auto.update;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belvarex.auto.update.adapter.AppAdapter;
import com.belvarex.auto.update.update.AppInfo;
import com.belvarex.auto.update.update.AppSet;
import com.belvarex.auto.update.update.UpdateService;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    @BindView(R.id.app_list)
    ListView appList;
    @BindView(R.id.info_text_view)
    TextView infoTextView;
    private UpdateService.UpdateBinder updateBinder;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Used by item clicks; stays null until the service connects and is not cleared on
            // disconnect.
            updateBinder = (UpdateService.UpdateBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
    private AppAdapter appAdapter;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Posts the redraw to the UI thread; the service has already refreshed the entries
            // before sending this broadcast.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    appAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    Handler handler;
    /**
     * Closes the screen; onDestroy removes it so it cannot fire after the activity is gone.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // bind service
        bindService(new Intent(getApplicationContext(), UpdateService.class), connection, Context.BIND_AUTO_CREATE);

        // init view
        appAdapter = new AppAdapter(this, AppSet.appInfoList);
        appList.setAdapter(appAdapter);
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (updateBinder != null) {
                    AppInfo appInfo = appAdapter.getItem(i);
                    updateBinder.check(appInfo);
                    // The message depends on installed state: an installed app is checked for an
                    // update, and a missing one gets an install attempt.
                    Toast.makeText(MainActivity.this, appInfo.isInstalled() ? "正在检查正新" : "正在尝试安装", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // info text
        infoTextView.setText(String.format("%s v%s(%d)", getString(R.string.app_name), "1.0.7", 26));

        // receiver with broadcast
        IntentFilter intentFilter = new IntentFilter(BroadcastActions.ACTION_APP_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, intentFilter);

        handler = new Handler();
        // 20 * 1000L is 20,000 ms, so the screen closes 20 seconds after creation whether or not
        // the user is still interacting.
        handler.postDelayed(runnable, 20 * 1000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connection != null) {
            unbindService(connection);
        }
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler = null;
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rescans installed packages on each return to the screen, so installs or removals made
        // elsewhere show up.
        AppSet.updateStatus();
        appAdapter.notifyDataSetChanged();
    }
}
