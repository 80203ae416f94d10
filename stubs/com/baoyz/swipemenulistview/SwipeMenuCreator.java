// Stand-in for the swipe-menu list library, which no registry serves here: the creator that fills
// the menu of a row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
