/*
 * Runs the lock home screen: it shows the configured site, the lock and group counts, how long ago
 * the configuration changed and six firmware versions, then either prompts the user to hold the
 * phone on a lock or warns that NFC is off. Tags delivered to onNewIntent go to handleTag, which
 * opens a session through the shared BeeLockManager.channel over IsoDep, reads everything and
 * opens the status screen on success; badges that are not locks are passed to their own launch. A
 * broadcast receiver, registered in onResume and unregistered in onPause, opens the same status
 * screen when BlkService reports message 1 after the lock has talked to the phone in card
 * emulation. Failures show a warning, vibrate, play a sound and bring the normal prompt back ten
 * seconds later through refreshTask.
 */
package smart6000;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ByteUtils;
import be.dinec.smart6000.R;

public class BeeLockMainActivity extends WifiActivity {

    /**
     * Created in onCreate and registered only between onResume and onPause, so lock messages are
     * handled only while this screen is in the foreground.
     */
    private BroadcastReceiver messageReceiver;

    /**
     * Multiplies the current pixel size by BeeLockManager.textScale, e.g. 20 px at 1.5 becomes 30 px.
     * getTextSize returns pixels, so the size is set back in COMPLEX_UNIT_PX. A missing view is
     * skipped.
     */
    private void scaleText(int aId) {

        TextView tv = (TextView) findViewById(aId);

        if (tv != null) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * BeeLockManager.textScale);
        }
    }

    /**
     * Restores the normal NFC prompt; showFailure posts it ten seconds after a failure so the
     * warning stays visible for that long.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            updateNfcStatus();
        }
    };

    /**
     * Picks the image and text only from whether the adapter is enabled at call time. Called from
     * onResume, so toggling NFC elsewhere shows on return, and from refreshTask.
     */
    private void updateNfcStatus() {

        if (nfcAdapter.isEnabled()) {

            ((ImageView) findViewById(R.id.MAIN_IMAGE)).setImageResource(R.drawable.beelock_256);
            ((TextView) findViewById(R.id.MAIN_TEXT)).setText(R.string.PUT_PHONE_ON_BEELOCK);

        } else {

            ((ImageView) findViewById(R.id.MAIN_IMAGE)).setImageResource(R.drawable.warning);
            ((TextView) findViewById(R.id.MAIN_TEXT)).setText(getString(R.string.NFC_IS_OFF));
        }
    }

    private void showErrorResource(int resId) {
        showFailure(getString(resId));
    }

    /**
     * Removes any pending refreshTask before posting a new one, so repeated failures restart the
     * ten-second delay instead of stacking several restores.
     */
    private void showFailure(String aMsg) {

        ((ImageView) findViewById(R.id.MAIN_IMAGE)).setImageResource(R.drawable.warning);
        ((TextView) findViewById(R.id.MAIN_TEXT)).setText(aMsg);

        vibratePattern(3, 300L, 300L);
        playSound(R.raw.fail);

        removeCallback(refreshTask);
        runDelayed(10000, refreshTask);
    }

    public void OnClickEvents(View aView) {

        Intent intent = new Intent(this, EventsOfAllActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.activity_beelock_main);
            if (!BeeLockManager.optimisedForV3) {
                applyLegacyStyle();
            }

            ActionBar action = getActionBar();
            if (action != null) {
                action.hide();
            }

            // At the default factor of 1.0 sizes are left untouched; otherwise each of the three
            // views multiplies its own current size.
            if (BeeLockManager.textScale != 1.0f) {
                scaleText(R.id.TXT_SITE);
                scaleText(R.id.MAIN_TEXT);
                scaleText(R.id.TXT_EVENTS);
            }

            ((TextView) findViewById(R.id.TXT_SITE)).setText(String.format("BeeLock - %s %d - %06X",
                    getString(R.string.SITE), BeeLockManager.siteCode, BeeLockManager.siteId));

            // A null group list counts as zero groups, so the count line still renders.
            short[] groups = BeeLockManager.groupIds;
            int groupsSize = (groups != null) ? groups.length : 0;

            ((TextView) findViewById(R.id.TXT_BEELOCK)).setText(BeeLockManager.beeLockCount + " BeeLock, " + groupsSize + getString(R.string.GROUPS));

            ((TextView) findViewById(R.id.TXT_MODIFIED)).setText(String.format(getString(R.string.MODIFIED), DateUtils.getRelativeTimeSpanString(
                    BeeLockManager.configModified, ByteUtils.now(false), 0L)));

            ((TextView) findViewById(R.id.TXT_FIRMWARE)).setText(String.format("BeeLock: %s / %s\nContact: %s / %s\nVespa: %s / %s",
                    ByteUtils.formatVersion(BeeLockManager.bootBeeLockStore.getVersion()), ByteUtils.formatVersion(BeeLockManager.beeLockStore.getVersion()),
                    ByteUtils.formatVersion(BeeLockManager.bootContactStore.getVersion()), ByteUtils.formatVersion(BeeLockManager.beeLockContactStore.getVersion()),
                    ByteUtils.formatVersion(BeeLockManager.bootIseoStore.getVersion()), ByteUtils.formatVersion(BeeLockManager.beeLockIseoStore.getVersion())
                    ));

            // A Handler built with no arguments binds to the calling thread's looper, which is the
            // main thread here because onCreate runs there.
            handler = new Handler();

            // Only message 1 is acted on. Other values, including the 3 that BlkService sends on
            // deactivation and the default 0 for a missing extra, are ignored.
            messageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    int msg = intent.getIntExtra("Msg", 0);

                    switch (msg) {

                        case 1:
                            startActivity(new Intent(context, BeeLockStatusActivity.class));
                            break;
                    }
                }
            };

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

        // Intents that carry no tag extra are ignored.
        Tag aTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if (aTag != null) {
            handleTag(aTag);
        }
    }

    @Override
    protected void onPause() {

        try {
            // Undoes the registration made in onResume; an exception is only logged so that
            // super.onPause still runs.
            unregisterReceiver(messageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        try {

            // Refreshes the prompt so that an NFC state changed while the screen was hidden is
            // shown at once.
            updateNfcStatus();

            registerReceiver(messageReceiver, new IntentFilter("dinec.smart6000.blkmsg"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void handleTag(Tag aTag) {

        // Wraps the tag so the type checks and header reading below can run.
        BadgeCard tagBadge = new BadgeCard(aTag, 263);

        if (tagBadge.isBlk()) {

            HeaderRecord bii = tagBadge.getBlkInfo();

            // A missing or invalid header is reported as an incompatible version, and no session
            // is attempted.
            if (bii == null || !bii.isValid()) {
                showErrorResource(R.string.VERSION_INCOMPATIBLE);
                return;
            }

            IsoDep isoDep = IsoDep.get(aTag);

            // connect and readAll fill the shared channel. Only a status of OK after the read
            // opens the status screen; a missing IsoDep, a failed connect or any other status
            // falls through to the read failure message.
            if (isoDep != null && BeeLockManager.channel.connect(isoDep)) {

                BeeLockManager.channel.readAll();

                if (BeeLockManager.channel.status == BadgeSession.ConnectResult.OK) {

                    Intent intent = new Intent(this, BeeLockStatusActivity.class);
                    startActivity(intent);

                    return;
                }
            }

            showFailure(getString(R.string.FAIL_TO_READ));

        } else {

            // Badges that are not locks decide for themselves what screen or action follows.
            tagBadge.launch(this);
        }
    }
}
