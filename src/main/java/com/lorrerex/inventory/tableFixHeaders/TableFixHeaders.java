package com.lorrerex.inventory.tableFixHeaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A grid of the adapter's cells. Row -1 is the header row, fixed at the top, column -1 the first
 * column, fixed at the left, and (-1, -1) the corner. The body scrolls both ways under them, by
 * dragging or flinging. Only the cells in sight have views: a cell that scrolls out gives its view
 * back for reuse by cells of the same view type, so the adapter is asked for a cell only when it
 * comes into sight.
 */
public class TableFixHeaders extends ViewGroup {

    private TableAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }
    };
    private boolean dataChanged;

    // Index 0 holds column -1 (row -1), index i + 1 column i (row i).
    private int[] widths;
    private int[] heights;
    // Left of each body column and top of each body row, measured from the start of the body.
    private int[] columnStarts;
    private int[] rowStarts;

    // How far the body is scrolled, in pixels.
    private int offsetX;
    private int offsetY;

    private final Map<Long, View> cells = new HashMap<>();
    private final SparseArray<ArrayList<View>> recycled = new SparseArray<>();

    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minimumVelocity;
    private final int maximumVelocity;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public TableFixHeaders(Context context) {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new Scroller(context);
    }

    public void setAdapter(TableAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        offsetX = 0;
        offsetY = 0;
        dataChanged = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int totalWidth = 0;
        int totalHeight = 0;
        if (adapter != null) {
            int columnCount = adapter.getColumnCount();
            widths = new int[columnCount + 1];
            columnStarts = new int[columnCount + 1];
            widths[0] = adapter.getWidth(-1);
            for (int column = 0; column < columnCount; column++) {
                widths[column + 1] = adapter.getWidth(column);
                columnStarts[column + 1] = columnStarts[column] + widths[column + 1];
            }
            int rowCount = adapter.getRowCount();
            heights = new int[rowCount + 1];
            rowStarts = new int[rowCount + 1];
            heights[0] = adapter.getHeight(-1);
            for (int row = 0; row < rowCount; row++) {
                heights[row + 1] = adapter.getHeight(row);
                rowStarts[row + 1] = rowStarts[row] + heights[row + 1];
            }
            totalWidth = widths[0] + columnStarts[columnCount];
            totalHeight = heights[0] + rowStarts[rowCount];
        }
        setMeasuredDimension(resolveSize(totalWidth, widthMeasureSpec), resolveSize(totalHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (adapter == null) {
            return;
        }
        if (dataChanged) {
            // Counts, sizes or view types may all have changed: every view is built anew.
            removeAllViewsInLayout();
            cells.clear();
            recycled.clear();
            dataChanged = false;
        }
        offsetX = Math.max(0, Math.min(offsetX, maxOffsetX()));
        offsetY = Math.max(0, Math.min(offsetY, maxOffsetY()));
        fillCells();
    }

    private int maxOffsetX() {
        return Math.max(0, widths[0] + columnStarts[columnStarts.length - 1] - getWidth());
    }

    private int maxOffsetY() {
        return Math.max(0, heights[0] + rowStarts[rowStarts.length - 1] - getHeight());
    }

    /**
     * Gives back the views of the cells gone out of sight, makes views for the cells come into
     * sight and puts every shown cell in its place.
     */
    private void fillCells() {
        int firstColumn = first(columnStarts, offsetX);
        int lastColumn = Math.max(firstColumn - 1, last(columnStarts, offsetX + getWidth() - widths[0]));
        int firstRow = first(rowStarts, offsetY);
        int lastRow = Math.max(firstRow - 1, last(rowStarts, offsetY + getHeight() - heights[0]));

        Iterator<Map.Entry<Long, View>> iterator = cells.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, View> entry = iterator.next();
            int row = rowOf(entry.getKey());
            int column = columnOf(entry.getKey());
            if ((row >= 0 && (row < firstRow || row > lastRow)) || (column >= 0 && (column < firstColumn || column > lastColumn))) {
                View view = entry.getValue();
                removeViewInLayout(view);
                int type = adapter.getItemViewType(row, column);
                if (type != TableAdapter.IGNORE_ITEM_VIEW_TYPE) {
                    ArrayList<View> views = recycled.get(type);
                    if (views == null) {
                        views = new ArrayList<>();
                        recycled.put(type, views);
                    }
                    views.add(view);
                }
                iterator.remove();
            }
        }

        // Row -1 and column -1 come first, then the body rows top down.
        for (int r = firstRow - 1; r <= lastRow; r++) {
            int row = r < firstRow ? -1 : r;
            int top = row < 0 ? 0 : heights[0] + rowStarts[row] - offsetY;
            for (int c = firstColumn - 1; c <= lastColumn; c++) {
                int column = c < firstColumn ? -1 : c;
                int left = column < 0 ? 0 : widths[0] + columnStarts[column] - offsetX;
                View view = cells.get(key(row, column));
                boolean made = view == null;
                if (made) {
                    view = makeView(row, column);
                    cells.put(key(row, column), view);
                }
                if (made || view.isLayoutRequested()) {
                    view.measure(MeasureSpec.makeMeasureSpec(widths[column + 1], MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heights[row + 1], MeasureSpec.EXACTLY));
                }
                view.layout(left, top, left + widths[column + 1], top + heights[row + 1]);
            }
        }
        invalidate();
    }

    private View makeView(int row, int column) {
        View convertView = null;
        int type = adapter.getItemViewType(row, column);
        if (type != TableAdapter.IGNORE_ITEM_VIEW_TYPE) {
            ArrayList<View> views = recycled.get(type);
            if (views != null && !views.isEmpty()) {
                convertView = views.remove(views.size() - 1);
            }
        }
        View view = adapter.getView(row, column, convertView, this);
        LayoutParams params = view.getLayoutParams();
        addViewInLayout(view, -1, params != null ? params : generateDefaultLayoutParams(), true);
        return view;
    }

    // The first body column (row) whose end is past the offset.
    private static int first(int[] starts, int offset) {
        int index = 0;
        while (index < starts.length - 2 && starts[index + 1] <= offset) {
            index++;
        }
        return index;
    }

    // The last body column (row) that starts before the limit; -1 if none.
    private static int last(int[] starts, int limit) {
        int index = starts.length - 2;
        while (index >= 0 && starts[index] >= limit) {
            index--;
        }
        return index;
    }

    private static long key(int row, int column) {
        return ((long) (row + 1) << 32) | (column + 1);
    }

    private static int rowOf(long key) {
        return (int) (key >> 32) - 1;
    }

    private static int columnOf(long key) {
        return (int) (key & 0xffffffffL) - 1;
    }

    /**
     * Draws the body, then the first column, the header row and the corner, each clipped to its
     * own area, so the body passes under the fixed cells.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (widths == null) {
            return;
        }
        long drawingTime = getDrawingTime();
        for (int pass = 0; pass < 4; pass++) {
            boolean fixedColumn = (pass & 1) != 0;
            boolean fixedRow = (pass & 2) != 0;
            canvas.save();
            canvas.clipRect(fixedColumn ? 0 : widths[0], fixedRow ? 0 : heights[0],
                    fixedColumn ? widths[0] : getWidth(), fixedRow ? heights[0] : getHeight());
            for (Map.Entry<Long, View> entry : cells.entrySet()) {
                if ((rowOf(entry.getKey()) < 0) == fixedRow && (columnOf(entry.getKey()) < 0) == fixedColumn) {
                    drawChild(canvas, entry.getValue(), drawingTime);
                }
            }
            canvas.restore();
        }
    }

    private void moveBy(int dx, int dy) {
        if (adapter == null || widths == null || dataChanged) {
            return;
        }
        offsetX = Math.max(0, Math.min(offsetX + dx, maxOffsetX()));
        offsetY = Math.max(0, Math.min(offsetY + dy, maxOffsetY()));
        fillCells();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            moveBy(scroller.getCurrX() - offsetX, scroller.getCurrY() - offsetY);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(event);
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(event);
                if (dragging) {
                    int dx = (int) (lastX - event.getX());
                    int dy = (int) (lastY - event.getY());
                    lastX -= dx;
                    lastY -= dy;
                    moveBy(dx, dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging && widths != null) {
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    int velocityX = (int) velocityTracker.getXVelocity();
                    int velocityY = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocityX) > minimumVelocity || Math.abs(velocityY) > minimumVelocity) {
                        scroller.fling(offsetX, offsetY, -velocityX, -velocityY, 0, maxOffsetX(), 0, maxOffsetY());
                        invalidate();
                    }
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return true;
    }

    // A new touch stops a fling and is not a drag yet.
    private void startGesture(MotionEvent event) {
        lastX = event.getX();
        lastY = event.getY();
        dragging = false;
        scroller.forceFinished(true);
    }

    private void endDrag() {
        dragging = false;
        velocityTracker.recycle();
        velocityTracker = null;
    }

    // A move past the touch slop starts a drag, which the parents then leave to this view.
    private void startDragIfMoved(MotionEvent event) {
        if (!dragging && (Math.abs(event.getX() - lastX) > touchSlop || Math.abs(event.getY() - lastY) > touchSlop)) {
            dragging = true;
            lastX = event.getX();
            lastY = event.getY();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }
}
