/*
 * Runs the app's home screen: a rotating status banner, buttons that open the lock, enrollment,
 * mobile-access and supervision screens, and a download that syncs configuration files from the
 * server. The statusUpdater runnable reschedules itself every 3.5 s and alternates the version
 * header with the age of the last sync, while showError and showSuccess take over the banner for 6
 * s. Download and supervision pass codes 101 and 102 to ensureWifiThen, and the handler built in
 * onCreate maps 101 to DownloadTask and 102 to the supervision list. DownloadTask asks the server
 * over UDP for a login value, then fetches files over FTP into BeeLockManager.filesDir. onResume
 * reloads BeeLockManager state and hands any NFC tag in the current intent to BadgeCard.
 */
package smart6000;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.ByteUtils;

import be.dinec.smart6000.R;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import ftp.FtpSession;
import ftp.RemoteFile;

public class MainActivity extends WifiActivity implements View.OnLongClickListener
{
    private ImageView statusImage;
    private TextView statusText;
    private View statusFrame;
    /**
     * Set once in onCreate from checkRuntimePermissions; it gates most buttons and the menu, and
     * decides which text statusUpdater shows.
     */
    private boolean permissionsGranted;
    /**
     * Counts quick taps on the info view; 500 ms without a tap resets it, and a value of exactly 7
     * enables the admin dialog on a long press.
     */
    private int clickCount;
    /**
     * Flipped on every statusUpdater run; onResume sets it to true, so the first run flips it to
     * false and shows the version header.
     */
    private boolean showingSyncTime;

    @SuppressLint("DefaultLocale")
    private void updateVersionHeader()
    {
        String versionInfo = "<b>Smart6000 V" + getVersionName();

        if (BeeLockManager.adminAuthorized)
        {
            versionInfo += "<br>[ ADMIN / RELEASE ]</b>";
            statusFrame.setBackgroundColor(0xFFC06000); // orange
        }
        else
        {
            versionInfo += "</b><br><i>\u00a9 Acme Devices</i>";
            statusFrame.setBackgroundColor(0xFF008000); // dark green
        }

        statusText.setText(Html.fromHtml(versionInfo));
    }

    private void showErrorResource(int resId)
    {
        showError(getString(resId));
    }

    /**
     * The error stays up for 6 s because the pending rotation is cancelled and restarted with that
     * delay. Making the image non-clickable is the marker statusUpdater checks to restore the
     * download icon afterwards.
     */
    private void showError(String text)
    {
        statusFrame.setBackgroundColor(0xFF800000); // Dark red
        statusImage.setImageResource(R.drawable.warning);
        statusImage.setClickable(false);
        statusText.setText(text);
        statusText.setLineSpacing(0, 1f);
        vibratePattern(3, 250, 250);
        playSound(R.raw.fail);
        // Removing first keeps a single statusUpdater pending; without it two chains would run and
        // the banner would rotate twice as fast.
        removeCallback(statusUpdater);
        runDelayed(6000, statusUpdater);
    }

    /**
     * Same takeover pattern as showError, in green and without vibration.
     */
    private void showSuccess(String text)
    {
        statusFrame.setBackgroundColor(0xFF008000); // dark green
        statusImage.setImageResource(R.drawable.upload_ok);
        statusImage.setClickable(false);
        statusText.setText(text);
        statusText.setLineSpacing(0, 1f);
        playSound(R.raw.success);
        removeCallback(statusUpdater);
        runDelayed(6000, statusUpdater);
    }

    public static void showToast(Context context, String text)
    {
        showCustomToast(context, text, 0, 0);
    }

    public static void showColoredToast(Context context, String text, int backgroundColor)
    {
        showCustomToast(context, text, backgroundColor, 0);
    }

    /**
     * A backgroundColor of 0 keeps the layout's own colours; with a background set, a fontColor of
     * 0 falls back to white text.
     */
    public static void showCustomToast(Context context, String text, int backgroundColor, int fontColor)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View toastView = inflater.inflate(R.layout.custom_toast, null);
        TextView textView = toastView.findViewById(R.id.custom_toast_text);

        textView.setText(text);
        textView.setPadding(24, 4, 24, 4);
        textView.setTextSize(22);

        if (backgroundColor != 0)
        {
            toastView.setBackgroundColor(backgroundColor);
            textView.setTextColor(fontColor == 0 ? 0xFFFFFFFF : fontColor);
        }

        Toast toast = new Toast(context);

        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        toast.show();
    }

    /**
     * Drives the banner and reposts itself every 3500 ms, so one call starts a chain that only
     * removeCallback stops.
     */
    private final Runnable statusUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (permissionsGranted)
            {
                // A non-clickable image means an error, success or permission message was showing;
                // the download icon and its click are restored once here.
                if (!statusImage.isClickable())
                {
                    statusImage.setImageResource(R.drawable.download);
                    statusImage.setClickable(true);
                    statusText.setLineSpacing(0, 1.2f);
                }

                showingSyncTime = !showingSyncTime;
                if (!showingSyncTime)
                {
                    updateVersionHeader();
                }
                else
                {
                    final long lastCfgModified = BeeLockManager.configModified;
                    CharSequence lastSyncText;

                    // A configModified of 0 means no sync has happened yet.
                    if (lastCfgModified == 0)
                    {
                        lastSyncText = getString(R.string.NOT_YET_SYNCHRO);
                    }
                    else
                    {
                        lastSyncText = getString(R.string.LAST_SYNCHRO) +
                                DateUtils.getRelativeTimeSpanString(BeeLockManager.configModified);
                    }

                    statusText.setText(lastSyncText);

                    final long diffMs = System.currentTimeMillis() - lastCfgModified;

                    // Orange when the last config change is more than 8 hours old, e.g. 9 h =
                    // 32,400,000 ms > 28,800,000 ms; with configModified 0 the difference is the
                    // whole epoch time, so it is orange as well.
                    statusFrame.setBackgroundColor(diffMs > 8 * DateUtils.HOUR_IN_MILLIS ? 0xFFC06000 : 0xFF008000);
                }
            }
            else
            {
                statusImage.setImageResource(R.drawable.warning);
                statusImage.setClickable(false);
                statusText.setLineSpacing(0, 1);
                statusText.setText(R.string.MUST_ACCEPT_PERMISSIONS);
                statusFrame.setBackgroundColor(0xFF800000);
            }

            // Always reschedules, in both branches; onPause removes it and onResume's direct call
            // starts it again.
            runDelayed(3500, statusUpdater);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        permissionsGranted = checkRuntimePermissions();

        // A MAIN start onto a task that already has other activities below this one finishes at
        // once, leaving the existing screens in place instead of stacking another home screen.
        if (!isTaskRoot())
        {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();

            if (intentAction != null && intentAction.equals(Intent.ACTION_MAIN))
            {
                finish();
                return;
            }
        }

        // Must run before the BeeLockManager fields below (resizeTextDefault, textScale) are read.
        BeeLockManager.init(this);

        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 101:
                        // Disabling the image blocks another download tap while the task runs;
                        // statusUpdater re-enables it after the result banner.
                        statusImage.setClickable(false);
                        new DownloadTask().execute();
                        break;

                    case 102:
                        startActivity(new Intent(MainActivity.this, SupervisionListActivity.class));
                        break;
                }
            }
        };

        statusImage = findViewById(R.id.IMG_STATUS);
        statusText = findViewById(R.id.TXT_STATUS);
        statusText.setSoundEffectsEnabled(false);
        // needed for long click listener:
        statusText.setOnLongClickListener(this);
        statusFrame = findViewById(R.id.FRM_STATUS);

        // With resizeTextDefault set, fitStatusText measures and stores a scale after 200 ms and
        // then resizes the labels; otherwise the stored textScale is applied at once.
        if (BeeLockManager.resizeTextDefault)
        {
            runDelayed(200, this::fitStatusText);
        }
        else
        {
            resizeLabels();
        }
    }

    /**
     * Uses a 24-letter sample line as the reference width for the status text.
     */
    private void fitStatusText()
    {
        fitTextToWidth(statusText, "ABCDEFGHIJKLMNOPQRSTUVWX");
        resizeLabels();
    }

    /**
     * Skipped when the scale is exactly 1. Each call multiplies the current sizes, so it must run
     * only once per created layout; TXT_STATUS is scaled only when permissions were granted.
     */
    private void resizeLabels()
    {
        if (BeeLockManager.textScale != 1)
        {
            resizeTextView(R.id.TXT_ENROLL);
            resizeTextView(R.id.TXT_BEELOCK);
            resizeTextView(R.id.TXT_BADGE_WITH_DEV);
            resizeTextView(R.id.TXT_SUPERVISOR);
            if (permissionsGranted)
            {
                resizeTextView(R.id.TXT_STATUS);
            }
        }
    }

    /**
     * getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX, e.g. 40 px with a
     * scale of 1.2 becomes 48 px. Ids not present in the layout are ignored.
     */
    private void resizeTextView(int id)
    {
        final TextView textView = findViewById(id);

        if (textView != null)
        {
            final float textSize = textView.getTextSize();

            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * BeeLockManager.textScale);
        }
    }

    /**
     * Returns false and shows feedback when there is no NFC adapter, or when requireEnabled is set
     * and NFC is off; the second case offers to open the NFC settings. The lock screen only needs
     * an adapter, while enrollment and mobile access need it switched on.
     */
    private boolean checkNfcAvailable(boolean requireEnabled)
    {
        if (nfcAdapter == null)
        {
            showErrorResource(R.string.NFC_NOT_AVAILABLE);

            return false;
        }

        if (requireEnabled && !nfcAdapter.isEnabled())
        {
            showDialogRes(1, R.string.NFC_IS_OFF_ACTIVATE_NOW, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                    }
                }
            });

            return false;
        }

        return true;
    }

    /**
     * Runtime permissions do not exist below Android M, so all count as granted there.
     */
    private boolean checkRuntimePermissions()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        final String[] mandatoryPermissions = {
                Manifest.permission.NFC,
                Manifest.permission.VIBRATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
        };

        final List<String> missingPermissions = new ArrayList<>();

        for (String permission : mandatoryPermissions)
        {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                missingPermissions.add(permission);
            }
        }

        if (missingPermissions.isEmpty())
        {
            return true;
        }

        // Returns false after asking; onRequestPermissionsResult recreates the activity once all
        // are granted, so this runs again and then returns true.
        requestPermissions(missingPermissions.toArray(new String[0]), 9999);

        return false;
    }

    public void OnClickBeeLock(View v)
    {
        if (!permissionsGranted)
        {
            return;
        }

        if (!checkNfcAvailable(false))
        {
            return;
        }

        // Pending changes are applied before isReady is checked, so the check sees current files.
        BeeLockManager.applyPendingChanges(true);

        if (BeeLockManager.isReady())
        {
            startActivity(new Intent(this, BeeLockMainActivity.class));
        }
        else
        {
            showErrorResource(R.string.BEELOCK_FILES_MISSING);
        }
    }

    /**
     * Has no permission check; checkServerConfigured stops here when no server is set up.
     */
    public void OnClickDownload(View v)
    {
        if (!checkServerConfigured())
        {
            return;
        }

        ensureWifiThen(101);
    }

    public void OnClickEnroll(View v)
    {
        if (!permissionsGranted)
        {
            return;
        }

        if (!checkNfcAvailable(true))
        {
            return;
        }

        startActivity(new Intent(this, ChooseEnrollOrCreateActivity.class));
    }

    private Runnable clickCountResetter = new Runnable()
    {
        @Override
        public void run()
        {
            clickCount = 0;
        }
    };

    /**
     * Each tap cancels the pending reset and schedules a new one, so taps must come within 500 ms
     * of each other. The seventh tap shows appUid with digit grouping and keeps the count at 7 for
     * 5 s, which is the window for the long press; an eighth tap moves it past 7.
     */
    public void OnClickInfo(View v)
    {
        removeCallback(clickCountResetter);

        int next = 500;
        if (++clickCount == 7)
        {
            showToast(this, String.format("%,d", BeeLockManager.appUid));
            next = 5000;
        }

        runDelayed(next, clickCountResetter);
    }

    /**
     * Registered on statusText in onCreate. It always returns true, so the long press is consumed
     * even when no dialog opens.
     */
    @Override
    public boolean onLongClick(View view)
    {
        if (clickCount == 7)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("ADMIN");
            builder.setMessage(R.string.VERIFICATION_CODE);

            final EditText input = new EditText(this);

            builder.setView(input);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        final Editable value = input.getText();

                        if (value != null)
                        {
                            // Non-numeric input throws and falls through to the fail sound.
                            long code = Long.parseLong(value.toString());

                            // The entered number must equal appUid XORed with the fixed constant.
                            if (code == (BeeLockManager.appUid ^ 0x3481296C))
                            {
                                // Any existing Admin.txt is deleted and rewritten with the
                                // accepted code; applyPendingChanges(false) is then called 100 ms
                                // later.
                                File adminFile = new File(BeeLockManager.filesDir, "Admin.txt");

                                if (adminFile.exists())
                                {
                                    //noinspection ResultOfMethodCallIgnored
                                    adminFile.delete();
                                }

                                Writer writer = new FileWriter(adminFile);

                                writer.write(Long.toString(code));
                                writer.flush();
                                writer.close();

                                ByteUtils.sleep(100);
                                BeeLockManager.applyPendingChanges(false);

                                // Only this path skips the fail sound; a mismatch, null text or
                                // any exception reaches it.
                                return;
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    playSound(R.raw.fail);
                }
            });
            builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            builder.show();
        }

        return true;
    }

    /**
     * The check runs in this order: permissions, Android KitKat or newer, a stored mobile code,
     * NFC switched on, then the access code.
     */
    public void OnClickMobileAccess(View v)
    {
        if (!permissionsGranted)
        {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            showDialogRes(2, R.string.ONLY_AVAIL_KITKAT, null);
            return;
        }

        final int mobileCode = MobilePrefs.getMobileCode(-1);
        // Values outside 0..999999, including the -1 default, mean no e-badge is stored;
        // ReadMobileInfoActivity is opened, and an OK result calls this method again.
        final boolean noMobileCode = (mobileCode < 0 || mobileCode > 999999);

        if (noMobileCode)
        {
            startActivityForResult(new Intent(this, ReadMobileInfoActivity.class),
                    R.layout.activity_read_mobile_info);
            return;
        }
        else if (!checkNfcAvailable(true))
        {
            return;
        }

        // A code of 0 means no access code, so the screen opens directly, as it does when the code
        // was already entered.
        if (mobileCode == 0 || EnterCodeActivity.isCodeEntered())
        {
            startActivity(new Intent(this, MobileAccessActivity.class));
        }
        else
        {
            Intent intent = new Intent(this, EnterCodeActivity.class);

            intent.putExtra("Code", mobileCode);

            // Layout ids are reused as request codes so onActivityResult can tell the two screens
            // apart.
            startActivityForResult(intent, R.layout.activity_enter_code);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case R.layout.activity_read_mobile_info:
                    OnClickMobileAccess(null);
                    break;

                case R.layout.activity_enter_code:
                    startActivity(new Intent(this, MobileAccessActivity.class));
                    break;
            }
        }
        else if (resultCode == 2 && requestCode == R.layout.activity_enter_code)
        {
            // User forgot code:
            showDialogRes(1, R.string.DONT_REMEMBER_CODE_ASK_DELETE, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        MobilePrefs.clearMobile();
                        showColoredToast(MainActivity.this, getString(R.string.EBADGE_DELETED), 0xFF000080);
                    }
                }
            });
        }
    }

    public void OnClickSupervision(View v)
    {
        if (!permissionsGranted)
        {
            return;
        }

        // A null or empty supervisionUrl means supervision is off, and the Wi-Fi step is skipped.
        if (BeeLockManager.supervisionUrl == null || BeeLockManager.supervisionUrl.isEmpty())
        {
            showError(getString(R.string.HTTP_NOT_ACTIVATED));

            return;
        }

        ensureWifiThen(102);
    }

    /**
     * onPreExecute shows a dialog that cannot be cancelled, doInBackground does the network work,
     * onProgressUpdate shows the current step, and onPostExecute reports the result and dismisses
     * the dialog. errorMessage is written on the worker thread and read in onPostExecute.
     */
    private class DownloadTask extends AsyncTask<Void, String, Boolean>
    {
        private ProgressDialog progressDialog;
        private String errorMessage;

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            // Sends command byte 0x83 with payload 0 to the configured server and waits up to 5 s
            // for an 8-byte payload: the int at offset 0 is a status (0 ok, 1 and 2 server-side
            // failures) and the int at 4 goes to the FTP login. The socket is closed by
            // try-with-resources on every path.
            try (DatagramSocket socket = new DatagramSocket())
            {
                final UdpPacket packet = new UdpPacket((byte) 0x83, 0);
                final DatagramPacket datagram = packet.buildPacketForHost(
                        BeeLockManager.serverIp,
                        BeeLockManager.serverPort);

                socket.send(datagram);
                socket.setSoTimeout(5000);

                final DatagramPacket answer = packet.createReceiveBuffer(8);

                socket.receive(answer);

                if (!packet.isValidResponse(answer) || packet.getPayloadLength() != 8)
                {
                    errorMessage = "Invalid answer";

                    return false;
                }

                int error = packet.getInt(0);

                if (error == 0)
                {
                    return loginAndDownload(packet.getInt(4));

                }

                if (error == 1)
                {
                    errorMessage = getString(R.string.FAIL_GEN_FILES_ON_SERVER);

                    return false;
                }

                if (error == 2)
                {
                    errorMessage = getString(R.string.FTP_ERR_ON_SERVER);

                    return false;
                }

                // Status values other than 0, 1 and 2 land here.
                errorMessage = "Invalid answer";
            }
            catch (SocketTimeoutException e)
            {
                errorMessage = getString(R.string.NO_ANSWER_FROM_6000);
            }
            catch (Exception ex)
            {
                errorMessage = ex.getMessage();
            }

            return false;
        }

        /**
         * Connects on port 6021 and logs in with a password formatted from suffix as eight
         * uppercase hex digits. It lists the remote directory and downloads every entry whose type
         * is 0 and whose name passes isLocalFileName into filesDir. Any exception stops the
         * remaining downloads and keeps its message for the error banner.
         */
        private Boolean loginAndDownload(int suffix)
        {
            FtpSession session = new FtpSession();

            try
            {
                publishProgress("Login");

                session.connect(BeeLockManager.serverIp, 6021);
                session.login(
                        "AndroidUser",
                        String.format("AU%08X$", suffix));

                RemoteFile[] files = session.list();

                for (int i = 0; i < files.length; ++i)
                {
                    RemoteFile remoteFile = files[i];

                    if (remoteFile != null && remoteFile.getType() == 0 && isLocalFileName(remoteFile.getName()))
                    {
                        publishProgress(remoteFile.getName());
                        File localFile = new File(BeeLockManager.filesDir, remoteFile.getName());
                        session.download(remoteFile.getName(), localFile);
                    }
                }

                publishProgress(getString(R.string.FINISHED));

                // The dialog shows the finished text for at least 200 ms before onPostExecute
                // dismisses it.
                ByteUtils.sleep(200);

                return true;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();

                errorMessage = ex.getMessage();
            }
            finally
            {
                // Disconnect always runs; its own failure is only logged and does not change the
                // result.
                try
                {
                    session.disconnect(true);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            return false;
        }

        /**
         * Accepts only plain names with no path part, so each file resolves directly inside
         * filesDir: "cfg.dat" passes, while "..", "a/b" and "a\b" fail.
         */
        private boolean isLocalFileName(String name)
        {
            return name != null && !name.isEmpty()
                    && !name.equals(".") && !name.equals("..")
                    && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                    && name.indexOf(File.separatorChar) < 0;
        }

        /**
         * Runs on the UI thread. Both banners restart the status rotation 6 s later, and the lock
         * entry is enabled only when hasConfig reports a configuration after the changes are
         * applied.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result)
            {
                showSuccess(getString(R.string.FILES_SUCCESS_DOWNLOADED));
            }
            else
            {
                showError(errorMessage);
            }

            BeeLockManager.applyPendingChanges(false);

            findViewById(R.id.TXT_BEELOCK).setEnabled(BeeLockManager.hasConfig());
            findViewById(R.id.GRP_BEELOCK).setEnabled(BeeLockManager.hasConfig());

            progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle(getString(R.string.DOWNLOADING));
            progressDialog.setMessage(getString(R.string.CONNECT_TO_DBM6000));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Without permissions no menu is shown.
        if (!permissionsGranted)
        {
            return false;
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.SETTINGS:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        // Stops the banner chain while the screen is hidden; onResume starts it again.
        removeCallback(statusUpdater);
        super.onPause();
        BeeLockManager.applyPendingChanges(true);
    }

    @Override
    public void onNewIntent(Intent newIntent)
    {
        // Stores the newest intent so the onResume that follows can pick up a freshly scanned tag.
        setIntent(newIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Any denied permission leaves the screen as it is, showing the permission message. An
        // empty result array also passes the loop, which clears BeeLockManager.channel and
        // recreates the activity so onCreate runs its checks again.
        if (requestCode == 9999)
        {
            for (int result : grantResults)
            {
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    return;
                }
            }

            BeeLockManager.channel = null;
            recreate();
        }
    }

    @SuppressWarnings("UnnecessaryReturnStatement")
    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // Resets mobileBadge, which MobileAccessActivity sets while it is open.
            BeeLockManager.mobileBadge = 0;
            BeeLockManager.applyPendingChanges(true);
            findViewById(R.id.TXT_BEELOCK).setEnabled(BeeLockManager.hasConfig());
            findViewById(R.id.GRP_BEELOCK).setEnabled(BeeLockManager.hasConfig());
            // Set to true so that the direct run flips it and shows the version header first; the
            // call also restarts the 3.5 s chain.
            showingSyncTime = true;
            statusUpdater.run();
            // Analyze intent
            Intent intent = getIntent();

            // Intents reopened from recent apps carry their original extras, so they are skipped
            // rather than replaying an old tag.
            if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
            {
                return;
            }

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (tag == null)
            {
                return;
            }

            // Consume the tag
            intent.removeExtra(NfcAdapter.EXTRA_TAG);
            setIntent(intent);

            BadgeCard card = new BadgeCard(tag, 7);

            card.launch(this);
        }
        catch (Exception ex)
        {
            // Any failure while reading state or the tag is only logged, and the screen stays
            // usable.
            ex.printStackTrace();
        }
    }

    /**
     * Changes the sample's text size in 5% steps until its measured width lies between 95% and
     * 105% of the screen width. For example, on a 1080 px screen, a sample 800 px wide grows six
     * times (800 × 1.05^6 ≈ 1072 px ≥ 1026 px), giving a ratio of about 1.34.
     */
    public void fitTextToWidth(TextView view, String text)
    {
        Paint paint = new Paint();

        paint.setTypeface(view.getTypeface());

        // Get the initial size of the TextView
        float originalTextSize = view.getTextSize();
        int targetWidth = getResources().getDisplayMetrics().widthPixels; // Adjust to screen width

        // Set up paint with the initial text size
        paint.setTextSize(originalTextSize);

        // Measure the width of the text
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float currentTextSize = originalTextSize;

        // If the text is narrower, increase the text size
        while (bounds.width() < targetWidth * 95 / 100)
        {
            currentTextSize *= 1.05f; // Increase text size by 5%
            paint.setTextSize(currentTextSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
        }

        // If the text is too wide, decrease the text size
        while (bounds.width() > targetWidth * 105 / 100)
        {
            currentTextSize *= 0.95f; // Decrease text size by 5%
            paint.setTextSize(currentTextSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
        }

        // If the final text size is significantly different from the original, store the scale
        final float ratio = currentTextSize / originalTextSize;

        // Ratios from 0.96 to 1.04 leave textScale unchanged, so small differences are treated as
        // a scale of 1.
        if (ratio < 0.96f || ratio > 1.04f)
        {
            BeeLockManager.textScale = ratio;
        }

        // The current textScale is always saved under "ResizeText", whether it was just changed or
        // not.
        SharedPreferences.Editor editor = getSharedPreferences("Smart6000", MODE_PRIVATE).edit();

        editor.putFloat("ResizeText", BeeLockManager.textScale);
        editor.apply();
    }
}
