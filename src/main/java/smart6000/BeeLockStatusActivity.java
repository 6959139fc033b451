/*
 * Shows the state of a BeeLock reached over NFC (clock, boot and firmware versions, battery,
 * assigned configuration) and pushes whatever is out of date in one update run. refreshStatus
 * reads the shared BeeLockManager.channel session, sets the pending flags (clockBad, tzPending,
 * bootOutdated, appOutdated, configChange) and paints each row. refreshUpdateButton then turns
 * those flags into the update button's text and colour. A new tag in handleTag or a broadcast to
 * statusReceiver repeats that pair, while refreshRunnable polls every second until the card drops.
 * OnClickUpdateNow starts BeeLockUpdateTask, which sends config, time zone, boot and firmware in
 * that order, clearing each flag as it succeeds.
 */
package smart6000;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.BaseActivity;
import app.core.ByteUtils;
import app.core.DesfireCard;

import be.dinec.smart6000.R;

import java.util.Arrays;

public class BeeLockStatusActivity extends BaseActivity implements View.OnLongClickListener {
    /**
     * Drawable pairs indexed by the row code passed to setStatusIcon (0 clock, 1 boot, 2 firmware,
     * 3 config); column 0 is the normal icon, column 1 the warning icon.
     */
    private static final int icon[][] = {
            {R.drawable.clock_ok,      R.drawable.clock_bad},
            {R.drawable.boot_ok,       R.drawable.boot_bad},
            {R.drawable.bee_ok,        R.drawable.bee_bad},
            {R.drawable.beelock_ok,    R.drawable.beelock_bad}
    };

    /**
     * True when the clock is lost or its offset exceeds one second either way; cleared only after
     * a successful config send in the update task.
     */
    private boolean clockBad;
    /**
     * The time zone record must be written; set on a checksum mismatch, an unassigned or vanished
     * BeeLock, or a full reinitialise.
     */
    private boolean tzPending;
    /**
     * bootOutdated means the boot image will be sent; bootNewer means the BeeLock holds a higher
     * version than the stored one, which becomes outdated only once allowDowngrade is set.
     */
    private boolean bootOutdated, bootNewer;
    private boolean appOutdated, appNewer;
    /**
     * Set only for an unassigned BeeLock; it is the sole gate that lets OnClickBeeLock open the
     * picker.
     */
    private boolean beeLockSelectable;
    private boolean configAbsent;
    /**
     * Set when key A does not match this install; blocks updates for non-admins and always blocks
     * the more-info screen.
     */
    private boolean updateProhibited;
    /**
     * Kept after a failed update so refreshUpdateButton leaves the retry message in place; cleared
     * when refreshStatus re-evaluates the config section.
     */
    private boolean updateFailed;
    /**
     * Set by a long click on the boot or firmware row and never cleared here, so later refreshes
     * keep treating a newer BeeLock version as outdated.
     */
    private boolean allowDowngrade;
    /**
     * Serial whose config section was last evaluated; reset to 0 after every update run so the
     * next refreshStatus reads the config again.
     */
    private int lastSerial;
    /**
     * 0 means the BeeLock config matches the selected record; 1 forces a send; other values come
     * from compareTo and also count as pending.
     */
    private int configChange;
    /**
     * Clock label size after any text scaling, captured once in onCreate; refreshClockRow
     * multiplies it, so the factor never compounds.
     */
    private float clockTextSize;
    /**
     * Record pair to be written: first is the configuration, second the time zone.
     */
    private RecordPair selectedConfig;
    private BroadcastReceiver statusReceiver;

    /**
     * Polls the card each second while it stays connected; once it drops, channel.card is nulled,
     * which moves later transfers onto the service path, and the button is repainted.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            DesfireCard card = BeeLockManager.channel.card;
            if (card != null)
                if (card.isTagConnected())
                    runDelayed(1000, this); else {
                    BeeLockManager.channel.card = null;
                    refreshUpdateButton();
                }
        }
    };
    /**
     * SPANNABLE matches setStyledLabel, so both helpers leave the same kind of text in the view.
     */
    private void setLabel (int id, String text, boolean bold) {
        TextView t = (TextView)findViewById(id);
        if (t != null) {
            t.setText(text, TextView.BufferType.SPANNABLE);
            t.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
    /**
     * Takes alternating bold and plain pieces. Example: ("Boot: ", "1.2") gives "Boot: 1.2" with
     * characters 0 to 6 bold.
     */
    private void setStyledLabel (int id, String... text) {
        // An odd count would leave a piece without its pair, so the label is left unchanged.
        if (text.length % 2 != 0) return;
        TextView t = (TextView) findViewById(id);
        if (t != null) {
            String s = "";
            for (int i = 0; i < text.length; i++)
                s += text[i];
            t.setTypeface(null, Typeface.NORMAL);
            t.setText(s, TextView.BufferType.SPANNABLE);
            // BufferType.SPANNABLE makes the view keep a Spannable, so spans can be added to the
            // shown text in place.
            Spannable s0 = (Spannable) t.getText();
            if (s0 != null) {
                // n is the running start offset of each piece. Example: "BeeLock\n" (8 chars) then
                // a 2-char name gives bold over 0 to 8 and plain over 8 to 10.
                int n = 0;
                for (int i = 0; i < text.length; i++) {
                    if (i % 2 == 0)
                        s0.setSpan(new StyleSpan(Typeface.BOLD),
                                n, n + text[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    n += text[i].length();
                }
            }
        }
    }
    /**
     * Works through the channel status in stages: connection errors stop before anything is read,
     * then the serial is shown, then the status rows, then the config rows once per serial. Every
     * error path ends with a retry message on the button.
     */
    private void refreshStatus() {
        String errMsg = null;

        switch (BeeLockManager.channel.status) {
            case FAIL_TO_CONNECT:
                errMsg = "Fail to connect"; break;
            case FAIL_SELECT_APP:
                errMsg = "Fail to select App"; break;
            case FAIL_READ_PROD_INFO:
                errMsg = "Fail to read product info"; break;
            // BAD_PCBID writes its own label and returns, so it never gets the generic retry
            // message.
            case BAD_PCBID:
                setButtonLabel(R.id.UPDATE_NOW, "Invalid PCBID", 0xff800000);
                return;
        }
        if (errMsg == null) {
            // The serial is read only once the connect, select and product-info stages have
            // passed.
            int serial = BeeLockManager.channel.prodInfo.getSerialNumber();
            setLabel(R.id.BEELOCK_SN, String.format("BeeLock SN: %d", serial), false);
            switch (BeeLockManager.channel.status) {
                case INVALID_SN:
                    setButtonLabel(R.id.UPDATE_NOW, getString(R.string.INVALID_SN), 0xff800000);
                    return;
                case FAIL_READ_STATUS:
                    errMsg = "Fail to read status"; break;
            }
            if (errMsg == null) {
                int timestamp = BeeLockManager.channel.statusInfo.getClock();
                // A clock at or below 315619200 seconds is treated as lost. Above it, only an
                // offset beyond one second counts as bad, so a one-second drift shows no warning.
                if (timestamp > 315619200) {
                    clockBad = Math.abs(BeeLockManager.channel.timeOffset) > 1;
                    refreshClockRow(BeeLockManager.channel.timeOffset, timestamp);
                }
                else {
                    clockBad = true;
                    setLabel(R.id.CLOCK_TXT, getString(R.string.CLOCK_LOST), true);
                }
                setStatusIcon(R.id.CLOCK_LAYOUT, R.id.CLOCK_IMG, 0, clockBad);

                // Boot rules: a higher version on the BeeLock is only outdated with
                // allowDowngrade; equal version with revision equal to the stored CRC is current;
                // anything else is sent, unless the phone is below KitKat and the stored version
                // is 300 or more. Example: BeeLock 250, stored 300, SDK 18 gives bootOutdated
                // false and PHONE_INCOMPATIBLE.
                short revision = BeeLockManager.channel.prodInfo.getBootRevision();
                short version = BeeLockManager.channel.prodInfo.getBootVersion();
                ConfigFile bootStore = BeeLockManager.channel.getBootStore();
                short bootVersionLocal = bootStore.getVersion();
                if (version > bootVersionLocal) {
                    bootOutdated = allowDowngrade;
                    bootNewer = true;
                } else {
                    bootNewer = false;
                    if (version == bootVersionLocal && revision == bootStore.getCrc())
                        bootOutdated = false;
                    else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && bootVersionLocal >= 300) {
                        bootOutdated = false;
                        // Overwriting the status here makes refreshUpdateButton show the
                        // incompatible-phone message before any other check.
                        BeeLockManager.channel.status = BadgeSession.ConnectResult.PHONE_INCOMPATIBLE;
                    } else
                        bootOutdated = true;
                }
                refreshBootRow();

                // Same rules as the boot comparison, applied to the firmware version, revision and
                // stored firmware.
                short appRevision = BeeLockManager.channel.prodInfo.getAppRevision();
                short appVersion = BeeLockManager.channel.prodInfo.getAppVersion();
                ConfigFile firmwareStore = BeeLockManager.channel.getFirmwareStore();
                short fwVersionLocal = firmwareStore.getVersion();
                if (appVersion > fwVersionLocal) {
                    appOutdated = allowDowngrade;
                    appNewer = true;
                } else {
                    appNewer = false;
                    if (appVersion == fwVersionLocal && appRevision == firmwareStore.getCrc())
                        appOutdated = false;
                    else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && fwVersionLocal >= 300) {
                        appOutdated = false;
                        BeeLockManager.channel.status = BadgeSession.ConnectResult.PHONE_INCOMPATIBLE;
                    } else
                        appOutdated = true;
                }
                refreshAppRow();

                // The low three bits select both the background and the text colour from two
                // eight-entry tables; state 3, for example, gives a red row with yellow text.
                int batteryState = BeeLockManager.channel.statusInfo.getLevel() & 7;
                findViewById(R.id.BATTERY_LAYOUT).setBackgroundColor(new int[]{
                        Color.TRANSPARENT, Color.TRANSPARENT, Color.YELLOW, Color.RED,
                        Color.RED, Color.TRANSPARENT, Color.YELLOW, Color.RED}[batteryState]);
                ((ImageView) findViewById(R.id.BATTERY_IMG)).setImageResource(BeeLockManager.channel.statusInfo.getIconRes());
                refreshBatteryRow();
                ((TextView) findViewById(R.id.BATTERY_TXT)).setTextColor(new int[]{
                        Color.WHITE, Color.WHITE, 0xff800000, Color.YELLOW,
                        Color.YELLOW, Color.WHITE, 0xff800000, Color.YELLOW}[batteryState]);

                // No need to refresh the configuration part again for the same BeeLock
                if (serial == lastSerial
                        && (BeeLockManager.channel.isOk() || updateProhibited || configAbsent))
                    return;

                // All config flags are reset before re-evaluation. Storing the serial makes the
                // check above skip this block on later refreshes of the same BeeLock once it is
                // OK, prohibited or absent.
                updateFailed = updateProhibited = configAbsent = beeLockSelectable = tzPending = false;
                selectedConfig = null;
                lastSerial = serial;

                switch (BeeLockManager.channel.status) {
                    case FAIL_READ_CONFIG:
                        errMsg = "Fail to read config"; break;
                    case FAIL_READ_TZ:
                        errMsg = "Fail to read TZ"; break;
                }
                if (errMsg == null) {
                    // The stored value counts seconds from 2000; adding 946684800 gives Unix
                    // seconds and multiplying by 1000 gives milliseconds. Example: 0 becomes
                    // 946684800000 ms.
                    long lastUpdate = (BeeLockManager.channel.config.getLastUpdate() + 946684800L/*Y2K*/) * 1000L;
                    setLabel(R.id.LAST_MODIFIED,
                            String.format(getString(R.string.LAST_UPDATE), DateUtils.getRelativeTimeSpanString(lastUpdate,
                                    ByteUtils.now(true), 0)),
                            false);

                    short groupId = BeeLockManager.channel.config.getGroupId();
                    short blkId = BeeLockManager.channel.config.getBeeLockId();
                    // A negative group or BeeLock id means the BeeLock was never assigned.
                    // configChange 1 forces a config send, and only an admin gets a blank 212-byte
                    // record to write.
                    if (groupId < 0 || blkId < 0) {
                        setLabel(R.id.CONFIG_TXT, getString(R.string.NOT_YET_ASSIGNED), true);
                        setStatusIcon(R.id.CONFIG_LAYOUT, R.id.CONFIG_IMG, 3, true);
                        configChange = 1;
                        configAbsent = beeLockSelectable = tzPending = true;
                        if (BeeLockManager.adminAuthorized) {
                            // Only an admin gets a blank record, marked unassigned, with a fresh
                            // time zone checksum, so an update can still write something.
                            selectedConfig = RecordPair.read(new byte[212]);
                            selectedConfig.first.markUnassigned();
                            selectedConfig.second.updateChecksum();
                        }
                    } else if (!BeeLockManager.matchesKey(
                                BeeLockManager.channel.config.getKeyA(),
                                BeeLockManager.channel.config.getFlags())) {
                        setLabel(R.id.CONFIG_TXT, getString(R.string.NOT_OF_THIS_INSTALL), true);
                        setStatusIcon(R.id.CONFIG_LAYOUT, R.id.CONFIG_IMG, 3, true);
                        updateProhibited = true;
                    } else {
                        // Looks up the stored record for this BeeLock id; compareTo against the
                        // live config yields configChange.
                        selectedConfig = BeeLockManager.getBeeLock(blkId);
                        if (selectedConfig != null) {
                            configChange = BeeLockManager.channel.config.compareTo(selectedConfig.first);
                            if (!BeeLockManager.channel.timeZone.sameChecksum(selectedConfig.second))
                                tzPending = true;
                            setStyledLabel(R.id.CONFIG_TXT,
                                    "BeeLock\n",
                                    selectedConfig.getName(),
                                    getString(R.string.GROUP),
                                    BeeLockManager.getGroupName(groupId));
                        } else {
                            // The id is no longer in the stored list, so a blank unassigned record
                            // is prepared and the update will clear the BeeLock.
                            selectedConfig = RecordPair.read(new byte[212]);
                            selectedConfig.first.markUnassigned();
                            selectedConfig.second.updateChecksum();
                            setLabel(R.id.CONFIG_TXT, getString(R.string.NOT_EXIST_ANYMORE), true);
                            configChange = 1;
                            tzPending = true;
                        }
                        // Warns while a config slot change is pending (configChange not 0) or the
                        // time zone differs.
                        setStatusIcon(R.id.CONFIG_LAYOUT, R.id.CONFIG_IMG, 3, configChange != 0 || tzPending);
                    }
                    // Returns without touching the button; every caller runs refreshUpdateButton
                    // afterwards.
                    return;
                }
            }
        }
        // reach here only if errMsg != null (some wrong state was occurred)
        setButtonLabel(R.id.UPDATE_NOW, retryMessage(errMsg), 0xff800000);
    }
    /**
     * Contact-powered BeeLocks show "supply" with getVoltage to one decimal; battery BeeLocks show
     * getVoltageLevel to two decimals.
     */
    private void refreshBatteryRow() {
        if (BeeLockManager.channel.isContact())
            setStyledLabel(R.id.BATTERY_TXT,
                    getString(R.string.SUPPLY) + "\n",
                    String.format("%s (%.1fV)",
                            getString(BeeLockManager.channel.statusInfo.getLabelRes()),
                            BeeLockManager.channel.statusInfo.getVoltage()));
        else
            setStyledLabel(R.id.BATTERY_TXT,
                    getString(R.string.BATTERY) + "\n",
                    String.format("%s (%.2fV)",
                            getString(BeeLockManager.channel.statusInfo.getLabelRes()),
                            BeeLockManager.channel.statusInfo.getVoltageLevel()));
    }
    /**
     * Multiplies the current pixel size by textScale, so it must run once per view; onCreate calls
     * it only when the scale is not 1.
     */
    private void scaleTextSize(int id) {
        TextView t = (TextView)findViewById(id);
        if (t != null)
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * BeeLockManager.textScale);
    }
    /**
     * configChange 0 means no config change is pending; every other flag must also be clear.
     */
    private boolean isUpToDate() {
        return !(clockBad || configChange != 0 || tzPending || bootOutdated || appOutdated);
    }
    /**
     * Checks in priority order: incompatible phone; for non-admins an absent config or
     * prohibition; a failed update; then green when up to date. Otherwise it shows orange "click
     * to update" when the channel is active, or a darker prompt to place the phone.
     */
    private void refreshUpdateButton() {
        String warn;

        if (BeeLockManager.channel.status == BadgeSession.ConnectResult.PHONE_INCOMPATIBLE) {
            warn = "SmartPhone incompatible\nMinimum Android 4.4";
            setButtonLabel(R.id.UPDATE_NOW, warn, 0xff800000);
            return;
        }
        if (!BeeLockManager.adminAuthorized) {
            if (configAbsent) {
                warn = getString(R.string.NOT_YET_CONFIGURED);
                setButtonLabel(R.id.UPDATE_NOW, warn, 0xff800000);
                return;
            }
            if (updateProhibited) {
                warn = getString(R.string.UPDATE_PROHIBITED);
                setButtonLabel(R.id.UPDATE_NOW, warn, 0xff800000);
                return;
            }
        }
        // Leaves the retry label from onPostExecute until refreshStatus clears updateFailed.
        if (updateFailed)
            return;
        if (isUpToDate())
            // Configured and up to date
            setButtonLabel(R.id.UPDATE_NOW, getString(R.string.BEELOCK_IS_UP_TO_DATE), 0xff008000);
        else {
            if (BeeLockManager.channel.isActive())
                setButtonLabel(R.id.UPDATE_NOW, getString(R.string.CLICK_TO_UPDATE), 0xffff8000); else
                setButtonLabel(R.id.UPDATE_NOW, getString(R.string.PUT_PHONE_ON_BEELOCK2), 0xffc06000);
        }
    }
    /**
     * With tagToo, the whole pair is replaced by blank records and the time zone is scheduled.
     * Without it, the current record is kept but marked unassigned, which needs a non-null
     * selectedConfig. Either way configChange 1 makes the next update send the config.
     */
    private void reinitialize(boolean tagToo) {
        if (tagToo) {
            selectedConfig = RecordPair.read(new byte[212]);
            selectedConfig.second.updateChecksum();
            tzPending = true;
            updateProhibited = false;
        }
        configChange = 1;
        selectedConfig.first.markUnassigned();
        refreshUpdateButton();
        setStatusIcon(R.id.CONFIG_LAYOUT, R.id.CONFIG_IMG, 3, true);
        setLabel(R.id.CONFIG_TXT, getString(R.string.BEELOCK_WILL_BE_REINITIALIZED), true);
    }
    /**
     * Reads the input as hex and compares its low 16 bits with bytes 6 and 7 of key A. Example:
     * "1A2B" checks 0x1A against byte 6 and 0x2B against byte 7.
     */
    private void showPinDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.SECURITY);
        alert.setMessage(R.string.VERIFICATION_CODE);

        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                boolean success = false;
                try {
                    Editable value = input.getText();
                    if (value != null) {
                        int pin = Integer.parseInt(value.toString(), 16);
                        byte[] pinBytes = BeeLockManager.channel.config.getKeyA();
                        success = (byte)(pin>>8) == pinBytes[6] && (byte)pin == pinBytes[7];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (success)
                    reinitialize(true);
                else
                    playSound(R.raw.fail);
            }
        });

        alert.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }
    private String retryMessage(String reason) {
        return getString(R.string.PLEASE_RETRY) + "\n(" + reason + ")";
    }
    /**
     * A warning paints the row orange and picks the second icon of the row's pair.
     */
    private void setStatusIcon(int layoutId, int imageId, int code, boolean warn) {
        View v = findViewById(layoutId);
        if (v != null) {
            v.setBackgroundColor(warn ? 0xffc06000 : Color.TRANSPARENT);
            ImageView iv = (ImageView)findViewById(imageId);
            if (iv != null)
                iv.setImageResource(icon[code][warn ? 1 : 0]);
        }
    }
    private void setButtonLabel(int id, String text, int color) {
        TextView v = (TextView)findViewById(id);
        if (v != null) {
            v.setText(text);
            v.setBackgroundColor(color);
        }
    }

    /**
     * Shows "current ==> stored" when the image will be sent, "current (newer)" when the BeeLock
     * is ahead, otherwise just the current version.
     */
    void refreshBootRow() {
        short version = BeeLockManager.channel.prodInfo.getBootVersion();
        String currentStr;

        if (bootOutdated)
            currentStr = ByteUtils.formatVersion(version) + " ==> " + ByteUtils.formatVersion(BeeLockManager.channel.getBootStore().getVersion());
        else if (bootNewer)
            currentStr = ByteUtils.formatVersion(version) + " (" + getString(R.string.NEWER) + ")";
        else
            currentStr = ByteUtils.formatVersion(version);
        setStyledLabel(R.id.BOOT_TXT, getString(R.string.BOOT_VERSION), currentStr);
        setStatusIcon(R.id.BOOT_LAYOUT, R.id.BOOT_IMG, 1, bootOutdated);
    }

    void refreshAppRow() {
        short versionA = BeeLockManager.channel.prodInfo.getAppVersion();
        String currentStr;

        if (appOutdated) {
            // Version 0 is shown as invalid text before the arrow rather than as a formatted
            // number.
            if (versionA == 0)
                currentStr = getString(R.string.INVALID);
            else
                currentStr = ByteUtils.formatVersion(versionA);
            currentStr = currentStr + " ==> " + ByteUtils.formatVersion(BeeLockManager.channel.getFirmwareStore().getVersion());
        } else if (appNewer)
            currentStr = ByteUtils.formatVersion(versionA) + " (" + getString(R.string.NEWER) + ")";
        else
            currentStr = ByteUtils.formatVersion(versionA);
        setStyledLabel(R.id.APP_TXT, getString(R.string.FIRMWARE_VERSION), currentStr);
        setStatusIcon(R.id.APP_LAYOUT, R.id.APP_IMG, 2, appOutdated);
    }

    /**
     * Negative offsets mean slow, positive mean fast. Under a day it picks seconds, minutes and
     * seconds, or hours and minutes at full size. Example: -3725 gives 1 hour 2 minutes slow. A
     * day or more keeps the 0.90 size and appends the BeeLock's own date.
     */
    void refreshClockRow(int timeOffset, int timestamp) {
        String offsetText;
        float textSize = 0.90f;
        if (timeOffset == 0) {
            offsetText = getString(R.string.BEELOCK_IS_ON_TIME);
            textSize = 1;
        } else if (timeOffset < 0) {
            int slowSeconds = -timeOffset;
            if (slowSeconds < 60) {
                offsetText = String.format(getString(R.string.BEELOCK_IS_X_SEC_SLOW), slowSeconds);
                textSize = 1;
            } else if (slowSeconds < 3600) {
                int slowMinutes = slowSeconds / 60;
                int slowRemainingSeconds = slowSeconds % 60;
                offsetText = String.format(getString(R.string.BEELOCK_IS_X_MIN_SLOW), slowMinutes, slowRemainingSeconds);
                textSize = 1;
            } else if (slowSeconds < 86400) {
                int slowHours = slowSeconds / 3600;
                int slowRemainingMinutes = slowSeconds / 60 % 60;
                offsetText = String.format(getString(R.string.BEELOCK_IS_X_HOUR_SLOW), slowHours, slowRemainingMinutes);
                textSize = 1;
            } else
                offsetText = getString(R.string.BEELOCK_IS_MORE_THAN_24H_SLOW);
        } else {
            int fastSeconds = timeOffset;
            if (fastSeconds < 60) {
                offsetText = String.format(getString(R.string.BEELOCK_IS_X_SEC_FAST), fastSeconds);
                textSize = 1;
            } else if (fastSeconds < 3600) {
                int fastMinutes = fastSeconds / 60;
                int fastRemainingSeconds = fastSeconds % 60;
                offsetText = String.format(getString(R.string.BEELOCK_IS_X_MIN_FAST), fastMinutes, fastRemainingSeconds);
                textSize = 1;
            } else if (fastSeconds < 86400) {
                int fastHours = fastSeconds / 3600;
                int fastRemainingMinutes = fastSeconds / 60 % 60;
                offsetText = String.format(getString(R.string.BEELOCK_IS_X_HOUR_FAST), fastHours, fastRemainingMinutes);
                textSize = 1;
            } else
                offsetText = getString(R.string.BEELOCK_IS_MORE_THAN_24H_FAST);
        }
        // Only the 24-hour-plus cases leave textSize at 0.90, so only they show the date.
        if (textSize != 1)
            offsetText += " (" + ByteUtils.formatDate(timestamp, "dd.MM.yyy H:mm") + ")";
        ((TextView)findViewById(R.id.CLOCK_TXT)).setTextSize(TypedValue.COMPLEX_UNIT_PX, clockTextSize * textSize);
        setLabel(R.id.CLOCK_TXT, offsetText, true);
    }

    /**
     * The layout id doubles as the request code that onActivityResult matches.
     */
    public void OnClickBeeLock(View view) {
        if (beeLockSelectable)
            startActivityForResult(
                    new Intent(this, SelectGroupAndBeeLock.class),
                    R.layout.select_group_and_beelock);
    }
    /**
     * Passes a copy of the selected config record, when one exists, to the info screen.
     */
    public void OnClickMoreInfo(View view) {
        BadgeSession ch = BeeLockManager.channel;
        if (ch.prodInfo != null && ch.statusInfo != null && !updateProhibited) {
            Intent intent = new Intent(this, BeeLockInfoActivity.class);
            if (selectedConfig != null) {
                intent.putExtra("Config", selectedConfig.first.copyRecord());
            }
            startActivity(intent);
        }
    }

    /**
     * Order of checks: a channel that is not OK, or a prohibited or absent config for non-admins,
     * fails; up to date does nothing; an inactive channel fails; the task starts only with a
     * selected config.
     */
    public void OnClickUpdateNow(View view) {
        if (!BeeLockManager.channel.isOk() || (updateProhibited || configAbsent) && !BeeLockManager.adminAuthorized) {
            playSound(R.raw.fail);
            return;
        }
        if (isUpToDate())
            return;
        if (!BeeLockManager.channel.isActive()) {
            playSound(R.raw.fail);
            return;
        }
        if (selectedConfig != null)
            new BeeLockUpdateTask().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing extra yields -1 cast to short. If getBeeLock returns null, the label and flags
        // stay as they were.
        if (   requestCode == R.layout.select_group_and_beelock
                && resultCode == RESULT_OK) {
            selectedConfig = BeeLockManager.getBeeLock((short)data.getIntExtra("BeeLock", -1));
            if (selectedConfig != null) {
                short groupId = selectedConfig.first.getGroupId();
                setStyledLabel(R.id.CONFIG_TXT,
                        "BeeLock\n",
                        selectedConfig.getName(),
                        getString(R.string.GROUP),
                        BeeLockManager.getGroupName(groupId));
                // Clearing configAbsent unblocks non-admins; configChange is still 1 from the
                // unassigned case, so the chosen record will be sent.
                configAbsent = false;
                refreshUpdateButton();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_beelock_status);
            // Text scaling runs before clockTextSize is captured, so the clock base size already
            // includes the scale.
            if (!BeeLockManager.optimisedForV3)
                applyLegacyStyle();
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (BeeLockManager.textScale != 1) {
                scaleTextSize(R.id.BEELOCK_SN);
                scaleTextSize(R.id.CLOCK_TXT);
                scaleTextSize(R.id.BOOT_TXT);
                scaleTextSize(R.id.APP_TXT);
                scaleTextSize(R.id.CONFIG_TXT);
                scaleTextSize(R.id.BATTERY_TXT);
                scaleTextSize(R.id.UPDATE_NOW);
                scaleTextSize(R.id.MORE_INFO);
            }
            clockTextSize = ((TextView)findViewById(R.id.CLOCK_TXT)).getTextSize();
            findViewById(R.id.CONFIG_TXT).setOnLongClickListener(this);
            findViewById(R.id.BOOT_TXT).setOnLongClickListener(this);
            findViewById(R.id.APP_TXT).setOnLongClickListener(this);
            refreshStatus();
            // The handler is assigned before runDelayed schedules the first poll.
            handler = new Handler();
            runDelayed(1000, refreshRunnable);
            // Repeats both refreshes on each broadcast; it is registered only between onResume and
            // onPause.
            statusReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    refreshStatus();
                    refreshUpdateButton();
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.CONFIG_TXT:
                confirmReset();
                break;
            case R.id.BOOT_TXT:
            case R.id.APP_TXT:
                allowDowngrade = true;
                if (bootNewer) {
                    bootOutdated = true;
                    refreshBootRow();
                }
                if (appNewer) {
                    appOutdated = true;
                    refreshAppRow();
                }
                refreshUpdateButton();
                break;
        }
        return true;
    }


    @Override // Called when current activity is top and a new tag is detected
    public void onNewIntent(Intent intent) {
        // Only intents that carry an NFC tag are passed on.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null)
            handleTag(tag);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for the "dinec.smart6000.blkmsg" action string.
        registerReceiver(statusReceiver, new IntentFilter("dinec.smart6000.blkmsg"));
        refreshUpdateButton();
    }

    @Override
    protected void handleTag(Tag tag) {
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep != null) {
            removeCallback(refreshRunnable);
            if (BeeLockManager.channel.connect(isoDep)) {
                BeeLockManager.channel.readAll();
                runDelayed(1000, refreshRunnable);
            }
            refreshStatus();
            refreshUpdateButton();
        }
    }

    /**
     * Chooses the reset mode. 1: a selected record with an assigned id resets the config only. 2:
     * a prohibited BeeLock with an admin resets config and time zone. 3: a prohibited BeeLock
     * without an admin asks for the code first. Otherwise nothing happens, e.g. for an already
     * unassigned BeeLock.
     */
    void confirmReset() {
        final int nReinit;
        int n = 0;
        // 1: reset the config only, 2: reset config and time zone, 3: ask for the verification code first
        if (selectedConfig != null && selectedConfig.first.getBeeLockId() != -1)
            n = 1; else
            if (updateProhibited && BeeLockManager.adminAuthorized)
                n = 2; else
                    if (updateProhibited)
                        n = 3;
        if (n == 0)
            return;
        // Copied into a final local so the dialog listener can read it.
        nReinit = n;
        showDialogWithAppTitle(1, getString(R.string.RESET_THIS_BEELOCK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    switch (nReinit) {
                        case 1:
                            reinitialize(false);
                            break;
                        case 2:
                            reinitialize(true);
                            break;
                        case 3:
                            showPinDialog();
                            break;
                    }
                }
            }
        });
    }

    /**
     * Runs the update off the UI thread. progressCount counts the steps published so far against
     * the maximum computed in onPreExecute.
     */
    private class BeeLockUpdateTask extends AsyncTask<Void, Integer, Boolean> {
        private ProgressDialog progressDialog;
        private int progressCount;

        /**
         * Card path: create and commit plus one step per 2048-byte block; service path: one plus
         * one per 240 bytes. Example: 5000 bytes gives 2+3=5 on the card and 1+21=22 through the
         * service.
         */
        private int estimateSteps(int size) {
            if (BeeLockManager.channel.card != null)
                return 2 + (size + 2048 - 1) / 2048;
            else
                return 1 + (size + 240 - 1) / 240;
        }
        /**
         * On the card path it creates a data file of the full length, writes 2048-byte chunks at
         * their offsets, then commits with 2500 for code 4 and 500 otherwise. Without a card the
         * whole blob goes to sendViaService.
         */
        private boolean sendBlob(int title, byte code, byte data[]) {
            NfcCardReader card = BeeLockManager.channel.card;
            if (card != null) {
                publishProgress(++progressCount, title, -1);
                ByteUtils.sleep(200);
                if (!BeeLockManager.channel.card.createDataFile(code, (byte) 0, 0, data.length))
                    return false;
                for (int i0 = 0; i0 < data.length; i0 += 2048) {
                    publishProgress(++progressCount, 0, i0 / 2048 + 1);
                    // The last chunk is trimmed to what remains; 5000 bytes go as 2048, 2048 and
                    // 904.
                    int i1 = data.length - i0;
                    if (i1 > 2048)
                        i1 = 2048;
                    byte b[] = Arrays.copyOfRange(data, i0, i0 + i1);
                    if (!BeeLockManager.channel.card.sendAndCheck(code, i0, b, (byte) 0))
                        return false;
                }
                publishProgress(++progressCount, 0, -2);
                return BeeLockManager.channel.card.commitWithTimeout(code == 4 ? 2500 : 500);
            } else {
                publishProgress(progressCount, title);
                return sendViaService(code, data);
            }
        }
        /**
         * A reboot is only needed on the service path, with the BeeLock ready to update, and when
         * boot, firmware or a config change (configChange 1) is pending. A clock-only or
         * time-zone-only update never reboots.
         */
        private boolean needsReboot() {
            if (BeeLockManager.channel.card != null)
                return false;
            if (!BeeLockManager.channel.statusInfo.isRunning())
                return false;
            return bootOutdated
                    || appOutdated
                    || configChange == 1;
        }
        /**
         * Maps codes 4, 5 and 8 to transfer codes '1', '0' and '2' and hands the data to
         * BlkService through its static fields. It then polls every 500 ms, up to length/500+1
         * times while the channel is simulated. Success advances progressCount by estimateSteps,
         * so both paths end on the same count.
         */
        boolean sendViaService(byte code, byte data[]) {
            switch (code) {
                case 4:
                    BlkService.transferCode = '1';
                    break;
                case 5:
                    BlkService.transferCode = '0';
                    break;
                case 8:
                    BlkService.transferCode = '2';
                    break;
            }
            int lastIndex = -1;
            // Index and response flag are reset before the data is exposed, so an earlier
            // transfer's state cannot count as this one's.
            BlkService.transferIndex = -1;
            BlkService.responseReceived = false;
            BlkService.transferData = data;
            int count = data.length / 500 + 1;
            for (int i = 0; i < count && BeeLockManager.channel.simulated; i++) {
                ByteUtils.sleep(500);
                if (BlkService.responseReceived) {
                    progressCount += estimateSteps(data.length);
                    return true;
                }
                int n = BlkService.transferIndex;
                if (n != lastIndex) {
                    // Progress moves only when the service reports a new index, showing it as a
                    // 1-based block number.
                    publishProgress(progressCount + n, 0, n + 1);
                    lastIndex = n;
                }
            }
            return false;
    }
        @Override
        protected Boolean doInBackground(Void... params) {
            if (needsReboot()) {
                publishProgress(0, R.string.REBOOTING);
                // Command 38 is sent to the service, and its failure aborts the run before any
                // data is sent.
                if (!BlkService.sendCommand((byte) 38, true))
                    return false;
                int progress = 0;
                for (;;) {
                    // Success requires a simulated channel reporting a reboot; progressCount jumps
                    // to 10, the share onPreExecute reserved for it.
                    if (BeeLockManager.channel.simulated && BeeLockManager.channel.statusInfo.isRebooted()) {
                        Logger.logDebug("Reboot SUCCESS");
                        progressCount = 10;
                        break;
                    }
                    // Up to 52 polls of about 100 ms each, about 5.2 s. progress/5 reaches 10,
                    // matching the reserved share.
                    if (++progress > 26*2) {
                        Logger.logDebug("Reboot timeout");
                        return false;
                    }
                    ByteUtils.sleep(100);
                    publishProgress(progress / 5);
                }
            }

            // Config is sent when either the record changed or the clock is off. The loop waits
            // until ByteUtils.getTimeSeconds() moves past the value seen on entry, so the counter is taken
            // right at a fresh tick. updateCrc must follow setLastUpdate so the CRC covers the new
            // counter.
            if (configChange != 0 || clockBad) {
                publishProgress(++progressCount, R.string.SENDING_CONFIG);
                int time1 = ByteUtils.getTimeSeconds();
                int time2;
                do {
                    ByteUtils.sleep(10);
                    time2 = ByteUtils.getTimeSeconds();
                } while (time2 == time1);
                selectedConfig.first.setLastUpdate(time2);
                selectedConfig.first.updateCrc();
                // A failed send returns before clearing the flags, so the config and clock stay
                // pending.
                if (!BeeLockManager.channel.sendData(selectedConfig.first.copyRecord()))
                    return false;
                configChange = 0;
                clockBad = false;
            }
            if (tzPending) {
                publishProgress(++progressCount, R.string.SENDING_TZ);
                ByteUtils.sleep(200);
                if (!BeeLockManager.channel.writeData(selectedConfig.second.copyRecord()))
                    return false;
                tzPending = false;
            }
            if (bootOutdated) {
                if (!sendBlob(R.string.SENDING_BOOT, (byte) 4, BeeLockManager.channel.getBootStore().data))
                    return false;
                bootOutdated = false;
            }
            if (appOutdated) {
                // Contact-powered BeeLocks get the relay firmware (code 8) before the main
                // firmware (code 5); either failure aborts.
                if (BeeLockManager.channel.isContact()
                        && !sendBlob(R.string.RELAY_FIRMWARE, (byte) 8, BeeLockManager.relayFirmware.data))
                    return false;
                if (!sendBlob(R.string.SENDING_FIRMWARE, (byte) 5, BeeLockManager.channel.getFirmwareStore().data))
                    return false;
                appOutdated = false;
            }

            publishProgress(++progressCount, R.string.FINISHED);
            // The service path requests fresh card data and waits with 2000 as the limit; the card
            // path only pauses briefly.
            if (BeeLockManager.channel.card == null) {
                BlkService.requestCardData();
                BlkService.waitForResponse(2000);
            }
            else
                ByteUtils.sleep(100);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Zeroing lastSerial forces refreshStatus to re-evaluate the config section for the
            // same BeeLock.
            lastSerial = 0;
            if (result) {
                playSound(R.raw.success);
                BeeLockManager.channel.readAll();
                refreshStatus();
                refreshUpdateButton();
                if (BeeLockManager.channel.isOk())
                    BeeLockManager.channel.checkLink();
            } else {
                playSound(R.raw.fail);
                setButtonLabel(R.id.UPDATE_NOW,
                        retryMessage(getString(R.string.FAIL_TO_UPDATE)),
                        0xff800000);
                updateFailed = true;
            }
            // Restarts polling while the card is still connected, or clears it and repaints the
            // button if not.
            refreshRunnable.run();
            progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
            if (values.length >= 2 && values[1] > 0)
                progressDialog.setTitle(getString(values[1]));
            if (values.length >= 3)
                progressDialog.setMessage(values[2] == -1 ? "Init" : values[2] == -2 ? "Commit" : String.format("Block %d", values[2]));
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            removeCallback(refreshRunnable);
            progressDialog = new ProgressDialog(BeeLockStatusActivity.this);
            progressDialog.setTitle("Sending...");
            progressDialog.setMessage("...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            int max = 0;
            if (needsReboot())
                max = 10;
            if (configChange != 0 || clockBad)
                ++max;
            if (tzPending)
                ++max;
            if (bootOutdated)
                max += estimateSteps(BeeLockManager.channel.getBootStore().data.length);
            if (appOutdated) {
                max += estimateSteps(BeeLockManager.channel.getFirmwareStore().data.length);
                if (BeeLockManager.channel.isContact())
                    max += estimateSteps(BeeLockManager.relayFirmware.data.length);
            }
            progressDialog.setMax(max + 1);
            progressDialog.show();
            progressCount = 0;
        }
    }
}
