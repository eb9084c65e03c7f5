package com.app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.android.items.PackageItem;
import com.android.utils.Package;

import host.documents.FolderDocumentsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.List;

import utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest extends AppHarness {

    private FolderDocumentsProvider documents;
    private MainActivity activity;

    @Before
    public void startWithAnApp() {
        documents = Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        install("org.example.notes", "Notes", false);
        activity = start();
    }

    /** Ticks a row, presses backup, names the file and picks a route of the popup. */
    private void backup(String name, String route) {
        ((CheckBox) row(activity, 1).findViewById(R.id.checkBox)).setChecked(true);
        activity.fragment.saveBtn.performClick();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        find(popup.getWindow().getDecorView(), EditText.class).setText(name);
        for (int i = 0; i < popup.getListView().getCount(); i++) {
            if (popup.getListView().getItemAtPosition(i).equals(route)) {
                shadowOf(popup.getListView()).performItemClick(i);
            }
        }
    }

    private String written() {
        return Package.toJson(activity.fragment.lst);
    }

    @Test
    public void backupNeedsItemsAndASelection() {
        Dialog before = ShadowDialog.getLatestDialog();
        activity.fragment.saveBtn.performClick();
        waitFor(() -> "Please Select Some Items".equals(ShadowToast.getTextOfLatestToast()));

        activity.fragment.loadNewData(new java.util.ArrayList<>(), false);
        waitFor(() -> activity.fragment.adapter.getTotal() == 0);
        activity.fragment.saveBtn.performClick();
        waitFor(() -> "No Items".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backupToAPickedFolder() throws Exception {
        backup("mine.abackup", "Pick Folder");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        Dialog before = ShadowDialog.getLatestDialog();
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals("Save Success: mine.abackup", nextAlert(before));
        assertEquals(written(), Utils.fileGet(documents.file("root/mine.abackup")).trim());
    }

    @Test
    public void backupToAPickedDocumentReplacesItsContent() throws Exception {
        Utils.filePut(documents.file("root/old.abackup"), "x".repeat(5000));
        backup("mine.abackup", "Pick Document");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("mine.abackup", picker.getStringExtra(Intent.EXTRA_TITLE));

        Dialog before = ShadowDialog.getLatestDialog();
        Uri document = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "root/old.abackup");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("Save Success: old.abackup", nextAlert(before));
        assertEquals(written(), Utils.fileGet(documents.file("root/old.abackup")).trim());
    }

    @Test
    public void backupToTheBuiltInFolderNeverOverwrites() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        backup("mine.abackup", "Built-in Folder");
        assertEquals("Save Success: mine.abackup", nextAlert(before));

        before = ShadowDialog.getLatestDialog();
        backup("mine.abackup", "Built-in Folder");
        assertEquals("Save Success: mine (1).abackup", nextAlert(before));
        File folder = activity.getExternalFilesDir(null);
        assertEquals(written(), Utils.fileGet(new File(folder, "mine (1).abackup")).trim());
    }

    @Test
    public void shareOffersTheFileThroughTheProvider() throws Exception {
        backup("mine.abackup", "Share");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.app.app.provider", uri.toString().replaceAll("/cache/.*", ""));
        assertTrue(uri.getPath().endsWith("/mine.abackup"));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(written(), Utils.fileGet(in).trim());
        }

        // A failure before the file is made is still reported.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.fragment.shareFile(null);
        assertEquals("Prepare File Failed", nextAlert(before));
    }

    @Test
    public void restoreFromAPickedDocumentReplacesTheList() throws Exception {
        Utils.filePut(documents.file("root/b.abackup"),
                "[{\"packageName\":\"org.example.notes\",\"name\":\"Old Notes\"},{\"packageName\":\"org.example.gone\",\"name\":\"Gone\"}]");
        activity.fragment.loadFileBtn.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.system).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        Uri document = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "root/b.abackup");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        waitFor(() -> packages(activity).contains("org.example.gone"));
        assertEquals(Arrays.asList("org.example.gone", "org.example.notes"), packages(activity));
        assertTrue(activity.fragment.lst.get(1).isInstalled);
        assertFalse(activity.fragment.lst.get(0).isInstalled);
        waitFor(() -> "Load File Success".equals(ShadowToast.getTextOfLatestToast()));

        // A provider's stream may tell nothing through available(); the backup is still read whole.
        Uri piped = Uri.parse("content://piped/backup");
        byte[] backup = "[{\"packageName\":\"org.example.piped\",\"name\":\"Piped\"}]".getBytes();
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(piped,
                () -> Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(backup))));
        activity.fragment.loadFile(piped);
        waitFor(() -> packages(activity).equals(Arrays.asList("org.example.piped")));
    }

    @Test
    public void restoreFromTheBuiltInFolderMerges() throws Exception {
        Utils.filePut(new File(activity.getExternalFilesDir(null), "b.abackup"), "[{\"packageName\":\"org.example.gone\",\"name\":\"Gone\"}]");
        activity.fragment.loadFileBtn.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) dialog.findViewById(R.id.toggleButton)).setChecked(true);
        dialog.findViewById(R.id.build).performClick();
        AlertDialog files = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("b.abackup", files.getListView().getItemAtPosition(0));
        List<PackageItem> shown = activity.fragment.lst;
        shadowOf(files.getListView()).performItemClick(0);

        waitFor(() -> packages(activity).size() == 3);
        // The merge builds a new list; the one the shown adapter holds is not changed off the UI thread.
        assertEquals(2, shown.size());
        assertEquals(Arrays.asList("com.app.app", "org.example.gone", "org.example.notes"), packages(activity));
    }

    @Test
    public void restoreReportsEachBadFile() throws Exception {
        activity.fragment.maxLength = 100;
        String[][] cases = {
            {"", "Empty File"},
            {"{\"packageName\":\"x\"}", "Wrong File"},
            {"[{ not json", "Wrong Format Content"},
            {"[]", "No Items Found"},
            {"[{\"name\":\"no package\"}]", "No Items Found"},
            {"[{\"packageName\":\"org.example.big\",\"name\":\"" + "x".repeat(100) + "\"}]", "File Too Big"},
        };
        File file = new File(activity.getCacheDir(), "bad.abackup");
        for (String[] c : cases) {
            Utils.filePut(file, c[0]);
            Dialog before = ShadowDialog.getLatestDialog();
            activity.fragment.loadFile(file.getPath());
            assertEquals(c[0], c[1], nextAlert(before));

            before = ShadowDialog.getLatestDialog();
            activity.fragment.loadFile(Uri.fromFile(file));
            assertEquals(c[0], c[1], nextAlert(before));
        }
        assertEquals(Arrays.asList("com.app.app", "org.example.notes"), packages(activity));
        assertNull(activity.fragment.filename);
    }
}
