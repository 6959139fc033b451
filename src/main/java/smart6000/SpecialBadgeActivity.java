/*
 * Shows what kind of non-standard badge was tapped and offers at most one follow-up action.
 * BadgeCard.launch sets the static pendingBadge and starts this screen. onCreate picks the message
 * and button through setInfo and setUpdateButton, storing the action number that onClickExtra runs
 * before closing. checkRunnable clears pendingBadge and closes the screen once the DesFire tag has
 * left.
 */
package smart6000;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import app.core.BaseActivity;
import app.core.DesfireCard;

import be.dinec.smart6000.R;

public class SpecialBadgeActivity extends BaseActivity
  {
    public static BadgeCard pendingBadge;

    /**
     * Stays 0 until setUpdateButton stores 1, 2 or 3. With 0, onClickExtra only finishes the
     * screen.
     */
    private int pendingAction;

    private void setInfo(String text, int color)
      {
        TextView info = findViewById(R.id.TXT_INFO);
        info.setText(text);
        info.setTextColor(color);
      }

    private void setUpdateButton(int textId, int action)
      {
        TextView but = findViewById(R.id.BUT_UPDATE);
        but.setVisibility(View.VISIBLE);
        but.setText(getString(textId));
        pendingAction = action;
      }

    public void onClickExtra(View w)
      {
        switch (pendingAction)
          {
            case 1:
              // Saves the badge's configuration as the phone's. The config activity opens only if
              // saving succeeded.
              if (BeeLockManager.saveConfig(this, pendingBadge.loadConfig()))
                {
                  playSound(R.raw.success);
                  startActivity(new Intent(this, ConfigDA5003Activity.class));
                }
              break;
            case 2:
              AppSetup setup = new AppSetup();
              setup.setCard(pendingBadge.getDesfire());
              // updateSettings returns 0 on success; otherwise it returns a string resource id
              // that is shown directly in the toast.
              int rc = setup.updateSettings(BeeLockManager.config);
              if (rc == 0)
                {
                  MainActivity.showColoredToast(this, getString(R.string.UPDATE_SUCCESSFULL), 0xff008000);
                  playSound(R.raw.success);
                }
              else
                {
                  MainActivity.showColoredToast(this, getString(rc), 0xff800000);
                  playSound(R.raw.fail);
                }
              break;
            case 3:
              try {
                    // Erases through the inspector that BadgeCard.checkAndStore stored. Any
                    // exception's message is shown instead of the success toast.
                    BeeLockManager.keyHolder.formatCard();
                    playSound(R.raw.success);
                    MainActivity.showColoredToast(this, getString(R.string.BADGE_SUCCESSFULLY_ERASED), 0xff008000);
                  }
              catch (Exception ex) {
                    MainActivity.showColoredToast(this, ex.getMessage(), 0xff800000);
                  }
              break;
          }
        // Every action closes the screen, whether it succeeded or not.
        finish();
      }

    private Runnable checkRunnable;

    {
      // closes the screen once the badge has left the field
      checkRunnable = new Runnable()
      {
        @Override
        public void run()
          {
            try {
                  DesfireCard card = pendingBadge.getDesfire();
                  // A badge without a DesFire reader, such as an unknown non-DesFire type, closes
                  // at the first check. Otherwise the check repeats every second while the tag
                  // stays connected.
                  if (card == null || !card.isTagConnected())
                    {
                        pendingBadge=null;
                        finish();
                    }
                  else
                    runDelayed(1000, checkRunnable);
                }
            catch (Exception ex)
              {
                ex.printStackTrace();
              }
          }
      };
    }


    @Override
    protected void onCreate(Bundle options)
      {
        super.onCreate(options);
        try {
              setContentView(R.layout.activity_special_badge);

              if (pendingBadge.isConfigDa())
                {
                  Config cfg = pendingBadge.loadConfig();
                  // Reset badges only get a message, which depends on whether the id matches this
                  // install, is -1, or belongs to another install.
                  if (cfg.resetBadge)
                    {
                      if (cfg.id == BeeLockManager.config.id)
                        setInfo(getString(R.string.BADGE_TO_RESET_READERS), 0xff00ff00);
                      else if (cfg.id == -1)
                        setInfo("GLOBAL RESET BADGE", 0xffff4040);
                      else
                        setInfo(getString(R.string.BADGE_TO_RESET_READERS_OTHER_INSTALL), 0xffffff00);
                    }
                  else
                    {
                      // A config badge from another install can replace the phone's config. One
                      // from this install is offered an update when its modified value or its
                      // contents differ.
                      if (cfg.id != BeeLockManager.config.id)
                        {
                          setInfo(getString(R.string.CONFIG_BADGE_OTHER_INST), 0xffffff00);
                          setUpdateButton(R.string.REPLACE_CONFIG_BY_THIS_ONE,1);
                        }
                      else if (cfg.modified != BeeLockManager.config.modified
                            || !BeeLockManager.config.sameAs(cfg))
                        {
                          setInfo(getString(R.string.CONFIG_BADGE), 0xff00ff00);
                          setUpdateButton(R.string.UPDATE_BADGE, 2);
                        }
                      else
                        setInfo(getString(R.string.CONFIG_BADGE_UP_TO_DATE), 0xff00ff00);
                    }
                }
              else if (pendingBadge.isManagementCard())
                {
                  setInfo(getString(R.string.BEELOCK_MANAGEMENT_CARD), 0xffffff00);
                  setUpdateButton(R.string.ERASE_THE_BADGE, 3);
                }
              else
                setInfo(pendingBadge.describe(false), 0xffffff00);
              handler = new Handler();
              // The first presence check runs after four seconds, and later checks run every
              // second.
              runDelayed(4000, checkRunnable);
            }
        catch (Exception ex)
          {
            // Any failure here, including a null pendingBadge, shows the exception message and
            // closes the screen.
            ex.printStackTrace();
            MainActivity.showColoredToast(this, ex.getMessage(), 0xff800000);
            finish();
          }
      }
  }
