/*
 * Shows a title and one or two choices taken from the launching intent, and returns the chosen
 * command to the caller. A missing or empty Choice2 hides the second option. Each choice finishes
 * with RESULT_OK and a new intent whose action is the Command1 or Command2 extra. Cancel finishes
 * without setting a result, so the caller sees RESULT_CANCELED.
 */
package smart6000;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.core.BaseActivity;

import be.dinec.smart6000.R;

public class SimpleChoiceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_simple_choice);
		
		Intent intent = getIntent();
		if (intent != null) {
			((TextView)findViewById(R.id.TXT_TITLE)).setText(intent.getStringExtra("Title"));
			((TextView)findViewById(R.id.TXT_CHOICE1)).setText(intent.getStringExtra("Choice1"));
			String choice2 = intent.getStringExtra("Choice2");
			if (choice2 == null || choice2.isEmpty()) {
				findViewById(R.id.TXT_CHOICE2).setVisibility(View.GONE);
			} else {
				((TextView)findViewById(R.id.TXT_CHOICE2)).setText(choice2);
			}
		}
	}
	
	public void OnCancel(View v) {
		finish();
	}

	public void OnChoice1(View v) {
		Intent intent = getIntent();
		Intent result = new Intent(intent.getStringExtra("Command1"));
		setResult(RESULT_OK, result);
		finish();
	}

	public void OnChoice2(View v) {
		Intent intent = getIntent();
		Intent result = new Intent(intent.getStringExtra("Command2"));
		setResult(RESULT_OK, result);
		finish();
	}

}
