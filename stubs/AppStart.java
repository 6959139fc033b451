package stubs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The README's start command: starts the stand-ins (control server, workstation, supervision service) on this machine,
 * points the app's settings at them and opens the app's main screen under Robolectric, the Android host,
 * then prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		final ControlServer server = new ControlServer(6006);
		final Workstation workstation = new Workstation(6011);
		final SupervisionServer supervision = new SupervisionServer(0, false);
		server.start();
		workstation.start();
		supervision.start();
		try {
			RuntimeEnvironment.getApplication().getSharedPreferences("Smart6000", Context.MODE_PRIVATE).edit()
					.putString("ServerIP", "127.0.0.1").putInt("ServerPort", 6006)
					.putString("WorkstationIP", "127.0.0.1").putInt("WorkstationPort", 6011).commit();
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NFC,
					Manifest.permission.VIBRATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
					Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
			final Activity main = Robolectric.buildActivity(Class.forName("smart6000.MainActivity").asSubclass(Activity.class)).setup().get();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			System.out.println("Main screen:");
			print(main.getWindow().getDecorView());
		}
		finally {
			supervision.stop();
			workstation.stop();
			server.stop();
		}
	}

	private static void print(final View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
