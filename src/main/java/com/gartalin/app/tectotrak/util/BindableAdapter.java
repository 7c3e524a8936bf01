package com.gartalin.app.tectotrak.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A BaseAdapter split into creating a view (newView) and filling it with an item (bindView).
 */
public abstract class BindableAdapter<T> extends BaseAdapter {
    private final Context context;

    public BindableAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public abstract T getItem(int position);

    public abstract View newView(LayoutInflater inflater, int position, ViewGroup container);

    public abstract void bindView(T item, int position, View view);

    /**
     * Reuses convertView when given, otherwise creates a new view, then binds the item to it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        View view = convertView;
        if (view == null) {
            view = newView(LayoutInflater.from(context), position, container);
        }
        bindView(getItem(position), position, view);
        return view;
    }
}
