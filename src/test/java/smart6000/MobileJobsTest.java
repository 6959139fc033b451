/*
 * Drives the e-badge screens as a user would: each test builds the main activity, taps its e-badge
 * button and follows the chain of screens. Each step reads the next started intent, builds that
 * activity with setup and hands its result code back to the main activity. State shared across
 * screens lives in MobilePrefs (the saved access code and badge key) and in EnterCodeActivity's
 * static codeEntered flag, which setup resets. Activation codes and badge keys come from the
 * ControlServer stub, and the e-badge service is checked through the EbadgeReader stub's select
 * exchange.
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
import android.widget.EditText;
import android.widget.TextView;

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

import be.dinec.smart6000.R;
import stubs.ControlServer;
import stubs.EbadgeReader;

/** Mobile access (activation, access code, e-badge screen, e-badge service), each started from the main screen's e-badge button. */
@RunWith(RobolectricTestRunner.class)
public class MobileJobsTest {

	/** Alice Martin's badge (user 12 of stubs/site.properties) as the e-badge key the server hands out. */
	private static final long ALICE = ControlServer.badgeKey(0x04A1B2C3D4E5F6L);

	/**
	 * The controller is kept, rather than only the activity, so a test can pause and resume the
	 * main screen.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void phone() throws Exception {
		TestSupport.phone();
		// NFC is switched on before the main activity is built, so its setup and the e-badge paths
		// see the adapter as enabled.
		Shadows.shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// EnterCodeActivity remembers a typed code for the app's run; each test starts the app afresh
		EnterCodeActivity.codeEntered = false;
	}

	/** The user taps the main screen's e-badge button. */
	private void tapEbadge() {
		main.get().findViewById(R.id.TXT_BADGE_WITH_DEV).performClick();
	}

	/** The screen the activity in front started, as the user now sees it. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so a later call returns the screen started
		// after it, or null.
		final Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		assertNotNull(type.getSimpleName() + " not started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Building from the started intent gives the new screen the extras the app passed, such as
		// the Code extra checked later.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands a finished screen's result to the main screen. */
	private void back(Activity screen) {
		// The result is delivered against the request the main screen last started for a result;
		// peek leaves that request in place, and no data intent is passed.
		assertTrue(screen.isFinishing());
		Shadows.shadowOf(main.get()).receiveResult(Shadows.shadowOf(main.get()).peekNextStartedActivityForResult().intent,
				Shadows.shadowOf(screen).getResultCode(), null);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text)).getText().toString();
	}

	private static ReadMobileInfoActivity enterActivationCode(ReadMobileInfoActivity screen, String code) {
		// The 20-character code is split into four 5-character groups, one per field: characters
		// 0-4, 5-9, 10-14 and 15-19; a shorter code throws from substring.
		for (int i = 0; i < 4; i++)
			type(screen, new int[] { R.id.ED_CODE1, R.id.ED_CODE2, R.id.ED_CODE3, R.id.ED_CODE4 }[i], code.substring(5 * i, 5 * i + 5));
		screen.onOK(null);
		return screen;
	}

	/** Waits for the e-badge screen's lookup of its user. */
	private static MobileAccessActivity loaded(MobileAccessActivity screen) throws InterruptedException {
		// Polls for up to 20 seconds of wall time, calling TestSupport.idle(10) between 20 ms
		// sleeps, until the badge name field is no longer empty; on timeout it returns without
		// failing, and the caller's assertions report what is missing.
		for (long end = System.currentTimeMillis() + 20000; text(screen, R.id.TXT_BADGE).isEmpty()
				&& System.currentTimeMillis() < end; Thread.sleep(20))
			TestSupport.idle(10);
		return screen;
	}

	@Test
	public void activationSavesEbadgeAndGoesOnToAccessCode() {
		tapEbadge();
		final ReadMobileInfoActivity screen = next(main.get(), ReadMobileInfoActivity.class);
		// The activation code is built from the installation code shown on this screen, the access
		// code 123456 and the badge key, so it only matches this screen's shown value.
		enterActivationCode(screen, ControlServer.activationCode(text(screen, R.id.TXT_CODE_DBM6000), 123456, ALICE));
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
		// Accepting the code stores both the badge key and the access code; -1 is the default
		// returned when no code is saved.
		assertEquals(ALICE, MobilePrefs.getMobileBadge());
		assertEquals(123456, MobilePrefs.getMobileCode(-1));
		back(screen);
		// Once the result reaches the main screen, it opens code entry and passes the just-saved
		// access code as the Code extra.
		assertEquals(123456, next(main.get(), EnterCodeActivity.class).getIntent().getIntExtra("Code", 0));
	}

	@Test
	public void activationRefusesWrongCodeAndFieldOfWrongLength() {
		tapEbadge();
		final ReadMobileInfoActivity screen = next(main.get(), ReadMobileInfoActivity.class);
		final String shown = text(screen, R.id.TXT_CODE_DBM6000);
		// Chooses a shown value different from the displayed one, so the code is well formed but
		// bound to another installation code.
		final String other = shown.equals("0000 - 0001") ? "0000 - 0002" : "0000 - 0001";
		enterActivationCode(screen, ControlServer.activationCode(other, 123456, ALICE));
		assertEquals(screen.getString(R.string.INCORRECT_VALUES), toast());
		assertFalse(screen.isFinishing());
		// A refused activation leaves no access code saved.
		assertEquals(-1, MobilePrefs.getMobileCode(-1));

		// Toasts are cleared so the check below can see that a length error shows none.
		ShadowToast.reset();
		// Four characters in a five-character group: the screen is expected to focus that field,
		// show no toast and stay open.
		type(screen, R.id.ED_CODE3, "ABCD");
		screen.onOK(null);
		assertTrue(screen.findViewById(R.id.ED_CODE3).isFocused());
		assertEquals(null, ShadowToast.getLatestToast());
		assertFalse(screen.isFinishing());
	}

	/** Taps the e-badge button and types the access code: the e-badge screen it opens. */
	private MobileAccessActivity openWithCode(String code) {
		tapEbadge();
		final EnterCodeActivity screen = next(main.get(), EnterCodeActivity.class);
		type(screen, R.id.ED_OLD_CODE, code);
		// OnOK accepts the typed code and finishes the code screen; its result makes the main
		// screen start the e-badge screen.
		screen.OnOK(null);
		back(screen);
		return next(main.get(), MobileAccessActivity.class);
	}

	/** Deletes the e-badge from its screen, as the user does with a long press. */
	private static void delete(MobileAccessActivity screen) {
		screen.findViewById(R.id.IMG_BADGE).performLongClick();
		// The long press opens a list dialog; item 0 is delete, and the positive button of the
		// confirmation that follows carries it out.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the deletion's posted work run before the caller checks the preferences.
		TestSupport.idle(10);
	}

	@Test
	public void accessCodeOpensEbadgeScreenAndIsForgottenWithEbadge() throws Exception {
		MobilePrefs.saveMobile(4321, ALICE);
		// Opening with the right code sets the remembered-code flag, and deleting the e-badge must
		// clear it again.
		delete(loaded(openWithCode("4321")));
		assertFalse(EnterCodeActivity.isCodeEntered());

		// With no e-badge left, the button leads back to activation, and code entry is given the
		// new activation's access code.
		tapEbadge();
		final ReadMobileInfoActivity screen = next(main.get(), ReadMobileInfoActivity.class);
		enterActivationCode(screen, ControlServer.activationCode(text(screen, R.id.TXT_CODE_DBM6000), 654321, ALICE));
		back(screen);
		assertEquals(654321, next(main.get(), EnterCodeActivity.class).getIntent().getIntExtra("Code", 0));
	}

	@Test
	public void accessCodeWrongIsRefusedAndForgottenOffersToDelete() {
		MobilePrefs.saveMobile(4321, ALICE);
		tapEbadge();
		final EnterCodeActivity screen = next(main.get(), EnterCodeActivity.class);
		type(screen, R.id.ED_OLD_CODE, "12345678901");
		// The access-code field keeps at most six characters: eleven typed digits leave the first
		// six.
		assertEquals("123456", text(screen, R.id.ED_OLD_CODE));
		// 123456 does not match the saved 4321, so the screen stays open and the code is not
		// remembered.
		screen.OnOK(null);
		assertFalse(screen.isFinishing());
		assertFalse(EnterCodeActivity.isCodeEntered());

		screen.OnForgotten(null);
		// The forgotten action finishes with result code 2, which the main screen answers with a
		// delete confirmation.
		assertEquals(2, Shadows.shadowOf(screen).getResultCode());
		back(screen);
		final AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.get().getString(R.string.DONT_REMEMBER_CODE_ASK_DELETE), Shadows.shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(10);
		// Confirming wipes both the code (back to the -1 default) and the badge key (0).
		assertEquals(-1, MobilePrefs.getMobileCode(-1));
		assertEquals(0, MobilePrefs.getMobileBadge());
	}

	@Test
	public void ebadgeScreenShowsUserFromInstallationFiles() throws Exception {
		TestSupport.install();
		// With access code 0, the button opens the e-badge screen straight away, without code
		// entry.
		MobilePrefs.saveMobile(0, ALICE);
		tapEbadge();
		final MobileAccessActivity screen = loaded(next(main.get(), MobileAccessActivity.class));
		assertEquals("Alice Martin", text(screen, R.id.TXT_BADGE));
		// The user number is shown zero-padded to four digits: user 12 shows as 0012.
		assertEquals("0012", text(screen, R.id.TXT_NUMBER));
	}

	@Test
	public void ebadgeScreenShowsUnknownBadge() throws Exception {
		TestSupport.install();
		// A badge key absent from the installation files gives the unknown-badge label instead of
		// a name.
		MobilePrefs.saveMobile(0, ControlServer.badgeKey(0x04999999999999L));
		tapEbadge();
		final MobileAccessActivity screen = loaded(next(main.get(), MobileAccessActivity.class));
		assertEquals(screen.getString(R.string.UNKNOWN_BADGE), text(screen, R.id.TXT_BADGE));
	}

	@Test
	public void ebadgeScreenDeletesEbadge() throws Exception {
		MobilePrefs.saveMobile(0, ALICE);
		tapEbadge();
		final MobileAccessActivity screen = loaded(next(main.get(), MobileAccessActivity.class));
		delete(screen);
		assertEquals(0, MobilePrefs.getMobileBadge());
		assertEquals(-1, MobilePrefs.getMobileCode(-1));
		assertEquals(screen.getString(R.string.EBADGE_DELETED), toast());
		// After the deleted toast, the screen closes by itself once TestSupport.idle(2600) has
		// run.
		TestSupport.idle(2600);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void ebadgeScreenChangesCode() throws Exception {
		MobilePrefs.saveMobile(4321, ALICE);
		final MobileAccessActivity screen = loaded(openWithCode("4321"));
		screen.findViewById(R.id.IMG_BADGE).performLongClick();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		final ChangeCodeActivity change = next(screen, ChangeCodeActivity.class);
		type(change, R.id.ED_OLD_CODE, "1111");
		type(change, R.id.ED_NEW_CODE, "8765432");
		// The new-code field also keeps only six characters.
		assertEquals("876543", text(change, R.id.ED_NEW_CODE));
		// The old code 1111 does not match the saved 4321, so the change is refused and the saved
		// code stays.
		change.OnOK(null);
		assertFalse(change.isFinishing());
		assertEquals(4321, MobilePrefs.getMobileCode(-1));

		type(change, R.id.ED_OLD_CODE, "4321");
		change.OnOK(null);
		assertTrue(change.isFinishing());
		assertEquals(876543, MobilePrefs.getMobileCode(-1));
	}

	@Test
	public void ebadgeServiceAnswersReaderWhileEbadgeOpen() throws Exception {
		// The service is created before the e-badge screen opens, and it answers the reader with
		// the badge key while that screen is in front.
		final eBadgeService service = Robolectric.setupService(eBadgeService.class);
		MobilePrefs.saveMobile(0, ALICE);
		tapEbadge();
		loaded(next(main.get(), MobileAccessActivity.class));
		// select returns the service's response bytes, and EbadgeReader.ebadge takes the badge key
		// from them.
		assertEquals(Long.valueOf(ALICE), EbadgeReader.ebadge(EbadgeReader.select(service)));

		// Once the main screen is paused and resumed, the e-badge screen is no longer the one in
		// front, and the service answers select with the two bytes 0x60 0x00 instead.
		main.pause().resume();
		assertArrayEquals(new byte[] { 0x60, 0x00 }, EbadgeReader.select(service));
	}
}
