/*
 * Builds single-choice list dialogs whose rows come from resource-backed option items.
 * showOOFReplyToPicker assembles two options and hands them to showOptionsDialog, which wraps them
 * in an OptionListAdapter bound to the platform single-choice row layout and attaches one click
 * listener to both the rows and an optional OK button. The chosen OptionItemData reaches the
 * caller through OnOptionSelectedListener.
 */
package com.motorola.email.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import com.motorola.email.R;

public class DialogUtils {

    public static interface ReplyToSettings {
    }

    public static interface OnOptionSelectedListener{
        void onOptionSelected(OptionItemData optionItem);
    }

    /**
     * Describes one row: the string resource to show, a caller-chosen type value the listener can
     * switch on, and optional format arguments.
     */
    public static class OptionItemData {

        public final int textResId;
        public final int optionType;
        /**
         * When null or empty, the row shows the resource text as is; otherwise the resource string
         * is used as a String.format pattern with these arguments.
         */
        public final Object[] formatArgs;

        public OptionItemData(final int textResId,
                              final int optionType) {
            this(textResId, optionType, null);
        }

        public OptionItemData(final int textResId,
                              final int optionType,
                              final Object[] formatArgs) {
            this.textResId = textResId;
            this.optionType = optionType;
            this.formatArgs = formatArgs;
        }
    }

    /**
     * Each row is inflated from the given layout, and its text is written into the TextView with
     * the given id.
     */
    private static class OptionListAdapter extends BaseAdapter {
        private int mItemResId;
        private int mTextResId;
        private List<OptionItemData> mItemDataList;
        private LayoutInflater mInflater;
        private Context mContext;

        public OptionListAdapter(Context context,
                                 int resource,
                                 int textViewResourceId,
                                 List<OptionItemData> itemDataList) {
            mItemResId = resource;
            mTextResId = textViewResourceId;
            mItemDataList = itemDataList;
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        @Override
        public View getView(int position,
                            View convertView,
                            ViewGroup parent) {
            View view;
            // Reuses a recycled row view when the list supplies one and inflates a new row only
            // when none is given.
            if (convertView == null) {
                view = mInflater.inflate(mItemResId, parent, false);
            } else {
                view = convertView;
            }

            TextView textView = (TextView) view.findViewById(mTextResId);
            if (textView != null) {
                Object[] formatArgs = getItem(position).formatArgs;
                int textId = getItem(position).textResId;
                if (formatArgs != null && formatArgs.length > 0) {
                    textView.setText(String.format(mContext.getString(textId), formatArgs));
                } else {
                    textView.setText(textId);
                }
            }
            return view;
        }

        @Override
        public int getCount() {
            return mItemDataList.size();
        }

        @Override
        public OptionItemData getItem(int position) {
            return mItemDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Offers two options of type 0 and 1 and pre-checks the row at selection; only the second
     * option is formatted with formatArgs. No OK button is added, so tapping a row reports it and
     * closes the dialog.
     */
    public static final AlertDialog showOOFReplyToPicker(final Context context,
                                                         int selection,
                                                         final Object[] formatArgs,
                                                         OnOptionSelectedListener optionListener) {

        List<OptionItemData> itemDatas = new ArrayList<>();
        itemDatas.add(new OptionItemData(R.string.motorola_ooo_reply_to_picker_option1, 0));

        itemDatas.add(new OptionItemData(R.string.motorola_ooo_reply_to_picker_option2, 1, formatArgs));

        return showOptionsDialog(context, R.string.motorola_ooo_reply_to,
                itemDatas, selection, false, false, optionListener);
    }



    /**
     * With addOkAction false, a row tap selects immediately. With it true, a row tap only moves
     * the check mark and the OK button confirms. The Cancel button, when added, has no listener
     * and reports nothing.
     */
    private static final AlertDialog showOptionsDialog(final Context context,
                                                        int title,
                                                        final List<OptionItemData> optionItemList,
                                                        int initialSelection,
                                                        final boolean addOkAction,
                                                        boolean addCancelAction,
                                                        final OnOptionSelectedListener optionsListener) {

        final OptionListAdapter listAdapter = new OptionListAdapter(context,
                android.R.layout.select_dialog_singlechoice, android.R.id.text1, optionItemList);

        final DialogInterface.OnClickListener optionsOnClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int position) {
                        // Row taps arrive with a position at or above 0, and button presses arrive
                        // with a negative constant. When an OK button exists, row taps stop here.
                        if (!addOkAction || position < 0) {
                            int selectedOptionPos = position;
                            // The OK button gives no row index, so the checked row is read from
                            // the list view. For example, after tapping row 1 and pressing OK,
                            // selectedOptionPos becomes 1.
                            if (position == DialogInterface.BUTTON_POSITIVE) {
                                selectedOptionPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                            }

                            // A negative checked position means no row was checked, so nothing is
                            // reported.
                            if (optionsListener != null && selectedOptionPos >= 0) {
                                optionsListener.onOptionSelected(optionItemList.get(selectedOptionPos));
                            }

                            // Without an OK button, the dialog is closed here after a row tap;
                            // with one, closing is left to the dialog's button handling.
                            if (!addOkAction) {
                                dialog.dismiss();
                            }
                        }
                    }
                };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setCancelable(true)
                .setSingleChoiceItems(listAdapter, initialSelection, optionsOnClickListener);
        if (addOkAction) {
            builder.setPositiveButton(android.R.string.ok, optionsOnClickListener);
        }
        if (addCancelAction) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder.show();
    }

    private DialogUtils() {
        // do nothing
    }
}
