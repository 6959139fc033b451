/*
 * Runs the control-server jobs and admin mode end to end under Robolectric. A ControlServer stub
 * is started on local ports when a test needs it and stopped after each test, while the main
 * activity built in setup launches the settings, download, badge, events and admin flows.
 * Background work is awaited by waitFor, which alternates TestSupport.idle with short sleeps until
 * a condition holds or 15 seconds pass. Settings land in BeeLockManager's static fields, which
 * tests read directly and sometimes overwrite, such as the server port or installation id, before
 * starting a job.
 */
package smart6000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import app.core.ByteUtils;
import be.dinec.smart6000.R;
import stubs.ControlServer;

/** The jobs that talk to the control server, and admin mode, each started as the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	/**
	 * Null until startServer succeeds; stopServer checks for null, so tests without a server skip
	 * the stop.
	 */
	private ControlServer server;
	private MainActivity main;

	@Before
	public void phone() {
		TestSupport.phone();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/** Starts the control-server stand-in on 6006/6021, waiting while another test holds the ports. */
	private void startServer() throws Exception {
		// Retries every 500 ms for up to 60 seconds, but only while the failure is caused by a
		// port already being bound.
		for (long end = System.currentTimeMillis() + 60000;; Thread.sleep(500)) {
			server = new ControlServer(6006);
			try {
				server.start();
				return;
			}
			catch (final Exception e) {
				// The half-started server is stopped and cleared before the next try, so
				// stopServer never acts on it.
				server.stop();
				server = null;
				Throwable t = e;
				while (t != null && !(t instanceof BindException))
					t = t.getCause();
				// A failure with no BindException anywhere in its cause chain, or one after the
				// deadline, is rethrown at once.
				if (t == null || System.currentTimeMillis() > end)
					throw e;
			}
		}
	}

	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// The condition is checked before each idle, so a condition that is already true returns
		// at once; otherwise the wait fails with the given label after 15 seconds of wall time.
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			TestSupport.idle(100);
		}
	}

	/** A UDP port nothing listens on. */
	private static int deadPort() throws Exception {
		// Binds a UDP socket on a port the system hands out, then closes it on return, so the port
		// number it gives is one that was just released.
		try (DatagramSocket socket = new DatagramSocket()) {
			return socket.getLocalPort();
		}
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		final Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		assertNotNull(type.getSimpleName() + " not started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String toast() {
		// Returns null when no toast has been shown, so waitFor conditions can compare with equals
		// without a null check.
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text)).getText().toString();
	}

	private SettingsActivity openSettings() {
		// Picks the SETTINGS item of the main screen's options menu, then builds the settings
		// screen from the intent it started.
		Shadows.shadowOf(main).clickMenuItem(R.id.SETTINGS);
		return next(main, SettingsActivity.class);
	}

	@Test
	public void settingsSavedAreReadBackOnRestart() {
		final SettingsActivity settings = openSettings();
		type(settings, R.id.SERVER_PORT, "7006");
		type(settings, R.id.ED_WORKSTATION_IP, "");
		type(settings, R.id.ED_WORKSTATION_PORT, "7011");
		type(settings, R.id.ED_EVENTS_TO_KEEP, "250");
		// The click on AUTO_SEND_BADGE is expected to leave that option on after saving.
		settings.findViewById(R.id.AUTO_SEND_BADGE).performClick();
		settings.OnSave(null);
		assertTrue(settings.isFinishing());

		// A second main activity is built to show that the saved values are read back into
		// BeeLockManager's statics on startup; the server IP field was left untouched.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("127.0.0.1", BeeLockManager.serverIp);
		assertEquals("", BeeLockManager.workstationIp);
		assertEquals(7006, BeeLockManager.serverPort);
		assertEquals(7011, BeeLockManager.workstationPort);
		assertEquals(250, BeeLockManager.nbEventsToKeep);
		assertTrue(BeeLockManager.autoSendBadge);
		assertEquals("7006", text(openSettings(), R.id.SERVER_PORT));
	}

	@Test
	public void settingsRefuseBadValuesWithTheFieldFocused() {
		final SettingsActivity settings = openSettings();
		// Each pair is a field and a value it must refuse: an octet of 256, server port 1023, an
		// address with three parts, workstation port 80 and an events count of 9.
		final Object[][] cases = { { R.id.SERVER_IP, "127.0.0.256" }, { R.id.SERVER_PORT, "1023" },
				{ R.id.ED_WORKSTATION_IP, "127.0.1" }, { R.id.ED_WORKSTATION_PORT, "80" }, { R.id.ED_EVENTS_TO_KEEP, "9" } };
		for (final Object[] bad : cases) {
			final int field = (Integer) bad[0];
			// The field's current valid text is typed back after each case, so only one field is
			// bad at a time.
			final String good = text(settings, field);
			type(settings, field, (String) bad[1]);
			settings.OnSave(null);
			assertFalse(settings.isFinishing());
			assertTrue(bad[1] + " not focused", settings.findViewById(field).isFocused());
			type(settings, field, good);
		}
		// None of the refused saves may have changed the stored server port.
		assertEquals(6006, BeeLockManager.serverPort);
		settings.OnSave(null);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void connectionTestSaysNoAnswerWhenNothingListensAndOkWithServerUp() throws Exception {
		startServer();
		BeeLockManager.uniqueInstId = 0; // the phone does not know its installation yet
		final SettingsActivity settings = openSettings();
		// A port that nothing listens on should give the no-answer toast; the answer comes after
		// background work, so it is awaited.
		type(settings, R.id.SERVER_PORT, Integer.toString(deadPort()));
		settings.findViewById(R.id.BUT_TEST_IP).performClick();
		waitFor("no answer", () -> settings.getString(R.string.NO_ANSWER_FROM_6000).equals(toast()));

		type(settings, R.id.SERVER_PORT, "6006");
		settings.findViewById(R.id.BUT_TEST_IP).performClick();
		waitFor("OK", () -> "OK".equals(toast()));
		settings.OnSave(null);
		// The installation id the server reported is only expected once OnSave has run.
		assertEquals(TestSupport.INSTALLATION, BeeLockManager.uniqueInstId);
	}

	@Test
	public void downloadLoadsInstallationAndEnablesLocks() throws Exception {
		startServer();
		// The lock group starts disabled; tapping the status image starts the download, and the
		// status text switching to the success message marks its end.
		assertFalse(main.findViewById(R.id.GRP_BEELOCK).isEnabled());
		main.findViewById(R.id.IMG_STATUS).performClick();
		waitFor("success text", () -> text(main, R.id.TXT_STATUS).equals(main.getString(R.string.FILES_SUCCESS_DOWNLOADED)));
		// Every file the stub server holds must arrive byte for byte in the app's files directory.
		for (final String name : server.getFilesDir().list())
			assertArrayEquals(name, Files.readAllBytes(new File(server.getFilesDir(), name).toPath()),
					Files.readAllBytes(new File(main.getFilesDir(), name).toPath()));
		assertTrue(main.findViewById(R.id.GRP_BEELOCK).isEnabled());
		assertEquals("Main entrance", BeeLockManager.getBeeLockLabel((short) 101));
		// After the success message, the status text moves on to the last-synchronisation text.
		waitFor("last sync", () -> text(main, R.id.TXT_STATUS).startsWith(main.getString(R.string.LAST_SYNCHRO)));
	}

	private BadgeActivity showBadge(long code) throws InterruptedException {
		// Starts the badge screen directly with Code and Type extras, then waits until WAIT is
		// hidden, which the test takes as the server's record having arrived.
		final BadgeActivity badge = Robolectric.buildActivity(BadgeActivity.class,
				new Intent(main, BadgeActivity.class).putExtra("Code", code).putExtra("Type", "MIFARE (UID)")).setup().get();
		waitFor("server record", () -> badge.findViewById(R.id.WAIT).getVisibility() == View.GONE);
		// An extra idle lets work posted after WAIT is hidden run before the test checks that the
		// error text is still hidden.
		TestSupport.idle(100);
		assertEquals(View.GONE, badge.findViewById(R.id.TXT_ERROR).getVisibility());
		return badge;
	}

	@Test
	public void badgeRecordShowsServerRecordAndPhoto() throws Exception {
		startServer();
		TestSupport.install();
		final TimeZone zone = TimeZone.getDefault();
		// UTC makes the validity dates format the same on any machine; the zone is restored in
		// finally so later tests are unaffected.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			BadgeActivity badge = showBadge(0x04A1B2C3D4E5F6L);
			assertEquals("Alice Martin", text(badge, R.id.TXT_USER_NAME));
			assertEquals("User : 12", text(badge, R.id.TXT_USER_NB));
			assertEquals(badge.getString(R.string.BADGE_VALID), text(badge, R.id.TXT_USER_INFO));
			// Validity is shown as start and end in day, month, year and hour:minute form, joined
			// by "  >  ".
			assertEquals("01 Jan 2024 00:00  >  31 Dec 2059 23:59", text(badge, R.id.TXT_VALIDITY));
			assertEquals("Staff", text(badge, R.id.TXT_MAIN_CATEG));
			assertEquals("Offices", text(badge, R.id.TXT_BEELOCK_CATEG));
			final BitmapDrawable photo = (BitmapDrawable) ((ImageView) badge.findViewById(R.id.IMG_PHOTO)).getDrawable();
			// The photo must be shown as a 32 by 40 bitmap.
			assertEquals(32, photo.getBitmap().getWidth());
			assertEquals(40, photo.getBitmap().getHeight());

			// A badge that is unknown both to the server and to the installation shows the unknown
			// label and the not-in-installation info, and hides the server info block.
			badge = showBadge(0x04000000000BEEFL);
			assertEquals(badge.getString(R.string.UNKNOWN_BADGE), text(badge, R.id.TXT_USER_NAME));
			assertEquals(badge.getString(R.string.BADGE_NOT_IN_INSTALL), text(badge, R.id.TXT_USER_INFO));
			assertEquals(View.GONE, badge.findViewById(R.id.LAYOUT_INFO_6000).getVisibility());
		}
		finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void badgeRecordShowsAlwaysExpiredAndDisabled() throws Exception {
		startServer();
		BadgeActivity badge = showBadge(0x04112233445566L);
		assertEquals("Bob Leroy", text(badge, R.id.TXT_USER_NAME));
		// This badge expects the ALWAYS text for its validity and NONE for its lock category.
		assertEquals(badge.getString(R.string.ALWAYS), text(badge, R.id.TXT_VALIDITY));
		assertEquals(badge.getString(R.string.BADGE_VALID), text(badge, R.id.TXT_USER_INFO));
		assertEquals(badge.getString(R.string.NONE), text(badge, R.id.TXT_BEELOCK_CATEG));
		badge = showBadge(0x0477665544332211L);
		assertEquals(badge.getString(R.string.OUT_OF_VALIDITY_PERIOD), text(badge, R.id.TXT_USER_INFO));
		badge = showBadge(0x04C0FFEE000001L);
		assertEquals(badge.getString(R.string.BADGE_DISABLED), text(badge, R.id.TXT_USER_INFO));
	}

	/** BLnnnn.ev0 as ReadTask appends a lock's events: 10-byte EventRecords, date @0, raw/count @4, code @8. */
	private static byte[] writeEvents(short beeLock, int n) throws Exception {
		// Record i gets 0x3000000 + i at offset 0, bit 14 plus i at offset 4, and code 500 + i at
		// offset 8; for n = 25 the last code is 524.
		final ByteBuffer b = ByteUtils.allocate(10 * n);
		for (int i = 0; i < n; i++)
			b.putInt(10 * i, 0x3000000 + i).putInt(10 * i + 4, (1 << 14) | i).putShort(10 * i + 8, (short) (500 + i));
		// Writes the lock's .ev0 file in full, so a second call replaces what the first wrote.
		Files.write(BeeLockManager.getBeeLockFile(beeLock, ".ev0").toPath(), b.array());
		// Reading back the last record with EventRecord.parse checks this layout against the app's
		// own parser.
		assertEquals(500 + n - 1, EventRecord.parse(b.array(), 10 * (n - 1)).getCode());
		return b.array();
	}

	private static String row(EventsOfAllActivity screen) {
		final ListView list = screen.findViewById(R.id.LIST_EVENTS);
		// Renders the first list row through the adapter and reads its description text.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.TXT_EV_DESC)).getText().toString();
	}

	@Test
	public void eventsUploadSendsPendingEventsAndMovesThem() throws Exception {
		startServer();
		TestSupport.install();
		final byte[] sent = writeEvents((short) 101, 2);
		// The first two events move to .ev1 as already sent, then 25 new ones go to .ev0, so the
		// summary counts 27 events with 25 not sent.
		assertTrue(BeeLockManager.getBeeLockFile((short) 101, ".ev0").renameTo(BeeLockManager.getBeeLockFile((short) 101, ".ev1")));
		final byte[] events = writeEvents((short) 101, 25);
		final EventsOfAllActivity screen = Robolectric.buildActivity(EventsOfAllActivity.class,
				new Intent(main, EventsOfAllActivity.class)).setup().get();
		assertTrue(row(screen), row(screen).contains("27 events (25 not sent)"));

		Shadows.shadowOf(screen).clickMenuItem(R.id.UPLOAD_ALL);
		// Waits until the server holds all 25 events and the screen has refreshed its count.
		waitFor("25 events sent", () -> server.getEvents().size() == 25 && row(screen).contains("(0 not sent)"));
		for (int i = 0; i < 25; i++)
			assertArrayEquals(Arrays.copyOfRange(events, 10 * i, 10 * i + 8), server.getEvents().get(i));
		// After the upload, .ev0 is gone and its bytes are appended to .ev1 after the 20 bytes of
		// the two earlier events.
		assertFalse(BeeLockManager.getBeeLockFile((short) 101, ".ev0").exists());
		final byte[] ev1 = Files.readAllBytes(BeeLockManager.getBeeLockFile((short) 101, ".ev1").toPath());
		assertArrayEquals(sent, Arrays.copyOf(ev1, 20));
		assertArrayEquals(events, Arrays.copyOfRange(ev1, 20, ev1.length));
		assertTrue(row(screen), row(screen).contains("27 events (0 not sent)"));
	}

	@Test
	public void eventsUploadWithoutServerKeepsEventsPending() throws Exception {
		TestSupport.install();
		final byte[] events = writeEvents((short) 102, 3);
		final EventsOfAllActivity screen = Robolectric.buildActivity(EventsOfAllActivity.class,
				new Intent(main, EventsOfAllActivity.class)).setup().get();
		// The dead port is set in BeeLockManager after the screen is built, so the upload finds
		// nothing listening.
		BeeLockManager.serverPort = deadPort();
		Shadows.shadowOf(screen).clickMenuItem(R.id.UPLOAD_ALL);
		// The expected toast is the sending-error text directly followed by the no-answer text.
		final String error = screen.getString(R.string.ERROR_WHILE_SENDIND) + screen.getString(R.string.NO_ANSWER_FROM_6000);
		waitFor("error", () -> error.equals(toast()));
		// A failed upload leaves .ev0 unchanged and creates no .ev1.
		assertArrayEquals(events, Files.readAllBytes(BeeLockManager.getBeeLockFile((short) 102, ".ev0").toPath()));
		assertFalse(BeeLockManager.getBeeLockFile((short) 102, ".ev1").exists());
		assertTrue(row(screen), row(screen).contains("3 events (3 not sent)"));
	}

	/** Long press on the header, type the code, OK. */
	private void enterAdminCode(String code) {
		main.findViewById(R.id.TXT_STATUS).performLongClick();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no verification dialog", dialog);
		((EditText) Shadows.shadowOf(dialog).getView()).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(100);
	}

	@Test
	public void adminModeAfterSevenTapsAndTheRightCode() throws Exception {
		final List<ShadowMediaPlayer> sounds = new ArrayList<>();
		// Each MediaPlayer gets empty media info, so ShadowMediaPlayer accepts its data source,
		// and each player's shadow is collected so the test can check which sound played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		// Six taps on the header show no toast; the seventh shows appUid with grouping separators,
		// for example 1234567 as 1,234,567 in an English locale.
		for (int i = 0; i < 6; i++)
			main.findViewById(R.id.TXT_STATUS).performClick();
		assertEquals(null, toast());
		main.findViewById(R.id.TXT_STATUS).performClick();
		assertEquals(String.format("%,d", BeeLockManager.appUid), toast());

		// The accepted code is appUid XORed with 0x3481296C; code + 1 is therefore wrong, and it
		// must play the fail sound and write no Admin.txt.
		final long code = BeeLockManager.appUid ^ 0x3481296C;
		sounds.clear();
		enterAdminCode(Long.toString(code + 1));
		assertEquals(1, sounds.size());
		assertEquals(R.raw.fail, sounds.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
		final File admin = new File(main.getFilesDir(), "Admin.txt");
		assertFalse(admin.exists());

		enterAdminCode(Long.toString(code));
		// The right code is stored as decimal text in Admin.txt, and the header then shows the
		// admin and release marker.
		assertEquals(Long.toString(code), new String(Files.readAllBytes(admin.toPath())));
		waitFor("ADMIN header", () -> text(main, R.id.TXT_STATUS).contains("[ ADMIN / RELEASE ]"));
	}
}
