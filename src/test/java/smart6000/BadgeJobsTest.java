/*
 * Drives the app's badge screens end to end under Robolectric. Each test builds a DESFire or
 * Mifare Classic stub card, hands it as a tag to the screen in front, and checks the texts, toasts
 * and card contents that follow. read delivers a tag to the main screen and returns the intent of
 * the screen it starts; open builds that screen; click, confirm, text and toast then act on it.
 * setUp and tearDown reset the static BeeLockManager state the screens share. Tests that send
 * codes start a Workstation on port 6011, and background results are awaited with waitFor.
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
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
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

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.core.ByteUtils;
import app.core.CardKey;
import app.core.DesfireCard;
import be.dinec.smart6000.R;
import stubs.DesfireCardStub;
import stubs.ShadowIsoDep;
import stubs.Workstation;

/** The badge jobs: each starts with a tag handed to the screen in front, as a user's phone does it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowIsoDep.class)
public class BadgeJobsTest {

	/**
	 * Tag id of every DESFire tag here; userBadge binds its card to it so that openUserBadge's
	 * cardOf(UID) finds that card, and the secure id is built from it.
	 */
	private static final byte[] UID = { 0x04, 0x51, 0x62, 0x73, (byte) 0x84, (byte) 0x95, (byte) 0xA6 };
	/**
	 * Built once per test in setUp; read pauses, feeds and resumes it for each tag.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * Set only by the tests that send codes; tearDown stops it only when it was set.
	 */
	private Workstation workstation;

	@Before
	public void setUp() throws Exception {
		TestSupport.phone();
		// NFC is switched on before the main screen is built, so that screen is created with an
		// enabled adapter.
		Shadows.shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.install();
		// keyHolder and config are static, so they are set here, and keyHolder is cleared again in
		// tearDown, to keep one test's values from reaching the next.
		BeeLockManager.keyHolder = null;
		BeeLockManager.config.badgeUid = true;
	}

	@After
	public void tearDown() {
		BeeLockManager.keyHolder = null;
		if (workstation != null)
			workstation.stop();
	}

	// ---- 1. read a badge on the main screen ----

	@Test
	public void uidBadgeShowsItsUser() {
		// Alice's badge code 04A1B2C3D4E5F6 is the UID read least significant byte first
		Tag tag = ShadowIsoDep.mifareClassicTag(new byte[] { (byte) 0xF6, (byte) 0xE5, (byte) 0xD4, (byte) 0xC3, (byte) 0xB2, (byte) 0xA1, 0x04 });
		// read returns the intent the main screen started for this tag; open builds that screen,
		// which then looks up the badge's user.
		Activity badge = open(read(tag));
		// The name comes from a background lookup, so the looper is run until it appears instead
		// of being asserted at once.
		waitFor(() -> "Alice Martin".equals(text(badge, R.id.TXT_USER_NAME)));
		// %,d prints the 56-bit code in decimal with grouping separators, so the expected text is
		// computed the same way.
		assertEquals(String.format("Mifare Classic 1 (UID) - %,d", 0x04A1B2C3D4E5F6L), text(badge, R.id.TXT_UID));
		assertEquals(badge.getString(R.string.USER) + " : 12", text(badge, R.id.TXT_USER_NB));
	}

	@Test
	public void desfireBadgeIsReadAsTheReaderConfigurationSays() {
		// Read key 1 of application 0x123456, then 7 bytes from offset 3 of file 2; the stub card
		// below is built to match each value.
		Config c = BeeLockManager.config;
		c.desfireData = true;
		c.desfireAppId = 0x123456;
		c.desfireKeyNb = 1;
		c.desfireKeyType = 0;
		c.desfireKey = "0011223344556677";
		c.desfireFile = 2;
		c.desfireOffset = 3;
		c.desfireBytes = 7;
		c.desfireDataType = 0;
		DesfireCardStub card = new DesfireCardStub();
		card.addApp(0x123456, 2, false);
		card.setKey(0x123456, 1, ByteUtils.hexToBytes("0011223344556677"));
		card.addFile(0x123456, 2, DesfireCardStub.STD, 0, 0x1111, 16, 0);
		// Taken least significant byte first, these seven bytes give 0x04112233445566.
		card.writeFile(0x123456, 2, 3, new byte[] { 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 0x04 });	// Bob, 04112233445566
		Activity badge = open(read(ShadowIsoDep.desfireTag(UID, card)));
		waitFor(() -> "Bob Leroy".equals(text(badge, R.id.TXT_USER_NAME)));
		assertEquals(String.format("DesFire EV1 (Data) - %,d", 0x04112233445566L), text(badge, R.id.TXT_UID));
	}

	@Test
	public void secureCardGivesItsId() {
		DesfireCardStub card = new DesfireCardStub();
		// The id lies in file 0 of the secure application, guarded by configKeyA and configKeyB.
		secureApp(card, 0x0477665544332211L);	// Carla
		Activity badge = open(read(ShadowIsoDep.desfireTag(UID, card)));
		waitFor(() -> "Carla Diaz".equals(text(badge, R.id.TXT_USER_NAME)));
		assertEquals(String.format("Secure6000 (EV1) - %,d", 0x0477665544332211L), text(badge, R.id.TXT_UID));
	}

	@Test
	public void lockUserBadgeShowsWhatTheInspectorRead() {
		// Every value checked below was put on the card by userBadge: user 12 at offset 16 of file
		// 3, a validity of 0 to 86399 that is long past, three event records, and 1234567 at
		// offset 4 of file 2.
		userBadge(new DesfireCardStub());
		BadgeActivity badge = openUserBadge();
		assertEquals(badge.getString(R.string.SITE) + " 17", text(badge, R.id.TXT_SITE));
		assertEquals(badge.getString(R.string.USER) + " 12", text(badge, R.id.TXT_BEELOCK_USER));
		assertTrue(text(badge, R.id.TXT_BEELOCK_USER_VALIDITY).startsWith(badge.getString(R.string.OUT_OF_VALIDITY_PERIOD)));
		assertEquals("3", text(badge, R.id.TXT_EVENTS));
		assertEquals("1,234,567", text(badge, R.id.TXT_BLACK_LIST));
		assertEquals(View.VISIBLE, badge.findViewById(R.id.LAYOUT_BUTTONS).getVisibility());
		assertEquals(View.VISIBLE, badge.findViewById(R.id.IMG_BUT_EVENTS).getVisibility());
	}

	@Test
	public void cardCommandsAfterAFailedAesAuthenticationOrASelectCarryNoMac() {
		// Two applications with one file each, so getFileIds shows which one is selected: [1] or
		// [2].
		DesfireCardStub stub = new DesfireCardStub();
		stub.addApp(0x111111, 1, true);
		stub.addFile(0x111111, 1, DesfireCardStub.STD, 0, 0, 8, 0);
		stub.addApp(0x222222, 1, false);
		stub.addFile(0x222222, 2, DesfireCardStub.STD, 0, 0, 8, 0);
		DesfireCard card = new DesfireCard(IsoDep.get(ShadowIsoDep.desfireTag(UID, stub)));
		assertTrue(card.connect() && card.selectApplication(0x111111));
		byte[] wrong = new byte[16];
		wrong[0] = 1;
		// The card refuses wrong, and the file-id query after it must still be answered; after a
		// successful authentication, a new selectApplication must likewise leave the next command
		// answerable.
		assertFalse(card.authenticate(0, new CardKey(CardKey.AES, wrong)));
		assertArrayEquals(new byte[] { 1 }, card.getFileIds());	// the file ids
		assertTrue(card.authenticate(0, new CardKey(CardKey.AES, new byte[16])));
		assertTrue(card.selectApplication(0x222222));
		assertArrayEquals(new byte[] { 2 }, card.getFileIds());
	}

	// ---- 2. on that badge ----

	@Test
	public void updateRewritesTheValidityToToday() {
		DesfireCardStub card = new DesfireCardStub();
		userBadge(card);
		BadgeActivity badge = openUserBadge();
		click(badge, R.id.BUT_UPDATE);
		// Start of the current day in whole seconds: with a time of 100000, today is 86400, and
		// the validity written runs to 86400 + 86399 = 172799.
		int today = ByteUtils.getTimeSeconds() / 86400 * 86400;
		// File 3 of the site application holds the validity start at offset 8 and its end at
		// offset 12, as userBadge laid it out.
		byte[] user = card.readFile(BeeLockManager.siteId, 3);
		assertEquals(today, ByteUtils.wrap(user).getInt(8));
		assertEquals(today + 86399, ByteUtils.wrap(user).getInt(12));
		assertTrue(text(badge, R.id.TXT_BEELOCK_USER_VALIDITY).startsWith(badge.getString(R.string.BADGE_VALID)));
	}

	@Test
	public void eraseLeavesABlankCard() {
		DesfireCardStub card = new DesfireCardStub();
		userBadge(card);
		BadgeActivity badge = openUserBadge();
		// onFormatPicc first asks for confirmation; nothing is erased until confirm clicks the
		// positive button.
		badge.onFormatPicc(null);
		confirm();
		// Erasing removes every application and sets the card master key to a fresh 16-byte array.
		assertEquals(0, card.appIds().length);
		assertArrayEquals(new byte[16], card.key(0, 0));
		assertEquals(badge.getString(R.string.BADGE_SUCCESSFULLY_ERASED), toast());
	}

	@Test
	public void eventsOfTheBadgeAreListed() {
		userBadge(new DesfireCardStub());
		BadgeActivity badge = openUserBadge();
		// The events screen gets BeeLockID -1 rather than a lock id.
		Intent intent = started(badge, () -> click(badge, R.id.IMG_BUT_EVENTS));
		assertEquals(-1, intent.getShortExtra("BeeLockID", (short) 0));
		ListView list = open(intent).findViewById(R.id.LIST_EVENTS);
		// One row per cyclic record of userBadge; the first record stores 100001000, so its date
		// is 315619200 + 4 × 100001000 = 715623200 seconds.
		assertEquals(3, list.getAdapter().getCount());
		// the oldest event first, its date as the lock stores it (4 s steps from 315619200)
		assertTrue(list.getAdapter().getItem(0).toString().startsWith(ByteUtils.formatDate(315619200 + 4 * 100001000, "dd.MM.yyyy HH:mm:ss")));
	}

	// ---- 3. management badge ----

	@Test
	public void managementBadgeIsWrittenOnABlankCardOnly() {
		// After BUT_CREATE_BADGE, the next card tapped on the settings screen is taken for a
		// management badge.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		click(settings.get(), R.id.BUT_CREATE_BADGE);
		DesfireCardStub used = new DesfireCardStub();
		used.addApp(0x111111, 1, false);
		// A card that already holds an application is refused and left untouched: its one
		// application is still there afterwards.
		TestSupport.tap(settings, ShadowIsoDep.desfireTag(UID, used));
		assertEquals(settings.get().getString(R.string.BADGE_NOT_BLANK), toast());
		assertArrayEquals(new int[] { 0x111111 }, used.appIds());

		DesfireCardStub blank = new DesfireCardStub();
		TestSupport.tap(settings, ShadowIsoDep.desfireTag(UID, blank));
		assertEquals(settings.get().getString(R.string.BADGE_CREATED), toast());
		// On a blank card, the master key becomes primaryKey and the site application's key 0
		// becomes secondaryKey.
		assertArrayEquals(BeeLockManager.primaryKey.getKeyBytes(), blank.key(0, 0));
		assertArrayEquals(BeeLockManager.secondaryKey.getKeyBytes(), blank.key(BeeLockManager.siteId, 0));
		// Only the low three bytes of the int at offset 16 are compared.
		assertEquals(0x3FFFF, ByteUtils.wrap(blank.readFile(BeeLockManager.siteId, 3)).getInt(16) & 0xFFFFFF);
	}

	// ---- 4. reader configuration ----

	@Test
	public void readerConfigurationIsValidatedAndSaved() {
		ConfigDA5003Activity screen = Robolectric.buildActivity(ConfigDA5003Activity.class).setup().get();
		((CheckBox) screen.findViewById(R.id.DESFIRE_DATA)).setChecked(true);
		// A key of 8 hex digits with DESFire data on: the error shows 16 in place of #, the screen
		// stays open and the saved configuration keeps desfireData off.
		screen.setIntText(R.id.DESFIRE_APPID, 0x123456);
		screen.setEditText(R.id.DESFIRE_KEY, "00112233");
		screen.onOK(null);
		assertEquals(screen.getString(R.string.INVALID_DESFIRE_KEY).replace("#", "16"), toast());
		assertFalse(screen.isFinishing());
		assertFalse(BeeLockManager.config.desfireData);

		// With 16 digits, onOK saves and finishes; init reloads from storage, which shows the
		// values were written there, and a new screen shows the key again.
		screen.setEditText(R.id.DESFIRE_KEY, "0011223344556677");
		screen.onOK(null);
		assertTrue(screen.isFinishing());
		BeeLockManager.init(main.get());	// read back from the phone's storage
		assertTrue(BeeLockManager.config.desfireData);
		assertEquals(0x123456, BeeLockManager.config.desfireAppId);
		ConfigDA5003Activity reopened = Robolectric.buildActivity(ConfigDA5003Activity.class).setup().get();
		assertEquals("0011223344556677", text(reopened, R.id.DESFIRE_KEY));
	}

	@Test
	public void configurationBadgeIsWrittenUpToTheHiddenKey() {
		ActivityController<ConfigDA5003Activity> screen = Robolectric.buildActivity(ConfigDA5003Activity.class).setup();
		DesfireCardStub used = new DesfireCardStub();
		used.addApp(0x111111, 1, false);
		// A used card disables the write button, and the button's text says why.
		TestSupport.tap(screen, ShadowIsoDep.desfireTag(UID, used));
		assertFalse(screen.get().findViewById(R.id.BUT_WRITE_BADGE).isEnabled());
		assertEquals(screen.get().getString(R.string.BADGE_NOT_BLANK), text(screen.get(), R.id.BUT_WRITE_BADGE));

		DesfireCardStub blank = new DesfireCardStub();
		// A blank card brings back the normal caption.
		TestSupport.tap(screen, ShadowIsoDep.desfireTag(UID, blank));
		assertEquals(screen.get().getString(R.string.CREATE_CONFIG_BADGE), text(screen.get(), R.id.BUT_WRITE_BADGE));
		click(screen.get(), R.id.BUT_WRITE_BADGE);
		// the settings file is written; AppSetup.defaultKey, hidden, cannot be set as the application's key
		assertEquals(screen.get().getString(R.string.FAIL_CHANGE_KEY), toast());
		// The settings block is file 0 of application 0xAE5003.
		byte[] settings = blank.readFile(0xAE5003, 0);
		// A CRC-16 started at 0xffff over all 160 bytes comes out 0, so the block ends with its
		// own checksum; offset 4 carries config.modified.
		assertEquals(0, ByteUtils.crc16(0xffff, settings, 0, 160));
		assertEquals(BeeLockManager.config.modified, ByteUtils.wrap(settings).getInt(4));
	}

	// ---- 5. special badges ----

	@Test
	public void managementBadgeIsErasedFromTheSpecialBadgeScreen() {
		// A management card: master key primaryKey, site application keyed with secondaryKey, and
		// the bytes FF FF 03 at offset 16 of file 3.
		DesfireCardStub card = new DesfireCardStub();
		int site = BeeLockManager.siteId;
		card.setKey(0, 0, BeeLockManager.primaryKey.getKeyBytes());
		card.addApp(site, 1, false);
		card.setKey(site, 0, BeeLockManager.secondaryKey.getKeyBytes());
		card.addFile(site, 3, DesfireCardStub.STD, 0, 0, 32, 0);
		card.writeFile(site, 3, 16, new byte[] { -1, -1, 3 });
		// Read on the main screen, this card opens the special-badge screen, and its BUT_UPDATE
		// erases the card.
		Activity special = open(read(ShadowIsoDep.desfireTag(UID, card)));
		assertEquals(special.getString(R.string.BEELOCK_MANAGEMENT_CARD), text(special, R.id.TXT_INFO));
		click(special, R.id.BUT_UPDATE);
		assertEquals(special.getString(R.string.BADGE_SUCCESSFULLY_ERASED), toast());
		assertEquals(0, card.appIds().length);
	}

	// ---- 6. secure cards ----

	@Test
	public void secureCardIsProvisionedRecognisedSentAndErased() throws Exception {
		// TXT_ENROLL on the main screen opens the chooser, whose TXT_SECURE6000 starts the
		// secure-card screen; that screen is built from the intent so tags can be tapped on it.
		Activity chooser = open(started(main.get(), () -> click(main.get(), R.id.TXT_ENROLL)));
		ActivityController<CreateSecureCardActivity> screen = Robolectric.buildActivity(CreateSecureCardActivity.class,
				started(chooser, () -> click(chooser, R.id.TXT_SECURE6000))).setup();
		CreateSecureCardActivity secure = screen.get();
		DesfireCardStub card = new DesfireCardStub();
		Tag tag = ShadowIsoDep.desfireTag(UID, card);
		// The first tap provisions the blank card.
		TestSupport.tap(screen, tag);
		assertEquals(secure.getString(R.string.SECURE6000_DATA_CREATED), text(secure, R.id.INFO));
		// UID 04 51 62 73 84 95 A6, read least significant byte first, is 0xA6958473625104; the id
		// adds 10^18 and is stored as a long at offset 0 of file 0.
		long id = 0xA6958473625104L + 1000000000000000000L;	// the UID with prefix
		assertEquals(id, ByteUtils.wrap(card.readFile(BeeLockManager.secureAppId, 0)).getLong(0));

		// A second tap of the same card finds the data and shows the id instead of writing again.
		TestSupport.tap(screen, tag);
		assertEquals(String.format("Secure6000 %s\n%,d", secure.getString(R.string.UID_PREFIX), id), text(secure, R.id.INFO));

		// SEND reaches the workstation from a background task, hence the waitFor on the result
		// text.
		workstation = new Workstation(6011);
		workstation.start();
		click(secure, R.id.SEND);
		waitFor(() -> secure.getString(R.string.CODE_SENT_SUCCESS).equals(text(secure, R.id.INFO)));
		assertEquals(Arrays.asList(id), workstation.getCodes());

		// DELETE removes the secure application, the card's only one.
		click(secure, R.id.DELETE);
		assertEquals(secure.getString(R.string.SECURE6000_DATA_ERASED), text(secure, R.id.INFO));
		assertEquals(0, card.appIds().length);
	}

	// ---- 7. enrol ----

	@Test
	public void enrolledBadgesReachTheWorkstation() throws Exception {
		// The workstation is up before anything is sent.
		workstation = new Workstation(6011);
		workstation.start();
		Activity chooser = open(started(main.get(), () -> click(main.get(), R.id.TXT_ENROLL)));
		ActivityController<EnrollActivity> enrol = Robolectric.buildActivity(EnrollActivity.class,
				started(chooser, () -> click(chooser, R.id.TXT_ENROLL))).setup();
		// The first badge is sent only on a click of SEND, which the tap makes visible.
		TestSupport.tap(enrol, ShadowIsoDep.mifareClassicTag(new byte[] { 1, 2, 3, 4 }));
		assertEquals(View.VISIBLE, enrol.get().findViewById(R.id.SEND).getVisibility());
		click(enrol.get(), R.id.SEND);
		waitFor(() -> workstation.getCodes().size() == 1);

		// With autoSendBadge on, the second tap sends without a click; the codes are the Classic
		// UIDs read least significant byte first, so 01 02 03 04 gives 0x04030201.
		BeeLockManager.autoSendBadge = true;
		TestSupport.tap(enrol, ShadowIsoDep.mifareClassicTag(new byte[] { 5, 6, 7, 8 }));
		waitFor(() -> workstation.getCodes().size() == 2);
		assertEquals(Arrays.asList(0x04030201L, 0x08070605L), workstation.getCodes());
	}

	// ---- helpers ----

	/** The tag on the main screen (the phone pauses it, delivers the tag, resumes it): the screen it starts. */
	private Intent read(Tag tag) {
		// The tag is delivered between a pause and a resume, as the phone does, and the started
		// intent is taken once resume has run.
		main.pause();
		main.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		return started(main.get(), main::resume);
	}

	/** What a click on a screen starts. */
	private static Intent started(Activity from, Runnable click) {
		click.run();
		// getNextStartedActivity also removes the intent from the queue, so each started screen is
		// taken once.
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", next);
		return next;
	}

	private static Activity open(Intent intent) {
		// Builds whichever activity class the intent names, with that intent, and takes it through
		// setup.
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		}
		catch (ClassNotFoundException e) {
			// An unknown class fails the test as an assertion.
			throw new AssertionError(e);
		}
	}

	private BadgeActivity openUserBadge() {
		// Needs userBadge to have bound its card to UID first; such a card must lead to
		// BadgeActivity.
		Intent intent = read(ShadowIsoDep.desfireTag(UID, ShadowIsoDep.cardOf(UID)));
		assertEquals(BadgeActivity.class.getName(), intent.getComponent().getClassName());
		return (BadgeActivity) open(intent);
	}

	/** Key 0 of the application secureAppId is configKeyA, key 1 configKeyB; file 0 holds the id (sent enciphered). */
	private static void secureApp(DesfireCardStub card, long id) {
		// The application gets two keys; the id is written as an 8-byte long at offset 0 of file
		// 0.
		int aid = BeeLockManager.secureAppId;
		card.addApp(aid, 2, true);
		card.setKey(aid, 0, BeeLockManager.configKeyA.getKeyBytes());
		card.setKey(aid, 1, BeeLockManager.configKeyB.getKeyBytes());
		card.addFile(aid, 0, DesfireCardStub.STD, 3, 0x1000, 8, 0);
		card.writeFile(aid, 0, 0, ByteUtils.allocate(8).putLong(0, id).array());
	}

	/** A lock user badge of this site: user 12, validity lapsed, 3 events, one counter. */
	private static void userBadge(DesfireCardStub card) {
		// Binds the card to UID, so openUserBadge can find it.
		ShadowIsoDep.bind(UID, card);
		int site = BeeLockManager.siteId;
		// Master key primaryKey and site key secondaryKey, the keys the management badge test
		// expects on cards the app writes.
		card.setKey(0, 0, BeeLockManager.primaryKey.getKeyBytes());
		card.addApp(site, 1, false);
		card.setKey(site, 0, BeeLockManager.secondaryKey.getKeyBytes());
		// File 0: two blank 16-byte records.
		card.addFile(site, 0, DesfireCardStub.LINEAR, 0, 0, 16, 3);
		card.addRecord(site, 0, new byte[16]);
		card.addRecord(site, 0, new byte[16]);
		// File 1: three 8-byte event records whose ints are 100001000, 100002000 and 100003000.
		card.addFile(site, 1, DesfireCardStub.CYCLIC, 0, 0, 8, 201);
		for (int i = 1; i <= 3; i++)
			card.addRecord(site, 1, ByteUtils.allocate(8).putInt(0, 100000000 + i * 1000).array());
		// File 2: 1234567 as a long at offset 4, shown as the black-list value.
		card.addFile(site, 2, DesfireCardStub.STD, 0, 0, 384, 0);
		card.writeFile(site, 2, 4, ByteUtils.allocate(8).putLong(0, 1234567).array());
		// File 3, the user record: siteCode at byte 2, validity 0 to 86399 at offsets 8 and 12,
		// and user 12 at offset 16.
		card.addFile(site, 3, DesfireCardStub.STD, 0, 0, 32, 0);
		card.writeFile(site, 3, 0, ByteUtils.allocate(32).put(2, BeeLockManager.siteCode).putInt(8, 0).putInt(12, 86399)
				.putInt(16, 12).array());
		card.addFile(site, 4, DesfireCardStub.BACKUP, 0, 0, 64, 0);
	}

	private static void click(Activity activity, int id) {
		// performClick returns true only when a click listener ran, so a view without one fails
		// here; the idle lets posted work finish.
		assertTrue(activity.findViewById(id).performClick());
		TestSupport.idle(100);
	}

	private static void confirm() {
		// The dialog shown last is answered with its positive button.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(100);
	}

	private static String toast() {
		// Toasts here use a custom view, whose custom_toast_text holds the message.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the looper until the condition holds (background tasks post their results to it). */
	private static void waitFor(BooleanSupplier condition) {
		// A 20-second limit; each round runs the main looper for 50 ms and sleeps 20 ms of real
		// time, so background threads make progress.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			TestSupport.idle(50);
			ByteUtils.sleep(20);
		}
	}
}
