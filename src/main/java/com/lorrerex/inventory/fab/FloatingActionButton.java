package com.lorrerex.inventory.fab;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A button of the edit menu: com.github.clans.fab's button as it is. The menu lays out every child
 * of the library's button class, so this subclass is taken as one of its buttons.
 */
public class FloatingActionButton extends com.github.clans.fab.FloatingActionButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
