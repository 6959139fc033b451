/*
 * Shows the stored mobile e-badge: the user name and slot number are looked up in the background,
 * and the packed badge id is shown in admin mode. A long press on the picture offers to delete the
 * badge or change its access code. When an access code is set, the screen closes itself 60 s after
 * each resume.
 */
package smart6000;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.core.BaseActivity;

import be.dinec.smart6000.R;

public class MobileAccessActivity extends BaseActivity implements View.OnLongClickListener
{
    private int accessCode;
    private long badgeId;

    /**
     * Same pixel scaling as the home screen, e.g. 30 px at a scale of 1.5 becomes 45 px; ids not
     * in the layout are ignored.
     */
    private void resizeLabel(int id)
    {
        final TextView textView = findViewById(id);

        if (textView != null)
        {
            final float textSize = textView.getTextSize();

            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * BeeLockManager.textScale);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            setContentView(R.layout.activity_mobile_access);

            handler = new Handler();

            if (BeeLockManager.textScale != 1)
            {
                resizeLabel(R.id.TXT_BADGE);
                resizeLabel(R.id.TXT_NUMBER);
                resizeLabel(R.id.TXT_EBADGE);
            }

            // The raw badge is published in BeeLockManager.mobileBadge, which
            // MainActivity.onResume resets to 0, and its packed form is stored in badgeId for the
            // slot lookup.
            badgeId = MobilePrefs.packBadge(BeeLockManager.mobileBadge = MobilePrefs.getMobileBadge());
            if (BeeLockManager.adminAuthorized)
            {
                ((TextView)findViewById(R.id.TXT_EBADGE)).setText(String.format("%,d", badgeId));
            }
            // 0 means no access code, which also turns off the auto-close timer in onResume.
            accessCode = MobilePrefs.getMobileCode(0);
            // Started only after badgeId is set, because the task reads it.
            new BadgeLoadTask().execute();

            // Set a long-click listener to the picture
            View pictureView = findViewById(R.id.IMG_BADGE);
            pictureView.setOnLongClickListener(this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false, so the long press is not reported as consumed. Item 0 deletes the badge and
     * item 1 opens the code change screen.
     */
    @Override
    public boolean onLongClick(View v)
    {
        vibratePattern(1, 50, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(MobileAccessActivity.this);

        builder.setTitle("e-Badge");
        builder.setItems(
                new String[]{getString(R.string.DELETE_EBADGE), getString(R.string.CHANGE_ACCESS_CODE)},
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == 0)
                        {
                            confirmDeleteBadge();
                        }
                        else if (which == 1)
                        {
                            openChangeCodeScreen();
                        }
                    }
                });

        builder.create().show();

        return false;
    }

    private void openChangeCodeScreen()
    {
        startActivity(new Intent(this, ChangeCodeActivity.class));
    }

    /**
     * On confirmation the stored mobile data is cleared and a toast is shown; the screen then
     * closes 2.5 s later via a post on a view.
     */
    private void confirmDeleteBadge()
    {
        showDialogWithAppTitle(1, getString(R.string.ASK_DELETE_EBADGE), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    MobilePrefs.clearMobile();
                    MainActivity.showColoredToast(MobileAccessActivity.this, getString(R.string.EBADGE_DELETED), 0xFF000080);
                    findViewById(R.id.TXT_BADGE).postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            finish();
                        }
                    }, 2500);
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The 60 s timer restarts on every resume; removing it first keeps only one close pending.
        if (accessCode != 0)
        {
            removeCallback(autoFinishTask);
            runDelayed(60000, autoFinishTask);
        }
    }

    Runnable autoFinishTask = new Runnable()
    {
        @Override
        public void run()
        {
            finish();
        }
    };

    /**
     * The slot search runs off the UI thread. A slot number above 0 means the badge was found, and
     * only then is the name read.
     */
    private class BadgeLoadTask extends AsyncTask<Void, Void, Boolean>
    {
        private int badgeNumber;
        private String badgeName;

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            if ((badgeNumber = BeeLockManager.findUserSlot(badgeId)) > 0)
            {
                badgeName = BeeLockManager.getUserName(badgeNumber);
            }

            return true;
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected void onPostExecute(Boolean result)
        {
            // The slot is zero-padded to four digits, e.g. 7 becomes "0007"; a badge that is not
            // found shows the unknown-badge text and no number.
            if (badgeNumber > 0)
            {
                ((TextView)findViewById(R.id.TXT_BADGE)).setText(badgeName);
                ((TextView)findViewById(R.id.TXT_NUMBER)).setText(String.format("%04d", badgeNumber));
            }
            else
            {
                ((TextView)findViewById(R.id.TXT_BADGE)).setText(getString(R.string.UNKNOWN_BADGE));
            }
        }
    }
}
