/*
 * A horizontal layout whose "more" button opens a popup list of icon-and-title rows, rebuilt from
 * a callback each time it opens. show() toggles: if a popup is open it is dismissed; otherwise
 * buildMenuItems asks the callback to fill a stock Menu, copies each MenuItem into a
 * ListWithIconEntry, and wraps the entries in a new adapter and a new ListPopupWindow anchored to
 * the button. Tapping a row fetches the MenuItem stored in that entry, hands it to the callback
 * and closes the popup. mCallback is never null because a no-op instance replaces null, and any
 * open popup is dismissed on detach.
 */
package com.motorola.email.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.android.email.R;

import java.util.ArrayList;

public class MenuListWithIconView extends LinearLayout {

    public interface Callback {

        /**
         * Called by the view to build the menu, the view creates an instance of a stock menu and an Adapter
         * and just before showing it calls to this method to fill in the items.
         */
        public void onCreateMenuListWithIcon(Menu menu);

        /**
         * Called whenever the user clicks an item in the menu
         * @param menuItem the item that the user clicked
         */
        public void onMenuWithIconItemClicked(MenuItem menuItem);
    }

    /**
     * Shared no-op callback that stands in whenever none is set, so calls through mCallback need
     * no null checks.
     */
    private static class EmptyCallback implements MenuListWithIconView.Callback {

        public static final MenuListWithIconView.Callback INSTANCE = new EmptyCallback();

        /** {@inheritDoc} */
        @Override
        public void onCreateMenuListWithIcon(Menu menu) {
        }

        /** {@inheritDoc} */
        @Override
        public void onMenuWithIconItemClicked(MenuItem menuItem) {
        }
    }

    /**
     * Null until the first show(), then replaced by a new popup each time the menu is rebuilt.
     */
    private MenuListPopupWindow mMenuList;

    private ListWithIconAdapter mMenuListAdapter;

    public MenuListWithIconView(Context context) {
        super(context);
    }

    public MenuListWithIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuListWithIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * With the default no-op callback the menu stays empty, so clicking the button before
     * setCallback shows nothing.
     */
    private MenuListWithIconView.Callback mCallback = EmptyCallback.INSTANCE;

    private View mMoreButton;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated children must include R.id.more_btn; otherwise findViewById returns null
        // and setting the listener throws.
        mMoreButton = findViewById(R.id.more_btn);
        mMoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                show();
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Make sure we don't leak the menu
        if ((mMenuList != null) && mMenuList.isShowing()) {
            mMenuList.dismiss();
        }
    }

    public void setCallback(MenuListWithIconView.Callback callback) {
        if (callback == null) {
            mCallback = EmptyCallback.INSTANCE;
        } else {
            mCallback = callback;
        }
    }

    public void show() {
        // A second tap on the button while the list is open only closes it; the menu is rebuilt on
        // the next tap.
        if ((mMenuList != null) && mMenuList.isShowing()) {
            // menu list should be only showed once, dismiss any currently showing menu list
            mMenuList.dismiss();

        } else {
            // build the menu, its adapter and the popup
            buildMenuItems();
            // No popup is shown when the callback added no items.
            if ((mMenuList != null) && (mMenuListAdapter != null) && (mMenuListAdapter.getCount() > 0)) {
                mMenuList.show(mMoreButton);
            }
        }
    }

    private void buildMenuItems() {
        Context context = getContext();
        // The PopupMenu is never shown; it only supplies an empty Menu for the callback to fill.
        PopupMenu tmpPopupMenu = new PopupMenu(context, this);
        Menu menu = tmpPopupMenu.getMenu();
        mCallback.onCreateMenuListWithIcon(menu);

        // convert the menu into an array list
        ArrayList<ListWithIconEntry> entries = new ArrayList<ListWithIconEntry>();

        // create entries
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            ListWithIconEntry.EntryType type = ListWithIconEntry.EntryType.ENTRY;
            // Each entry keeps the MenuItem itself as its data, which onMenuItemSelected reads
            // back. The title is cast to String, so a title of any other CharSequence type throws
            // ClassCastException here.
            entries.add(new ListWithIconEntry(item, (String)item.getTitle(), type, item.getIcon(), false));
        }

        // create menu list adapter and view
        mMenuListAdapter = new ListWithIconAdapter(context, R.layout.menu_list_with_icon_item, entries);

        mMenuList = new MenuListPopupWindow(getContext());
        mMenuList.setAdapter(mMenuListAdapter);

    }

    /**
     * index is the popup list position, which maps directly to the entry order built in
     * buildMenuItems.
     */
    private void onMenuItemSelected(int index) {
        MenuItem item = (MenuItem) mMenuListAdapter.getEntryData(index);
        if (item != null) {
            mCallback.onMenuWithIconItemClicked(item);
        }
    }

    /**
     * A modal popup that forwards the tapped row position to onMenuItemSelected before dismissing
     * itself.
     */
    private class MenuListPopupWindow extends ListPopupWindow {
        public MenuListPopupWindow(Context context) {
            super(context);

            setModal(true);
            setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onMenuItemSelected(position);
                    dismiss();
                }
            });
        }

        /**
         * Anchor and width come from the dimension menu_list_with_icon_max_width on every show.
         * The list view exists only after super.show(), so single-choice mode is set afterwards.
         */
        public void show(View anchorView) {
            setAnchorView(anchorView);
            setWidth(MenuListWithIconView.this.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.menu_list_with_icon_max_width));
            setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
            super.show();
            ListView listView = this.getListView();
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }
}
