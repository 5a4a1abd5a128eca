/*
 * Stand-in for the publisher's own library settings: the network and Play services checks are
 * real; the ad offer's own schedule is not known, so it is always due.
 */
package com.examobile.applib.logic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Settings {

	public static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void showAlertOffline(Activity activity) {
		new AlertDialog.Builder(activity).setMessage("No internet connection.")
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static boolean showAdAlert(Context context) {
		return true;
	}
}
