/*
 * Holds the fixed set of apps to keep updated and refreshes their installed state and version from
 * the device's package list. The list and its entries are shared static state, read and rewritten
 * by both the list screen and the update service.
 */
package com.belvarex.auto.update.update;

import com.blankj.utilcode.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AppSet {
    public static final String updateAddress = System.getProperty("update.address", "https://updates.example");
    /**
     * Each entry is an anonymous AppInfo subclass whose initializer sets group, app, display name
     * and package; group and app form the update check path.
     */
    public static final List<AppInfo> appInfoList = new ArrayList<AppInfo>() {{

        add(new AppInfo() {{
            group = "auto";
            app = "auto-update";
            appName = "自动更新系统";
            pkgName = "com.belvarex.auto.update";
        }});

        add(new AppInfo() {{
            group = "auto";
            app = "master-control";
            appName = "主控系统";
            pkgName = "com.belvarex.auto.mastercontrol";
        }});

        add(new AppInfo() {{
            group = "auto";
            app = "shell";
            appName = "Shell";
            pkgName = "com.belvarex.auto.shell";
        }});
    }};

    /**
     * 更新本身APP的版本号和是否安装
     */
    public static final void updateStatus() {
        List<AppUtils.AppInfo> apps = AppUtils.getAppsInfo();
        for (AppInfo appInfo : appInfoList) {
            // Resets first so an app removed since the last scan reads as not installed, with
            // version 0.
            appInfo.setInstalled(false);
            appInfo.setVersionName(null);
            appInfo.setVersionCode(0);
            for (AppUtils.AppInfo app : apps) {
                if (app.getPackageName().equals(appInfo.getPkgName())) {
                    appInfo.setInstalled(true);
                    appInfo.setVersionName(app.getVersionName());
                    appInfo.setVersionCode(app.getVersionCode());
                    // The first package-name match wins.
                    break;
                }
            }
        }
    }
}
