/*
 * Shows the caller's points in rows and narrows them by a search text. getFilter stores the text
 * in constraint and calls notifyDataSetChanged, which drops the cached shown list; the next
 * getCount, getItem or getView rebuilds it with select. Positions passed in count shown rows, and
 * getItemId maps them back to the full list.
 */
package com.cytelin.antennapointer;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of the points read from a file (R.layout.row_line). The search text filters the shown rows;
 * getItemId gives a shown row's index in the whole list.
 */
public class ListFileAdapter extends BaseAdapter implements Filterable {

    public static class Product {
        String name;
        String distance;
        String ident;

        public Product(String name, String distance, String ident) {
            this.name = name;
            this.distance = distance;
            this.ident = ident;
        }
    }

    private final LayoutInflater inflater;
    private final ArrayList<Product> products;
    /**
     * Cached filtered rows; null means they are rebuilt on next use.
     */
    private ArrayList<Product> shown;
    /**
     * Starts empty, which every name contains, so the whole list shows until a search is typed.
     */
    private CharSequence constraint = "";

    public ListFileAdapter(Context context, ArrayList<Product> products) {
        this.inflater = LayoutInflater.from(context);
        this.products = products;
    }

    /**
     * The caller refills its list, so the shown rows are worked out again from it.
     */
    private ArrayList<Product> shown() {
        if (shown == null)
            shown = select(constraint);
        return shown;
    }

    private ArrayList<Product> select(CharSequence text) {
        // Both sides are lowercased with Locale.ROOT and the name has its HTML markup stripped, so
        // "tower 3" matches "<b>Tower 3</b>"; a null text acts like "".
        String wanted = text == null ? "" : text.toString().toLowerCase(Locale.ROOT);
        ArrayList<Product> result = new ArrayList<>();
        for (Product p : products)
            if (Html.fromHtml(p.name).toString().toLowerCase(Locale.ROOT).contains(wanted))
                result.add(p);
        return result;
    }

    @Override
    public void notifyDataSetChanged() {
        // Cleared before super, so the views that super refreshes read rebuilt rows.
        shown = null;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown().size();
    }

    @Override
    public Product getItem(int position) {
        return shown().get(position);
    }

    /**
     * Same as getItem: the position counts shown rows, not the whole list.
     */
    public Product getProduct(int position) {
        return getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Found by identity, as Product does not override equals here: with the filter "tower 3"
        // showing one row, position 0 gives that product's index in products, for example 3; -1 if
        // it is no longer in the list.
        return products.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = inflater.inflate(R.layout.row_line, parent, false);
        Product p = getItem(position);
        ((TextView) view.findViewById(R.id.name)).setText(Html.fromHtml(p.name));
        ((TextView) view.findViewById(R.id.distance)).setText(p.distance);
        ((TextView) view.findViewById(R.id.ident)).setText(p.ident);
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                FilterResults results = new FilterResults();
                results.values = text;
                return results;
            }

            @Override
            protected void publishResults(CharSequence text, FilterResults results) {
                constraint = (CharSequence) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
