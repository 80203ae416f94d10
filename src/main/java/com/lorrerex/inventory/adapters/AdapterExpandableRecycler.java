package com.lorrerex.inventory.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A recycler adapter of rows grouped under header rows (itemType TYPE_HEADER). A click on a
 * header closes the rows from it to the next header, and a second click opens them again.
 * Positions handed to the view holders index visibleItems, the rows shown now.
 */
public abstract class AdapterExpandableRecycler<T extends AdapterExpandableRecycler.ListItem> extends RecyclerView.Adapter<AdapterExpandableRecycler.ViewHolder> {

    public static final int TYPE_HEADER = 1000;

    private Context context;
    private List<T> allItems = new ArrayList<>();
    protected List<T> visibleItems = new ArrayList<>();
    // Headers whose rows are hidden.
    private Set<T> closedHeaders = new HashSet<>();

    public AdapterExpandableRecycler(Context context) {
        this.context = context;
    }

    /**
     * Keeps every item and shows them all, every header open.
     */
    public void setItems(List<T> items) {
        allItems = items;
        visibleItems = new ArrayList<>(items);
        closedHeaders.clear();
        notifyDataSetChanged();
    }

    protected View inflate(int layout, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(layout, parent, false);
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return visibleItems.get(position).itemType;
    }

    /**
     * Opens the header at this visible position if it is closed, closes it if it is open.
     * Returns true when the header is open afterwards.
     */
    private boolean toggleHeader(int position) {
        T header = visibleItems.get(position);
        int count = 0;
        if (closedHeaders.remove(header)) {
            // Puts back the rows that follow the header in the full list, up to the next header.
            int index = allItems.indexOf(header) + 1;
            while (index < allItems.size() && allItems.get(index).itemType != TYPE_HEADER) {
                visibleItems.add(position + 1 + count, allItems.get(index));
                index++;
                count++;
            }
            notifyItemRangeInserted(position + 1, count);
            return true;
        } else {
            closedHeaders.add(header);
            while (position + 1 < visibleItems.size() && visibleItems.get(position + 1).itemType != TYPE_HEADER) {
                visibleItems.remove(position + 1);
                count++;
            }
            notifyItemRangeRemoved(position + 1, count);
            return false;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * A header row. Its arrow is turned half round while the header is open.
     */
    public class HeaderViewHolder extends ViewHolder {
        ImageView arrow;

        public HeaderViewHolder(View view, ImageView arrow) {
            super(view);
            this.arrow = arrow;
        }

        public void bind(int position) {
            arrow.setRotation(closedHeaders.contains(visibleItems.get(position)) ? 0 : 180);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows opened or closed above this header move it, so the position is read
                    // at the click.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    boolean open = toggleHeader(position);
                    arrow.animate().rotation(open ? 180 : 0).setDuration(200).start();
                }
            });
        }
    }

    public static class ListItem {
        public int itemCount;
        public int itemIcon;
        public String itemName;
        public int itemType;

        public ListItem(int itemCount, int itemIcon, String itemName, int itemType) {
            this.itemCount = itemCount;
            this.itemIcon = itemIcon;
            this.itemName = itemName;
            this.itemType = itemType;
        }
    }
}
