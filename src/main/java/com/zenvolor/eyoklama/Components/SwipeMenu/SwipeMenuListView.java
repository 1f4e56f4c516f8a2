package com.zenvolor.eyoklama.Components.SwipeMenu;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows hide a menu of buttons. A horizontal swipe across a row slides the row
 * aside and shows its menu; a swipe the other way, or a touch on any other row, hides it again.
 * Tapping a menu button calls the OnMenuItemClickListener. A plain tap on a row still reaches the
 * list's OnItemClickListener.
 * <p>
 * Each row the adapter gives is put in a frame together with its menu, so views that the adapter
 * gets back for recycling are the rows it made, not the frames.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /**
         * index is the item's place in the menu, 0 for the first added. Returning false closes the
         * menu, and true keeps it open.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private final int touchSlop;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private int swipeDirection = 1;

    private float downX, downY;
    private boolean swiping;
    private MenuRow touchedRow;
    private MenuRow openRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Set before the adapter, since each row's menu is made when the row is.
     */
    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    /**
     * 1, the only direction handled: a swipe to the left shows the menu at the row's right edge.
     */
    public void setSwipeDirection(int swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openRow = null;
        touchedRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onTouchDown(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !swiping && isHorizontalSwipe(ev)) {
            // The touch is taken from the row's own views, which get a cancel.
            startSwipe(ev);
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && isHorizontalSwipe(ev))
                    startSwipe(ev);
                if (swiping)
                    return true;
                break;
            case MotionEvent.ACTION_UP:
                if (swiping) {
                    swiping = false;
                    if (touchedRow != null) {
                        if ((ev.getX() - downX) * swipeDirection < 0)
                            openMenu(touchedRow);
                        else
                            closeMenu(touchedRow);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Runs from both onInterceptTouchEvent and onTouchEvent for the same touch, so it must give the
     * same result twice.
     */
    private void onTouchDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;

        int position = pointToPosition((int) downX, (int) downY);
        View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        touchedRow = child instanceof MenuRow ? (MenuRow) child : null;

        // A touch anywhere but on the open menu's buttons closes it.
        if (openRow != null && !openRow.isOnMenu(downX, downY))
            closeMenu(openRow);
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        return dx > touchSlop && dx > dy;
    }

    /**
     * The list gets a cancel, so it neither scrolls nor takes the touch for a click on the row.
     */
    private void startSwipe(MotionEvent ev) {
        swiping = true;
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void openMenu(MenuRow row) {
        if (openRow != null && openRow != row)
            closeMenu(openRow);

        row.open();
        openRow = row;
    }

    private void closeMenu(MenuRow row) {
        row.close();
        if (openRow == row)
            openRow = null;
    }

    /**
     * One row: the adapter's view, and its menu, hidden until the row is swiped.
     */
    private class MenuRow extends FrameLayout {

        private View content;
        private final SwipeMenu menu;
        private final LinearLayout menuView;
        private int menuWidth;
        private int position;

        MenuRow(View content, SwipeMenu menu) {
            super(SwipeMenuListView.this.getContext());
            this.content = content;
            this.menu = menu;

            menuView = new LinearLayout(menu.getContext());
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                final int index = i;

                ImageView button = new ImageView(menu.getContext());
                button.setBackground(item.getBackground());
                button.setImageDrawable(item.getIcon());
                button.setScaleType(ImageView.ScaleType.CENTER);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onMenuItemClickListener == null
                                || !onMenuItemClickListener.onMenuItemClick(position, MenuRow.this.menu, index))
                            closeMenu(MenuRow.this);
                    }
                });
                menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
                menuWidth += item.getWidth();
            }
            menuView.setVisibility(GONE);

            addView(content);
            addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        }

        void setContent(View newContent) {
            if (newContent != content) {
                removeView(content);
                addView(newContent, 0);
                content = newContent;
            }
        }

        /**
         * Slides the row's view left by the menu's width and shows the menu in the space it leaves.
         */
        void open() {
            if (menuWidth == 0)
                return;

            menuView.setVisibility(VISIBLE);
            content.setTranslationX(-menuWidth);
        }

        void close() {
            menuView.setVisibility(GONE);
            content.setTranslationX(0);
        }

        /**
         * x and y are in the list's coordinates.
         */
        boolean isOnMenu(float x, float y) {
            return menuView.getVisibility() == VISIBLE
                    && x >= getLeft() + menuView.getLeft() && x < getLeft() + menuView.getRight()
                    && y >= getTop() && y < getBottom();
        }
    }

    /**
     * Hands everything on to the caller's adapter, putting each of its rows in a MenuRow.
     */
    private class MenuAdapter implements ListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row = (MenuRow) convertView;
            if (row == null) {
                SwipeMenu menu = new SwipeMenu(getContext());
                if (menuCreator != null)
                    menuCreator.create(menu);

                row = new MenuRow(adapter.getView(position, null, parent), menu);
            } else {
                // A recycled row shows another item, so its menu starts closed.
                closeMenu(row);
                row.setContent(adapter.getView(position, row.content, parent));
            }
            row.position = position;
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
