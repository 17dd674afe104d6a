package com.cytelin.antennapointer;

import android.content.Context;

import java.util.ArrayList;

/**
 * Rows of the sector and GPX lists: the same rows as the marker list.
 */
public class ListSectorAdapter extends ListAdapter {

    public ListSectorAdapter(Context context, ArrayList<Product> products) {
        super(context, products);
    }
}
