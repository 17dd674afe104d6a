/*
 * Fills one list row per Product from the caller's ArrayList, reusing recycled row views. Products
 * are read by position at draw time, so after the caller changes its list it must call
 * notifyDataSetChanged for the rows to follow.
 */
package com.cytelin.antennapointer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the marker list: a checkbox showing whether the entry is shown on the map, its name, its
 * description and a swatch of its colour. The list is the caller's and is read by reference.
 */
public class ListAdapter extends BaseAdapter {

    /**
     * One row's data: box is the checkbox state, color is an ARGB int used as the swatch
     * background, and id is kept for the caller and never drawn here.
     */
    public static class Product {
        String name;
        String description;
        int color;
        boolean box;
        String id;

        public Product(String name, String description, int color, boolean box, String id) {
            this.name = name;
            this.description = description;
            this.color = color;
            this.box = box;
            this.id = id;
        }
    }

    private final LayoutInflater inflater;
    private final ArrayList<Product> products;

    public ListAdapter(Context context, ArrayList<Product> products) {
        this.inflater = LayoutInflater.from(context);
        this.products = products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Product getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position, not Product.id; a caller that needs the stored id reads it from
        // getItem.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view still holds another row's values, so all four fields are set on every
        // call.
        View view = convertView;
        if (view == null)
            view = inflater.inflate(R.layout.list_row, parent, false);
        Product p = getItem(position);
        ((CheckBox) view.findViewById(R.id.box)).setChecked(p.box);
        ((TextView) view.findViewById(R.id.name)).setText(p.name);
        ((TextView) view.findViewById(R.id.description)).setText(p.description);
        view.findViewById(R.id.color).setBackgroundColor(p.color);
        return view;
    }
}
