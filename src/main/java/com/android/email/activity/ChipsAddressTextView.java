/*
 * Keeps a caller-supplied validator working while optionally adding 189.cn checks on top, by
 * installing a forwarding validator as the real one. The constructor installs the wrapper once and
 * takes the enable flag from the context; afterwards setValidator only swaps the inner validator
 * that the wrapper delegates to.
 */
package com.android.email.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.motorola.email.edit.recipients.MotorolaRecipientEditTextView;
import com.motorola.emailcommon.mail.At189CNAddress;

/**
 * Recipient chips text view whose validator is wrapped so that 189.cn
 * address checks can be applied on top of the one set by callers.
 */
class ChipsAddressTextView extends MotorolaRecipientEditTextView {
    private final ForwardValidator mInternalValidator = new ForwardValidator();

    public ChipsAddressTextView (Context context, AttributeSet attrs) {
        super(context, attrs);

        // Calls super directly because the overridden setValidator would only store the wrapper
        // inside itself.
        super.setValidator(mInternalValidator);
        mInternalValidator.enable189CNDomainChecking(At189CNAddress.is189CNEnabled(context));
    }

    @Override
    public void setValidator(AutoCompleteTextView.Validator newValidator) {
        mInternalValidator.setValidator(newValidator);
    }

    private class ForwardValidator implements AutoCompleteTextView.Validator {

        private AutoCompleteTextView.Validator mValidator = null;
        private boolean mApplyCN189Checks = false;

        @Override
        public CharSequence fixText(CharSequence invalidText) {
            // Ignores the inner validator's fixText; with checks on, text accepted as a valid
            // number becomes an email address, anything else returns unchanged.
            return mApplyCN189Checks && At189CNAddress.isValidNumber(invalidText.toString())
                    ? At189CNAddress.turnValidNumberIntoEmailAddress(invalidText.toString())
                    : invalidText;
        }

        @Override
        public boolean isValid(CharSequence text) {
            // A missing inner validator counts as valid.
            boolean ret = mValidator != null ? mValidator.isValid(text) : true;
            // The 189.cn rule only narrows an already valid result, and only for text with the 189
            // domain.
            return mApplyCN189Checks && ret && At189CNAddress.has189Domain(text.toString())
                    ? At189CNAddress.isValidAddress(text.toString())
                    : ret;
        }

        public void enable189CNDomainChecking(boolean enable) {
            mApplyCN189Checks = enable;
        }

        public void setValidator(AutoCompleteTextView.Validator newValidator) {
            mValidator = newValidator;
        }
    }
}
