/*
 * Acts as a list header that shows the current message arrangement as a clickable label with a
 * dropdown of alternatives, plus a "last refreshed" bar. configureMsgListFragment inflates it,
 * adds it to the fragment's ListView as a non-selectable header, and stores it in the list's tag
 * so the static updateLastSyncInfo can find it later. Each real change passed to setArrangedBy
 * rebuilds the adapter and popup. A dropdown pick goes through onArrangedBySpinnerItemClicked to
 * the Callback, which the configured header forwards to the fragment. setArrangedBy must run after
 * onFinishInflate, because the popup anchors to the label found there, and before detaching,
 * because onDetachedFromWindow uses that popup.
 */
package com.motorola.email.activity;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.android.email.MessageListContext;
import com.android.email.activity.MessageListFragment;
import com.motorola.email.R;
import com.motorola.emailcommon.provider.Mailbox;

import java.util.ArrayList;

/**
 * Sub component of view with Arranged By use in message list rendering.
 * This shows "sort by" (here labeled as Arranged by) and last refresh time,
 * hosted at top level layouts.
 */
public class ArrangedByView extends LinearLayout {
    private View mRefreshedBar;
    private TextView mRefreshedBarText;
    private TextView mArrangementBySpinner;
    /**
     * Null until the first setArrangedBy call, then replaced by a new popup on every change of
     * arrangement.
     */
    private ArrangedByDropdownPopup mArrangementByDropdown;
    private ListWithIconAdapter mArrangementByAdapter;
    /**
     * Compared by reference, both in setArrangedBy and in the click handler, so an equal but
     * distinct instance counts as a change.
     */
    private MessageArrangement mArrangement;
    /**
     * Never null: setCallback substitutes the no-op instance, so callers can invoke it without
     * checking.
     */
    private Callback mCallback = EmptyCallback.INSTANCE;

    public ArrangedByView(Context context) {
        super(context);
    }

    public ArrangedByView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArrangedByView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mRefreshedBar = findViewById(R.id.conversation_last_refreshed);
        mRefreshedBarText = (TextView)findViewById(R.id.last_refreshed_text);
        mArrangementBySpinner = (TextView)findViewById(R.id.arranged_by_spinner);
        mArrangementBySpinner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before setArrangedBy has built the popup and its adapter do nothing.
                if (mArrangementByDropdown != null && mArrangementByAdapter != null &&
                        mArrangementByAdapter.getCount() > 0) {
                    mArrangementByDropdown.show();
                }
            }
        });
    }

    /**
     * Dereferences mArrangementByDropdown without a null check, so setArrangedBy must have run
     * before the view leaves the window.
     */
    @Override
    public void onDetachedFromWindow() {
        // Make sure the popup window doesn't leak
        if (mArrangementByDropdown.isShowing()) {
            mArrangementByDropdown.dismiss();
        }
        super.onDetachedFromWindow();
    }

    public void setCallback(Callback cb) {
        mCallback = (cb == null) ? EmptyCallback.INSTANCE : cb;
    }

    public void setArrangedBy(MessageArrangement arrangedBy) {
        // Passing the instance already held is a no-op, so the label, adapter and popup are not
        // rebuilt.
        if (mArrangement != arrangedBy) {
            mArrangement = arrangedBy;
            Context ctx = getContext();

            // Rows are an order-group header, the getOrderList entries, an arrangement-group
            // header, then the getArrangementList entries. Header rows carry null data, which the
            // click handler uses to ignore them. For example, 3 orders and 2 arrangements give 7
            // rows, with headers at positions 0 and 4.
            ArrayList<ListWithIconEntry> data = new ArrayList<ListWithIconEntry>();
            data.add(new ListWithIconEntry(null, ctx.getString(
                    R.string.conversation_arranged_by_order_group),
                    ListWithIconEntry.EntryType.HEADER, null, false));
            for (MessageArrangement arrgm : arrangedBy.getOrderList()) {
                // An icon resource id of 0 means the entry has no icon, so a null drawable is
                // passed instead of looking one up.
                data.add(new ListWithIconEntry(arrgm, arrgm.getOrderLabel(ctx),
                        ListWithIconEntry.EntryType.ENTRY,
                        (arrgm.getOrderIcon() != 0) ?
                                getContext().getResources().getDrawable(arrgm.getOrderIcon())
                                : null, false));
            }
            data.add(new ListWithIconEntry(null, ctx.getString(
                    R.string.conversation_arranged_by_arrangement_group),
                    ListWithIconEntry.EntryType.HEADER, null, false));
            for (MessageArrangement arrgm : arrangedBy.getArrangementList()) {
                data.add(new ListWithIconEntry(arrgm, arrgm.getArrangementLabel(ctx),
                        ListWithIconEntry.EntryType.ENTRY,
                        (arrgm.getArrangementIcon(ctx) != 0) ?
                                getContext().getResources()
                                        .getDrawable(arrgm.getArrangementIcon(ctx)):null, false));
            }
            mArrangementByAdapter = new ListWithIconAdapter(ctx,
                    R.layout.listpopup_item, data);

            // The popup anchors to mArrangementBySpinner, which only exists after onFinishInflate.
            mArrangementByDropdown = new ArrangedByDropdownPopup(getContext());
            mArrangementByDropdown.setAdapter(mArrangementByAdapter);

            mArrangementBySpinner.setText(arrangedBy.getOrderLabel(getContext()));
            // The left-hand indicator is a down arrow for a messages arrangement and a
            // right-pointing expand arrow otherwise.
            mArrangementBySpinner.setCompoundDrawablesWithIntrinsicBounds(
                    mArrangement.isMessagesArrangement() ? R.drawable.phone_list_ic_arrow_down_blue
                        : R.drawable.action_ic_expand_right_blue, 0, 0, 0);
        }
    }

    public void setSyncTime(long syncTime) {
        // A sync time of 0 means no known sync, and the refreshed bar is hidden. Any other value
        // is shown as a span relative to the current time.
        if (syncTime != 0) {
            mRefreshedBar.setVisibility(View.VISIBLE);
            mRefreshedBarText.setText(DateUtils.getRelativeTimeSpanString(getContext(),
                    syncTime).toString());
        } else {
            mRefreshedBar.setVisibility(View.GONE);
        }
    }

    public static void configureMsgListFragment(final MessageListFragment fragment, View v) {
        final MessageListContext listContext = fragment.getListContext();
        // No header is added for search results, for a single-conversation list (conversation id
        // other than -1), or when the mailbox uses the default arrangement. In those cases the
        // list's tag stays unset and updateLastSyncInfo finds nothing to update.
        if (listContext.isSearch() || (listContext.getConversationId() != -1)) {
            return;
        }
        final Activity activity = fragment.getActivity();
        if (Mailbox.shouldUseDefaultMsgArrangement(activity, listContext.mAccountId,
                listContext.getMailboxId())) {
            return;
        }
        final ListView lv = (ListView)v.findViewById(android.R.id.list);
        ArrangedByView header = (ArrangedByView)activity.getLayoutInflater().inflate(
                R.layout.arrangement_by_header, null, false);
        // The header is measured with unconstrained specs before the layout params below fix its
        // height to the header dimension.
        header.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // ListView children take AbsListView.LayoutParams: full width and a fixed height.
        header.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity
                        .getResources().getDimensionPixelSize(
                                R.dimen.conversation_header_view_height)));
        header.setArrangedBy(fragment.getListContext().getArrangement());
        // Arrangement picks are forwarded to the fragment's own callback, which reacts to the
        // changed arrangement.
        header.setCallback( new Callback() {
            @Override
            public void onArrangedBySelected(MessageArrangement arrangedBySelected) {
                fragment.mCallback.onMessageArrangementChanged(arrangedBySelected);
            }
        });
        // Added as a non-selectable header, so the row does not act as a list item, but it still
        // shifts the positions of the message rows by one.
        lv.addHeaderView(header, null, false);
        // The tag is the only link back to the header; getMsgArrangementView reads it so later
        // static calls can reach the header without holding a reference.
        lv.setTag(R.id.conversation_last_refresh_timestamp_tag, header);
        updateLastSyncInfo(fragment, header);
    }

    public static void updateLastSyncInfo(final MessageListFragment fragment) {
        // When no header was attached, the lookup returns null and the private overload does
        // nothing.
        updateLastSyncInfo(fragment, getMsgArrangementView(fragment));
    }

    private static void updateLastSyncInfo(final MessageListFragment fragment,
            ArrangedByView header) {
        if (header != null) {
            // Combined mailboxes have no single sync time, so the bar is hidden. A missing mailbox
            // hides it too, through the 0 passed below.
            if (fragment.isCombinedMailbox()) {
                header.setSyncTime(0);
            } else {
                Mailbox mailbox = fragment.getMailbox();
                header.setSyncTime(mailbox != null ? mailbox.mSyncTime : 0);
            }
        }
    }

    private static ArrangedByView getMsgArrangementView(MessageListFragment fragment) {
        // Returns null when the fragment or its view is gone. It also returns null when no header
        // was stored in the list's tag.
        return ((fragment != null) && (fragment.getView() != null)) ?
                (ArrangedByView)fragment.getListView().getTag(
                        R.id.conversation_last_refresh_timestamp_tag)
                        : null;
    }

    /**
     * Position counts header rows too; header entries give null and are skipped. The label always
     * updates, but the callback fires only when the arrangement changes; the lists then offer the
     * orders of the new arrangement.
     */
    private void onArrangedBySpinnerItemClicked(int position) {
        MessageArrangement arrangedBySelected = (MessageArrangement)
                mArrangementByAdapter.getEntryData(position);
        if (mArrangementBySpinner != null && arrangedBySelected != null) {
            mArrangementBySpinner.setText(arrangedBySelected.getOrderLabel(getContext()));
            if (mArrangement != arrangedBySelected) {
                // setArrangedBy runs first, so mArrangement already equals the selection when the
                // callback fires. If the callback passes the same instance back to setArrangedBy,
                // that call is then a no-op.
                setArrangedBy(arrangedBySelected);
                mCallback.onArrangedBySelected(arrangedBySelected);
            }
        }
    }

    /**
     * An inner class because it anchors to the outer label and reports picks to the outer click
     * handler.
     */
    private class ArrangedByDropdownPopup extends ListPopupWindow {
        public ArrangedByDropdownPopup(Context context) {
            super(context);
            setAnchorView(mArrangementBySpinner);
            setModal(true);
            setPromptPosition(POSITION_PROMPT_ABOVE);
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    onArrangedBySpinnerItemClicked(position);
                    // The click is handled before the popup is dismissed, so a rebuild in
                    // setArrangedBy swaps in a new popup while this one closes.
                    ArrangedByDropdownPopup.this.dismiss();
                }
            });
        }

        @Override
        public void show() {
            // Width comes from a dimension on every show. The soft keyboard is not needed because
            // the list takes no text input.
            setWidth(getContext().getResources().getDimensionPixelSize(R.dimen.va_sort_menu_width));
            setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
            super.show();
            // Single-choice mode is set after super.show(), since the popup's ListView is created
            // by show.
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    /**
     * Callback for arrangement selection changes.
     */
    public interface Callback {
        /**
         * Called when a different arrangement is picked from the dropdown.
         * @param arrangedBySelected the newly selected arrangement.
         */
        public void onArrangedBySelected(MessageArrangement arrangedBySelected);
    }

    /**
     * Simple / safe empty callback implementation.
     */
    private static class EmptyCallback implements Callback {
        /**
         * One stateless shared instance stands in whenever no callback is set.
         */
        public static final Callback INSTANCE = new EmptyCallback();

        @Override
        public void onArrangedBySelected(MessageArrangement arrangedBySelected) {
        }
    }
}
