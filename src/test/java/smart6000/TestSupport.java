package smart6000;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import stubs.ControlServer;

/** What the tests set up as a user's phone would have it: permissions granted, NFC on, settings at this machine. */
final class TestSupport {

	private TestSupport() {
	}

	static void phone() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NFC,
				Manifest.permission.VIBRATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		RuntimeEnvironment.getApplication().getSharedPreferences("Smart6000", Context.MODE_PRIVATE).edit()
				.putString("ServerIP", "127.0.0.1").putInt("ServerPort", 6006)
				.putString("WorkstationIP", "127.0.0.1").putInt("WorkstationPort", 6011)
				.putInt("UniqueInstID", INSTALLATION).commit();
	}

	/** The installation id of the control-server stand-in's site.properties. */
	static final int INSTALLATION = 0x2C41A7E5;

	/** Puts the installation files the control server makes for this phone where a download leaves them, and loads them. */
	static void install() throws Exception {
		final ControlServer server = new ControlServer(0);
		server.generate(BeeLockManager.appUid, BeeLockManager.uniqueInstId);
		for (final File file : server.getFilesDir().listFiles())
			Files.copy(file.toPath(), new File(BeeLockManager.filesDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		BeeLockManager.applyPendingChanges(false);
	}

	/** Hands a tag to the activity in front, as the NFC foreground dispatch does. */
	static void tap(ActivityController<? extends Activity> controller, Tag tag) {
		controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		idle(100);
	}

	/** Lets the main looper run for the given time, and background tasks finish. */
	static void idle(int ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}
}
