package com.zenvolor.eyoklama.Components.SwipeMenu;

/**
 * Called once for each row view the list makes, to add that row's menu items.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
