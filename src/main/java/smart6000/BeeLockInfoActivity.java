/*
 * Shows a BeeLock's counters, configuration and test data, and lets the user mark a new battery or
 * reset the counters. Counters come from BeeLockManager.channel.statusInfo through
 * refreshCounters. Both buttons re-read them from the channel when it has a card; otherwise they
 * set channel.ready and redraw 200 ms later. Configuration is parsed from the "Config" byte array
 * of the launching intent.
 */
package smart6000;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import app.core.ByteUtils;

import be.dinec.smart6000.R;

public class BeeLockInfoActivity extends WifiActivity {


    /**
     * Needs an open, linked channel. If the channel is fresh, the counters are read and shown now;
     * otherwise ready is set and the display refreshes after 200 ms. The success sound
     * plays even if the read returned null.
     */
    private void replaceBattery() {
        int note;
        if (BeeLockManager.channel.isActive() && BeeLockManager.channel.checkPresence()) {
            if (BeeLockManager.channel.hasCard()) {
                BatteryInfo bi = BeeLockManager.channel.readStatus();
                if (bi != null) {
                    BeeLockManager.channel.statusInfo = bi;
                    // Stores the fresh reading so that refreshCounters, which only reads
                    // statusInfo, shows it.
                    refreshCounters();
                }
            } else {
                // Sets ready on the channel; the redraw 200 ms later shows whatever statusInfo
                // holds by then.
                BeeLockManager.channel.ready = true;
                runDelayed(200, new Runnable() {
                    @Override
                    public void run() {
                        refreshCounters();
                    }
                });
            }
            note = R.raw.success;
        } else
            note = R.raw.fail;
        playSound(note);
    }

    private void showNumber(int resId, int amount) {
        // Groups thousands by locale; for example, 12345 shows as 12,345.
        setTextView(resId, String.format("%,d", amount));
    }

    private void showYesNo(int resId, boolean answer) {
        setTextView(resId, getString(answer ? R.string.YES : R.string.NO));
    }

    /**
     * Requires channel.statusInfo to be non-null, because it is read before any channel check.
     */
    private void refreshCounters() {
        showNumber(R.id.BADGES_READ, BeeLockManager.channel.statusInfo.getBadgesRead());
        showNumber(R.id.ALLOWED, BeeLockManager.channel.statusInfo.getAllowed());
        showNumber(R.id.IR_DETECTIONS, BeeLockManager.channel.statusInfo.getIrDetections());
        // A low battery shows "-" instead of the remaining time.
        if (BeeLockManager.channel.isLowBattery())
            setTextView(R.id.BAT_REMAIN_TIME, "-");
        else
            showNumber(R.id.BAT_REMAIN_TIME, BeeLockManager.channel.statusInfo.getBatteryTime());
    }

    public void onButNewBattery(View view) {
        showDialogWithAppTitle(1, getString(R.string.NEW_BEELOCK_BATTERY), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button goes on to replaceBattery.
                if (which == DialogInterface.BUTTON_POSITIVE)
                    replaceBattery();
            }
        });
    }


    /**
     * Same refresh flow as replaceBattery, but gated on isAlive instead of checkPresence.
     */
    public void onButResetCounters(View view) {
        int note;
        if (BeeLockManager.channel.isActive() && BeeLockManager.channel.isAlive()) {
            if (BeeLockManager.channel.hasCard()) {
                BatteryInfo bi = BeeLockManager.channel.readStatus();
                if (bi != null) {
                    BeeLockManager.channel.statusInfo = bi;
                    refreshCounters();
                }
            } else {
                BeeLockManager.channel.ready = true;
                runDelayed(200, new Runnable() {
                    @Override
                    public void run() {
                        refreshCounters();
                    }
                });
            }
            note = R.raw.success;
        } else
            note = R.raw.fail;
        playSound(note);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_beelock_info);
        ActionBar bar = getActionBar();
        if (bar != null)
            bar.hide();
        // Drawn first from the stored statusInfo, before the config and test blocks.
        refreshCounters();

        Intent intent = getIntent();
        byte[] info = intent.getByteArrayExtra("Config");
        // A null record hides the whole configuration block.
        ApplicationRecord ar = ApplicationRecord.read(info, 0);
        if (ar != null) {
            showNumber(R.id.BEELOCK_ID, ar.getBeeLockId());
            showNumber(R.id.GROUP_ID, ar.getGroupId());
            // Mode bits are 1 for office, 2 for toggle and 4 for always allowed; for example, mode
            // 5 shows yes, no, yes.
            byte flags = ar.getMode();
            showYesNo(R.id.OFFICE, (flags & 1) != 0);
            showYesNo(R.id.TOGGLE, (flags & 2) != 0);
            showYesNo(R.id.ALWAYS_ALLOWED, (flags & 4) != 0);
        } else
            findViewById(R.id.CONFIG_LAYOUT).setVisibility(View.GONE);

        if (BeeLockManager.adminAuthorized) {
            // prodInfo's test date and tester are read only for admins. Others get the test block hidden.
            setTextView(R.id.TEST_DATE, ByteUtils.formatDate(BeeLockManager.channel.prodInfo.getTestDate(), "dd.MM.yyyy"));
            setTextView(R.id.TESTED_BY, BeeLockManager.channel.prodInfo.getTesterName());
        } else
            findViewById(R.id.TEST_LAYOUT).setVisibility(View.GONE);

        // Assigned at the end of onCreate; nothing here schedules a delayed redraw before this
        // point.
        handler = new Handler();
    }
}
