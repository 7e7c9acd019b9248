/*
 * Plain data for one managed app: group, app, appName and pkgName have no setters, so only
 * subclasses or same-package code fill them, while installed, versionName and versionCode are
 * written later through the setters.
 */
package com.belvarex.auto.update.update;

/**
 * A managed app: its place on the server, name, package, and install state from AppSet.updateStatus.
 */
public class AppInfo {
    protected String group;
    protected String app;
    protected String appName;
    protected String pkgName;
    /**
     * Until set these read false, null and 0, so an app whose state was never updated shows as not
     * installed with no version.
     */
    private boolean installed;
    private String versionName;
    private int versionCode;

    public String getGroup() {
        return group;
    }

    public String getApp() {
        return app;
    }

    public String getAppName() {
        return appName;
    }

    public String getPkgName() {
        return pkgName;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
