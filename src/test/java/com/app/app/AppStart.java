package com.app.app;

import com.android.items.PackageItem;

import host.documents.FolderDocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs the real MainActivity in Robolectric, its host here, after installing
 * three apps into Robolectric's package manager (the host's part), waits for the scan and prints the
 * action bar title and the list. The README's start command runs it; the test command does not.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppHarness {

    @Test
    public void run() {
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        install("org.example.notes", "Notes", false);
        install("org.example.camera", "Camera", false);
        install("org.example.clock", "Clock", false);
        MainActivity activity = start();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (PackageItem item : activity.fragment.lst) {
            System.out.println(item.name + " | " + item.packageName + " | " + (item.isInstalled ? "installed" : "not installed"));
        }
    }
}
