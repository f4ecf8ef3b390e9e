package com.android.emailcommon.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

/**
 * Started for a result (action com.android.emailcommon.REQUEST_CERT): lets the user pick a client
 * certificate from the KeyChain and returns its alias in the extra "CertificateRequestor.alias".
 */
public class CertificateRequestor extends Activity implements KeyChainAliasCallback {
    public static final String RESULT_ALIAS = "CertificateRequestor.alias";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyChain.choosePrivateKeyAlias(this, this, null, null, null, -1, null);
    }

    public void alias(String alias) {
        if (alias == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_ALIAS, alias));
        }
        finish();
    }
}
