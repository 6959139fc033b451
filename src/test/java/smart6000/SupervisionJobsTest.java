/*
 * Tests the supervision list against a SupervisionServer stub over HTTP. Each test sets up the
 * phone and installation files, starts the stub on a free port with the doors and variables from
 * supervision.properties, and points BeeLockManager.supervisionUrl at it. The list screen is
 * opened from the main screen, its adapter rows are read as name = value, and tapping a row starts
 * a choice or number screen for a result. That screen runs while the list is paused, and its
 * result is handed back before the list resumes. The next poll should then show the new state, and
 * the stub records the command and authorization it received.
 */
package smart6000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import be.dinec.smart6000.R;
import stubs.ControlServer;
import stubs.SupervisionServer;

@RunWith(RobolectricTestRunner.class)
public class SupervisionJobsTest {

	private SupervisionServer server;
	private ActivityController<SupervisionListActivity> controller;
	private SupervisionListActivity list;
	/**
	 * Every data source given to a MediaPlayer, in order; tests look for the fail and success
	 * sound URIs in it.
	 */
	private final List<DataSource> sounds = new ArrayList<>();

	@Before
	public void setUp() {
		// The provider both records each source and returns empty media info, so setting the
		// source succeeds.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			sounds.add(ds);
			return new ShadowMediaPlayer.MediaInfo();
		});
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/** The phone with the installation files; their supervision URL is moved to the stand-in's port when it runs. */
	private MainActivity phone(boolean legacy) throws Exception {
		TestSupport.phone();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.install();
		// The installation files carry a URL on port 8086; this assertion confirms they were
		// applied before the URL is replaced.
		assertEquals("http://127.0.0.1:8086", BeeLockManager.supervisionUrl);
		// Port 0 lets the stub pick a free port, read back with port(); legacy selects the older
		// request style used in legacyApiListsAndCommands.
		server = new SupervisionServer(0, legacy, description());
		server.start();
		BeeLockManager.supervisionUrl = "http://127.0.0.1:" + server.port();
		return main;
	}

	/** The stand-in's doors and variables; a test may change them before phone() starts it. */
	private final Properties supervision = new Properties();

	private Properties description() throws IOException {
		// The properties are loaded only while the set is empty, so a test changes them by calling
		// description() first, which loads them, and then setting a property.
		if (supervision.isEmpty())
			try (InputStream in = getClass().getResourceAsStream("/supervision.properties")) {
				supervision.load(in);
			}
		return supervision;
	}

	/** The user opens supervision from the main screen. */
	private void open(MainActivity main) {
		main.OnClickSupervision(null);
		// OnClickSupervision starts the list through posted work; the idle lets it run before the
		// started intent is read.
		TestSupport.idle(100);
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(SupervisionListActivity.class.getName(), intent.getComponent().getClassName());
		// The controller is kept so that screen() and back() can pause and resume the list.
		controller = Robolectric.buildActivity(SupervisionListActivity.class, intent).setup();
		list = controller.get();
	}

	private void open(boolean legacy) throws Exception {
		open(phone(legacy));
	}

	private TextView emptyText() throws InterruptedException {
		TextView empty = list.findViewById(R.id.TXT_EMPTY);
		// The list reports an error by showing its empty text, so this waits for that and checks
		// that the list view is hidden.
		await("error text", () -> empty.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.listView.getVisibility());
		return empty;
	}

	private void await(String what, BooleanSupplier done) throws InterruptedException {
		// Sets a 20-second deadline on nanoTime, and each round calls TestSupport.idle(500) and
		// then sleeps 10 ms.
		long end = System.nanoTime() + 20_000_000_000L;
		while (!done.getAsBoolean()) {
			assertTrue("timed out: " + what, System.nanoTime() < end);
			TestSupport.idle(500);
			Thread.sleep(10);
		}
	}

	/** Each row as the list shows it: "name = value". */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		// An adapter that is not yet set gives no rows, so a wait keeps polling instead of
		// failing.
		if (list.adapter != null)
			for (int i = 0; i < list.adapter.getCount(); i++) {
				View v = list.adapter.getView(i, null, list.listView);
				rows.add(((TextView) v.findViewById(R.id.TXT_NAME)).getText() + " = " + ((TextView) v.findViewById(R.id.TXT_VALUE)).getText());
			}
		return rows;
	}

	private void awaitRow(String row) throws InterruptedException {
		await(row, () -> rows().contains(row));
	}

	/** Taps the row whose name starts with the text and returns the screen it opens (for a result). */
	private ShadowActivity.IntentForResult tap(String name) {
		for (int i = 0; i < list.adapter.getCount(); i++)
			if (list.adapter.getItem(i).name.startsWith(name)) {
				// Clicks the first row whose name starts with the text and returns the request it
				// started, so back() can match the result to it; if no row matches, the test fails
				// with the name.
				list.listView.performItemClick(list.adapter.getView(i, null, list.listView), i, i);
				return Shadows.shadowOf(list).getNextStartedActivityForResult();
			}
		throw new AssertionError(name);
	}

	/** The opened screen runs while the list is paused; its result goes back to the list. */
	private <T extends Activity> T screen(ShadowActivity.IntentForResult started, Class<T> type) {
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		// The list is paused before the new screen is built, so the list's pause handling runs as
		// it would when it is covered.
		controller.pause();
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	private void back(ShadowActivity.IntentForResult started, Activity screen) {
		assertTrue(screen.isFinishing());
		// The screen's result code and result intent go back to the list under the request's
		// intent, and then the list resumes.
		Shadows.shadowOf(list).receiveResult(started.intent, Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
		controller.resume();
	}

	/**
	 * The rows expected after the first poll: doors first, marked with their link type, then
	 * variables, each group in name order; the stair timer shows hours:minutes:seconds and the
	 * temperature its unit.
	 */
	private static final List<String> LOADED = Arrays.asList(
			"Archive (RS485) = Off-line", "Car park gate (IP) = Locked", "Main entrance (IP) = Locked",
			"Hall light = OFF", "Outside temperature = 19.5 \u00b0C", "Set point = 21.5", "Stair timer = 1:02:05",
			"Valve = 45 %", "Visitors = 42");

	@Test
	public void listLoadsAndPollShowsStatesAndValues() throws Exception {
		open(false);
		await("poll", () -> rows().equals(LOADED));
	}

	@Test
	public void unreachableServiceShowsTheError() throws Exception {
		MainActivity main = phone(false);
		// With the stub stopped before the list opens, the first request fails, and the empty text
		// starts with the connection exception's class name.
		server.stop();
		open(main);
		String text = emptyText().getText().toString();
		assertTrue(text, text.startsWith("java.net.ConnectException"));
	}

	@Test
	public void doorCommandReachesServiceAndPollShowsIt() throws Exception {
		open(false);
		awaitRow("Main entrance (IP) = Locked");
		ShadowActivity.IntentForResult started = tap("Main entrance");
		SimpleChoiceActivity choice = screen(started, SimpleChoiceActivity.class);
		assertEquals("Main entrance", ((TextView) choice.findViewById(R.id.TXT_TITLE)).getText().toString());
		// A locked door offers Unlock as its second choice.
		assertEquals("Unlock", ((TextView) choice.findViewById(R.id.TXT_CHOICE2)).getText().toString());
		choice.findViewById(R.id.TXT_CHOICE2).performClick();
		back(started, choice);
		awaitRow("Main entrance (IP) = Unlocked");
		// The stub received a PUT whose body is the command as JSON, and door 1's state is now 7.
		assertEquals("PUT /ws/doors/1/cmd {\"cmd\":\"Unlock\"}", server.lastCommand());
		assertEquals(7, server.doorState(1));
		// An unlocked door offers relock only.
		started = tap("Main entrance");
		choice = screen(started, SimpleChoiceActivity.class);
		assertEquals("Relock", ((TextView) choice.findViewById(R.id.TXT_CHOICE1)).getText().toString());
		assertEquals(View.GONE, choice.findViewById(R.id.TXT_CHOICE2).getVisibility());
	}

	@Test
	public void variableValuesReachService() throws Exception {
		open(false);
		awaitRow("Visitors = 42");
		ShadowActivity.IntentForResult started = tap("Visitors");
		EditNumberActivity editor = screen(started, EditNumberActivity.class);
		EditText number = editor.findViewById(R.id.ED_NUMBER);
		// The editor opens holding the row's current value.
		assertEquals("42", number.getText().toString());
		number.setText("57");
		editor.OnOK(null);
		back(started, editor);
		awaitRow("Visitors = 57");
		assertEquals("57", server.varValue(11));

		started = tap("Hall light");
		SimpleChoiceActivity choice = screen(started, SimpleChoiceActivity.class);
		// A variable that is off offers Activate, which the stub then receives as a set to 1.
		assertEquals("Activate", ((TextView) choice.findViewById(R.id.TXT_CHOICE1)).getText().toString());
		choice.findViewById(R.id.TXT_CHOICE1).performClick();
		back(started, choice);
		awaitRow("Hall light = ON");
		assertEquals("PUT /ws/vars/10 {\"cmd\":\"set\", \"value\":1}", server.lastCommand());
	}

	@Test
	public void valueOutOfRangeIsRefusedWithFailSound() throws Exception {
		open(false);
		awaitRow("Valve = 45 %");
		ShadowActivity.IntentForResult started = tap("Valve");
		EditNumberActivity editor = screen(started, EditNumberActivity.class);
		EditText number = editor.findViewById(R.id.ED_NUMBER);
		assertEquals("45", number.getText().toString());
		number.setText("150");
		editor.OnOK(null);
		assertFalse(editor.isFinishing());
		// 150 is refused: the editor replaces it with 100, plays the fail sound, stays open and
		// sends nothing.
		assertEquals("100", number.getText().toString());
		assertTrue(sounds.contains(sound(R.raw.fail)));
		assertNull(server.lastCommand());
	}

	private static DataSource sound(int id) {
		// Builds the android.resource URI of a raw sound, in the form the media info provider
		// records for a sound loaded from a raw resource.
		return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + id);
	}

	@Test
	public void legacyApiListsAndCommands() throws Exception {
		open(true);
		await("poll", () -> rows().equals(LOADED));
		ShadowActivity.IntentForResult started = tap("Car park gate");
		SimpleChoiceActivity choice = screen(started, SimpleChoiceActivity.class);
		choice.findViewById(R.id.TXT_CHOICE1).performClick();
		back(started, choice);
		awaitRow("Car park gate (IP) = Access allowed");
		// The legacy stub takes POSTs to /dinaccess and /dintalk with id=value bodies, and number
		// values go out with a decimal part, as in 57.0.
		assertEquals("POST /dinaccess 2=FreeAccess", server.lastCommand());

		started = tap("Visitors");
		EditNumberActivity editor = screen(started, EditNumberActivity.class);
		((EditText) editor.findViewById(R.id.ED_NUMBER)).setText("57");
		editor.OnOK(null);
		back(started, editor);
		awaitRow("Visitors = 57");
		assertEquals("POST /dintalk 11=57.0", server.lastCommand());
	}

	@Test
	public void commandToServiceGoneFailsWithSoundAndError() throws Exception {
		open(false);
		awaitRow("Visitors = 42");
		// The stub is stopped after the list has loaded, so the unchanged value that OnOK sends
		// reaches nothing: the fail sound plays, the toast carries the connection exception and
		// the success sound never plays.
		server.stop();
		ShadowActivity.IntentForResult started = tap("Visitors");
		EditNumberActivity editor = screen(started, EditNumberActivity.class);
		editor.OnOK(null);
		back(started, editor);
		await("fail sound", () -> sounds.contains(sound(R.raw.fail)));
		String toast = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text)).getText().toString();
		assertTrue(toast, toast.startsWith("java.net.ConnectException"));
		assertFalse(sounds.contains(sound(R.raw.success)));
	}

	@Test
	public void authorizationOfTheInstallationReachesService() throws Exception {
		// The stub demands these Basic credentials, but the first installation files do not turn
		// on authorization, so the first open gets a 401 and the stub sees no header.
		String basic = "Basic " + Base64.getEncoder().encodeToString("installer:secret".getBytes(StandardCharsets.ISO_8859_1));
		description().setProperty("auth", basic);
		MainActivity main = phone(false);
		open(main);
		assertEquals("Response code: 401\nUnauthorized", emptyText().getText().toString());
		assertNull(server.lastAuthorization());

		// New installation files that ask for the authorization.
		Properties site = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/site.properties")) {
			site.load(in);
		}
		// The ControlServer stub generates new installation files from the site description with
		// authorization turned on, for this app's uid and installation id.
		site.setProperty("supervision.authorization", "true");
		ControlServer control = new ControlServer(0, site);
		control.generate(BeeLockManager.appUid, BeeLockManager.uniqueInstId);
		for (File file : control.getFilesDir().listFiles())
			Files.copy(file.toPath(), new File(BeeLockManager.filesDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Copying the files over the app's own and applying them turns on useAuthorization.
		BeeLockManager.applyPendingChanges(false);
		assertTrue(BeeLockManager.useAuthorization);
		// The URL is pointed at the stub again, because the applied files carry their own URL.
		BeeLockManager.supervisionUrl = "http://127.0.0.1:" + server.port();
		open(main);
		await("poll", () -> rows().equals(LOADED));
		// The stub then received exactly the Basic header it demands.
		assertEquals(basic, server.lastAuthorization());
	}
}
