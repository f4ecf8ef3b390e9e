package com.motorola.email.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.android.email.R;
import com.motorola.emailcommon.provider.Message.SearchFilterSettings;

import java.util.ArrayList;

/**
 * Filter bar for search.
 */
public class SearchFilterView extends LinearLayout {

    private SearchFilterView mSearchBar;
    private Callback mCallback = EmptyCallback.INSTANCE;

    private CompoundButtonAggregator mToogleButtons = new CompoundButtonAggregator();

    public SearchFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SearchFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchFilterView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // findViewById also checks this view's own id before searching its children.
        mSearchBar = (SearchFilterView) findViewById(R.id.mailbox_search_view);

        CompoundButton bt;
        bt = (CompoundButton) findViewById(R.id.search_filter_all);
        mToogleButtons.addButton(bt);
        // Each button's tag holds the filter it stands for. getButton and the callback read it
        // back.
        bt.setTag(SearchFilterSettings.ALL);

        bt = (CompoundButton) findViewById(R.id.search_filter_from);
        mToogleButtons.addButton(bt);
        bt.setTag(SearchFilterSettings.FROM);

        bt = (CompoundButton) findViewById(R.id.search_filter_to);
        mToogleButtons.addButton(bt);
        bt.setTag(SearchFilterSettings.TO);

        bt = (CompoundButton) findViewById(R.id.search_filter_subject);
        mToogleButtons.addButton(bt);
        bt.setTag(SearchFilterSettings.SUBJECT);
    }

    /**
     * Null resets to the no-op callback, so mCallback is never null.
     */
    public void setCallback(Callback callback) {
        mCallback = callback == null
                ? EmptyCallback.INSTANCE : callback;
    }

    public void setCurrentFilter(SearchFilterSettings filterSetting) {
        mToogleButtons.setAllButtonsChecked(false);

        // Null when no button's tag equals filterSetting.
        CompoundButton bt = mToogleButtons.getButton(filterSetting);
        if (bt != null) {
            bt.setChecked(true);
        }
    }

    /**
     * Used to aggregate actions when a CompoundButton representing a filter button is clicked.
     * All buttons share the same OnCheckedChangeListener and OnClickListener instance.
     */
    class CompoundButtonAggregator implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        private final ArrayList<CompoundButton> mButtons = new ArrayList<CompoundButton>();

        /**
         * If {@link #mUncheckingButtons} is set, this class will not process any events it needs to
         * handle.
         */
        private boolean mUncheckingButtons;

        public CompoundButtonAggregator() {
            mUncheckingButtons = false;
        }

        /**
         * Add the given CompoundButton to be managed
         */
        public void addButton(CompoundButton bt) {
            mButtons.add(bt);
            bt.setOnCheckedChangeListener(this);
            bt.setOnClickListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // If mUncheckingButtons is true, that means we're clearing others' states. This
            // ensures that those changes (frequently onCheckedChanged itself) don't
            // result in unnecessary duplicate callbacks being fired.
            if (!mUncheckingButtons) {
                // Unchecking the checked button re-checks it, so there is never a state with no
                // button selected.
                if (!isChecked) {
                    // We want to avoid the ability to allow no buttons to be held checked.
                    buttonView.setChecked(true);
                } else {
                    // The nested setChecked(false) calls re-enter this listener. The flag makes
                    // them return without re-checking or firing the callback.
                    mUncheckingButtons = true;

                    // This is not a toggle button, therefore we need
                    // to remove the checked state from the others
                    for (CompoundButton bt : mButtons) {
                        if (bt != buttonView) {
                            bt.setChecked(false);
                        }
                    }
                    mUncheckingButtons = false;

                    // Fires only after the other buttons are cleared, with the filter of the newly
                    // checked button.
                    mCallback.onSearchFilterClicked((SearchFilterSettings)buttonView.getTag());
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Nothing to do; state changes are handled in onCheckedChanged.
        }

        public CompoundButton getButton(SearchFilterSettings filterButton) {
            for (CompoundButton button : mButtons) {
                // Compares by reference against the same constants stored as tags in
                // onFinishInflate.
                if ((SearchFilterSettings)button.getTag() == filterButton) {
                    return button;
                }
            }
            return null;
        }

        public void setAllButtonsChecked(boolean checked) {
            for (CompoundButton bt : mButtons) {
                bt.setChecked(checked);
            }
        }
    }

    /**
     * No-op callback used whenever no real callback is set.
     */
    private static class EmptyCallback implements Callback {
        public static final Callback INSTANCE = new EmptyCallback();

        @Override public void onSearchFilterClicked(SearchFilterSettings current) { }
    }

    public interface Callback {
        void onSearchFilterClicked(SearchFilterSettings current);
    }
}
