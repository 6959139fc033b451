/*
 * Exercises the lock screens under Robolectric with simulated locks. A LockStub is read either as
 * a tapped tag or, through a LockDriver bound to BlkService, as a lock laid on the phone. lockMain
 * opens the installation's lock main screen, next builds each screen another one starts, and byTag
 * or laid reach a lock's status screen, from which updates, resets, counters and event reads are
 * driven. Results are checked both on screen and in what the stub lock or the event files hold
 * afterwards. BeeLockManager and BlkService keep static state, which setUp resets, and tearDown
 * lifts a laid lock.
 */
package smart6000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.ByteUtils;
import be.dinec.smart6000.R;
import stubs.LockDriver;
import stubs.LockStub;
import stubs.ShadowIsoDep;

/** The lock jobs, with a lock read as a tag (LockStub) or laid on the phone (LockDriver). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowIsoDep.class)
public class LockJobsTest {
	/**
	 * Tag id for the first lock of a test; a second lock on the same screen uses another id, and
	 * ShadowIsoDep.remove(UID) takes this tag away.
	 */
	private static final byte[] UID = { 4, 0x42, 0x4C, 0x4B, 1, 2, 3 };
	/**
	 * Set by lay, so only tests that lay a lock have one to lift.
	 */
	private LockDriver driver;

	@Before
	public void setUp() {
		// The channel, transfer code and pending command are static, so a transfer left by one
		// test must not reach the next.
		BeeLockManager.channel = null;
		BlkService.transferCode = BlkService.pendingCommand = 0;
		TestSupport.phone();
	}

	@After
	public void tearDown() throws Exception {
		if (driver != null)
			driver.lift();
	}

	/** The main screen with the installation loaded, then its lock button: the lock main screen. */
	private ActivityController<BeeLockMainActivity> lockMain() throws Exception {
		// The installation is loaded after the main screen is built and before its lock button is
		// pressed.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.install();
		main.get().OnClickBeeLock(null);
		return next(main, BeeLockMainActivity.class);
	}

	/** The screen the activity in front started, now in front. */
	private static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> type) {
		// Takes the started intent off the queue, checks its class, pauses the old screen as the
		// phone would, and builds the new screen from the intent.
		Intent intent = Shadows.shadowOf(from.get()).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		from.pause();
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Lock `id` of the installation (another id: an unassigned lock): its configuration and time zone, its boot and firmware those of the phone. */
	private static LockStub ourLock(int type, int id) {
		// Serial 10000 + id, so lock 101 shows SN 10101.
		LockStub lock = new LockStub(type, 10000 + id);
		// An id the installation lacks gives null and leaves the stub's own configuration, which
		// the status screen shows as not assigned.
		RecordPair pair = BeeLockManager.getBeeLock((short) id);
		if (pair != null) {
			lock.configuration = pair.first.copyRecord();
			lock.timeZone = pair.second.copyRecord();
		}
		boolean contact = type == LockStub.CONTACT;
		// Boot and application images are the ones the phone holds for the lock's type, so such a
		// lock's firmware matches the phone's.
		lock.install(LockStub.BOOT, (contact ? BeeLockManager.bootContactStore : BeeLockManager.bootBeeLockStore).data);
		lock.install(LockStub.APPLICATION, (contact ? BeeLockManager.beeLockContactStore : BeeLockManager.beeLockStore).data);
		lock.batteryLevel = 1;
		return lock;
	}

	/** The status screen of a lock tapped on the lock main screen. */
	private static ActivityController<BeeLockStatusActivity> byTag(ActivityController<BeeLockMainActivity> c, LockStub lock) {
		TestSupport.tap(c, lock.tag(UID));
		return next(c, BeeLockStatusActivity.class);
	}

	/** The status screen of a lock laid on the phone at the lock main screen. */
	private ActivityController<BeeLockStatusActivity> laid(ActivityController<BeeLockMainActivity> c, LockStub lock) {
		lay(lock);
		// A laid lock talks through the service on other threads, so the status screen starts only
		// once the first message has gone through.
		await("Msg 1", () -> Shadows.shadowOf(c.get()).peekNextStartedActivity() != null);
		return next(c, BeeLockStatusActivity.class);
	}

	private void lay(LockStub lock) {
		driver = new LockDriver(Robolectric.setupService(BlkService.class), lock);
		driver.lay();
	}

	/**
	 * Runs the main looper while waiting, for results that screens post to it.
	 */
	private static void await(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			TestSupport.idle(50);
			ByteUtils.sleep(20);
		}
	}

	/** Waits for the lock laid on the phone, the main looper left alone. */
	private static void waitFor(String what, BooleanSupplier done) {
		// Callers follow with TestSupport.idle, so the screen shows what the lock answered.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			ByteUtils.sleep(10);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Update now, and the text the button shows afterwards. */
	private static String updateNow(BeeLockStatusActivity s) {
		// Update now shows a dialog while it transfers; the dialog closing marks the end, and the
		// button text then tells the outcome.
		s.OnClickUpdateNow(null);
		await("the update", () -> !ShadowAlertDialog.getLatestDialog().isShowing());
		return text(s, R.id.UPDATE_NOW);
	}

	/** Answers the dialog in front with its positive button. */
	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(10);
	}

	/** Long press on the configuration row, yes to the reset, this PIN. */
	private static void resetWithPin(BeeLockStatusActivity s, String pin) {
		// The long press asks whether to reset; the second dialog's view is an EditText for the
		// PIN.
		s.findViewById(R.id.CONFIG_TXT).performLongClick();
		yes();
		((EditText) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(pin);
		yes();
	}

	@Test
	public void lockMainShowsSiteAndOpensStatusForTagAndLaidLock() throws Exception {
		ActivityController<BeeLockMainActivity> c = lockMain();
		BeeLockMainActivity m = c.get();
		// Site, lock and group counts and firmware versions all come from the installation that
		// TestSupport.install loaded.
		assertEquals("BeeLock - Site 17 - 001267", text(m, R.id.TXT_SITE));
		assertEquals("3 BeeLock, 2 groups", text(m, R.id.TXT_BEELOCK));
		assertEquals("BeeLock: 1.05 / 3.12\nContact: 1.04 / 2.10\nVespa: 1.01 / 1.50", text(m, R.id.TXT_FIRMWARE));

		LockStub lock = ourLock(LockStub.BEELOCK, 101);
		// The same lock reaches the status screen both ways: tapped as a tag, then laid through
		// the service.
		TestSupport.tap(c, lock.tag(UID));
		assertEquals(BeeLockStatusActivity.class.getName(), Shadows.shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		lay(lock);
		await("Msg 1", () -> Shadows.shadowOf(m).peekNextStartedActivity() != null);
		assertEquals(BeeLockStatusActivity.class.getName(), Shadows.shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void statusShowsTheLocksRows() throws Exception {
		ActivityController<BeeLockMainActivity> c = lockMain();
		LockStub lock = ourLock(LockStub.BEELOCK, 101);
		// 3725 s ahead of the phone is 3600 + 120 + 5, shown as 1 h 2 min fast, with the seconds
		// dropped.
		lock.setClock(ByteUtils.getTimeSeconds() + 3725);
		// Firmware 300 shows as 3.00 against the phone's 3.12.
		lock.appVersion = 300;
		// Flipping one bit and redoing the CRC keeps the time zone record valid but different from
		// the installation's, so an update is offered.
		lock.timeZone[0] ^= 1;	// another time zone
		LockStub.withCrc(lock.timeZone);
		ActivityController<BeeLockStatusActivity> sc = byTag(c, lock);
		BeeLockStatusActivity s = sc.get();
		assertEquals("BeeLock SN: 10101", text(s, R.id.BEELOCK_SN));
		assertEquals("BeeLock clock 1 h 2 min fast", text(s, R.id.CLOCK_TXT));
		assertEquals("Boot version\n1.05", text(s, R.id.BOOT_TXT));
		assertEquals("Firmware version\n3.00 ==> 3.12", text(s, R.id.APP_TXT));
		assertEquals("BeeLock\nMain entrance\nGroup: Ground floor", text(s, R.id.CONFIG_TXT));
		assertEquals("Battery\nOK (3.40V)", text(s, R.id.BATTERY_TXT));
		assertEquals(s.getString(R.string.CLICK_TO_UPDATE), text(s, R.id.UPDATE_NOW));

		// another lock, up to date, read on the same screen: nothing of the first stays pending
		TestSupport.tap(sc, ourLock(LockStub.BEELOCK, 102).tag(new byte[] { 4, 9, 9, 9, 9, 9, 9 }));
		assertEquals("BeeLock SN: 10102", text(s, R.id.BEELOCK_SN));
		assertEquals(s.getString(R.string.BEELOCK_IS_UP_TO_DATE), text(s, R.id.UPDATE_NOW));
	}

	@Test
	public void updateNowDirect() throws Exception {
		ActivityController<BeeLockMainActivity> c = lockMain();
		// Built without ourLock: no installation time zone, a clock 100 s behind, and boot 100 and
		// firmware 200 older than the phone's images, so update now must send all of them, relay
		// firmware included.
		LockStub lock = new LockStub(LockStub.CONTACT, 23456);
		lock.configuration = BeeLockManager.getBeeLock((short) 102).first.copyRecord();
		lock.setClock(ByteUtils.getTimeSeconds() - 100);
		lock.bootVersion = 100;
		lock.appVersion = 200;
		BeeLockStatusActivity s = byTag(c, lock).get();
		assertEquals(s.getString(R.string.BEELOCK_IS_UP_TO_DATE), updateNow(s));
		// LAST_MODIFIED shows the configuration's age, a matter of seconds once just sent.
		assertTrue(text(s, R.id.LAST_MODIFIED).contains("second"));	// the configuration's time: just sent
		assertHolds(lock, 102);
		assertContactImages(lock);
	}

	@Test
	public void updateNowThroughTheService() throws Exception {
		ActivityController<BeeLockMainActivity> c = lockMain();
		LockStub lock = ourLock(LockStub.CONTACT, 102);
		// Byte 45 changed with the CRC redone gives a valid configuration that differs from the
		// installation's.
		lock.configuration[45] = 1;	// another mode
		LockStub.withCrc(lock.configuration);
		// withCrc returns the array it fills, so a fresh 98-byte record is made valid here,
		// changed, then made valid again.
		lock.timeZone = LockStub.withCrc(new byte[98]);
		lock.timeZone[0] = 1;
		LockStub.withCrc(lock.timeZone);
		lock.bootVersion = 100;
		lock.appVersion = 200;
		// The same update as updateNowDirect, but with the lock laid and driven through the
		// service.
		BeeLockStatusActivity s = laid(c, lock).get();
		assertEquals(s.getString(R.string.BEELOCK_IS_UP_TO_DATE), updateNow(s));
		assertHolds(lock, 102);
		assertContactImages(lock);
	}

	private static void assertContactImages(LockStub lock) {
		assertArrayEquals(BeeLockManager.bootContactStore.data, lock.images.get(LockStub.BOOT));
		assertArrayEquals(BeeLockManager.beeLockContactStore.data, lock.images.get(LockStub.APPLICATION));
		assertArrayEquals(BeeLockManager.relayFirmware.data, lock.images.get(LockStub.RELAY));
	}

	/** The lock holds the installation's configuration and time zone for lock `id`, and the phone's time. */
	private static void assertHolds(LockStub lock, int id) {
		RecordPair pair = BeeLockManager.getBeeLock((short) id);
		// The configuration must compare equal to the installation's, the time zone must match
		// byte for byte, and the clock may be off by one second.
		assertEquals(0, ApplicationRecord.read(lock.configuration, 0).compareTo(pair.first));
		assertArrayEquals(pair.second.copyRecord(), lock.timeZone);
		assertTrue(Math.abs(lock.clock() - ByteUtils.getTimeSeconds()) <= 1);
	}

	@Test
	public void assignAnUnassignedLock() throws Exception {
		ActivityController<BeeLockMainActivity> c = lockMain();
		// Id 0 is not in the installation, so the lock shows as not assigned.
		LockStub lock = ourLock(LockStub.BEELOCK, 0);
		ActivityController<BeeLockStatusActivity> sc = byTag(c, lock);
		BeeLockStatusActivity s = sc.get();
		assertEquals(s.getString(R.string.NOT_YET_ASSIGNED), text(s, R.id.CONFIG_TXT));
		assertEquals(s.getString(R.string.NOT_YET_CONFIGURED), text(s, R.id.UPDATE_NOW));
		s.OnClickBeeLock(null);
		// The request is kept so the picker's result can be handed back by hand: the two screens
		// are built apart.
		Intent request = Shadows.shadowOf(s).peekNextStartedActivityForResult().intent;
		SelectGroupAndBeeLock g = next(sc, SelectGroupAndBeeLock.class).get();
		((Spinner) g.findViewById(R.id.SPIN_GROUPS)).setSelection(2);	// Offices
		// Each selection is idled, so the screen handles it before the next one.
		TestSupport.idle(100);
		((Spinner) g.findViewById(R.id.SPIN_BEELOCKS)).setSelection(2);	// Archive, lock 103
		TestSupport.idle(100);
		g.findViewById(R.id.OK).performClick();
		Shadows.shadowOf(s).receiveResult(request, Shadows.shadowOf(g).getResultCode(), Shadows.shadowOf(g).getResultIntent());
		// Resuming the status screen makes it show the chosen lock.
		sc.resume();
		assertEquals("BeeLock\nArchive\nGroup: Offices", text(s, R.id.CONFIG_TXT));
		assertEquals(s.getString(R.string.BEELOCK_IS_UP_TO_DATE), updateNow(s));
		assertHolds(lock, 103);
	}

	@Test
	public void resetAForeignLockWithItsPinAndOurLock() throws Exception {
		ActivityController<BeeLockMainActivity> c = lockMain();
		LockStub lock = ourLock(LockStub.BEELOCK, 101), own = ourLock(LockStub.BEELOCK, 102);
		// Bytes 6 and 7 of key A, which starts at offset 12, are changed, making the lock foreign;
		// the PIN is these two bytes in hex.
		lock.configuration[12 + 6] = 0x3C;	// key A of another installation, PIN 3C5A
		lock.configuration[12 + 7] = 0x5A;
		LockStub.withCrc(lock.configuration);
		ActivityController<BeeLockStatusActivity> sc = byTag(c, lock);
		BeeLockStatusActivity s = sc.get();
		assertEquals(s.getString(R.string.NOT_OF_THIS_INSTALL), text(s, R.id.CONFIG_TXT));
		assertEquals(s.getString(R.string.UPDATE_PROHIBITED), text(s, R.id.UPDATE_NOW));
		// A wrong PIN leaves the lock foreign; the right one, given in lower case, is accepted and
		// marks the lock for reinitialisation.
		resetWithPin(s, "1234");
		assertEquals(s.getString(R.string.NOT_OF_THIS_INSTALL), text(s, R.id.CONFIG_TXT));
		resetWithPin(s, "3c5a");
		assertEquals(s.getString(R.string.BEELOCK_WILL_BE_REINITIALIZED), text(s, R.id.CONFIG_TXT));
		// After the update, the lock holds group and lock id -1 and a key A equal to a fresh
		// 16-byte array.
		assertEquals(s.getString(R.string.NOT_YET_CONFIGURED), updateNow(s));
		assertEquals(s.getString(R.string.NOT_YET_ASSIGNED), text(s, R.id.CONFIG_TXT));
		ApplicationRecord config = ApplicationRecord.read(lock.configuration, 0);
		assertEquals(-1, config.getGroupId());
		assertEquals(-1, config.getBeeLockId());
		assertArrayEquals(new byte[16], config.getKeyA());

		// A lock of this installation is reset after a single confirmation and no PIN; it loses
		// its lock id but keeps the installation's key A.
		TestSupport.tap(sc, own.tag(new byte[] { 4, 9, 9, 9, 9, 9, 9 }));	// a lock of this installation: no PIN
		assertEquals("BeeLock\nMeeting room\nGroup: Offices", text(s, R.id.CONFIG_TXT));
		s.findViewById(R.id.CONFIG_TXT).performLongClick();
		yes();
		assertEquals(s.getString(R.string.BEELOCK_WILL_BE_REINITIALIZED), text(s, R.id.CONFIG_TXT));
		assertEquals(s.getString(R.string.NOT_YET_CONFIGURED), updateNow(s));
		config = ApplicationRecord.read(own.configuration, 0);
		assertEquals(-1, config.getBeeLockId());
		assertArrayEquals(BeeLockManager.getBeeLock((short) 102).first.getKeyA(), config.getKeyA());
	}

	@Test
	public void moreInfoCountersNewBatteryAndResetCounters() throws Exception {
		ActivityController<BeeLockMainActivity> c = lockMain();
		LockStub lock = ourLock(LockStub.BEELOCK, 101);
		// Counter values the info screen must show with grouping separators.
		lock.badgesRead = 1234;
		lock.allowed = 1200;
		lock.irDetections = 56;
		lock.batteryTime = 300;
		ActivityController<BeeLockStatusActivity> sc = laid(c, lock);
		sc.get().OnClickMoreInfo(null);
		BeeLockInfoActivity i = next(sc, BeeLockInfoActivity.class).get();
		assertEquals("1,234", text(i, R.id.BADGES_READ));
		assertEquals("1,200", text(i, R.id.ALLOWED));
		assertEquals("56", text(i, R.id.IR_DETECTIONS));
		assertEquals("300", text(i, R.id.BAT_REMAIN_TIME));
		assertEquals("101", text(i, R.id.BEELOCK_ID));
		assertEquals("1", text(i, R.id.GROUP_ID));

		// New battery needs a yes; the wait also requires the channel to no longer be ready, and
		// the idle lets the screen show the new battery time of 5,000.
		i.onButNewBattery(null);
		yes();
		waitFor("new battery", () -> lock.newBatteries == 1 && !BeeLockManager.channel.ready);
		TestSupport.idle(250);
		assertEquals("5,000", text(i, R.id.BAT_REMAIN_TIME));

		// Reset counters asks nothing and brings all three counters to 0.
		i.onButResetCounters(null);
		waitFor("counters reset", () -> lock.counterResets == 1 && !BeeLockManager.channel.ready);
		TestSupport.idle(250);
		assertEquals("0", text(i, R.id.BADGES_READ));
		assertEquals("0", text(i, R.id.ALLOWED));
		assertEquals("0", text(i, R.id.IR_DETECTIONS));
	}

	@Test
	public void readEventsDirectAndThroughTheService() throws Exception {
		ActivityController<BeeLockMainActivity> c = lockMain();
		c.get().OnClickEvents(null);
		ActivityController<EventsOfAllActivity> ec = next(c, EventsOfAllActivity.class);
		LockStub a = ourLock(LockStub.BEELOCK, 101), b = ourLock(LockStub.BEELOCK, 103);
		// Event times are a multiple of 4 seconds and a day in the past.
		int t = ByteUtils.getTimeSeconds() / 4 * 4 - 86400;
		for (int i = 0; i < 30; i++)
			a.addEvent(t + 60 * i, 12, 3, 40);
		for (int i = 0; i < 50; i++)	// 3 blocks through the service
			b.addEvent(t + 60 * i, 13, 1, 20);
		// Read as a tag, lock 101's 30 records land in its .ev0 file exactly as the lock holds
		// them.
		TestSupport.tap(ec, a.tag(UID));
		File a0 = BeeLockManager.getBeeLockFile((short) 101, ".ev0"), b0 = BeeLockManager.getBeeLockFile((short) 103, ".ev0");
		await("direct read", () -> !ShadowAlertDialog.getLatestDialog().isShowing());
		assertArrayEquals(records(a.events), Files.readAllBytes(a0.toPath()));
		ShadowIsoDep.remove(UID);	// the phone leaves the tag

		// One new event on a, then b is laid, and its 50 records come in through the service.
		a.addEvent(t + 3600, 12, 3, 40);
		lay(b);
		await("read through the service", () -> b0.exists() && !ShadowAlertDialog.getLatestDialog().isShowing());
		assertArrayEquals(records(b.events), Files.readAllBytes(b0.toPath()));
		ListView list = ec.get().findViewById(R.id.LIST_EVENTS);
		// Two locks now have event files, hence two rows.
		assertEquals(2, list.getAdapter().getCount());

		TestSupport.tap(ec, a.tag(UID));	// read again: only the event since
		// Reading a again adds only the new event: 31 records of 10 bytes make 310 bytes.
		await("second read", () -> a0.length() == 310 && !ShadowAlertDialog.getLatestDialog().isShowing());
		assertArrayEquals(records(a.events), Files.readAllBytes(a0.toPath()));
	}

	@Test
	public void eventListOpenSortCleanDelete() throws Exception {
		// Keeps 5 events per file, set in the app's preferences before any screen is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("Smart6000", Context.MODE_PRIVATE).edit().putInt("NbEventsToKeep", 5).commit();
		ActivityController<BeeLockMainActivity> c = lockMain();
		// Lock 1 only produces the records; each is 10 bytes, so eight make 80.
		LockStub lock = new LockStub(LockStub.BEELOCK, 1);	// makes the event records
		int t = ByteUtils.getTimeSeconds() / 4 * 4 - 86400;
		for (int i = 0; i < 8; i++)
			lock.addEvent(t + 60 * i, 12, 3, 40);
		byte[] eight = records(lock.events);
		// Lock 103 gets all eight records in .ev1, and lock 101 gets two records (20 bytes) in
		// .ev0.
		File ev1 = BeeLockManager.getBeeLockFile((short) 103, ".ev1"), ev0 = BeeLockManager.getBeeLockFile((short) 101, ".ev0");
		Files.write(ev1.toPath(), eight);	// left by earlier reads and uploads
		Files.write(ev0.toPath(), Arrays.copyOf(eight, 20));
		c.get().OnClickEvents(null);
		ActivityController<EventsOfAllActivity> ec = next(c, EventsOfAllActivity.class);
		EventsOfAllActivity e = ec.get();
		ListView list = e.findViewById(R.id.LIST_EVENTS);
		// SORT changes both the name form and the order of the rows.
		assertEquals(Arrays.asList("Archive (BL0103)", "Main entrance (BL0101)"), rows(list));
		Shadows.shadowOf(e).clickMenuItem(R.id.SORT);
		assertEquals(Arrays.asList("BL0101 - Main entrance", "BL0103 - Archive"), rows(list));

		// After sorting, row 1 is lock 103, whose eight events open in EventsActivity, oldest
		// first.
		Shadows.shadowOf(list).performItemClick(1);
		EventsActivity one = next(ec, EventsActivity.class).get();
		ec.resume();
		ListView lines = one.findViewById(R.id.LIST_EVENTS);
		assertEquals(8, lines.getAdapter().getCount());
		// date, user code, type; the value text is EventRecord.getValueText's hidden format, which gives ""
		assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date((t + 946684800L) * 1000)) + "\nUser : 12   3 ",
				lines.getAdapter().getItem(0));

		// Keeping 103's last 5 of eight records drops the first three, bytes 0 to 29; 101's two
		// records are under the limit, so one file is cleaned.
		Shadows.shadowOf(e).clickMenuItem(R.id.DELETE_OLD);
		yes();
		assertArrayEquals(Arrays.copyOfRange(eight, 30, 80), Files.readAllBytes(ev1.toPath()));
		assertTrue(ShadowToast.showedCustomToast(String.format(e.getString(R.string.FILES_CLEANED), 1), R.id.custom_toast_text));

		// A long press on row 0 (lock 101) and a yes delete its file, leaving only lock 103.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		yes();
		assertFalse(ev0.exists());
		assertEquals(Arrays.asList("BL0103 - Archive"), rows(list));
	}

	/** The names the event list shows. */
	private static List<String> rows(ListView list) {
		// Builds each row's view to read the name it shows.
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.TXT_BEELOCK_NAME)).getText().toString());
		return names;
	}

	private static byte[] records(List<byte[]> events) {
		// Joins the records end to end, the form an event file takes.
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] e : events)
			o.write(e, 0, e.length);
		return o.toByteArray();
	}
}
