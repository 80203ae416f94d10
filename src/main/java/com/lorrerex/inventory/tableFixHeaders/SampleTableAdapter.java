/*
 * Supplies TableFixHeaders with text cells. getView inflates a layout only when no view is given
 * for reuse, then sets the text every time, so a reused view shows the new cell's text. Observers
 * registered here are the ones TableFixHeaders uses to rebuild its cells.
 */
package com.lorrerex.inventory.tableFixHeaders;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A table adapter whose cells are one text each: the layout of getLayoutResource, with the text
 * of getCellString in its TextView android.R.id.text1.
 */
public abstract class SampleTableAdapter implements TableAdapter {

    private final LayoutInflater inflater;
    private final DataSetObservable dataSetObservable = new DataSetObservable();

    public SampleTableAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int row, int column, View convertView, ViewGroup parent) {
        // TableFixHeaders hands back only a view from a cell of the same view type, so the view's
        // layout is kept as it is.
        if (convertView == null) {
            convertView = inflater.inflate(getLayoutResource(row, column), parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getCellString(row, column));
        return convertView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    /**
     * Through TableFixHeaders' observer, this sets its dataChanged flag, so the next layout drops
     * every cell view and asks this adapter again.
     */
    public void notifyDataSetChanged() {
        dataSetObservable.notifyChanged();
    }

    /**
     * Row -1 or column -1 is the header row or the first column, as TableFixHeaders asks for them.
     */
    public abstract String getCellString(int row, int column);

    public abstract int getLayoutResource(int row, int column);
}
