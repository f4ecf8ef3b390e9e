/*
 * Holds the composer button that reflects the message's signature and encryption settings. Each
 * state setter stores the new value and calls updateSection, which shows the view only when either
 * setting differs from its default. It then picks the button icon for the state pair, from a theme
 * attribute when mIsThemeable is true or from a fixed drawable otherwise. Clicks pass the current
 * states to the registered Callback. onFinishInflate must run before any setter, because it binds
 * the button that updateSection changes.
 */
package com.motorola.email.activity.smime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.motorola.email.utils.ThemeUtils;

public class SmimeServicesView extends LinearLayout implements View.OnClickListener{

    public enum SmimeServices {
        SIGNED, ENCRYPTED
    }
    /**
     * Contract for handling the user click on the composer button
     * which configures the signature and/or encryption of the message.
     *
     */
    public interface Callback  {
        /**
         * @param signatureState Indicates the state of the current signature configuration.
         * @param encryptionState Indicates the state of the current encryption configuration.
         */
        void onSmimeServiceClicked(SmimeSignatureStates signatureState,
                SmimeEncryptionStates encryptionState);
    }

    /**
     * The signature states of the service button.
     */
    public static enum SmimeSignatureStates {
        /**
         * The initial state
         */
        UNSIGNED,
        SIGNED,
        /**
         * The signature could not be applied
         */
        FAILED
     }

    /**
     * The encryption states of the service button.
     */
    public static enum SmimeEncryptionStates {
        /**
         * The message shall not to be encrypted
         */
        UNENCRYPTED,
        /**
         * The message shall be encrypted
         */
        ENCRYPTED,
        /**
         * The certificates could not be applied, please reset its state to
         * {@link SmimeEncryptionStates#UNENCRYPTED} or reload the certificates.
         */
        FAILED
     }

    private ImageButton mEncryptSignButton;
    /**
     * Starts as the no-op callback, and setCallback substitutes it for null, so this field never
     * holds null.
     */
    private Callback mCallback = EmptyCallback.INSTANCE;
    private SmimeSignatureStates mSignatureState;
    private SmimeEncryptionStates mEncryptionState;
    /**
     * Chooses between theme-attribute icons resolved through ThemeUtils and fixed drawables in
     * updateSection.
     */
    private boolean mIsThemeable = true;

    public SmimeServicesView(Context context) {
        super(context);
    }

    public SmimeServicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmimeServicesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mEncryptSignButton = (ImageButton) findViewById(2131755357);
        // setOnClickListener makes the view clickable, so the following setClickable(false) must
        // come after it for the button to start disabled.
        mEncryptSignButton.setOnClickListener(this);
        // Not clickable until enabled through setClickableButton
        mEncryptSignButton.setClickable(false);

        // These defaults are stored without calling updateSection. Visibility and icon stay as
        // inflated until the first setter call.
        mSignatureState = SmimeSignatureStates.UNSIGNED;
        mEncryptionState = SmimeEncryptionStates.UNENCRYPTED;
    }

    /**
     * Sets a listener for the signature/encryption service button click.
     *
     * @param callback Receives the listener to the signature/encryption service button click event.
     */
    public void setCallback(Callback callback) {
        // Passing null resets to the no-op callback rather than storing null.
        mCallback = callback == null ? EmptyCallback.INSTANCE : callback;

    }

    /**
     * Clicks reach onClick only after this is called with true, since the button starts
     * unclickable.
     */
    public void setClickableButton(boolean status) {
        mEncryptSignButton.setClickable(status);
    }

    // ****************************************************************
    // ****** UTILS
    // ****************************************************************
    public void setEncryptionState(SmimeEncryptionStates encryptionState) {
        // Any state change refreshes both visibility and icon. Calling it before inflation
        // finishes would touch an unbound button.
        mEncryptionState = encryptionState;
        updateSection();
    }

    public void setSignatureState(SmimeSignatureStates signatureState) {
        mSignatureState = signatureState;
        updateSection();
    }

    private void updateSection(){
        final Context cx = getContext();
        // Visible when either state is non-default. For example, UNSIGNED with FAILED encryption
        // is visible, while UNSIGNED with UNENCRYPTED is hidden.
        final boolean isSecurityServiceConfigured =
                                    (mEncryptionState != SmimeEncryptionStates.UNENCRYPTED)
                                        |  (mSignatureState != SmimeSignatureStates.UNSIGNED);
        setVisibility(isSecurityServiceConfigured? VISIBLE : GONE);

        // For UNSIGNED with UNENCRYPTED, the default case sets no icon. The view is then gone and
        // keeps whatever image it had.
        if (mSignatureState == SmimeSignatureStates.UNSIGNED) {
            switch (mEncryptionState) {
                case ENCRYPTED:
                    // Themed mode resolves the attribute against the current context's theme;
                    // otherwise the drawable id is used directly.
                    if(mIsThemeable)
                        mEncryptSignButton
                            .setImageResource(ThemeUtils
                            .getResourceId(cx,
                                    2130772012));
                    else
                        mEncryptSignButton
                                .setImageResource(2130837652);
                    break;

                case FAILED:
                    if(mIsThemeable)
                        mEncryptSignButton
                        .setImageResource(ThemeUtils
                        .getResourceId(cx,
                                2130772016));
                    else
                        mEncryptSignButton
                        .setImageResource(2130837660);
                    break;

                default:
                    break;
            }
        }
        else if(mSignatureState == SmimeSignatureStates.SIGNED) {
            switch (mEncryptionState) {
                case ENCRYPTED:
                    if(mIsThemeable)
                        mEncryptSignButton
                        .setImageResource(ThemeUtils
                        .getResourceId(cx,
                                2130772013));
                    else
                        mEncryptSignButton
                            .setImageResource(2130837654);
                    break;

                case FAILED:
                    if(mIsThemeable)
                        mEncryptSignButton
                        .setImageResource(ThemeUtils
                        .getResourceId(cx,
                                2130772014));
                    else
                        mEncryptSignButton
                            .setImageResource(2130837655);
                    break;

                // SIGNED with UNENCRYPTED reaches this default and gets the signing-only icon.
                default:
                    // Just signing
                    if(mIsThemeable)
                        mEncryptSignButton
                        .setImageResource(ThemeUtils
                        .getResourceId(cx,
                                2130772025));
                    else
                        mEncryptSignButton
                            .setImageResource(2130837754);
                    break;
            }
        } else { // Failed signature
            // Reached for FAILED signatures. Both ENCRYPTED and FAILED encryption reuse the same
            // attribute and drawable as SIGNED with FAILED encryption, so those three pairs look
            // identical.
            switch (mEncryptionState) {
                case ENCRYPTED:
                    if(mIsThemeable)
                        mEncryptSignButton
                        .setImageResource(ThemeUtils
                        .getResourceId(cx,
                                2130772014));
                    else
                        mEncryptSignButton
                        .setImageResource(2130837655);
                    break;

                case FAILED:
                    if(mIsThemeable)
                        mEncryptSignButton
                        .setImageResource(ThemeUtils
                        .getResourceId(cx,
                                2130772014));
                    else
                        mEncryptSignButton
                        .setImageResource(2130837655);
                    break;

                // FAILED signature with UNENCRYPTED gets an icon of its own.
                default:
                    // Failed signature without encryption
                    if(mIsThemeable)
                        mEncryptSignButton
                        .setImageResource(ThemeUtils
                        .getResourceId(cx,
                                2130772026));
                    else
                        mEncryptSignButton
                        .setImageResource(2130837755);
                    break;
            }
        }
    }

    /**
     * Notifies the callback with the current signature and encryption states.
     */
    @Override
    public void onClick(View v) {
        // Reports the states as they are at click time, which is whatever the setters last stored.
        if (mCallback != null)
            mCallback.onSmimeServiceClicked(mSignatureState, mEncryptionState);
    }

    public void setThemeMode(boolean themeMode) {
        // Does not call updateSection, so the new mode shows only at the next state change.
        mIsThemeable = themeMode;
    }


    /**
     * Shared stateless instance used whenever no real callback is set, so clicks are silently
     * ignored.
     */
    private static class EmptyCallback implements Callback {
        public static final Callback INSTANCE = new EmptyCallback();

        @Override
        public void onSmimeServiceClicked(SmimeSignatureStates signatureState,
                SmimeEncryptionStates encryptionState) {
            // NOOP;
        }
    }
}
