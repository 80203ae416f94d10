// Stand-in for the swipe-menu list library, which no registry serves here: one button of a row's
// menu. The project builds these but adds none to a menu, so no button is shown and the values set
// here are not kept.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {

    public SwipeMenuItem(Context context) {
    }

    public void setBackground(Drawable background) {
    }

    /** Width in pixels. */
    public void setWidth(int width) {
    }

    public void setTitle(String title) {
    }

    /** Title size in sp. */
    public void setTitleSize(int titleSize) {
    }

    public void setTitleColor(int titleColor) {
    }
}
