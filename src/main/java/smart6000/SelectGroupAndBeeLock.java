/*
 * Lets the user pick a group, then a BeeLock filtered by that group, and returns the chosen
 * BeeLock id to the caller under the extra "BeeLock". Choosing a group rebuilds the BeeLock
 * spinner and disables OK; choosing a real BeeLock entry enables it. Both spinners report to the
 * same onItemSelected, which tells them apart by reference.
 */
package smart6000;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import app.core.BaseActivity;

import be.dinec.smart6000.R;

public class SelectGroupAndBeeLock extends BaseActivity implements AdapterView.OnItemSelectedListener {

	private Spinner comboGroup;
	private Spinner comboBeeLock;
	private int selectedBeeLock;
	/**
	 * Parallel to the BeeLock spinner's items: index 0 is the prompt row and stays 0, and entries
	 * from 1 hold the ids of the listed BeeLocks.
	 */
	private short beeLockIds[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_group_and_beelock);

		comboGroup = (Spinner) findViewById(R.id.SPIN_GROUPS);
		comboGroup.setOnItemSelectedListener(this);

		comboBeeLock = (Spinner) findViewById(R.id.SPIN_BEELOCKS);
		comboBeeLock.setOnItemSelectedListener(this);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add(getString(R.string.ALL_THE_GROUPS));
		for (int i = 0; i < BeeLockManager.groupIds.length; ++i)
			adapter.add(BeeLockManager.groupNames[i]);

		comboGroup.setAdapter(adapter);
	}

	@Override
	public void onItemSelected(AdapterView<?> spin, View view, int select, long id) {
		Button b = (Button) findViewById(R.id.OK);
		if (spin == comboGroup) {
			// check if we need to filter by group
			short groupId = -1;
			// Position 0 is the all-groups row and maps to -1; position i maps to groupIds[i - 1].
			if (select > 0 && select <= BeeLockManager.groupIds.length) {
				groupId = BeeLockManager.groupIds[select - 1];
			}
			populateBeeLocks(groupId);
			b.setEnabled(false);
			comboBeeLock.setPrompt(groupId >= 0 ? BeeLockManager.groupNames[select - 1] : getString(R.string.CHOOSE_BEELOCK));
		}
		if (spin == comboBeeLock) {
			// Position 0 is the prompt row, so it sets the selection to -1 and leaves OK disabled.
			if (select > 0 && select < beeLockIds.length) {
				selectedBeeLock = beeLockIds[select];
				b.setEnabled(true);
			} else {
				selectedBeeLock = -1;
				b.setEnabled(false);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	public void onOK(View view) {
		Intent data = new Intent();
		data.putExtra("BeeLock", selectedBeeLock);
		setResult(RESULT_OK, data);
		finish();
	}
	
	protected void populateBeeLocks(short groupId) {
		// Populate the beelock combo
		ArrayAdapter<String> beeLockAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item);
		beeLockAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		beeLockAdapter.add(getString(R.string.SELECT_A_BEELOCK));
		// store the ids of the BeeLocks added in the spinner
		beeLockIds = new short[BeeLockManager.beeLockCount + 1];
		int nb = 0;
		for (int i = 0; i < BeeLockManager.beeLockCount; ++i) {
			// setOffset moves the shared configuration cursor, so first and getName below read
			// BeeLock i.
			BeeLockManager.beeLockConfig.setOffset(i);
			// the BeeLock must either be part of the group selected
			// or we must show all the BeeLocks
			if (groupId != -1 && groupId != BeeLockManager.beeLockConfig.first.getGroupId())
				continue;
			// add the BeeLock to the spinner, optionally adding the group name
			beeLockAdapter.add(groupId == -1 ? BeeLockManager.beeLockConfig.getName() + " (" + BeeLockManager.getGroupName(BeeLockManager.beeLockConfig.first.getGroupId()) + ")"
					: BeeLockManager.beeLockConfig.getName());
			beeLockIds[++nb] = BeeLockManager.beeLockConfig.first.getBeeLockId();
		}
		comboBeeLock.setAdapter(beeLockAdapter);
	}

}
