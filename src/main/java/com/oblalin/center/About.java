/*
 * Fragment that shows this app's own icon, label and versionName, all read from PackageManager for
 * its own package name. If any lookup throws, the error is printed. The inflated layout is still
 * returned with whatever was set before the failure.
 */
package com.oblalin.center;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblalin.ParentFragment;
import com.smartown.oblalin.R;

/**
 * 关于页：应用图标、名称和版本号
 */
public class About extends ParentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, null);
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            // Flags 0 request only the basic package info, which already includes applicationInfo
            // and versionName.
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            ((ImageView) view.findViewById(R.id.about_icon)).setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
            ((TextView) view.findViewById(R.id.about_name)).setText(packageInfo.applicationInfo.loadLabel(packageManager));
            ((TextView) view.findViewById(R.id.about_version)).setText("版本 " + packageInfo.versionName);
        } catch (Exception e) {
            // Views not reached before the exception keep their layout defaults.
            e.printStackTrace();
        }
        return view;
    }
}
