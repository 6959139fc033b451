/*
 * Lets the user choose between enrolling through an operator reader and creating a secure card.
 * Enrolling needs a configured workstation IP and an active network: a missing IP offers to open
 * the settings screen with Goto 1, and no network offers to turn Wi-Fi on. Creating a card needs a
 * positive secureAppId. Both paths close this screen as they open the next.
 */
package smart6000;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.core.BaseActivity;
import be.dinec.smart6000.R;

public class ChooseEnrollOrCreateActivity extends BaseActivity {

    /**
     * finish only marks this screen to close, so the next activity still starts and back from it
     * does not return here.
     */
    private void openActivity(final Class aClass) {
        finish();
        startActivity(new Intent(ChooseEnrollOrCreateActivity.this, aClass));
    }

    public void OnClickEnroll(View aView) {

        if (BeeLockManager.workstationIp.isEmpty()) {

            showDialogWithAppTitle(1, getString(R.string.WORKSTATION_IP_NOT_CONFIGURED), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent(ChooseEnrollOrCreateActivity.this, SettingsActivity.class);
                        intent.putExtra("Goto", 1);
                        startActivity(intent);
                    }
                }
            });

        } else {

            // Any connected network type counts, not only Wi-Fi.
            NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

            if (info == null || !info.isConnected()) {

                showDialogWithAppTitle(1, getString(R.string.ASK_ACTIVATE_WIFI), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            // Enrolling opens only when the request to turn Wi-Fi on returns true;
                            // otherwise this screen stays open.
                            if(wm.setWifiEnabled(true)) {
                                openActivity(EnrollActivity.class);
                            }
                        }
                    }
                });

            } else {
                openActivity(EnrollActivity.class);
            }
        }
    }

    public void OnClickSecure6000(View aView) {

        if (BeeLockManager.secureAppId > 0) {

            openActivity(CreateSecureCardActivity.class);
            
        } else {

            showDialogWithAppTitle(2, getString(R.string.SECURE6000_NOT_CONFIGURED), null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_enroll_create);

        TextView txtEnroll = (TextView) findViewById(R.id.TXT_ENROLL);
        // Each choice shows a bold title, a small spacer line and the description in grey.
        txtEnroll.setText(Html.fromHtml("<b>" + getString(R.string.OPERATOR_READER) + "</b><br><small><small><br></small></small><font color=#B0B0B0>" + getString(R.string.OPERATOR_READER_INFO)));

        TextView txtSecure6000 = (TextView) findViewById(R.id.TXT_SECURE6000);
        txtSecure6000.setText(Html.fromHtml("<b>Secure6000</b><br><small><small><br></small></small><font color=#B0B0B0>" + getString(R.string.SECURE6000_INFO)));
    }
}
