package com.motorola.emnuseragent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 *
 * Contains general helper methods: hex formatting, intent action
 * identification and network state checks.
 */
public class EMNUserAgentUtils {

	/**
	 * Cached from the first context passed to either network check, and shared by both checks
	 * afterwards.
	 */
	private static ConnectivityManager mConnectivityManager;

	/**
	 * Transform binary array to hex chars string
	 * @param bytes binary array
	 * @return hex chars string, empty if the array is null or empty
	 */
	public static String toHex(final byte[] bytes) {
		// Null and empty input both give "", never null.
		if (bytes == null || bytes.length == 0)
			return "";
		final StringBuilder result = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF stops sign extension, so byte -1 gives "ff" instead of "ffffffff".
			final  String s = Integer.toHexString(bytes[i] & 0xFF);
			// Pads single digits so every byte takes two characters, e.g. 0x0A gives "0a" and {1,
			// -1} gives "01ff".
			if (s.length() == 1)
				result.append('0');
			result.append(s);
		}
		return result.toString();
	}

	/**
	 * Transform binary to hex chars string
	 * @param value binary
	 * @return hex chars string
	 */
	public static String toHex(final byte value) {
		return toHex(new byte[] { value });
	}

	/**
	* convert an intent to identify which handler should get it
	* @param intentAction the action string to parse
	* @return 0 for WAP push, 1 for connectivity change, 2 for login accounts
	*         changed, -1 otherwise
	*/
	public static int whichIntentAction(final String intentAction) {
		if (intentAction != null) {
			if (Log.isLoggable("EMNUserAgent", Log.DEBUG)) {
				Log.d("EMNUserAgent", "The following intent was received:" + intentAction);
			}
			// Actions are compared ignoring case, and a null action also returns -1.
			if (intentAction.equalsIgnoreCase("android.provider.Telephony.WAP_PUSH_RECEIVED")) {
				return 0;
			} else if (intentAction.equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")) {
				return 1;
			} else if (intentAction.equalsIgnoreCase("android.accounts.LOGIN_ACCOUNTS_CHANGED")) {
				return 2;
			} else {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * This method will evaluate the status of the cellular data connection
	 * @param ctx context used to obtain the connectivity service
	 * @return true if the cellular data connection is active
	 */
	public static boolean isCellularDataNetworkConnected( Context ctx) {
		boolean isCellularDataConnected=false;
		if (mConnectivityManager == null) {
			mConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		NetworkInfo netInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean bUserBackgroundDataOn =mConnectivityManager.getBackgroundDataSetting();
		// Counts as connected only when mobile data is available, the background data setting is
		// on and the detailed state is CONNECTED; anything else returns false.
		if (netInfo != null && netInfo.isAvailable() && bUserBackgroundDataOn) {
			NetworkInfo.DetailedState netInfoDetailed = netInfo.getDetailedState();
			isCellularDataConnected= (netInfoDetailed == NetworkInfo.DetailedState.CONNECTED);
			if(Log.isLoggable("EMNUserAgent", Log.DEBUG)) {
				Log.d("EMNUserAgent", "BG &&  data connected? "+isCellularDataConnected);
			}
		} else {
			if(Log.isLoggable("EMNUserAgent", Log.DEBUG)) {
				Log.d("EMNUserAgent", "Cellular data is Not available.");
			}
		}
		return isCellularDataConnected;
	}

	/**
	 * Returns true only when Wi-Fi network info exists and its detailed state is CONNECTED.
	 */
	public static boolean isWiFiConnected(Context ctx) {
		if (mConnectivityManager == null) {
			mConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		NetworkInfo netInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo != null) {
			NetworkInfo.DetailedState netInfoDetailed = netInfo.getDetailedState();
			if (netInfoDetailed == NetworkInfo.DetailedState.CONNECTED) {
				if(Log.isLoggable("EMNUserAgent", Log.DEBUG)) {
					Log.d("EMNUserAgent", "WiFi is ON and available.");
				}
				return true;
			}
		}
		if(Log.isLoggable("EMNUserAgent", Log.DEBUG)) {
			Log.d("EMNUserAgent", "WiFi is Not available.");
		}
		return false;
	}

}
