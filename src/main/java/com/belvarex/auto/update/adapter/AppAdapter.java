/*
 * Turns each AppInfo into a list row showing its name, package and version, or a not-installed
 * marker.
 */
package com.belvarex.auto.update.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvarex.auto.update.R;
import com.belvarex.auto.update.update.AppInfo;

import java.util.List;

public class AppAdapter extends ArrayAdapter<AppInfo> {


    public AppAdapter(@NonNull Context context, @NonNull List<AppInfo> objects) {
        super(context, R.layout.app_list_item, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The item comes from the list given to the constructor, which MainActivity passes as the
        // shared AppSet entries.
        AppInfo appInfo = getItem(position);
        // Inflates a fresh row on every call instead of reusing convertView, so each getView pays
        // for a full inflate.
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_list_item, parent, false);

        TextView itemText = convertView.findViewById(R.id.item_text);
        itemText.setText(appInfo.getAppName());

        // 包名
        itemText = convertView.findViewById(R.id.item_sub_text);
        itemText.setText(appInfo.getPkgName());

        // 版本名称(版本号)
        itemText = convertView.findViewById(R.id.item_right_text);
        // Installed apps show the version name, then the code: version name 1.2.0 with code 12
        // gives v1.2.0(12). Other apps show the not-installed text.
        itemText.setText(appInfo.isInstalled() ? String.format("v%s(%d)", appInfo.getVersionName(), appInfo.getVersionCode()) : "未安装");
        return convertView;
    }
}
