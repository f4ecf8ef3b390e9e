/*
 * Forwards broadcasts to EMNHandleService when the feature flag allows it. It maps the action to
 * an ID and drops connectivity events while neither cellular data nor Wi-Fi is up. It then starts
 * the service with the broadcast's extras and that ID, and the service does the work off this
 * thread.
 */
package com.motorola.emnuseragent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.email.utils.ResourceManager;

public class EMNBroadcastReceiver extends BroadcastReceiver{

	private final String TAG = "EMNUserAgent";
	private Context mContext;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		mContext = context;
		
		if(!isEMNUserAgentEnabled())
		{
			if (Log.isLoggable(TAG, Log.DEBUG))
			{
				Log.d(TAG, "Feature 37964 OMA EMN User Agent is disabled.");
			}
			return;
		}
		
		if(intent == null || intent.getAction() == null)
		{
			return;
		}

		int whichIntentAction = -1;
		Intent serviceIntent = new Intent(mContext, EMNHandleService.class);

		// 0 is a WAP push, 1 a connectivity change and 2 an accounts change; any other value
		// returns without starting the service.
		whichIntentAction = EMNUserAgentUtils.whichIntentAction(intent.getAction());
		
		switch(whichIntentAction)
		{
		case 0: {
			// EMN WAP push
			serviceIntent.putExtras(intent);
		} break;
		case 1: {
			// connectivity tickle
			if(!EMNUserAgentUtils.isCellularDataNetworkConnected(mContext)) {
				if(!EMNUserAgentUtils.isWiFiConnected(mContext)) {
					if (Log.isLoggable(TAG, Log.DEBUG))
					{
						Log.d(TAG, "Network tickle received. GPRS & Wi-fi are OFF.");
					}
					return;
				}
			}
			serviceIntent.putExtras(intent);
		} break;
		// No extras are copied here; the service needs only the action ID to reconcile accounts.
		case 2: {
			// accounts changed
			if (Log.isLoggable(TAG, Log.DEBUG))
			{
				Log.d(TAG, "Accounts list changed.");
			}
		} break;
		default: return;
		}
		
		// The service switches on this extra and treats a missing one as -1.
		serviceIntent.putExtra("whichActionID", whichIntentAction);
		mContext.startService(serviceIntent);
	}
	
	private boolean isEMNUserAgentEnabled()
	{
		return ResourceManager.getInstance(mContext).getVodafoneEMNUserAgentFeatureEnabled();
	}
}
