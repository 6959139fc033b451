/*
 * Sets or changes the phone's numeric code kept through MobilePrefs, where 0 means no code is set.
 * onCreate reads the current code and hides the old-code field when there is none; OnOK then
 * requires the old code to match and the new one to differ before saving.
 */
package smart6000;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.core.BaseActivity;
import be.dinec.smart6000.R;

public class ChangeCodeActivity extends BaseActivity {

    private int currentCode;

    private void highlightInvalidField(int id) {

        View v = findViewById(id);

        if (v instanceof EditText) {
            ((EditText) v).selectAll();
        }

        v.requestFocus();
        playSound(R.raw.fail);
    }

    public void OnCancel(View aView) {
        finish();
    }

    public void OnOK(View aView) {

        // The old code is checked only when a code already exists.
        if (currentCode != 0 && getInputInt(R.id.ED_OLD_CODE) != currentCode) {
            highlightInvalidField(R.id.ED_OLD_CODE);
            return;
        }

        int code = getInputInt(R.id.ED_NEW_CODE);

        // An unchanged code is rejected; with no code set, this also rejects entering 0.
        if (code == currentCode) {
            highlightInvalidField(R.id.ED_NEW_CODE);
            return;
        }

        MobilePrefs.saveMobile(code, -1L);
        playSound(R.raw.success);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_code);

        currentCode = MobilePrefs.getMobileCode(0);

        if (currentCode == 0) { /* no code set yet: no old code to ask for */

            findViewById(R.id.TXT_OLD_CODE).setVisibility(View.GONE);
            findViewById(R.id.ED_OLD_CODE).setVisibility(View.GONE);
        }
    }
}
