package com.android.items;

/** A row of ModuleAdapter: whether the user has ticked it. */
public class ModItem {

    public boolean isChecked = false;
}
