package com.lorrerex.inventory.fab;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's edit menu: com.github.clans.fab's menu as it is. Layouts name this class, and the code
 * uses the library's API (close, toggle, showMenuButton, setClosedOnTouchOutside,
 * setOnMenuButtonClickListener, showMenu and hideMenu).
 */
public class FloatingActionMenu extends com.github.clans.fab.FloatingActionMenu {

    public FloatingActionMenu(Context context) {
        super(context);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
