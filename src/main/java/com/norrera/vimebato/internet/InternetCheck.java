/*
 * Reports whether the device has an active network that is connected, using ConnectivityManager
 * from the context given at construction.
 */
package com.norrera.vimebato.internet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetCheck {
	private Context context;
	public InternetCheck( Context context ) {
		this.context = context;
	}

	public boolean checkInternet()
	{
		boolean isInternet;
		ConnectivityManager cn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nf = cn.getActiveNetworkInfo();

		// No active network returns null, which counts as offline.
		if (nf != null && nf.isConnected() == true) {
			isInternet = true;
		} else {
			isInternet = false;
		}
		return isInternet;
	}
}
