/*
 * Shows a list of installed apps, lets the user save the selected list as a JSON backup and
 * restore one, replacing or merging the shown list. Installed apps (loadData) and backup files
 * (the loadFile overloads) are read on worker threads and passed to loadNewData. loadNewData sorts
 * or merges them and then, on the UI thread, builds a new ModuleAdapter and swaps it in with the
 * lst field. The save and share methods serialize lst through getListData on worker threads; they
 * report through the progress dialog, toasts and the activity's alert. The fragment depends on a
 * MainActivity host, which is cast in onCreateView; views are bound there before any listener or
 * load runs.
 */
package com.app.app.ui.main;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.android.adapter.ModuleAdapter;
import com.android.core.Acore;
import com.android.items.PackageItem;
import com.android.utils.Package;
import com.app.app.MainActivity;
import com.app.app.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import utils.Utils;

public class AppListFragment extends Fragment {

    /**
     * Key under which newInstance stores the page index and onCreate reads it back.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * The hosting activity, assigned in onCreateView and null before it; workers and callbacks go
     * through it for the UI thread, toasts, alerts, menus and the package manager.
     */
    private MainActivity context;
    /**
     * Callback told once views are bound in onCreateView; null means nobody is told.
     */
    public OnEvent onevent = null;
    /**
     * Stays null until the first loadNewData has run its UI step; refreshList, notifyChange,
     * checkList and every save or share method test it first and do nothing, or refuse, while it
     * is null.
     */
    public ModuleAdapter adapter = null;
    /**
     * The list backing the current adapter; it is replaced only inside loadNewData's UI-thread
     * runnable, and it is what the save and share methods serialize.
     */
    public List<PackageItem> lst;
    public ListView listView;
    public LinearLayout buttonGroup;
    public FrameLayout reloadBtn;
    public FrameLayout saveBtn;
    public FrameLayout loadFileBtn;
    public CircularProgressIndicator progressBar;
    private PageViewModel pageViewModel;
    /**
     * While true, notifyChange hides the select-all menu item even when items are selected.
     */
    public boolean isSearch = false;
    /**
     * Upper bound for a loaded backup in bytes: 100 * 1024 * 1024 = 104,857,600.
     */
    public long maxLength = 100 * 1024 * 1024;
    /**
     * Restored by loadState from the saved "FILENAME" key.
     */
    public String filename = null;
    /**
     * Last Toast returned by the activity, passed back on the next toast call.
     */
    public Toast toast = null;
    /**
     * Chooses whether loadNewData merges incoming items into the current list or replaces it; set
     * from the restore dialog's switch, cleared by loadData and restored by loadState.
     */
    public boolean isMerge = false;
    /**
     * True when the list came from the installed apps, false when it came from a file or saved
     * state; the reload button and the action menu both branch on it.
     */
    public boolean isDefault = true;
    /**
     * Set true at the end of onCreateView, once views are bound and listeners set.
     */
    public boolean loaded = false;
    /**
     * The one dialog shown during file work; showProgressDialog cancels the previous one before
     * replacing it.
     */
    public ProgressDialog progressDialog = null;

    /**
     * Puts the index in the fragment's arguments bundle, which the framework keeps across
     * recreation, rather than in a field.
     */
    public static AppListFragment newInstance(int index) {
        AppListFragment fragment = new AppListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Default page index when the fragment was created without arguments.
        int index = 1;
        pageViewModel = new ViewModelProvider(this).get(PageViewModel.class);
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
        }
        pageViewModel.setIndex(index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_main, container, false);

        // Must be set before getView and event, since listeners, loads and onevent.OnLoad all go
        // through context.
        context = (MainActivity) getActivity();

        // Binds the view fields; event relies on the buttons it finds, so it must run first.
        getView(root);

        setView();
        event();

        // Runs after views and listeners exist, so the callback may already load data into
        // listView.
        if(onevent != null){
            onevent.OnLoad(this);
        }

        loaded = true;

        return root;
    }


    /**
     * Rebuilds the list from a saved bundle and restores the scroll position. It returns false for
     * a null bundle, a missing "DATA" string or any exception, and true only after the list is
     * loaded. listView must already be bound, so this belongs after onCreateView.
     */
    public boolean loadState(Bundle savedState){

        if(savedState == null){
            return false;
        }

        String data = savedState.getString("DATA", null);

        if(data == null){
            return false;
        }

        filename = savedState.getString("FILENAME", null);

        isMerge = savedState.getBoolean("IS_MERGE", false);

        // Local copy that defaults to false; loadNewData writes it into the field.
        boolean isDefault = savedState.getBoolean("IS_DEFAULT", false);

        try{
            // isMerge was restored just above, so when an adapter already exists and the saved
            // flag was true, the saved items are merged into the shown list instead of replacing
            // it.
            List<PackageItem> newList = Package.load_json(data, this.context);
            loadNewData(newList, isDefault);
            System.err.println("Load State " + System.currentTimeMillis());

            int pos = savedState.getInt("INDEX", 0);
            int top = savedState.getInt("TOP", 0);

            // pos is the first visible row and top its pixel offset from the list's top edge.
            listView.setSelectionFromTop(pos, top);
            return true;
        }   catch (Exception err) {
            System.err.println(err);
            return false;
        }
    }


    /**
     * Entry point that simply starts a full load of the installed apps.
     */
    public void run() {

        loadData();
    }

    /**
     * Re-queries each loaded item's state from the PackageManager without rebuilding the list; the
     * reload button uses it when the list came from a file. It does nothing before the first load.
     */
    public void refreshList() {
        if(adapter == null){
            return;
        }

        // The spinner is shown here and hidden by either the success runnable or the exception
        // branch.
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            public void run() {
                try{
                    PackageManager pm = context.getPackageManager();
                    // Iterates the live list; if an earlier refresh sorts it meanwhile, the
                    // ConcurrentModificationException below ends the refresh and hides the
                    // spinner.
                    List<PackageItem> lst = AppListFragment.this.lst;
                    for (PackageItem packageItem : lst) {

                        // Runs on the worker thread, because a query per package can be slow for
                        // long lists.
                        packageItem.refresh(pm);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Sorted on the UI thread, which reads this list for the adapter.
                            sort(lst);
                            adapter.update();
                            adapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                            toast("Refresh Success");
                        }
                    });
                }
                catch (ConcurrentModificationException err){
                    toast("Please Refresh Slowly");
                    System.err.println(err);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Package.sort is tried first; any exception it throws switches to Package.sortAl on the same
     * list, so callers never see a sort error.
     */
    public void sort(List<PackageItem> lst){
        try{
            Package.sort(lst);
        }catch (Exception err){
            System.err.println(err);
            Package.sortAl(lst);
        }
    } 


    /**
     * Turns a freshly read list into the shown list. Without an adapter, or when not merging, it
     * sorts the incoming list in place. Otherwise it merges into a copy of the current list. It
     * then posts the adapter swap to the UI thread and sets isDefault. loadData and both file
     * loaders call it from worker threads.
     */
    public void loadNewData(List<PackageItem> imported, boolean isDefault){

        this.isDefault = isDefault;


        List<PackageItem> newList = imported;

        // First load: nothing to merge into, so isMerge is ignored.
        if(adapter == null){
            sort(newList);
        }
        else{

            if(!isMerge){
                sort(newList);
            }
            else{

                // Merging works on a copy of the old list, matching entries by packageName, so the
                // list the shown adapter holds is not changed off the UI thread.
                List<PackageItem> old = new ArrayList<>(this.lst);

                // Update entries already in the list, append the rest
                loop:
                for (PackageItem item : imported) {
                    // Example: old [A, B] and imported [B', C]: B takes B' name, install state and
                    // icon, C is appended, giving [A, B, C] before sorting. An imported item
                    // matching several old entries updates only the first match.
                    for (PackageItem oItem : old) {
                        if(item.packageName.equals(oItem.packageName)){
                            oItem.isInstalled = item.isInstalled;
                            oItem.name = item.name;
                            // An imported item without an icon keeps the icon already shown.
                            if(item.icon != null){
                                oItem.icon = item.icon;
                            }
                            continue loop;
                        }
                    }
                    old.add(item);
                }
                sort(old);
                newList = old;
            }
        }


        // Copied into a final local so the anonymous Runnable can capture it.
        final List<PackageItem> finalNewList = newList;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A fresh adapter is built on every load, so selections from the previous list do
                // not carry over.
                ModuleAdapter adapter = new ModuleAdapter(context, R.layout.app_item, finalNewList);
                // Routes the row view with this id to onButtonClick below.
                adapter.setButton(R.id.setting);
                adapter.setOnEvent(new ModuleAdapter.OnEvent() {

                    @Override
                    public void onChecked(com.android.items.ModItem item, Boolean isChecked) {

                        // Posted back to the UI thread so the selection counter and menus follow
                        // each check change.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyChange();
                            }
                        });

                    }

                    @Override
                    public void onClick(com.android.items.ModItem item) {
                        // Every item in this adapter came from a List<PackageItem>, which makes
                        // the cast hold.
                        final String packageName = ((PackageItem)item).packageName;
                        try {
                            context.startActivity(
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + packageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            // Reached when no installed app handles the market: scheme; the same
                            // package id is then opened as a web URL.
                            context.startActivity(
                                    new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(
                                                    "https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }

                    @Override
                    public void onButtonClick(com.android.items.ModItem item, int position) {
                        final String packageName = ((PackageItem)item).packageName;
                        Acore.openSetting(packageName, context);
                    }
                });

                // The adapter is attached before lst and adapter are reassigned, so code on the UI
                // thread reading these fields sees the old pair or the new pair.
                listView.setAdapter(adapter);
                AppListFragment.this.lst = finalNewList;

                AppListFragment.this.adapter = adapter;

                adapter.setSelectedCount();

                // Switches the action menu to the variant for installed-app lists or for loaded
                // lists.
                context.switchActionMenu(isDefault);

            }
        });

        // Also posted to the UI thread, behind the swap runnable when called from a worker, so the
        // selection count it shows is read from the new adapter.
        notifyChange();

        // Called only when the list is replaced; a merge leaves the activity's state as it is.
        if(!isMerge){
            context.reset();
        }

    }

    /**
     * Reads the installed apps on a worker thread and replaces the current list with them.
     */
    public void loadData(){
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {


                // A missing showSystemApp control counts as unchecked.
                List<PackageItem> imported = Package.getInstalledApps(context.getPackageManager(), context.showSystemApp == null ? false : context.showSystemApp.isChecked());


                // Cleared before loadNewData so that a fresh install list always replaces, even
                // after a merge restore.
                isMerge = false;
                

                loadNewData(imported, true);

                toast("Refresh Success");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                
            }
        }).start();
    }

    /**
     * Restores a backup chosen through a content URI. The stream is opened three times: to count
     * bytes, to check the header and to read the content, each time from the start. Every failure
     * sets error and throws, so the catch block shows one alert with that label.
     */
    public void loadFile(Uri file){
        showProgressDialog("Loading File...", null);
        new Thread(new Runnable() {

            // Default label for failures that set no label of their own, such as openInputStream
            // or countBytes throwing.
            String error = "Read File Failed";
            InputStream inputStream = null;


            @Override
            public void run() {
                try{
                    inputStream = context.getContentResolver().openInputStream(file);
                    // A provider's available() may be 0 or partial, so the size is counted on a
                    // first read through; it is tested against 0 here and against maxLength
                    // after the header check.
                    long length = countBytes(inputStream);
                    inputStream.close();
                    // Reopened because countBytes left the first stream at its end.
                    inputStream = context.getContentResolver().openInputStream(file);
                    
                    do{
                        if(length == 0){
                            error= "Empty File";
                            throw new Exception("Empty File");
                        }
                        
                        // Only the first 20 bytes are inspected; bytes left unread stay zero.
                        byte[] header = new byte[20];
        
                        inputStream.read(header);
                        
                        String headerStr = new String(header);
                        // trim drops whitespace and the zero padding, so a 2-byte file "[]" yields
                        // exactly "[]".
                        headerStr = headerStr.trim();

                        // A backup must start as a JSON array of objects, or be an empty array
                        if(!headerStr.matches("(?s)(\\[\\{.*)|(\\[\\])")){
                            error= "Wrong File";
                            throw new Exception("Wrong File");
                        }
                        
                    }
                    while(false);

                    // The header stream has been read past its start, so it is closed here and a
                    // fresh one is opened for the full read.
                    try{
                        inputStream.close();
                    }catch (Exception err){

                    }

                    inputStream = context.getContentResolver().openInputStream(file);
                    

                    // The length from the first pass is checked only after the header test, so an
                    // oversized file with a wrong header reports "Wrong File".
                    if(length > maxLength){
                        error= "File Too Big";
                        throw new Exception("File Too Big");
                    }
                    

                    String content = "";

                    try{
                        // Reads the whole stream into a string; any exception is reported as a
                        // read failure.
                        content = Utils.fileGet(inputStream);

                        content = content.trim();
                    }catch (Exception err){
                        error= "Read File Failed";
                        throw new Exception("Read File Failed");
                    }

                    do{
                        // A file holding only whitespace passes the length check but is empty
                        // after trim.
                        if(content.isEmpty()){
                            error= "Empty File";
                            throw new Exception("Empty File");
                        }
                    }
                    while (false);
                    
                    List<Map<String, Object>> json = null;

                    try{
                        // A failed parse is reported as a format problem, whatever the cause.
                        json = Package.parse_json(content);
                    }catch (Exception err){
                        error= "Wrong Format Content";
                        throw new Exception("Wrong Format Content");
                    }

                    // Turns the parsed maps into items, with the package manager and activity
                    // passed in.
                    final List<PackageItem> newList = Package.listToPackage(json, context.getPackageManager(), context);


                    // A parse that yields no items is reported instead of showing an empty list.
                    if(newList.size() == 0){
                        error= "No Items Found";
                        throw new Exception("No Items Found");
                    }
                    
                    // false marks the list as loaded from a file, so reload later runs refreshList
                    // instead of loadData.
                    loadNewData(newList, false);

                    toast("Load File Success");

                    hideProgressDialog();

                }
                catch(Exception err){
                    err.printStackTrace();
                    hideProgressDialog();
                    // Shows whichever label the failing step set before throwing.
                    context.alert(error);
                }
                finally{

                    // Closes whichever stream is still held, on success or failure; close errors
                    // are ignored.
                    if(inputStream != null){
                        try{
                            inputStream.close();
                        }catch (Exception err){
                            
                        }
                    }
                    
                }
            }
        }).start();
        
    }


    /** Reads a stream to its end and returns how many bytes it held. */
    private static long countBytes(InputStream in) throws IOException {
        // Reads in 8 KiB chunks until read returns -1; a 20,000-byte stream is counted as 8192 +
        // 8192 + 3616.
        long length = 0;
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            length += n;
        }
        return length;
    }

    /**
     * Wraps the path in a File and uses the File overload.
     */
    public void loadFile(String file){
        loadFile(new File(file));
    }

    /**
     * Restores a backup from a file path. The checks run in the same order and use the same labels
     * as the Uri overload, but the size comes from File.length.
     */
    public void loadFile(File file){
        showProgressDialog("Loading File...", null);
        new Thread(new Runnable() {

            String error = "Read File Failed";
            InputStream inputStream = null;

            @Override
            public void run() {
                try{
                    long length = 0;
                    
                    do{
                        // File.length returns 0 for a missing file as well as an empty one, so
                        // both report "Empty File".
                        length = file.length();
                        
                        if(length == 0){
                            error= "Empty File";
                            throw new Exception("Empty File");
                        }
                        
                        // This stream serves only the header check and is closed in the finally
                        // block.
                        inputStream = new FileInputStream(file);
                        
                        byte[] header = new byte[20];
        
                        inputStream.read(header);
                        
                        String headerStr = new String(header);
                        headerStr = headerStr.trim();
                        
                        if(!headerStr.matches("(?s)(\\[\\{.*)|(\\[\\])")){
                            error= "Wrong File";
                            throw new Exception("Wrong File");
                        }
                        
                    }
                    while(false);
                    

                    if(length > maxLength){
                        error= "File Too Big";
                        throw new Exception("File Too Big");
                    }
                    

                    String content = "";

                    try{
                        // Reads the file again by path, independently of the header stream.
                        content = Utils.fileGet(file);

                        content = content.trim();
                    }catch (Exception err){
                        error= "Read File Failed";
                        throw new Exception("Read File Failed");
                    }

                    do{
                        if(content.isEmpty()){
                            error= "Empty File";
                            throw new Exception("Empty File");
                        }
                    }
                    while (false);
                    
                    List<Map<String, Object>> json = null;

                    try{
                        json = Package.parse_json(content);
                    }catch (Exception err){
                        error= "Wrong Format Content";
                        throw new Exception("Wrong Format Content");
                    }

                    final List<PackageItem> newList = Package.listToPackage(json, context.getPackageManager(), context);


                    if(newList.size() == 0){
                        error= "No Items Found";
                        throw new Exception("No Items Found");
                    }
                    
                    // As with the Uri loader, the result is marked as not coming from the
                    // installed apps.
                    loadNewData(newList, false);

                    toast("Load File Success");

                    hideProgressDialog();

                }
                catch(Exception err){
                    err.printStackTrace();
                    hideProgressDialog();
                    context.alert(error);
                }
                finally{

                    if(inputStream != null){
                        try{
                            inputStream.close();
                        }catch (Exception err){
                            
                        }
                    }
                    
                }
            }
        }).start();
        
    }

    /**
     * Can be called from any thread; the Toast is created on the UI thread and stored for reuse on
     * the next call.
     */
    public void toast(final String text){
        context.runOnUiThread(new Runnable(){
            public void run(){
                toast = context.toast(text, toast);
            }
        });
    }


    /**
     * Syncs the action bar with the current selection on the UI thread; it returns early while no
     * adapter exists.
     */
    public void notifyChange(){
        context.runOnUiThread(new Runnable(){
            public void run(){
                if(adapter == null){
                    return;
                }

                // No selection: the title returns and the selection items are hidden.
                if(adapter.selectedCount == 0){
                    context.getSupportActionBar().setDisplayShowTitleEnabled(true);
                    context.selectAll.setVisible(false);
                    context.selectText.setVisible(false);
                    context.changeCheckAll(false);
                }
                else{
                    context.getSupportActionBar().setDisplayShowTitleEnabled(false);
                    context.selectText.setVisible(true);

                    // For 3 of 10 items checked this reads "3 Items Selected (10)".
                    context.selectText.setTitle(adapter.selectedCount + " Items Selected (" + adapter.getTotal() + ")");


                    // Select-all is hidden while searching.
                    context.selectAll.setVisible(!isSearch);

                    // Marks the select-all control as checked only when every item is selected,
                    // such as 10 of 10.
                    context.changeCheckAll(adapter.selectedCount == adapter.getTotal());
                }
            }
        });
    }


    /**
     * Serializes the given items with Package.toJson; the format must match what
     * Package.parse_json accepts in the loaders.
     */
    public String getListData(List<PackageItem> items) throws Exception{

        return Package.toJson(items);

    }

    /**
     * Never returns false: it toasts and throws with an empty message when nothing is loaded or
     * nothing is selected, so callers treat any exception as a stop.
     */
    public boolean checkList() throws Exception{
        if(adapter == null || adapter.getTotal() == 0){
            toast("No Items");
            throw new Exception("");
        }

        if(adapter.selectedCount <= 0){
            toast("Please Select Some Items");
            throw new Exception("");
        }
        return true;
    }


    /**
     * Saves into a folder picked as a document tree. It does nothing unless at least one item is
     * selected. A new document named fn is created, the JSON is written into it and read back to
     * count its bytes.
     */
    public void saveLocalFile(String fn, Uri path) throws Exception{
        if(adapter != null && adapter.selectedCount > 0){
            
            showProgressDialog("Saving File...", null);
            
            new Thread(new Runnable() {
                
            
                public void run() {
                    
                    String fileName = fn;

                    OutputStream out = null;
                    InputStream inp = null;
                    DocumentFile docFile = null;

                    try {
                    
                        // Passes the whole current list to getListData, not a separate selection
                        // list.
                        String content = getListData(lst);
                        
                        // The provider may alter the name, for example to avoid a clash, so the
                        // final name is read back below.
                        docFile = DocumentFile.fromTreeUri(context, path).createFile("" , fileName);
                        
                        fileName = docFile.getName();
                        
                        System.err.println(fileName);
                        
                        Uri uri = docFile.getUri();
                        
                        ContentResolver r = context.getContentResolver();
                        
                        out = r.openOutputStream(uri);
                        
                        Utils.filePut(out, content);
                        
                        // Closed before the reopen so the written bytes are committed before they
                        // are counted.
                        out.close();
                        
                        inp = r.openInputStream(uri);
                        
                        // Reopening and counting the bytes is the only write check; 0 counts as
                        // failure and deletes the new document.
                        long length = countBytes(inp);
                        
                        
                        if(length == 0){
                            throw new Exception("Empty File");
                        }
                
                
                        inp.close();
                        
                        hideProgressDialog();
                        context.alert("Save Success: " + fileName);
                    }
                    catch (Exception err){
                        // Closes both streams, deletes the partly written document and reports a
                        // failure, so a failed save leaves no new file behind.
                        err.printStackTrace();
                        if(inp != null){
                            try{
                                inp.close();
                            }catch(Exception err2){
                                
                            }
                        }
                        
                        if(out != null){
                            try{
                                out.close();
                            }catch(Exception err2){
                        
                            }
                        }


                        if(docFile != null){
                            try{
                                docFile.delete();
                            }catch(Exception err2){
                                
                            }
                        }

                        hideProgressDialog();
                        context.alert("Save File Failed");
                    }
                }
            }).start();
        }
    }


    /**
     * Overwrites a single document the user picked. It writes the JSON and reopens the document
     * only to log its available bytes; no size check decides success.
     */
    public void saveLocalFile(final Uri path) throws Exception{
        if(adapter != null && adapter.selectedCount > 0){
            
            showProgressDialog("Saving File...", null);
            
            new Thread(new Runnable() {
                
            
                public void run() {
                    
        

                    OutputStream out = null;
                    InputStream inp = null;

                    try {
                    
                        String content = getListData(lst);
                        
                        // getName may be null, in which case the success alert leaves out the
                        // name.
                        String fileName = DocumentFile.fromSingleUri(context, path).getName();
                        
                        System.err.println(fileName);
                        
                        ContentResolver r = context.getContentResolver();
                        
                        // Mode "rwt" truncates the document, so a shorter backup leaves none of
                        // the old content behind.
                        out = r.openOutputStream(path, "rwt");
                        
                        Utils.filePut(out, content);
                        
                        out.close();
                        
                        inp = r.openInputStream(path);
                        
                        int length = inp.available();
                        
                        System.err.println("Size: " + length);
                
                        inp.close();
                        
                        hideProgressDialog();
                        context.alert("Save Success" + (fileName == null || fileName.isEmpty() ? "" : (": " + fileName) ));
                    }
                    catch (Exception err){
                        err.printStackTrace();
                        if(inp != null){
                            try{
                                inp.close();
                            }catch(Exception err2){
                                
                            }
                        }
                        
                        if(out != null){
                            try{
                                out.close();
                            }catch(Exception err2){
                        
                            }
                        }


                        // The document existed before this call, so failure closes the streams but
                        // does not delete it.
                        hideProgressDialog();
                        context.alert("Save File Failed");
                    }
                }
            }).start();
        }
    }




    /**
     * Saves into a plain filesystem directory path. The name is stripped of path separators and
     * passed through Utils.check_file, and a written file of 0 bytes is deleted and counted as
     * failure.
     */
    public void saveLocalFile(String fn, String path) throws Exception{
        if(adapter != null && adapter.selectedCount > 0){
            
            showProgressDialog("Saving File...", null);
            
            new Thread(new Runnable() {
                
                        
                public void run() {
                    
                    String fileName = formatFileName(fn);

                    try {
                    
                        String content = getListData(lst);
                
                        // Utils.check_file gets the joined path plus " (" and ")" and may return a
                        // different path, so the shown name is read back from saveFile.
                        String filePath = Utils.check_file(path + "/" + fileName, null, " (", ")");

                        File saveFile = new File(filePath);
                        
                        Utils.filePut(saveFile, content);

                        fileName = saveFile.getName();
                        
                        System.err.println(fileName);
                        
                        // A missing file after filePut counts as a failed write.
                        if(!saveFile.exists()){
                            throw new Exception("File Not Exists");
                        }

                        long length = saveFile.length();
                        
                        if(length == 0){
                            
                            try{
                                saveFile.delete();
                            }catch(Exception err2){
                                
                            }
                            
                            throw new Exception("Empty File");
                        }


                        hideProgressDialog();
                        context.alert("Save Success: " + fileName);
                    }
                    catch (Exception err){

                        // Every failure shows the same alert.
                        hideProgressDialog();
                        context.alert("Save File Failed");
                    }
                }
            }).start();
        }
    }
    
    /**
     * Writes the JSON into a new folder under the app cache directory and offers it through a
     * share chooser. Preparing and sharing fail separately: a failed preparation deletes the file
     * and returns before any share is tried.
     */
    public void shareFile(String fn) throws Exception{
        if(adapter != null && adapter.selectedCount > 0){
            
            showProgressDialog("Preparing File...", null);
            
            new Thread(new Runnable() {


                public void run() {

                    File saveFile = null;

                    try {
                    
                        String fileName = formatFileName(fn);

                        String content = getListData(lst);

                        // A per-call folder named by the current milliseconds lets the file keep
                        // the requested name fn.
                        String filePath = context.getCacheDir().getAbsolutePath() + "/" + System.currentTimeMillis();

                        // The one-argument check_file may return a different path than the one
                        // passed in.
                        filePath = Utils.check_file(filePath);


                        try{
                            new File(filePath).mkdirs();
                        }catch(Exception err2){

                        }
                        

                        // The file goes inside the new folder, so mkdirs above must have created
                        // it.
                        filePath += "/" + fileName;

                        saveFile = new File(filePath);

                        // A leftover file with this name is removed before writing.
                        if(saveFile.exists()){
                            saveFile.delete();
                        }

                        Utils.filePut(saveFile, content);

                        System.err.println(saveFile.getAbsolutePath());

                        if(!saveFile.exists()){
                            throw new Exception("File Not Exists");
                        }

                        long length = saveFile.length();

                        if(length == 0){

                            try{
                                saveFile.delete();
                            }catch(Exception err2){

                            }

                            throw new Exception("Empty File");
                        }


                        hideProgressDialog();
                    }
                    catch (Exception err){

                        hideProgressDialog();


                        System.err.println(err);
                        if(saveFile != null && saveFile.exists()){
                            try{
                                saveFile.delete();
                            }catch(Exception err2){

                            }
                        }


                        context.alert("Prepare File Failed");
                        // Returns so the sharing step runs only after a successful preparation.
                        return;
                    }

                    try{
                        // FileProvider.getUriForFile throws when no provider has this authority or
                        // the file lies outside its configured paths; that is reported as "Share
                        // Failed".
                        Uri uri = FileProvider.getUriForFile(
                                context,
                                context.getApplicationContext().getPackageName() + ".provider",
                                saveFile);

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        // The title carries the requested name fn, as passed in.
                        shareIntent.putExtra(Intent.EXTRA_TITLE, fn);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setType("text/*");
                        startActivity(Intent.createChooser(shareIntent, null));
                    }
                    catch (Exception err){
                        context.alert("Share Failed");
                    }
                }
            }).start();
        }
    }


    /**
     * Replaces each forward or back slash with an underscore, so "a/b\c" becomes "a_b_c" and the
     * name cannot add directories.
     */
    public String formatFileName(String fileName){
        return fileName.replaceAll("[\\/\\\\]" , "_");
    }
                



    /**
     * Starts a save only when checkList passes, then lets the activity ask where to write the
     * generated name.
     */
    public void save(){


        try{
            checkList();
        }catch (Exception err){
            return;
        }
        
        // Dashes and an underscore separate the fields, so the name has no colons or slashes.
        CharSequence date = DateFormat.format("yyyy-MM-dd_HH-mm-ss", new Date());

        String fileName = "applist_" + date + ".abackup";

        context.popupSaveFile(fileName);

    }



    /**
     * Shows the restore dialog: a switch chooses merge or replace, and up to two buttons start
     * file picking through the activity. The picked file later reaches a loadFile overload, which
     * reads isMerge through loadNewData.
     */
    public void loadFile(){

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.context);
        builder.setTitle("Restore:");

        androidx.appcompat.app.AlertDialog dialog = builder.create();

        View view = getLayoutInflater().inflate(R.layout.select_file_picker, null);

        dialog.setView(view);

        dialog.show();

        Switch toggle = view.findViewById(R.id.toggleButton);

        TextView sys = view.findViewById(R.id.system);

        sys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // isMerge is captured at click time, before picking, because the load that reads
                // it runs later.
                AppListFragment.this.isMerge = toggle.isChecked();
                context.pickFile("*/*");
                dialog.dismiss();
            }
        });


        // The built-in option is hidden unless the activity reports isBuiltin.
        if(!context.isBuiltin){
            ConstraintLayout container = view.findViewById(R.id.buildContainer);
            container.setVisibility(View.GONE);
        }
        else{
            TextView build = view.findViewById(R.id.build);


            build.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    

                    AppListFragment.this.isMerge = toggle.isChecked();
                    
                    try{
                        // Failures here are only logged; the dialog is dismissed either way.
                        context.loadPickFile();
                    }catch(Exception err){
                        System.err.println(err);
                    }
                    dialog.dismiss();
                    
                }
            });
        }


    }

    /**
     * Wires the three buttons; it needs getView to have bound them first.
     */
    public void event() {

        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lists from the installed apps are re-read in full; lists loaded from a file or
                // state only have their items refreshed in place.
                if(isDefault){
                    loadData();
                }
                else{
                    refreshList();
                }
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        loadFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFile();
            }
        });

    }

    /**
     * Binds the view fields from the inflated root; this overload takes a View and differs from
     * Fragment's no-argument getView.
     */
    public void getView(View v) {
        buttonGroup = v.findViewById(R.id.buttonGroup);
        reloadBtn = v.findViewById(R.id.reloadBtn);
        saveBtn = v.findViewById(R.id.saveBtn);
        loadFileBtn = v.findViewById(R.id.loadFileBtn);
        listView = v.findViewById(R.id.listView);
        progressBar = v.findViewById(R.id.progressBar);
    }




    public void setView() {

    }


    /**
     * Delegates to the activity, so context must already be set.
     */
    public void runOnUiThread(Runnable runnable){
        context.runOnUiThread(runnable);
    }

    public void setOnEvent(OnEvent e){
        onevent = e;
    }




    /**
     * Shows a modal horizontal progress dialog with the given title and a fixed message, replacing
     * any dialog already shown.
     */
    public void showProgressDialog(String title, String msg){

        if(progressDialog != null){
            progressDialog.cancel();
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(1);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the back button cannot dismiss it while a worker is running.
        progressDialog.setCancelable(false);
        if(title != null){
            progressDialog.setTitle(title);
        }
        progressDialog.setMessage("Please keep this screen!");
        progressDialog.show();
    }


    /**
     * Cancels the current dialog if any; the field keeps the cancelled instance until the next
     * show.
     */
    public void hideProgressDialog(){
        if(progressDialog != null){
            progressDialog.cancel();
        }
    }

    
    /**
     * Receives this fragment once its views and listeners are ready.
     */
    public static interface OnEvent{
        public abstract void OnLoad(Fragment context);
    }
}
