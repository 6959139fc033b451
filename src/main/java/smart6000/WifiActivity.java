/*
 * Base activity for screens that need the network. On every resume it keeps the screen on or lets
 * it turn off, following BeeLockManager.keepScreenOn. ensureWifiThen posts an event to handler
 * once a network is connected, first asking the user to turn on Wi-Fi if none is.
 * checkServerConfigured sends the user to SettingsActivity when no server IP is set.
 */
package smart6000;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.WindowManager;

import app.core.BaseActivity;
import app.core.ByteUtils;

import be.dinec.smart6000.R;

public class WifiActivity extends BaseActivity {

	@Override
	protected void onResume() {
		super.onResume();
		if (BeeLockManager.keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Any connected active network counts here, and the event is then sent at once. Otherwise the
	 * event is sent only when the user confirms the dialog and setWifiEnabled returns true.
	 */
	protected void ensureWifiThen(int event) {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo == null || !networkInfo.isConnected()) {
			final Activity activity = this;
			showDialogWithAppTitle(1, getString(R.string.ASK_ACTIVATE_WIFI), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which != AlertDialog.BUTTON_POSITIVE) {
						return;
					}
					WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					if (wifi.setWifiEnabled(true)) {
						final ProgressDialog barProgressDialog = new ProgressDialog(activity);
						barProgressDialog.setTitle(getString(R.string.ACTIVATING_WIFI));
						barProgressDialog.setMessage(getString(R.string.ONE_MOMENT));
						barProgressDialog.setCancelable(false);
						barProgressDialog.setIndeterminate(true);
						barProgressDialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
								// Polls Wi-Fi up to 200 times, 100 ms apart, for about 20 seconds.
								// It then waits another 500 ms and sends the event whether or not
								// Wi-Fi connected.
								for (int n = 0; n < 200; n++) {
									NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
									if (networkInfo != null && networkInfo.isConnected()) {
										break;
									}
									ByteUtils.sleep(100);
								}
								ByteUtils.sleep(500);
								barProgressDialog.dismiss();
								handler.sendEmptyMessage(event);
							}
						}).start();
					}
				}
			});
		} else {
			handler.sendEmptyMessage(event);
		}
	}

	/**
	 * Returns false and shows a dialog when no server IP is set; confirming the dialog opens
	 * SettingsActivity, and the caller is expected to stop.
	 */
	protected boolean checkServerConfigured() {
		if (BeeLockManager.serverIp.isEmpty()) {
			final Activity activity = this;
			showDialogWithAppTitle(1, getString(R.string.SERVER_IP_NOT_CONFIGURED), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					if (which != AlertDialog.BUTTON_POSITIVE) {
						return;
					}
					startActivity(new Intent(activity, SettingsActivity.class));
				}
			});
			return false;
		}
		return true;
	}
}
