package com.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.android.items.PackageItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The installed-app scan, the list's order and its JSON form (the .abackup file). */
public class Package {

    /** Every installed app; system apps only when withSystem is set. */
    public static List<PackageItem> getInstalledApps(PackageManager pm, boolean withSystem) {
        List<PackageItem> lst = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (!withSystem && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            PackageItem item = new PackageItem(info.packageName, null);
            item.refresh(pm);
            lst.add(item);
        }
        return lst;
    }

    /** By name, ignoring case; throws where a name is missing. */
    public static void sort(List<PackageItem> lst) {
        lst.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
    }

    /** By name, ignoring case, a missing name standing in as its package name. */
    public static void sortAl(List<PackageItem> lst) {
        lst.sort((a, b) -> label(a).compareToIgnoreCase(label(b)));
    }

    private static String label(PackageItem item) {
        return item.name != null ? item.name : item.packageName;
    }

    /** A JSON array of objects; throws on anything else. */
    public static List<Map<String, Object>> parse_json(String content) {
        return new Gson().fromJson(content, new TypeToken<List<Map<String, Object>>>(){}.getType());
    }

    /**
     * One row per entry that has a packageName, its install state and icon read from the
     * PackageManager.
     */
    public static List<PackageItem> listToPackage(List<Map<String, Object>> json, PackageManager pm, Context context) {
        List<PackageItem> lst = new ArrayList<>();
        for (Map<String, Object> entry : json) {
            Object packageName = entry == null ? null : entry.get("packageName");
            if (!(packageName instanceof String) || ((String) packageName).isEmpty()) {
                continue;
            }
            Object name = entry.get("name");
            PackageItem item = new PackageItem((String) packageName, name instanceof String ? (String) name : null);
            item.refresh(pm);
            lst.add(item);
        }
        return lst;
    }

    public static List<PackageItem> load_json(String data, Context context) {
        return listToPackage(parse_json(data), context.getPackageManager(), context);
    }

    /** One object (packageName, name) per row given. */
    public static String toJson(List<PackageItem> lst) {
        List<Map<String, Object>> json = new ArrayList<>();
        for (PackageItem item : lst) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("packageName", item.packageName);
            entry.put("name", item.name);
            json.add(entry);
        }
        return new Gson().toJson(json);
    }
}
