/*
 * Starts the main activity under Robolectric with its permissions granted, then checks that setup
 * pointed BeeLockManager's static files directory at the activity's own. It also checks that, once
 * posted work has run, the status header begins with the app name followed by the activity's
 * version name.
 */
package smart6000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import be.dinec.smart6000.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsVersionHeader() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NFC, Manifest.permission.VIBRATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.INTERNET);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(BeeLockManager.filesDir);
		assertEquals(activity.getFilesDir(), BeeLockManager.filesDir);
		// Runs the main looper's queued and delayed tasks across seven seconds of simulated time,
		// so posted work that fills the header has run before the header is read.
		ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
		String header = ((TextView) activity.findViewById(R.id.TXT_STATUS)).getText().toString();
		assertTrue(header, header.startsWith("Smart6000 V" + activity.getVersionName()));
	}
}
