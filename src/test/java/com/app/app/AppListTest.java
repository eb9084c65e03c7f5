package com.app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.android.items.PackageItem;
import com.android.utils.Package;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListTest extends AppHarness {

    @Test
    public void startListsInstalledAppsSorted() {
        install("org.example.zebra", "zebra", false);
        install("org.example.apple", "Apple", false);
        MainActivity activity = start();

        assertEquals(Arrays.asList("com.app.app", "org.example.apple", "org.example.zebra"), packages(activity));
        View row = row(activity, 1);
        assertEquals("Apple", text(row, R.id.name));
        assertEquals("org.example.apple", text(row, R.id.packageName));
        assertEquals("Installed", text(row, R.id.installed));
        assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
        assertNotNull(row.findViewById(R.id.checkBox));
        assertNotNull(row.findViewById(R.id.setting));
        assertEquals("Reload", ((TextView) ((android.view.ViewGroup) activity.fragment.reloadBtn).getChildAt(0)).getText());
        assertEquals(View.GONE, activity.fragment.progressBar.getVisibility());
    }

    @Test
    public void systemAppsOnlyWithTheSwitch() {
        install("org.example.system", "System Tool", true);
        MainActivity activity = start();
        assertFalse(packages(activity).contains("org.example.system"));

        activity.showSystemApp.setChecked(true);
        activity.fragment.reloadBtn.performClick();
        waitForList(activity);
        assertTrue(packages(activity).contains("org.example.system"));
    }

    @Test
    public void reloadRefreshesALoadedBackupInPlace() {
        MainActivity activity = start();
        activity.fragment.loadNewData(Package.load_json("[{\"packageName\":\"org.example.later\",\"name\":\"Later\"}]", activity), false);
        waitFor(() -> packages(activity).equals(Arrays.asList("org.example.later")));
        List<PackageItem> rows = activity.fragment.lst;
        assertFalse(rows.get(0).isInstalled);
        row(activity, 0).findViewById(R.id.checkBox).performClick();
        waitFor(() -> activity.selectText.isVisible());
        assertFalse(activity.showSystemItem.isVisible());

        install("org.example.later", "Later App", false);
        activity.fragment.reloadBtn.performClick();
        waitForList(activity);
        assertSame(rows, activity.fragment.lst);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).isInstalled);
        assertEquals("Later App", rows.get(0).name);

        activity.fragment.loadData();
        waitFor(() -> activity.fragment.isDefault && activity.showSystemItem.isVisible());
    }

    @Test
    public void tickingRowsShowsTheSelection() {
        install("org.example.a", "A", false);
        install("org.example.b", "B", false);
        MainActivity activity = start();
        ActionBar bar = activity.getSupportActionBar();

        row(activity, 0).findViewById(R.id.checkBox).performClick();
        waitFor(() -> activity.selectText.isVisible());
        assertEquals("1 Items Selected (3)", activity.selectText.getTitle().toString());
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertTrue(activity.selectAll.isVisible());
        assertFalse(activity.selectAll.isChecked());

        shadowOf(activity).clickMenuItem(R.id.selectAll);
        waitFor(() -> activity.selectAll.isChecked());
        assertEquals("3 Items Selected (3)", activity.selectText.getTitle().toString());
        for (PackageItem item : activity.fragment.lst) {
            assertTrue(item.isChecked);
        }

        shadowOf(activity).clickMenuItem(R.id.selectAll);
        waitFor(() -> !activity.selectText.isVisible());
        assertEquals(0, activity.fragment.adapter.selectedCount);
        assertFalse(activity.selectAll.isChecked());
        assertEquals(ActionBar.DISPLAY_SHOW_TITLE, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Test
    public void rowClickOpensTheStorePage() {
        install("org.example.notes", "Notes", false);
        MainActivity activity = start();
        row(activity, 1).performClick();
        assertEquals("market://details?id=org.example.notes", shadowOf(activity).getNextStartedActivity().getDataString());

        // With no store app, the https page opens instead.
        String page = "https://play.google.com/store/apps/details?id=org.example.notes";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(activity, 1).performClick();
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsButtonOpensAppDetails() {
        install("org.example.notes", "Notes", false);
        MainActivity activity = start();
        row(activity, 1).findViewById(R.id.setting).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:org.example.notes", intent.getDataString());
    }

    @Test
    public void recreationKeepsTheListItsKindAndPosition() {
        MainActivity activity = start();
        List<PackageItem> backup = new ArrayList<>();
        for (int i = 10; i < 60; i++) {
            backup.add(new PackageItem("org.example.app" + i, "App " + i));
        }
        activity.fragment.isMerge = true;
        activity.fragment.loadNewData(backup, false);
        activity.fragment.listView.setSelectionFromTop(20, 0);
        waitFor(() -> activity.fragment.listView.getFirstVisiblePosition() == 20);
        List<String> before = packages(activity);

        MainActivity recreated = controller.recreate().get();
        waitFor(() -> recreated.fragment != null && recreated.fragment.adapter != null);
        assertEquals(before, packages(recreated));
        assertFalse(recreated.fragment.isDefault);
        assertTrue(recreated.fragment.isMerge);
        waitFor(() -> recreated.fragment.listView.getFirstVisiblePosition() == 20);
    }
}
