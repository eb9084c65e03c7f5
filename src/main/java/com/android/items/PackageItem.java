package com.android.items;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/** One app of the list: from the installed-app scan or from a backup file. */
public class PackageItem extends ModItem {

    public String packageName;
    public String name;
    /** Null when unknown, as for an app that is not installed. */
    public Drawable icon = null;
    public boolean isInstalled = false;

    public PackageItem(String packageName, String name) {
        this.packageName = packageName;
        this.name = name;
    }

    /**
     * Reads the install state, label and icon from the PackageManager; an app that is not
     * installed keeps its name and loses its icon.
     */
    public void refresh(PackageManager pm) {
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            name = pm.getApplicationLabel(info).toString();
            icon = pm.getApplicationIcon(info);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException err) {
            icon = null;
            isInstalled = false;
        }
    }
}
