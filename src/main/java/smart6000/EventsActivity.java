/*
 * Shows a BeeLock's event files, or the badge's Badge.ev0, as a list of text lines. Each file is
 * read whole and cut into 10-byte EventRecords. Each record is formatted with its date, user code,
 * type and value text, and the lines are added to one list shared across the files.
 */
package smart6000;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.core.BaseActivity;
import app.core.ByteUtils;
import be.dinec.smart6000.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the events of one BeeLock ("BeeLockID", its sent .ev1 events then its pending .ev0 ones),
 * or with BeeLockID -1 those of the badge exported to Badge.ev0. Each 10-byte record is shown as
 * date, user code, type and value. The screen reuses the events list layout.
 */
public class EventsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_events_off_all);

        Intent intent = getIntent();
        // A missing extra also gives -1, which selects the badge events.
        short beeLockId = intent.getShortExtra("BeeLockID", (short) -1);
        String name = intent.getStringExtra("BeeLockName");
        if (name != null) {
            setTitle(name);
        }

        ArrayList<String> lines = new ArrayList<>();
        if (beeLockId == -1) {
            readEvents(new File(BeeLockManager.filesDir, "Badge.ev0"), lines);
        } else {
            // The .ev1 file is read first, so the sent events are listed before the pending ones.
            readEvents(BeeLockManager.getBeeLockFile(beeLockId, ".ev1"), lines);
            readEvents(BeeLockManager.getBeeLockFile(beeLockId, ".ev0"), lines);
        }

        ListView lv = findViewById(R.id.LIST_EVENTS);
        lv.setEmptyView(findViewById(R.id.TXT_EMPTY));
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }

    private void readEvents(File file, ArrayList<String> lines) {
        if (!file.exists()) {
            return;
        }

        DataInputStream in = null;
        try {
            byte[] data = new byte[(int) file.length()];
            in = new DataInputStream(new FileInputStream(file));
            in.readFully(data);

            // A trailing piece shorter than 10 bytes is skipped. A 25-byte file gives 2 events.
            for (int i = 0; i + 10 <= data.length; i += 10) {
                EventRecord event = EventRecord.parse(data, i);
                lines.add(String.format("%s\n%s : %d   %d %s",
                        ByteUtils.formatDate(event.getDate(), "dd.MM.yyyy HH:mm:ss"),
                        getString(R.string.USER), event.getCode() & 0xFFFF,
                        event.getType(), event.getValueText()));
            }
        } catch (IOException e) {
            // The lines added before the error stay in the list. The stream is still closed below.
            MainActivity.showColoredToast(this, getString(R.string.FILE_ERROR), Color.rgb(128, 0, 0));
        }
        ByteUtils.closeQuietly(in);
    }
}
