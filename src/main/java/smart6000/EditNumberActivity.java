/*
 * Edits one number that must stay within a minimum and maximum passed in the launching Intent, and
 * returns it as the action string of the result Intent. The field starts at the clamped current
 * value. The minus and plus buttons repeat while held through RepeatTouchListener, and in decimal
 * mode the step size grows with the value's magnitude. Each change goes through clampAndShow. OnOK
 * returns only a value within the bounds; otherwise it clamps and redisplays the value.
 */
package smart6000;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.core.BaseActivity;

import be.dinec.smart6000.R;

import java.util.Locale;

public class EditNumberActivity extends BaseActivity
{

	/**
	 * A nonzero id gives an "id=value" result; zero gives a JSON set command.
	 */
	private int varId;

	private boolean isFloat;

	private boolean numberSelected;

	private float minValue;

	private float maxValue;

	private EditText numberField;


	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		setContentView (R.layout.activity_edit_number);

		Intent intent = getIntent ();

		TextView title = findViewById (R.id.TXT_TITLE);
		title.setText (intent.getStringExtra ("Title"));

		varId     = intent.getIntExtra ("VarID", 0);
		isFloat   = intent.getBooleanExtra ("Float", false);
		minValue  = intent.getFloatExtra ("Min", 0);
		maxValue  = intent.getFloatExtra ("Max", 100);

		numberField = findViewById (R.id.ED_NUMBER);
		// Signed input is always allowed; decimal input only in float mode.
		numberField.setInputType (isFloat ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

		double number = intent.getDoubleExtra ("CurVal", 0);
		clampAndShow (number);

		Button minusButton = findViewById (R.id.BUT_MINUS);
		minusButton.setOnTouchListener (new RepeatTouchListener (new View.OnClickListener() {
			public void onClick (View view)
			{
				double v = readValue ();
				clampAndShow (v - stepSize (v));
				hideKeyboard ();
			}
		}));

		Button plusButton = findViewById (R.id.BUT_PLUS);
		plusButton.setOnTouchListener (new RepeatTouchListener (new View.OnClickListener() {
			public void onClick (View view)
			{
				double v = readValue ();
				clampAndShow (v + stepSize (v));
				hideKeyboard ();
			}
		}));
	}


	/**
	 * Empty or unparsable text such as "-" counts as 0, so a plus press then steps up from zero.
	 */
	private double readValue ()
	{
		Editable ed = numberField.getText ();
		if (ed == null) {
			return 0;
		}
		try {
			return Double.parseDouble (ed.toString ());
		}
		catch (NumberFormatException ex) {
			return 0;
		}
	}


	/**
	 * The step is taken from the value before moving. Examples: 0.05 steps by 0.01, 0 steps by
	 * 0.1, 250 steps by 1.0. Pressing minus at 100 gives 99, whose step is then 0.1.
	 */
	private double stepSize (double v)
	{
		if (isFloat) {
			double step;
			double acv = Math.abs (v);

			if (acv == 0) { step = 0.1; }
			else if (acv < 0.0001) { step = 0.00001; }
			else if (acv < 0.001) { step = 0.0001; }
			else if (acv < 0.01) { step = 0.001; }
			else if (acv < 0.1) { step = 0.01; }
			else if (acv < 100) { step = 0.1; }
			else { step = 1.0; }
			return step;
		}
		else {
			return 1;
		}
	}


	/**
	 * A press fires once, repeats after 500 ms, then shortens the delay from 200 ms by 10 ms per
	 * repeat down to 40 ms. Returning true consumes the touch, so only this listener acts.
	 */
	class RepeatTouchListener implements View.OnTouchListener
	{
		public int repeatDelay;

		private final View.OnClickListener clickListener;

		private Handler handler;

		private Runnable repeatRunnable = new Runnable () {
			@Override
			public void run ()
			{
				// The click listeners ignore their view argument, so null is passed.
				clickListener.onClick (null);
				if (repeatDelay > 40) {
					repeatDelay -= 10;
				}
				handler.postDelayed(this, repeatDelay);
			}
		};

		public RepeatTouchListener (View.OnClickListener clickListener)
		{
			this.clickListener = clickListener;
			this.handler = new Handler ();
		}


		@Override
		public boolean onTouch (View view, MotionEvent motionEvent)
		{
			switch (motionEvent.getAction ()) {
				case MotionEvent.ACTION_DOWN:
					clickListener.onClick (null);
					handler.removeCallbacks (repeatRunnable);
					handler.postDelayed (repeatRunnable, 500);
					// Setting the delay after posting is enough, because the runnable first reads
					// it 500 ms later.
					repeatDelay = 200;
					return true;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					handler.removeCallbacks (repeatRunnable);
					return true;
			}
			return false;
		}
	}


	private void hideKeyboard ()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow (numberField.getWindowToken (), 0);

		// Reset so the next tap on the field selects all its text again.
		numberSelected = false;
	}


	private void clampAndShow (double number)
	{
		// Example with bounds 0 and 100: an input of 120 shows as 100, and the cursor stays hidden
		// until the field is tapped.
		boolean clamped = (number < minValue) || (number > maxValue);
		if (number < minValue) { number = minValue; }
		if (number > maxValue) { number = maxValue; }

		// Integer mode rounds for display, so 7.6 shows as "8". A clamped decimal shows the bound
		// in full, so OnOK accepts it.
		String numberStr = isFloat ? (clamped ? Float.toString ((float) number) : formatNumber (number)) : String.format (Locale.US, "%.0f", number);
		numberField.setText (numberStr);
		numberField.setCursorVisible (false);
	}


	/**
	 * The number of decimals grows as the magnitude shrinks. Examples: 0.05 gives "0.05", 0.003
	 * gives "0.003", 250 gives "250", 0 gives "0.0". Locale.US always uses a point as separator.
	 */
	static public String formatNumber (double number)
	{
		double absNumber = Math.abs (number);

		int prec;

		if (absNumber != 0) {
			if (absNumber < 0.00001) {
				prec = 6;
			}
			else if (absNumber < 0.0001) {
				prec = 5;
			}
			else if (absNumber < 0.001) {
				prec = 4;
			}
			else if (absNumber < 0.01) {
				prec = 3;
			}
			else if (absNumber < 0.1) {
				prec = 2;
			}
			else if (absNumber < 100) {
				prec = 1;
			}
			else {
				prec = 0;
			}
		}
		else {
			prec = 1;
		}

		return String.format (Locale.US, "%." + prec + "f", number);
	}


	public void OnClickNumber (View vw)
	{
		// The first tap selects all text so typing replaces it; later taps only show the cursor.
		if (!numberSelected) {
			numberField.selectAll ();
			numberSelected = true;
		}
		numberField.setCursorVisible (true);
	}


	public void OnCancel (View vw)
	{
		finish ();
	}


	public void OnOK (View vw)
	{
		double number = readValue ();

		// An out-of-range value is not returned. It is clamped and shown instead, with an error
		// sound. The value is compared as a float, the type of the bounds.
		if (!(((float) number >= minValue) && ((float) number <= maxValue))) {
			playSound (R.raw.fail);
			clampAndShow (number);
			hideKeyboard ();
		}
		else {
			// Example: varId 7 and 2.5 give the action "7=2.5"; varId 0 gives {"cmd":"set",
			// "value":2.5}. Double.toString renders 3 as "3.0".
			Intent intent = varId != 0 ? new Intent (Integer.toString (varId) + "=" + Double.toString (number)) :
								new Intent ("{\"cmd\":\"set\", \"value\":" + Double.toString (number) + "}");
			setResult (RESULT_OK, intent);
			finish ();
		}
	}
}
