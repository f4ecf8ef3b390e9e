/*
 * Shows one mailbox's messages or conversations, or local search results, as a list fed by a
 * single cursor loader with id 0. onCreate builds the list context from the arguments.
 * onCreateLoader reads that context each time the loader is created, so a change of arrangement or
 * search filter takes effect by restarting the loader. Row taps go to the host through Callback.
 * Swipes arrive through the gesture listener and run through the controller proxy. Command events
 * reach the fragment only between onResume and onPause, and they show or hide the undo bar.
 */
package com.android.email.activity;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.email.MessageListContext;
import com.android.email.R;
import com.android.email.data.ThrottlingCursorLoader;
import com.motorola.email.MotorolaPreferences;
import com.motorola.email.activity.ArrangedByView;
import com.motorola.email.activity.EmailListView;
import com.motorola.email.activity.MessageArrangement;
import com.motorola.email.activity.MessageListGestureListener;
import com.motorola.email.activity.MessageListGestureOverlayPopupWindow;
import com.motorola.email.activity.MessageListGestureTipDialog;
import com.motorola.email.activity.MessageListGestureTipFirstTimeDialog;
import com.motorola.email.activity.SearchFilterView;
import com.motorola.email.activity.UndoBarController;
import com.motorola.email.command.CommandExecutionListener;
import com.motorola.email.controller.ControllerProxy;
import com.motorola.email.controller.MotorolaController;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.provider.Message;
import com.motorola.emailcommon.service.SearchParams;

/**
 * The messages (or conversations) of a mailbox in the chosen arrangement, or local search results
 * with the search filter. Swipes on a row act on it, and commands that can be undone show the undo
 * bar.
 */
public class MessageListFragment extends ListFragment implements
        MessageListGestureListener.Callback, SearchFilterView.Callback, CommandExecutionListener {
    /**
     * isCombinedMailbox compares the list context's account id against this value.
     */
    public static final long COMBINED_ACCOUNT_ID = 0x1000000000000000L;
    /**
     * Argument keys: newInstance writes all four and onCreate reads them back. A null query
     * selects a mailbox list; any other query selects a search.
     */
    private static final String ARG_ACCOUNT_ID = "accountId";
    private static final String ARG_MAILBOX_ID = "mailboxId";
    private static final String ARG_CONVERSATION_ID = "conversationId";
    private static final String ARG_QUERY = "query";

    /**
     * Implemented by the host. Until setCallback supplies one, a row tap does nothing.
     */
    public interface Callback {
        void onMessageArrangementChanged(MessageArrangement arrangement);
        void onMessageOpen(long messageId, long mailboxId);
        void onConversationOpen(long conversationId, long mailboxId);
    }

    public Callback mCallback;
    private MessageListContext mListContext;
    private MessagesAdapter mAdapter;
    private UndoBarController mUndoBar;
    private SearchFilterView mSearchFilter;
    private Mailbox mMailbox;

    /**
     * When query is non-null, onCreate ignores conversationId, so any value may be passed.
     */
    public static MessageListFragment newInstance(long accountId, long mailboxId,
            long conversationId, String query) {
        final MessageListFragment f = new MessageListFragment();
        final Bundle args = new Bundle();
        args.putLong(ARG_ACCOUNT_ID, accountId);
        args.putLong(ARG_MAILBOX_ID, mailboxId);
        args.putLong(ARG_CONVERSATION_ID, conversationId);
        args.putString(ARG_QUERY, query);
        f.setArguments(args);
        return f;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        final long accountId = args.getLong(ARG_ACCOUNT_ID);
        final long mailboxId = args.getLong(ARG_MAILBOX_ID);
        // Search lists start with the ALL filter. Other lists take the arrangement saved in
        // preferences for this account and mailbox, and a conversation id of -1 if none was
        // stored.
        final String query = args.getString(ARG_QUERY);
        if (query != null) {
            mListContext = MessageListContext.forSearch(accountId, mailboxId,
                    new SearchParams(mailboxId, query, Message.SearchFilterSettings.ALL));
        } else {
            mListContext = MessageListContext.forConversation(accountId, mailboxId,
                    args.getLong(ARG_CONVERSATION_ID, -1L), MotorolaPreferences.getPreferences(
                            getActivity()).getMsgArrangementPreference(accountId, mailboxId));
        }
        // mMailbox stays null for a combined list, so getMailbox returns null there.
        if (!isCombinedMailbox()) {
            mMailbox = Mailbox.restoreMailboxWithId(getActivity(), mailboxId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The gesture list goes in before ListFragment picks up its list.
        EmailListView.configureEmailList(getActivity(), view, (ListView) view.findViewById(android.R.id.list));
        super.onViewCreated(view, savedInstanceState);
        // The list is fetched again after configureEmailList and super have run. The detector
        // forwards swipes to MessageListGestureListener, which calls onGesture and onAlmostGesture
        // on this fragment.
        final EmailListView list = (EmailListView) view.findViewById(android.R.id.list);
        list.setGestureDetector(new GestureDetector(getActivity(),
                new MessageListGestureListener(list, getActivity(), this)));
        mUndoBar = new UndoBarController(getActivity(),
                (ViewGroup) view.findViewById(R.id.undo_bar), null);
        mSearchFilter = (SearchFilterView) view.findViewById(R.id.mailbox_search_view);
        // The filter gets its callback only for search lists; elsewhere it is hidden and never
        // calls back.
        if (mListContext.isSearch()) {
            mSearchFilter.setCallback(this);
            mSearchFilter.setCurrentFilter(mListContext.getSearchParams().mQueryFilter);
        } else {
            mSearchFilter.setVisibility(View.GONE);
        }
        ArrangedByView.configureMsgListFragment(this, view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before initLoader, because onLoadFinished swaps the cursor into
        // it.
        mAdapter = new MessagesAdapter(getActivity());
        setListAdapter(mAdapter);
        // Id 0 is the only loader; setArrangement and onSearchFilterClicked restart this same id.
        getLoaderManager().initLoader(0, null, mLoaderCallbacks);
        if (MotorolaPreferences.getPreferences(getActivity()).isGesturesAvailable()) {
            MessageListGestureTipFirstTimeDialog.showGesturesFirstTimeTipDialog(this);
        }
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // The context is read here rather than captured earlier, so a restarted loader
                // sees the current arrangement or filter.
                final MessageListContext c = mListContext;
                final MessageArrangement a = c.getArrangement();
                if (c.isSearch()) {
                    // Search ignores the arrangement: it queries messages directly with
                    // MESSAGE_PROJECTION, newest first by timeStamp.
                    return new ThrottlingCursorLoader(getActivity(), Message.CONTENT_URI,
                            MessagesAdapter.MESSAGE_PROJECTION,
                            Message.buildLocalSearchListSelection(c.getMailboxId(), c.getSearchParams()),
                            Message.buildMessageSearchSelectionArgs(c.getSearchParams()),
                            "timeStamp DESC");
                }
                // Otherwise the arrangement supplies URI, projection, selection, arguments and
                // sort order. MessagesAdapter reads columns by index, so these rows must follow
                // its column order.
                return new ThrottlingCursorLoader(getActivity(), a.getUri(c), a.getProjection(c),
                        a.getSelection(getActivity(), c), a.getSelectionArgs(getActivity(), c),
                        a.getSortOrder(c));
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // swapCursor leaves the previous cursor open, since the loader owns and closes it.
                mAdapter.swapCursor(data);
                ArrangedByView.updateLastSyncInfo(MessageListFragment.this);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // Dropping the cursor here stops the adapter from reading one the loader is about
                // to close.
                mAdapter.swapCursor(null);
            }
        };

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so command events reach the undo bar only while the list
        // is in front. onPause removes the listener before the superclass pauses.
        MotorolaController.getInstance(getActivity()).registerCommandExecutionListener(this);
    }

    @Override
    public void onPause() {
        MotorolaController.getInstance(getActivity()).unregisterCommandExecutionListener(this);
        super.onPause();
    }

    public MessageListContext getListContext() {
        return mListContext;
    }

    public Mailbox getMailbox() {
        return mMailbox;
    }

    public boolean isCombinedMailbox() {
        // True for the combined account id or for any negative mailbox id.
        return mListContext.mAccountId == COMBINED_ACCOUNT_ID || mListContext.getMailboxId() < 0;
    }

    /** Shows the list in another arrangement, and keeps it as the preference. */
    public void setArrangement(MessageArrangement arrangement) {
        // The context changes first because the restarted loader reads it in onCreateLoader.
        mListContext.setArrangement(arrangement);
        MotorolaPreferences.getPreferences(getActivity()).setMsgArrangementPreference(arrangement);
        getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mCallback == null) {
            return;
        }
        // id is the row's _id: a conversation id under a conversations arrangement, a message id
        // otherwise. The mailbox is taken from the row itself, so rows of a combined list open in
        // their own mailbox.
        final Cursor c = (Cursor) l.getItemAtPosition(position);
        final long mailboxId = c.getLong(MessagesAdapter.COLUMN_MAILBOX_KEY);
        if (mListContext.getArrangement().isConversationsArrangement(mListContext)) {
            mCallback.onConversationOpen(id, mailboxId);
        } else {
            mCallback.onMessageOpen(id, mailboxId);
        }
    }

    @Override
    public void onGesture(MessageListGestureListener.Gesture gesture, View row, int position,
            final long id) {
        // A position with no cursor row ends the gesture with no overlay and no action.
        final Cursor c = (Cursor) mAdapter.getItem(position);
        if (c == null) {
            return;
        }
        new MessageListGestureOverlayPopupWindow(getActivity()).show(gesture, row, null, null);
        final ControllerProxy proxy = ControllerProxy.getInstance(this);
        // The proxy takes an id array; a swipe always acts on exactly one row.
        final long[] ids = { id };
        // The preference decides what this gesture does. Toggles flip the state read from the
        // row's cursor, e.g. a read row becomes unread. Actions without a case are ignored.
        switch (MotorolaPreferences.getPreferences(getActivity()).getGestureAction(gesture)) {
            case DELETE:
                proxy.deleteMessages(ids);
                break;
            case TOGGLE_READ:
                proxy.setMessageRead(id, !MessagesAdapter.isRead(c));
                break;
            case TOGGLE_FLAG:
                proxy.setMessageFavorite(id, !MessagesAdapter.isFavorite(c));
                break;
            case MOVE:
                // The move stays within the row's own account.
                showMoveDialog(proxy, ids, c.getLong(MessagesAdapter.COLUMN_ACCOUNT_KEY));
                break;
            default:
                break;
        }
    }

    /** The account's other mail folders; the one picked receives the messages. */
    private void showMoveDialog(final ControllerProxy proxy, final long[] ids, long accountId) {
        // Folders of that account with type below TYPE_NOT_EMAIL, excluding the list's mailbox id,
        // sorted by name. Column 0 is the folder _id.
        final Cursor folders = getActivity().getContentResolver().query(Mailbox.CONTENT_URI,
                new String[] { "_id", "displayName" },
                "accountKey=? AND type<" + Mailbox.TYPE_NOT_EMAIL + " AND _id!=?",
                new String[] { Long.toString(accountId), Long.toString(mListContext.getMailboxId()) },
                "displayName");
        new AlertDialog.Builder(getActivity())
                .setCursor(folders, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the picked row's position in the folder cursor.
                        folders.moveToPosition(which);
                        proxy.moveMessages(ids, folders.getLong(0));
                        folders.close();
                    }
                }, "displayName")
                .show()
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissal also follows a pick, so the cursor may already be closed. A
                        // dialog closed without a pick closes the cursor here.
                        if (!folders.isClosed()) {
                            folders.close();
                        }
                    }
                });
    }

    @Override
    public void onAlmostGesture() {
        // A swipe that almost registered shows the gestures tip dialog.
        MessageListGestureTipDialog.newInstance(this).show(getFragmentManager(),
                "EmailListGesturesTip");
    }

    @Override
    public void onSearchFilterClicked(Message.SearchFilterSettings current) {
        // The filter is written into the shared search params, which onCreateLoader reads again on
        // restart.
        mListContext.getSearchParams().mQueryFilter = current;
        getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
    }

    @Override
    public void onLongOperationStarted() {
    }

    @Override
    public void onLongOperationEnded() {
    }

    @Override
    public void onReversibleCommandStarted(String commandDescription) {
        // A reversible command shows the undo bar with its description;
        // onReversibleCommandDismissed hides it.
        mUndoBar.show(commandDescription);
    }

    @Override
    public void onReversibleCommandDismissed() {
        mUndoBar.dismiss();
    }
}
