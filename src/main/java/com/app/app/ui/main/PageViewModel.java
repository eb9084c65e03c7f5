package com.app.app.ui.main;

import androidx.lifecycle.ViewModel;

/** Keeps the fragment's section index across configuration changes. */
public class PageViewModel extends ViewModel {

    private int index;

    public void setIndex(int index) {
        this.index = index;
    }
}
