/*
 * Shows everything known about a scanned badge, drawing on three sources that fill one screen.
 * onCreate reads the badge code from the intent and starts two background tasks: BadgeLookupTask
 * looks the code up through BeeLockManager, and BadgeInfoTask asks the configured server over UDP
 * for a record and a photo. Both report through showUserInfo, where the higher status number wins,
 * so the server answer overrides the local lookup whichever finishes first. When
 * BeeLockManager.keyHolder holds a card, its on-card record is drawn directly, refreshTask polls
 * every second to drop the card once it is no longer selectable, and the buttons update, export or
 * erase it.
 */
package smart6000;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ByteUtils;

import be.dinec.smart6000.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class BadgeActivity extends WifiActivity {
    /**
     * Badge number from the launching intent's "Code" extra; 0 means the extra was missing, and
     * then neither task is started.
     */
    private long badgeCode;
    /**
     * Uptime in milliseconds at creation, used by onNewIntent to drop tags that arrive during the
     * first second.
     */
    private long startTime;

    /**
     * Runs the local slot lookup off the main thread. It always returns TRUE; the result travels
     * in userCode and userName, which stay 0 and null when findUserSlot returns 0.
     */
    private class BadgeLookupTask extends AsyncTask<Void, Void, Boolean> {
        private int userCode;
        private String userName;

        @Override
        protected Boolean doInBackground(Void... params) {
            userCode = BeeLockManager.findUserSlot(badgeCode);
            if (userCode != 0) {
                userName = BeeLockManager.getUserName(userCode);
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Status 1 is the lowest priority, so this result is dropped if the server reply has
            // already been shown with status 9.
            showUserInfo(1, userCode, userName);
        }
    }

    /**
     * Fetches the badge's extended record from the server over UDP, and its photo when the record
     * has one. It returns TRUE for an empty reply or a 256-byte record, FALSE with errorMessage
     * set on a timeout or exception, and FALSE without a message for any other reply.
     */
    private class BadgeInfoTask extends AsyncTask<Void, Void, Boolean> {
        private String errorMessage;
        private ExtendedRecord badgeRecord;
        /**
         * Decoded photo, set on the worker thread and read in onPostExecute; it stays null when
         * there is no photo or when decoding fails.
         */
        Bitmap photo;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Request frame with an 8-byte payload holding the badge code; the same frame object
            // is then used to read each reply.
            UdpPacket frame = new UdpPacket((byte) 0x81, 8);
            frame.putLong(0, badgeCode);
            try (DatagramSocket socket = new DatagramSocket()) {
                InetAddress server = InetAddress.getByName(BeeLockManager.serverIp);
                socket.send(frame.buildPacketTo(server, BeeLockManager.serverPort));

                // Every receive below waits at most 1.5 s; a timeout ends in the
                // NO_ANSWER_FROM_6000 message and a FALSE result.
                socket.setSoTimeout(1500);
                DatagramPacket inPacket = frame.createReceiveBuffer(256);
                socket.receive(inPacket);
                if (frame.isValidResponse(inPacket)) {
                    // An empty payload means the server has no record; TRUE with badgeRecord still
                    // null makes onPostExecute show the badge as unknown.
                    if (frame.getPayloadLength() == 0)
                        return Boolean.TRUE;
                    if (frame.getPayloadLength() == 256) {
                        badgeRecord = ExtendedRecord.parse(frame.getBytes(), frame.getHeaderSize());
                        // getPhotoSize gives the photo size in bytes. Only 1 to 262143 (below
                        // 0x40000) is fetched.
                        final int photoSize = badgeRecord.getPhotoSize();
                        if (photoSize > 0 && photoSize < 0x40000) {
                            final byte[] imageData = new byte[photoSize];
                            // One acknowledgement packet is built here and sent after the record
                            // and again after every accepted chunk.
                            DatagramPacket ackPacket = frame.buildAck(server, inPacket.getPort());
                            frame.nextSequence();
                            socket.send(ackPacket);
                            // Chunk buffer of 1032 bytes; each chunk carries its offset as the int
                            // at frame position 4 and its data from byte 20, with 8 payload bytes
                            // ahead of the data.
                            inPacket = frame.createReceiveBuffer(1032);
                            // Receive photo chunks until the last one is flagged
                            while (true) {
                                socket.receive(inPacket);
                                if (frame.validateResponse(inPacket, (byte) 0x82)) {
                                    final int offset = frame.getInt(4);
                                    final int length = frame.getPayloadLength() - 8;
                                    // Rejects chunks that would write outside imageData or read
                                    // past the frame. The test subtracts instead of adding offset
                                    // + length, so a large offset cannot overflow. Example:
                                    // photoSize 1000, offset 992, length 8 passes; length 9 breaks
                                    // out without decoding, leaving photo null.
                                    if (offset < 0 || length < 0 || offset > photoSize - length || length > frame.getBytes().length - 20)
                                        break;
                                    System.arraycopy(frame.getBytes(), 20, imageData, offset, length);
                                    frame.nextSequence();
                                    socket.send(ackPacket);
                                    // A zero first byte means more chunks follow; any other value
                                    // marks the last chunk and falls through to decoding.
                                    if (frame.getByte(0) == 0)
                                        continue;
                                }
                                // Also reached when a reply fails validation, so whatever bytes
                                // have been gathered so far are decoded.
                                photo = BitmapFactory.decodeByteArray(imageData, 0, photoSize);
                                break;
                            }
                        }
                        // TRUE even when the photo was skipped or is incomplete; the record alone
                        // drives the text fields.
                        return Boolean.TRUE;
                    }
                }
            } catch (SocketTimeoutException e) {
                errorMessage = getString(R.string.NO_ANSWER_FROM_6000);
            } catch (Exception e) {
                errorMessage = e.getMessage();
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            findViewById(R.id.WAIT).setVisibility(View.GONE);
            if (success) {
                // A record with an id of 0 or below counts as no record, and the badge is shown as
                // unknown with status 9.
                if (badgeRecord != null && badgeRecord.getId() > 0) {
                    showUserInfo(9, badgeRecord.getId(), badgeRecord.getUserName());
                    if (photo != null) {
                        ImageView photoView = (ImageView) findViewById(R.id.IMG_PHOTO);
                        photoView.setImageBitmap(photo);
                    }
                    findViewById(R.id.LAYOUT_INFO_6000).setVisibility(View.VISIBLE);
                    TextView text = (TextView)findViewById(R.id.TXT_USER_INFO);

                    if (badgeRecord.isDisabled()) {
                        text.setText(getString(R.string.BADGE_DISABLED));
                        text.setTextColor(Color.RED);
                    } else if (badgeRecord.isLost()) {
                        text.setText(getString(R.string.BADGE_LOST));
                        text.setTextColor(Color.RED);
                    } else {
                        int today = ByteUtils.getTimeSeconds();
                        // && binds before ||. An always-valid record is valid at any time, otherwise
                        // today must lie within getValidFrom..getValidUntil, both ends included.
                        if (badgeRecord.isAlwaysValid() || today >= badgeRecord.getValidFrom() && today <= badgeRecord.getValidUntil()) {
                            text.setText(getString(R.string.BADGE_VALID));
                            text.setTextColor(Color.GREEN);
                            // needsUpdate is set by showValidity, which onCreate runs
                            // synchronously, so it is already known when this callback runs on the
                            // main thread; the update button appears only if the server also
                            // reports the badge as valid.
                            if (needsUpdate)
                                findViewById(R.id.BUT_UPDATE).setVisibility(View.VISIBLE);
                        } else {
                            text.setText(getString(R.string.OUT_OF_VALIDITY_PERIOD));
                            text.setTextColor(Color.RED);
                        }
                    }

                    if (!badgeRecord.isAlwaysValid()) {
                        text = (TextView)findViewById(R.id.TXT_VALIDITY);
                        text.setText(String.format("%s  >  %s", ByteUtils.formatDate(badgeRecord.getValidFrom(), "dd MMM yyy HH:mm"), ByteUtils.formatDate(badgeRecord.getValidUntil(), "dd MMM yyy HH:mm")));
                    } else {
                        text = (TextView)findViewById(R.id.TXT_VALIDITY);
                        text.setText(getString(R.string.ALWAYS));
                    }
                    // An empty category string shows as NONE; the same rule applies to the BeeLock
                    // category below.
                    String category = badgeRecord.getMainCategory();
                    if (category.isEmpty())
                        category = getString(R.string.NONE);
                    text = (TextView)findViewById(R.id.TXT_MAIN_CATEG);
                    text.setText(category);
                    category = badgeRecord.getBeeLockCategory();
                    if (category.isEmpty())
                        category = getString(R.string.NONE);
                    text = (TextView)findViewById(R.id.TXT_BEELOCK_CATEG);
                    text.setText(category);
                } else
                    showUserInfo(9, 0, null);
            } else {
                showError(errorMessage);
                vibratePattern(3, 100, 100);
            }
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.WAIT).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }

    /**
     * Set by showValidity when the card's start..end range excludes now, and cleared only by a
     * successful onUpdate; it decides whether BUT_UPDATE is shown.
     */
    private boolean needsUpdate;

    /**
     * Rewrites the card's validity to the current whole day. For example, getTimeSeconds 1000000 gives
     * 1000000 / 86400 * 86400 = 950400 as the start and 1036799 as the end.
     */
    public void onUpdate(View view) {
        if (BeeLockManager.keyHolder != null) {
            // The whole day
            int validity = ByteUtils.getTimeSeconds() / 86400 * 86400;
            BeeLockManager.keyHolder.userRecord.setStart(validity);
            BeeLockManager.keyHolder.userRecord.setEnd(validity + 86399);
            // programCard writes the new range to the card; only on success is needsUpdate cleared
            // and the validity redrawn from the updated record.
            if (BeeLockManager.keyHolder.programCard()) {
                needsUpdate = false;
                showValidity();
                findViewById(R.id.BUT_UPDATE).setVisibility(View.GONE);
                playSound(R.raw.success);
                MainActivity.showColoredToast(this, getString(R.string.BADGE_UPDATED), 0xFF008000);
            } else
                playSound(R.raw.fail);
        }
    }

    void showError(String message) {
        TextView text = (TextView)findViewById(R.id.TXT_ERROR);
        text.setText(message);
        text.setVisibility(View.VISIBLE);
    }

    /**
     * Priority of what the user fields show: 0 for nothing yet, 1 for the local lookup, 9 for the
     * server reply.
     */
    private int shownStatus;

    /**
     * Applies only when newStatus is higher than shownStatus. Example: if the server reply (9)
     * arrives first, the lookup's 1 is ignored; in the other order the 9 overwrites it. A userId
     * of 0 shows the unknown-badge text in orange.
     */
    private void showUserInfo(int newStatus, int userId, String userName) {
        if (newStatus > shownStatus) {
            shownStatus = newStatus;
            if (userId != 0) {
                setTextView(R.id.TXT_USER_NAME, userName);
                setTextView(R.id.TXT_USER_NB, getString(R.string.USER) + " : " + userId);
            } else {
                setTextView(R.id.TXT_USER_NAME, getString(R.string.UNKNOWN_BADGE));
                TextView text = (TextView)findViewById(R.id.TXT_USER_INFO);
                text.setText(getString(R.string.BADGE_NOT_IN_INSTALL));
                text.setTextColor(0xFFFFA040);
            }
        }
    }

    public void OnClickEvents(View view) {
        final CardInspector badge = BeeLockManager.keyHolder;
        // Export needs a card with at least one event; EventsActivity opens only if exportBadge
        // reports success, and it gets BeeLockID -1 as a short extra.
        if (badge != null && badge.eventCount > 0) {
            if (badge.exportBadge()) {
                Intent intent = new Intent(this, EventsActivity.class);
                intent.putExtra("BeeLockID", (short) -1);
                startActivity(intent);
            }
        }
    }

    /**
     * Reschedules itself every second while the card is selectable. Once it is not, the card is
     * reset and released, the card buttons and events entry are disabled, and the chain stops.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (BeeLockManager.keyHolder != null) {
                if (BeeLockManager.keyHolder.isSelectable()) {
                    runDelayed(1000, refreshTask);
                } else {
                    BeeLockManager.keyHolder.reset();
                    BeeLockManager.keyHolder = null;
                    findViewById(R.id.LAYOUT_BUTTONS).setVisibility(View.GONE);
                    findViewById(R.id.IMG_BUT_EVENTS).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LAYOUT_EVENTS).setEnabled(false);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception while building the screen is printed, and the activity stays partly
        // filled.
        try {
            setContentView(R.layout.activity_badge);

            startTime = SystemClock.uptimeMillis();
            ActionBar bar = getActionBar();
            if (bar != null)
                bar.hide();
            handler = new Handler();

            Intent intent = getIntent();
            badgeCode = intent.getLongExtra("Code", 0);
            String format = intent.getStringExtra("Type");
            if (badgeCode != 0) {
                // Example: Type "X" and code 1234567 show as "X - 1,234,567" in a locale that
                // groups digits with commas.
                setTextView(R.id.TXT_UID, String.format("%s - %,d", format, badgeCode));
                // The thread-pool executor lets the lookup and the server request run in parallel.
                new BadgeLookupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // The server request needs an active connection and a configured server address;
                // otherwise only the local lookup runs and an error line is shown.
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    if (!BeeLockManager.serverIp.isEmpty())
                        new BadgeInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        showError(getString(R.string.MUST_CONFIG_SERVER));
                } else
                    showError(getString(R.string.NO_CONNECTIVITY));
            } else {
                setTextView(R.id.TXT_USER_NAME, getString(R.string.INVALID_FORMAT));
                setTextView(R.id.TXT_UID, format);
            }

            // Scales the photo box by textScale; for example, 120x160 with a scale of 1.5 becomes
            // 180x240.
            if (BeeLockManager.textScale != 1) {
                ImageView photoView = (ImageView)findViewById(R.id.IMG_PHOTO);
                ViewGroup.LayoutParams parameters = photoView.getLayoutParams();
                if (parameters != null) {
                    parameters.width *= BeeLockManager.textScale;
                    parameters.height *= BeeLockManager.textScale;
                    photoView.setLayoutParams(parameters);
                }
            }

            // All card sections start hidden and are revealed only for what keyHolder provides.
            findViewById(R.id.LAYOUT_INFO_6000).setVisibility(View.GONE);

            findViewById(R.id.LAYOUT_BEELOCK_TITLE).setVisibility(View.GONE);
            findViewById(R.id.LAYOUT_BEELOCK_INFO).setVisibility(View.GONE);
            findViewById(R.id.LAYOUT_OTHER_APP).setVisibility(View.GONE);
            findViewById(R.id.LAYOUT_EVENTS).setEnabled(false);
            if (BeeLockManager.keyHolder != null) {
                findViewById(R.id.LAYOUT_BEELOCK_TITLE).setVisibility(View.VISIBLE);
                CardInspector badge = BeeLockManager.keyHolder;
                if (badge.noApps) {
                    TextView text = (TextView)findViewById(R.id.TXT_SITE);
                    text.setText(R.string.BLANK_BADGE);
                } else {
                    // The diagnostic report and the other-app details are shown only when
                    // adminAuthorized is set.
                    if (BeeLockManager.adminAuthorized) {
                        String report = badge.buildReport();
                        if (!report.isEmpty()) {
                            findViewById(R.id.TXT_ERROR_BEELOCK).setVisibility(View.VISIBLE);
                            setTextView(R.id.TXT_ERROR_BEELOCK, report);
                        }
                    }
                    if (BeeLockManager.keyHolder.userRecord != null) {
                        findViewById(R.id.LAYOUT_BEELOCK_INFO).setVisibility(View.VISIBLE);
                        setTextView(R.id.TXT_SITE, String.format("%s %d", getString(R.string.SITE), BeeLockManager.keyHolder.userRecord.getSiteCode()));

                        // A positive count means a user slot is assigned. Disabled takes
                        // precedence over blacklisted, and only a normal record goes through
                        // showValidity, which may set needsUpdate.
                        int slot = BeeLockManager.keyHolder.userRecord.getCount24();
                        if (slot > 0) {
                            setTextView(R.id.TXT_BEELOCK_USER, getString(R.string.USER) + " " + Integer.toString(slot));
                            TextView text = (TextView)findViewById(R.id.TXT_BEELOCK_USER_VALIDITY);
                            if (BeeLockManager.keyHolder.userRecord.isDisabled()) {
                                text.setText(getString(R.string.BADGE_DISABLED));
                                text.setBackgroundColor(0xFF800000);
                                text.setTextColor(0xFFFFFF00);
                            } else if (!BeeLockManager.keyHolder.userRecord.isBlacklisted()) {
                                showValidity();
                            } else {
                                text.setText("Black listed");
                                text.setBackgroundColor(0xFF800000);
                                text.setTextColor(0xFFFFFF00);
                            }
                        } else
                            setTextView(R.id.TXT_BEELOCK_USER_VALIDITY, getString(R.string.NOT_ATTRIBUTED));

                        // The card timestamp is shifted by 946684800 s and turned into
                        // milliseconds for a relative-time text; a timestamp of 0 gives
                        // 946684800000 ms.
                        setTextView(R.id.TXT_MAESTRO, DateUtils.getRelativeTimeSpanString((BeeLockManager.keyHolder.userRecord.getTimestamp() + 946684800) * 1000L, ByteUtils.now(true), 0));

                        setTextView(R.id.TXT_EVENTS, String.valueOf(BeeLockManager.keyHolder.eventCount));
                        // The events entry is enabled only when the card holds events, which
                        // matches the check in OnClickEvents.
                        if (BeeLockManager.keyHolder.eventCount > 0) {
                            findViewById(R.id.IMG_BUT_EVENTS).setVisibility(View.VISIBLE);
                            findViewById(R.id.LAYOUT_EVENTS).setEnabled(true);
                        }
                        if (BeeLockManager.keyHolder.blacklist != null && BeeLockManager.keyHolder.blacklist.length() != 0)
                            setTextView(R.id.TXT_BLACK_LIST, BeeLockManager.keyHolder.blacklist);

                    } else
                        setTextView(R.id.TXT_SITE, "FAIL");
                    if (BeeLockManager.adminAuthorized) {
                        findViewById(R.id.LAYOUT_OTHER_APP).setVisibility(View.VISIBLE);
                        setTextView(R.id.TXT_OTHER_APP, badge.details);
                    }
                }

                // Starts the polling that clears keyHolder once the card leaves.
                runDelayed(1000, refreshTask);
            }

            // The card action buttons stay visible only when a held card reports isUsable.
            if (BeeLockManager.keyHolder == null || !BeeLockManager.keyHolder.isUsable())
                findViewById(R.id.LAYOUT_BUTTONS).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Erases the held card after a positive confirmation. The fail sound plays if there is no card
     * or if formatCard throws.
     */
    public void onFormatPicc(View view) {
        showDialogWithAppTitle(1, getString(R.string.ASK_ERASE_BADGE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (BeeLockManager.keyHolder != null) {
                        try {
                            BeeLockManager.keyHolder.formatCard();
                            playSound(R.raw.success);
                            MainActivity.showColoredToast(BadgeActivity.this, getString(R.string.BADGE_SUCCESSFULLY_ERASED), 0xFF008000);
                            return;
                        } catch (Exception e) {
                            MainActivity.showColoredToast(BadgeActivity.this, e.getMessage(), 0xFF800000);
                        }
                    }
                    playSound(R.raw.fail);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            if (SystemClock.uptimeMillis() < startTime + 1000)
                return; // Ignore tags arriving within a second of creation
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag == null)
                return;
            // A new tag replaces this screen: BadgeCard launches for it and this activity
            // finishes.
            BadgeCard card = new BadgeCard(tag, 7);
            card.launch(this);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs keyHolder and its userRecord to be non-null. Both ends are inclusive: with start
     * 950400 and end 1036799, now = 1036799 is valid and 1036800 is out. Out of range sets
     * needsUpdate, which is never cleared here.
     */
    void showValidity() {
        TextView text;
        String answer;
        int today = ByteUtils.getTimeSeconds();
        text = (TextView)findViewById(R.id.TXT_BEELOCK_USER_VALIDITY);
        if (today < BeeLockManager.keyHolder.userRecord.getStart() || today > BeeLockManager.keyHolder.userRecord.getEnd()) {
            answer = getString(R.string.OUT_OF_VALIDITY_PERIOD);
            text.setBackgroundColor(0xFF800000);
            text.setTextColor(0xFFFFFF00);
            needsUpdate = true;
        } else {
            answer = getString(R.string.BADGE_VALID);
            text.setBackgroundColor(Color.TRANSPARENT);
            text.setTextColor(0xFF00FFFF);
        }
        // Appends the date range as a second line under the status text.
        answer += String.format("\n%s  >  %s", ByteUtils.formatDate(BeeLockManager.keyHolder.userRecord.getStart(), "dd MMM yyy HH:mm"), ByteUtils.formatDate(BeeLockManager.keyHolder.userRecord.getEnd(), "dd MMM yyy HH:mm"));
        text.setText(answer);
    }
}
