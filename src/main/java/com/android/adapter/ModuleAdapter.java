package com.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.items.ModItem;
import com.android.items.PackageItem;
import com.app.app.R;

import java.util.List;

/** The app list's rows: icon, name, package name, install state, a tick box and one button. */
public class ModuleAdapter extends ArrayAdapter<PackageItem> {

    /** Ticked rows, as last counted by setSelectedCount. */
    public int selectedCount = 0;
    private final int layout;
    private int button;
    private OnEvent onEvent;

    public ModuleAdapter(Context context, int layout, List<PackageItem> items) {
        super(context, layout, items);
        this.layout = layout;
    }

    /** The id of the row's view that calls onButtonClick. */
    public void setButton(int id) {
        button = id;
    }

    public void setOnEvent(OnEvent onEvent) {
        this.onEvent = onEvent;
    }

    /** Counts the selection again after the rows changed in place. */
    public void update() {
        setSelectedCount();
    }

    public void setSelectedCount() {
        int count = 0;
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).isChecked) {
                count++;
            }
        }
        selectedCount = count;
    }

    public int getTotal() {
        return getCount();
    }

    /** Ticks or unticks every row. */
    public void setAllChecked(boolean checked) {
        for (int i = 0; i < getCount(); i++) {
            getItem(i).isChecked = checked;
        }
        setSelectedCount();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        PackageItem item = getItem(position);

        ImageView icon = view.findViewById(R.id.icon);
        if (item.icon != null) {
            icon.setImageDrawable(item.icon);
        } else {
            icon.setImageResource(R.drawable.app_icon);
        }
        ((TextView) view.findViewById(R.id.name)).setText(item.name);
        ((TextView) view.findViewById(R.id.packageName)).setText(item.packageName);
        ((TextView) view.findViewById(R.id.installed)).setText(item.isInstalled ? "Installed" : "Not Installed");

        CheckBox checkBox = view.findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(item.isChecked);
        checkBox.setOnCheckedChangeListener((box, isChecked) -> {
            item.isChecked = isChecked;
            setSelectedCount();
            onEvent.onChecked(item, isChecked);
        });

        view.setOnClickListener(v -> onEvent.onClick(item));
        view.findViewById(button).setOnClickListener(v -> onEvent.onButtonClick(item, position));
        return view;
    }

    public interface OnEvent {
        void onChecked(ModItem item, Boolean isChecked);

        void onClick(ModItem item);

        void onButtonClick(ModItem item, int position);
    }
}
