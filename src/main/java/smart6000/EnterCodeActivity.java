/*
 * Checks a typed number against the code passed in the "Code" extra. On a match it sets
 * codeEntered and finishes with RESULT_OK; "forgotten" finishes with result 2, and cancel finishes
 * with no result set.
 */
package smart6000;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.core.BaseActivity;
import be.dinec.smart6000.R;

/**
 * Asks for the e-badge access code given in the "Code" extra. RESULT_OK when the code typed is
 * that code, 2 when the user has forgotten it.
 */
public class EnterCodeActivity extends BaseActivity {

    /**
     * Being static, this flag outlives this activity and stays set for the rest of the process,
     * unless something else resets it.
     */
    static boolean codeEntered;

    private int code;

    /** True once the right code was typed for the stored e-badge (MobilePrefs.clearMobile forgets it). */
    static boolean isCodeEntered() {
        return codeEntered;
    }

    public void OnOK(View aView) {

        // On a wrong code the activity stays open. The field is selected and focused so the user
        // can type again, and the fail sound plays.
        if (getInputInt(R.id.ED_OLD_CODE) != code) {

            View v = findViewById(R.id.ED_OLD_CODE);

            if (v instanceof EditText) {
                ((EditText) v).selectAll();
            }

            v.requestFocus();
            playSound(R.raw.fail);
            return;
        }

        codeEntered = true;
        setResult(RESULT_OK);
        finish();
    }

    public void OnForgotten(View aView) {
        setResult(2);
        finish();
    }

    /**
     * No setResult is called, so the caller receives RESULT_CANCELED.
     */
    public void OnCancel(View aView) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enter_code);

        // If the extra is missing, the expected code is 0.
        code = getIntent().getIntExtra("Code", 0);
    }
}
