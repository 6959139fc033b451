/*
 * Edits and stores the connection and display settings, tests the server over UDP, and turns a
 * blank DESFire badge into a management badge. onCreate fills the fields from the static
 * BeeLockManager values. OnSave validates them in screen order, writes them to the "Smart6000"
 * shared preferences and copies them back into BeeLockManager. The connection test runs in an
 * AsyncTask whose reply may update uniqueInstId, which is then saved with the rest. Badge creation
 * is armed by a button: waitingForBadge is set, onNewIntent handles NFC tags only while it holds,
 * and resetButtonTask disarms it after eight seconds.
 */
package smart6000;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core.BaseActivity;
import app.core.ByteUtils;
import app.core.CardKey;
import app.core.DesfireCard;

import be.dinec.smart6000.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

public class SettingsActivity extends BaseActivity {

	private ScrollView scrollView;
	/**
	 * -1 means no scroll position is waiting to be restored.
	 */
	private int savedScroll = -1;
	/**
	 * Working copy of the installation id; the connection test may replace it, and OnSave stores
	 * it.
	 */
	private int uniqueInstId;
	/**
	 * Gate for onNewIntent: tags presented while this is false are ignored.
	 */
	private boolean waitingForBadge;

	/// Get called when it's time to reset the "Create badge" button
	Runnable resetButtonTask = new Runnable() {
		@Override
		public void run() {
			resetCreateButton();
		}
	};

	/**
	 * The do/while(false) lets each check break out while field names the input to highlight;
	 * reaching the end returns true. Example: a valid address with port 80 breaks at the port
	 * check and focuses SERVER_PORT.
	 */
	private boolean validateServer(String ip, int port, boolean addressRequired) {
		int field = R.id.SERVER_IP;
		do {
			// an empty address is accepted unless one is required
			if ((!ip.isEmpty() || addressRequired) && !ByteUtils.isValidAddress(ip, true)) break;
			field = R.id.SERVER_PORT;
			if (port < 1024 || port > 65535) break;
			// OK
			return true;
		} while (false);
		focusError(field, null);
		return false;
	}
	
	/// Create and format an application
	private boolean createBadge(DesfireCard card) {
		// Steps run strictly in order and stop at the first failure, leaving on the card whatever
		// the earlier steps already did. The application key and then the card-level key are
		// changed after authenticating with no key. The final write needs a fresh authentication
		// with the new secondary key.
		if (!card.createApplication(BeeLockManager.siteId, (byte)0xFB, 1, (byte)0))
			return false;
		if (!card.selectApplication(BeeLockManager.siteId))
			return false;
		if (!card.authenticate(0, CardKey.NO_KEY))
			return false;
		if (!card.createDataFile(3, (byte)0, 0, 32))
			return false;
		if (!card.changeKey(0, BeeLockManager.secondaryKey))
			return false;
		if (!card.selectApplication(0))
			return false;
		if (!card.authenticate(0, CardKey.NO_KEY))
			return false;
		if (!card.changeKey(0, BeeLockManager.primaryKey))
			return false;
		if (!card.selectApplication(BeeLockManager.siteId))
			return false;
		if (!card.authenticate(0, BeeLockManager.secondaryKey))
			return false;
		// Starts from an all-zero 32-byte record, matching the size of data file 3 created above.
		AccessRecord record = AccessRecord.parse(new byte[32]);
		record.setFlags((short)100);
		record.setCount(0x3FFFF);
		return card.sendAndCheck(3, 0, record.copyRecord(), (byte)0); 
	}
	
	private void resetCreateButton() {
		Button b = (Button)findViewById(R.id.BUT_CREATE_BADGE);
		b.setEnabled(true);
		b.setText(getString(R.string.CREATE_MANAGEMENT_BADGE));
		b.setTextColor(Color.WHITE);
		// Disarms badge creation, so later tags are ignored by onNewIntent.
		waitingForBadge = false;
	}
	
	/**
	 * Back does nothing, so this screen is left through its Save or Cancel buttons.
	 */
	@Override 
	public void onBackPressed() {
		// ignore BACK button
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.activity_settings);
        scrollView = (ScrollView)findViewById(R.id.SCROLL_VIEW);
        
        // populate fields
        uniqueInstId = BeeLockManager.uniqueInstId;
        setEditText(R.id.SERVER_IP, BeeLockManager.serverIp);
        int port = BeeLockManager.serverPort;
        // A stored port of 0 means none was saved, so the usual default is shown instead.
        setIntText(R.id.SERVER_PORT, port == 0 ? 6006 : port); // pre-enter default value
        setEditText(R.id.ED_WORKSTATION_IP, BeeLockManager.workstationIp);
        port = BeeLockManager.workstationPort;
        setIntText(R.id.ED_WORKSTATION_PORT, port == 0 ? 6011 : port); // pre-enter default value
        CheckBox cb = (CheckBox)findViewById(R.id.AUTO_SEND_BADGE);
        cb.setChecked(BeeLockManager.autoSendBadge);
        cb = (CheckBox)findViewById(R.id.DISPLAY_EVENTS_AFTER_READ);
        cb.setChecked(BeeLockManager.displayEventsAfterRead);
        cb = (CheckBox)findViewById(R.id.OPTIMISED_FOR_V3);
        cb.setChecked(BeeLockManager.optimisedForV3);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        	findViewById(R.id.INCOMPATIBLE_V3).setVisibility(View.GONE);
        setIntText(R.id.ED_EVENTS_TO_KEEP, BeeLockManager.nbEventsToKeep);
        cb = (CheckBox)findViewById(R.id.KEEP_SCREEN_ON);
        cb.setChecked(BeeLockManager.keepScreenOn);
        
        Intent intent = getIntent();
        if (intent != null) {
        	int activity = intent.getIntExtra("Goto", 0);
        	// Goto == 1 opens the screen on the workstation section; the 700 ms delay lets layout
        	// finish so getTop returns the laid-out position.
        	if (activity == 1) {
            	// show the workstation settings
                findViewById(R.id.ED_WORKSTATION_IP).requestFocus();
            	scrollView.postDelayed(new Runnable() {
					public void run() {
						scrollView.smoothScrollTo(0, findViewById(R.id.TXT_WORKSTATION).getTop());
					}
            	}, 700);
        	}
        }
        
        handler = new Handler();
	}
	
    /**
     * Sends a command frame built with code 0x80 and expects an 8-byte payload within 1.5 s. A
     * first byte of 0 or 4 means success and takes the installation id from the int at payload
     * offset 4. Codes 1 and 2 map to specific errors, and anything else leads to INVALID_FORMAT.
     * doInBackground sets uniqueInstId and errorMessage off the UI thread, and onPostExecute reads
     * them on it.
     */
    private class ConnectionTester extends AsyncTask<Void, Void, Boolean> {
    	
    	String errorMessage;
		private String host;
		private int port;

		ConnectionTester(String host, int port) {
			this.host = host;
			this.port = port;
		}

		@Override
    	protected Boolean doInBackground(Void... params) {
    		// Create a socket
    		try (DatagramSocket ds = new DatagramSocket()) {
    			UdpPacket frame = new UdpPacket((byte)0x80, 0);
    			ds.send(frame.buildPacketForHost(host, port));
    			// Receive a response with a 1.5 sec timeout
    			DatagramPacket packet = frame.createReceiveBuffer(8);
    			ds.setSoTimeout(1500);
    			ds.receive(packet);
    			// check the response
    			if (frame.isValidResponse(packet) && frame.getPayloadLength() == 8) {
            		// check the actual response
            		byte result = frame.getByte(0);
            		if (result == 0) {
            			uniqueInstId = frame.getInt(4);
            			return true;
            		} else if (result == 1) {
            			errorMessage = getString(R.string.COMM_TIME_ERROR);
            			return false;
            		} else if (result == 2) {
            			errorMessage = getString(R.string.DEVICE_NOT_ALLOWED);
            			return false;
            		} else if (result == 4) {
            			uniqueInstId = frame.getInt(4);
            			return true;
            		}
				}
    			// Reached when the reply is malformed or carries an unknown result code.
    			errorMessage = getString(R.string.INVALID_FORMAT);
			} catch (SocketTimeoutException e) {
    			errorMessage = getString(R.string.NO_ANSWER_FROM_6000);
    		} catch (Exception e) {
    			// Any other failure shows the exception's own message, which may be null.
    			errorMessage = e.getMessage();
			}
    		return false;
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		if (result) {
    			playSound(R.raw.success);
    			MainActivity.showColoredToast(SettingsActivity.this, "OK", Color.rgb(0, 128, 0));
    		} else {
    			playSound(R.raw.fail);
    			MainActivity.showColoredToast(SettingsActivity.this, errorMessage, Color.rgb(128, 0, 0));
    		}
    		findViewById(R.id.WAIT_TEST_IP).setVisibility(View.INVISIBLE);
    		findViewById(R.id.BUT_TEST_IP).setVisibility(View.VISIBLE);    		
    	}
    }
    
	private void showError(int stringId) {
		playSound(R.raw.fail);
		MainActivity.showColoredToast(this, getString(stringId), Color.rgb(128, 0, 0));		
	}
	
	private String formatListItem(int stringId) {
		return "- " + getString(stringId) + "\n";
	}
	
	/**
	 * Highlights a field, scrolls it into view and plays the fail sound; message is optional. The
	 * field's offset inside the ScrollView is found by adding the tops of its ancestors up to
	 * scrollView, and the scroll stops 120 px above it. Example: a field with top 40 inside a
	 * container at 300 scrolls to 220.
	 */
	private void focusError(int field, String message) {
		View v = findViewById(field);
		if (v instanceof EditText) {
			((EditText)v).selectAll();
		}
		v.requestFocus();
		View v2 = (View)v.getParent();
		int top = 0;
		while (v2 != null && !v2.equals(scrollView)) {
			top += v2.getTop();
			v2 = (View)v2.getParent();
		}		
        final int pos = top + v.getTop();
        scrollView.post(new Runnable() {
			@Override
			public void run() {
		        scrollView.smoothScrollTo(0, pos - 120); 
			}
		});
		playSound(R.raw.fail);
		if (message != null) {
			MainActivity.showColoredToast(this, message, Color.rgb(128, 0, 0));
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// BUTTONS activities

	public void OnTestIP(View v) {
		String ip = getInputText(R.id.SERVER_IP);
		int port = getInputInt(R.id.SERVER_PORT);
		if (validateServer(ip, port, true)) {
			// check that the device has a valid network connection
			ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			// Stops early when there is no connected network, since the UDP test could only time
			// out.
			if (networkInfo == null || !networkInfo.isConnected()) {
				showError(R.string.NO_CONNECTIVITY);
				return;
			}
			// Show a progress bar while we wait
			findViewById(R.id.WAIT_TEST_IP).setVisibility(View.VISIBLE);
			findViewById(R.id.BUT_TEST_IP).setVisibility(View.INVISIBLE);
			// Start a test
	    	new ConnectionTester(ip, port).execute();
		}
	}
	
	public void OnSave(View v) {
		String ip = getInputText(R.id.SERVER_IP);
		int port = getInputInt(R.id.SERVER_PORT);
		// Validation stops at the first bad field, so nothing is saved unless every value passes.
		if (!validateServer(ip, port, false)) {
			return;
		}
		String otherIp = getInputText(R.id.ED_WORKSTATION_IP);
		if (!otherIp.isEmpty() && !ByteUtils.isValidAddress(otherIp, true)) {
			focusError(R.id.ED_WORKSTATION_IP, null);
			return;
		}
		int otherPort = getInputInt(R.id.ED_WORKSTATION_PORT);
		if (otherPort < 1024 || otherPort > 65535) {
			focusError(R.id.ED_WORKSTATION_PORT, null);
			return;
		}
		CheckBox cb = (CheckBox)findViewById(R.id.AUTO_SEND_BADGE);
		boolean autoSendBadge = cb.isChecked();
		cb = (CheckBox)findViewById(R.id.DISPLAY_EVENTS_AFTER_READ);
		boolean displayEventsAfterRead = cb.isChecked();
		cb = (CheckBox)findViewById(R.id.OPTIMISED_FOR_V3);
		boolean optimisedForV3 = cb.isChecked();
		int nbEventsToKeep = getInputInt(R.id.ED_EVENTS_TO_KEEP);
		if (nbEventsToKeep < 10) {
			focusError(R.id.ED_EVENTS_TO_KEEP, null);
			return;
		}
		cb = (CheckBox)findViewById(R.id.KEEP_SCREEN_ON);
		boolean keepScreenOn = cb.isChecked();
		// ok, save all of it
		SharedPreferences.Editor e = getSharedPreferences("Smart6000", MODE_PRIVATE).edit();
		e.putString("ServerIP", ip);
		e.putInt("ServerPort", port);
		e.putInt("UniqueInstID", uniqueInstId);
		e.putString("WorkstationIP", otherIp);
		e.putInt("WorkstationPort", otherPort);
		e.putBoolean("AutoSendBadge", autoSendBadge);
		e.putBoolean("DisplayAfterRead", displayEventsAfterRead);
		e.putBoolean("OptimisedForV3", optimisedForV3);
		e.putInt("NbEventsToKeep", nbEventsToKeep);
		e.putBoolean("KeepScreenOn", keepScreenOn);
		// apply writes asynchronously; the BeeLockManager fields below are updated directly so
		// running code sees the new values at once.
		e.apply();
		BeeLockManager.serverIp = ip;
		BeeLockManager.serverPort = port;
		BeeLockManager.uniqueInstId = uniqueInstId;
		BeeLockManager.workstationIp = otherIp;
		BeeLockManager.workstationPort = otherPort;
		BeeLockManager.autoSendBadge = autoSendBadge;
		BeeLockManager.displayEventsAfterRead = displayEventsAfterRead;
		BeeLockManager.optimisedForV3 = optimisedForV3;
		BeeLockManager.nbEventsToKeep = nbEventsToKeep;
		BeeLockManager.keepScreenOn = keepScreenOn;
		finish();
	}
	
	public void OnCancel(View v) {
		finish();
	}

	public void OnButCreateBadge(View v) {
		// clear the focus
		View view = getWindow().getCurrentFocus();
		if (view != null) {
			view.clearFocus();
		}
		// disable button and prompt user
		Button b = (Button)findViewById(R.id.BUT_CREATE_BADGE);
		b.setEnabled(false);
		b.setText(getString(R.string.PRESENT_BLANK_BADGE));
		b.setTextColor(Color.CYAN);
		// Arms onNewIntent; resetButtonTask disarms it after 8 s unless a badge is created first.
		waitingForBadge = true;
		// re-enable it after 8 secs in any case
		runDelayed(8000, resetButtonTask);
	}
	
	public void OnClickTypeOfBadge(View v) {
		// just display the screen
		Intent intent = new Intent(this, ConfigDA5003Activity.class);
		// and display it
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (!waitingForBadge)
			return;
		do {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (tag == null)
				break;
			IsoDep desfire = IsoDep.get(tag);
			if (desfire == null)
				break;
			DesfireCard card = new DesfireCard(desfire);
			// A blank badge still accepts the default key at card level and has no applications.
			// Failing to connect, authenticate or list ids counts as not blank.
			if (!card.connect() || !card.authenticate(0, CardKey.NO_KEY)) {
				showError(R.string.BADGE_NOT_BLANK);
				return;
			}
			int apps[] = card.getApplicationIds();
			if (apps == null || apps.length != 0) {
				showError(R.string.BADGE_NOT_BLANK);
				return;
			}
			// On failure the button stays armed until the timer resets it, so another badge can be
			// presented.
			if (!createBadge(card)) {
				showError(R.string.FAIL_CREATE_BADGE);
			} else {
				playSound(R.raw.success);
				MainActivity.showColoredToast(this, getString(R.string.BADGE_CREATED), Color.rgb(0, 128, 0));
				// The pending reset is cancelled before resetting now, so it does not fire later.
				removeCallback(resetButtonTask);
				resetCreateButton();
			}
			return;
		} while (false);
		// Reached through break when the intent carries no tag or the tag does not support IsoDep.
		showError(R.string.NOT_A_DESFIRE);
	}
	
	@Override
	protected void onPause() {
		// Saved so onResume can return to the same place, for example after the badge-type screen.
		savedScroll = scrollView.getScrollY();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (savedScroll != -1) {
				// The 200 ms delay waits for layout; the value is cleared afterwards so it is
				// restored only once.
				scrollView.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollView.setScrollY(savedScroll);
						savedScroll = -1;
					}
				}, 200);
			}
			// Each enabled badge type adds one "- name" line; trim drops the final newline, and if
			// no type is enabled the text is empty.
			String typeOfBadge = "";
			if (BeeLockManager.config.mifareData)
				typeOfBadge += formatListItem(R.string.MIFARE_DATA);
			if (BeeLockManager.config.desfireData)
				typeOfBadge += formatListItem(R.string.DESFIRE_DATA);
			if (BeeLockManager.config.badgeUid)
				typeOfBadge += formatListItem(R.string.BADGE_UID); 
			TextView typeText = (TextView)findViewById(R.id.TYPE_OF_BADGE);
			typeText.setText(typeOfBadge.trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
