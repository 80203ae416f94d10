// Stand-in for the swipe-menu list library, which no registry serves here: the menu of one row,
// handed to a SwipeMenuCreator. The project's creators add no item to it.
package com.baoyz.swipemenulistview;

public class SwipeMenu {
}
