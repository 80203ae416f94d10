package com.lorrerex.inventory.tableFixHeaders;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Adapter interface for table data: cell views, cell types,
 * column widths and row heights.
 *
 */
public interface TableAdapter {

    /**
     * View type returned by {@link #getItemViewType} for cells whose
     * views should not be recycled.
     */
    public final static int IGNORE_ITEM_VIEW_TYPE = AdapterView.ITEM_VIEW_TYPE_IGNORE;

    public int getRowCount();

    public int getColumnCount();

    public int getWidth(int column);

    public int getHeight(int row);

    /**
     * convertView may be a view built earlier for reuse. Cells typed IGNORE_ITEM_VIEW_TYPE are
     * never handed back this way.
     */
    public View getView(int row, int column, View convertView, ViewGroup parent);

    /**
     * Count types views, which adapter will need for all cell.
     *
     * @return the number of types of Views that will be created by
     * {@link #getView}. Each type depends on the type of {@link #getItemViewType}
     */
    public int getViewTypeCount();

    /**
     * Get cell type in grid at the specified [row, column]
     *
     * @param row
     * @param column
     * @return integer value identifying the type of the cell views,
     * should be in the range  0 .. {@link #getViewTypeCount()} - 1
     */
    public int getItemViewType(int row, int column);

    /**
     * Observers registered here should be told when counts, sizes or cell contents change.
     */
    public void registerDataSetObserver(DataSetObserver observer);

    public void unregisterDataSetObserver(DataSetObserver observer);

}
