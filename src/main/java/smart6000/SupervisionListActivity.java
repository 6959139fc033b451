/*
 * Lists the doors and variables a supervision server reports, refreshes their status on a timer
 * and sends commands picked from the list. ListLoadTask fetches /list once, switching legacyApi on
 * when the newer endpoint answers 404, and fills items and the two id lists; on success it builds
 * the sorted adapter and starts polling. Each poll stamps currentTime and runs StatusTask, which
 * updates matching items from /status and reschedules itself while the activity is resumed.
 * Clicking an editable row sets commandPath and opens a chooser or number editor, whose returned
 * action SendCommandTask sends to that path while polling is held off.
 */
package smart6000;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import be.dinec.smart6000.R;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.BaseActivity;
import app.core.ByteUtils;

/**
 * Rows are ListItem objects kept in items; the adapter, the click handler and the three AsyncTasks
 * all read or change that same list and the fields declared further down.
 */
public class SupervisionListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * The editors started by the items (request codes 1, 2 and 3) all land here; the code is not
     * checked, so the command goes to whatever commandPath the last clicked item set. The returned
     * Intent's action string becomes the request body, and an empty one sends nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK)
        {
            String action = data.getAction();
            if(!action.isEmpty())
            {
                // Path and body arrive as args[0] and args[1] in SendCommandTask, which hands them
                // to openConnection off the main thread.
                new SendCommandTask().execute(commandPath, action);
            }
        }

    }

    /**
     * Builds a request under BeeLockManager.supervisionUrl, adding "/ws" unless legacyApi is set. GET
     * requests ignore payload. Other requests write payload straight away: POST with a "key=value"
     * body for legacyApi, otherwise PUT with a JSON body. Writing the body already opens the
     * connection, so the later connect() only matters for GET.
     */
    private HttpURLConnection openConnection(boolean asGetRequest, String path, String payload) throws IOException
    {
        String base = BeeLockManager.supervisionUrl;
        // Example: with legacyApi false and path "/list" the URL is supervisionUrl + "/ws/list";
        // with legacyApi true it is supervisionUrl + "/list".
        if(!legacyApi)
            base += "/ws";
        URL url = new URL(base + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Only HTTPS connections get the TLS setup from BeeLockManager.tlsSocketProvider; plain
        // HTTP connections are used as they are.
        if(conn instanceof HttpsURLConnection)
            BeeLockManager.tlsSocketProvider.secure((HttpsURLConnection)conn, BeeLockManager.tlsSocketProvider.getSocketFactory());
        // A stalled connect (2.5 s) or read (1.5 s) throws, which each calling task catches and
        // turns into a failed result.
        conn.setConnectTimeout(2500);
        conn.setReadTimeout(1500);
        // When enabled, the same Authorization header goes on every request: list, status and
        // commands alike.
        if(BeeLockManager.useAuthorization)
            conn.setRequestProperty("Authorization", BeeLockManager.basicAuth);
        if(asGetRequest) {
            conn.setDoInput(true);
        } else {
            conn.setDoOutput(true);
            if(legacyApi) {
                conn.setRequestMethod("POST");
            } else {
                conn.setRequestMethod("PUT");
                conn.setRequestProperty("Content-Type", "application/json");
            }
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(payload);
            writer.close();
        }
        conn.connect();
        return conn;
    }

    /**
     * Collects the whole body in memory. The loop ends when read returns -1 at end of stream; each
     * byte is decoded as one ISO-8859-1 character, so the string has as many chars as bytes were
     * read.
     */
    private String readStream(InputStream is) throws IOException {
        int count;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(128);
        byte[] buffer = new byte[128];
        while((count = is.read(buffer)) > 0) {
            bos.write(buffer, 0, count);
        }
        return new String(bos.toByteArray(), "ISO-8859-1");
    }

    /**
     * Common row state. The subclass constructors fix type at 1 for doors and 2 for variables,
     * which is what findItem and itemOrder key on; flags holds the type code the server sent for
     * the object.
     */
    abstract class ListItem {
        short type;
        short flags;
        int id;
        /**
         * Set to currentTime by each update; bindView treats the row as stale once currentTime has
         * moved more than 15000 past it.
         */
        long lastUpdate;
        String name;

        ListItem(short type_, short flags_, int id_, String name_) {
            type = type_;
            flags = flags_;
            id = id_;
            name = name_;
        }

        /**
         * Fills one recycled row: name text t, icon i, value text e and background v. Both
         * implementations set every colour they use, so nothing carries over from the row the view
         * showed before.
         */
        abstract void bindView(View v, TextView t, ImageView i, TextView e);

        /**
         * Also drives ItemAdapter.isEnabled, so a row returning false is filtered out before
         * performClick.
         */
        abstract boolean isEditable();

        /**
         * Called from onItemClick; opens an editor activity whose result comes back through
         * onActivityResult.
         */
        abstract void performClick();
    }

    /**
     * Doors (type 1) sort before variables (type 2); within one type, names compare ignoring case,
     * e.g. "gate" before "Main door". A difference of two shorts cannot overflow an int.
     */
    Comparator<ListItem> itemOrder = new Comparator<ListItem>() {

        @Override
        public int compare(ListItem op1, ListItem op2) {
            int dt = op1.type - op2.type;
            if(dt == 0)
                return op1.name.compareToIgnoreCase(op2.name);
            return dt;
        }
    };

    /**
     * A variable row. flags bits: low five bits the value type, 0x20 an array, 0x40 and 0x80 add
     * "(DC)" and "(Ext)" to the name, 0x8000 editable.
     */
    class VariableItem extends ListItem {

        /**
         * Last state code from the server: the low nibble is the status (8 and above means a value
         * is present), and bits 0x10, 0x20 and 0x40 steer the colours in bindView. 0 means
         * unknown.
         */
        private int state = 0;
        /**
         * Shown text; for array variables it is a ", "-joined list that performClick splits back
         * into elements.
         */
        private String valueText = "???";

        VariableItem(short type_, int id_, String name_) {
            super((short)2, type_, id_, name_);
        }

        /**
         * Value type code in the low five bits of flags, shared by formatValue, bindView and
         * editValue.
         */
        public int getValueType() {
            return flags & 0x1F;
        }

        /**
         * Turns one JSON value into display text by value type, using the opt* defaults when the
         * key is missing. Example for types 4 and 5: 3725 seconds gives "1:02:05". Types 13, 14
         * and 16 use Locale.US, so the decimal mark is a dot; unknown types show "!!!".
         */
        private String formatValue(JSONObject o) {
            int i;
            switch(getValueType()) {
                case 1:
                    return (o.optBoolean("value")) ? "True" : "False";
                case 6:
                case 8:
                case 9:
                    return (o.optBoolean("value")) ? "ON" : "OFF";
                case 2:
                case 10:
                    return o.optString("value");
                case 3:
                    return EditNumberActivity.formatNumber((float)o.optDouble("value", 0));
                case 4:
                case 5:
                    i = o.optInt("value");
                    return String.format("%d:%02d:%02d", i / 3600, (i / 60) % 60, i % 60);
                case 7:
                    return o.optString("value") + " %";
                case 13:
                case 14:
                case 16:
                    return String.format(Locale.US, "%.1f", o.optDouble("value", 0));
                case 12:
                    return o.optString("value") + " \u00b0C";
                case 15:
                    return o.optString("value") + " \u2126";
                default:
                    return "!!!";
            }
        }

        @Override
        void bindView(View v, TextView t, ImageView i, TextView e) {
            t.setText(name);
            int img_res = 0;
            // Icon per value type; every type not listed, including 1, 2 and 3, gets the standard
            // variable icon.
            switch(getValueType()) {
                case 6:
                    img_res = R.drawable.out_relay;
                    break;
                case 7:
                    img_res = R.drawable.out_ana;
                    break;
                case 8:
                    img_res = R.drawable.in_tor;
                    break;
                case 9:
                    img_res = R.drawable.in_4states;
                    break;
                case 12:
                    img_res = R.drawable.in_temp;
                    break;
                case 10:
                    img_res = R.drawable.in_counter;
                    break;
                case 4:
                    img_res = R.drawable.var_timer;
                    break;
                case 5:
                    img_res = R.drawable.var_chrono;
                    break;
                case 13:
                case 14:
                case 16:
                case 15:
                    img_res = R.drawable.in_0_20;
                    break;
                default:
                    img_res = R.drawable.var_standard;
            }
            i.setImageResource(img_res);
            // A row not refreshed within 15000 is reset to state 0 and "???", so it turns grey
            // instead of showing an old value.
            int recentTime = 15000;
            if(currentTime - lastUpdate > recentTime) {
                state = 0;
                valueText = "???";
            }
            // Colours matching the reported state code
            int stBg = 0;
            int stTxt = 0xFFC0C0C0;     // Grey
            // stBg and stTxt are the colours for the status nibble alone: 1 and 2 red background
            // with yellow text, 7 and 15 red text, 8 cyan text, 9 orange with yellow, anything
            // else grey text on no background.
            switch(state & 0xF) {
                case 1:
                case 2:
                    stBg = Color.RED;
                    stTxt = Color.YELLOW;
                    break;
                case 7:
                case 15:
                    stTxt = Color.RED;
                    break;
                case 8:
                    stTxt = Color.CYAN;
                    break;
                case 9:
                    stBg = 0xFFFF8000;  // Orange
                    stTxt = Color.YELLOW;
                    break;
            }
            int bg = 0xFFFF8000;        // Orange
            int txt = Color.YELLOW;
            // Flag bits override the status colours: 0x20 gives a red background, with yellow text
            // only if 0x40 is also set and grey otherwise; 0x10 without 0x20 keeps orange with
            // yellow. -1 is kept apart because every bit is set in it; it falls back to the nibble
            // colours (15, red text). Example: state 0x08 shows cyan text, 0x18 orange, 0x28 grey
            // on red.
            if(state != -1) {
                if ((state & 0x20) != 0) {
                    bg = Color.RED;
                    if((state & 0x40) == 0)
                        txt = 0xFFC0C0C0; // Grey
                } else if((state & 0x10) == 0) {
                    bg = stBg;
                    txt = stTxt;
                }
            } else {
                bg = stBg;
                txt = stTxt;
            }
            e.setText(valueText);
            e.setTextColor(txt);
            v.setBackgroundColor(bg);
        }

        @Override
        boolean isEditable() {
            // Bit 0x8000 of the short flags; a type code with that bit is negative as a short, but
            // after widening to int the mask still yields 0x8000.
            return (flags & 0x8000) != 0;
        }

        /**
         * Parses the shown text back into a number and opens the matching editor. It sets
         * commandPath first so onActivityResult sends to this variable ("/vars/<key>"), or to
         * "/dintalk" for every variable under legacyApi. The text is trimmed because array
         * elements cut from valueText keep the space after each comma.
         */
        private void editValue(int key, String title, String val) {
            float min, max;
            boolean isFloat = false;
            val = val.trim();
            double curVal;
            commandPath = legacyApi ? "/dintalk" : "/vars/" + Integer.toString(key);
            // Types 1 and 6 are on/off values and get a choice dialog; types outside 1 to 7 return
            // without opening anything.
            switch(flags & 0x1F) {
                case 1:
                case 6:
                    openChoiceDialog(key, title, val);
                    return;
                case 2:
                    curVal = Double.parseDouble(val);
                    min = Integer.MIN_VALUE;
                    max = Integer.MAX_VALUE;
                    break;
                case 3:
                    isFloat = true;
                    curVal = Double.parseDouble(val);
                    min = -Float.MAX_VALUE;
                    max = Float.MAX_VALUE;
                    break;
                case 4:
                case 5:
                    Scanner scan = new Scanner(val);
                    scan.useDelimiter("\\:");
                    // Reverses formatValue: "1:02:05" splits on ':' into 1, 2 and 5, giving 3600 +
                    // 120 + 5 = 3725 seconds, bounded to 0-86400.
                    curVal = 3600 * scan.nextInt() + 60 * scan.nextInt() + scan.nextInt();
                    min = 0;
                    max = 86400;
                    break;
                case 7:
                    // Keeps only digits, so "42 %" becomes 42, within 0-100.
                    curVal = Double.parseDouble(val.replaceAll("[^0-9]", ""));
                    min = 0;
                    max = 100;
                    break;
                default:
                    return;
            }
            openNumberEditor(key, title, curVal, min, max, isFloat);
        }

        /**
         * Request code 3. The key goes in as VarID only for legacyApi; the newer API already has
         * it in commandPath.
         */
        private void openNumberEditor(int key, String title, double curVal, float min, float max, boolean isFloat) {
            Intent intent = new Intent(SupervisionListActivity.this, EditNumberActivity.class);
            intent.putExtra("Title", title);
            intent.putExtra("CurVal", curVal);
            intent.putExtra("Min", min);
            intent.putExtra("Max", max);
            intent.putExtra("Float", isFloat);
            if(legacyApi)
                intent.putExtra("VarID", key);
            startActivityForResult(intent, 3);
        }

        /**
         * Offers only the opposite of the current value: "TRUE" or "ON" gives a deactivate choice
         * that sets 0, anything else an activate choice that sets 1. Command1 is a JSON body for
         * the newer API or "<key>=<0|1>" for legacyApi, matching the PUT and POST bodies
         * openConnection writes. Request code 2.
         */
        private void openChoiceDialog(int key, String title, String val) {
            Intent intent = new Intent(SupervisionListActivity.this, SimpleChoiceActivity.class);
            intent.putExtra("Title", title);
            if(val.equalsIgnoreCase("TRUE") || val.equalsIgnoreCase("ON")) {
                intent.putExtra("Choice1", getString(R.string.DEACTIVATE_ELEMENT));
                String command;
                if(!legacyApi)
                    command = "{\"cmd\":\"set\", \"value\":0}";
                else
                    command = Integer.toString(key) + "=0";
                intent.putExtra("Command1", command);
            } else {
                intent.putExtra("Choice1", getString(R.string.ACTIVATE_ELEMENT));
                String command;
                if(!legacyApi)
                    command = "{\"cmd\":\"set\", \"value\":1}";
                else
                    command = Integer.toString(key) + "=1";
                intent.putExtra("Command1", command);
            }
            startActivityForResult(intent, 2);
        }

        @Override
        void performClick() {
            // Nothing happens for read-only rows or while the status nibble is below 8, since then
            // valueText holds no value to parse.
            if(!isEditable() || (state & 0xF) < 8)
                return;
            // Array variable: a name like "Temp[4]" yields four entries, "Temp[00]" to "Temp[03]".
            // Element n is edited as variable id + 1 + n, e.g. id 10 and the third entry give key
            // 13.
            if((flags & 0x20) != 0) {
                int openBracket = name.indexOf('[');
                if(openBracket < 0)
                    return;
                final String prefix = name.substring(0, openBracket + 1);
                int count = Integer.parseInt(name.substring(openBracket + 1, name.indexOf(']')));
                String[] itemNames = new String[count];
                for(int n = 0; n < itemNames.length; n++)
                    itemNames[n] = prefix + String.format("%02d", n) + ']';
                AlertDialog.Builder builder = new AlertDialog.Builder(SupervisionListActivity.this);
                builder.setTitle(getString(R.string.ITEM_TO_EDIT));
                builder.setItems(itemNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editValue(id + 1 + which, prefix + String.format("%02d", which) + ']', segmentAt(which));
                    }

                    // Returns the n-th comma-separated piece of valueText. For "1, 2, 3" and n =
                    // 1: pos starts at 1, the loop moves start to 2 and pos to 4, giving " 2",
                    // which editValue trims. If n runs past the last comma, the last piece is
                    // returned.
                    private String segmentAt(int n) {
                        int pos = valueText.indexOf(',');
                        int start = 0;
                        while(n > 0 && pos >= 0) {
                            n--;
                            start = pos + 1;
                            pos = valueText.indexOf(',', pos + 1);
                        }
                        return valueText.substring(start, (pos >= 0) ? pos : valueText.length());
                    }
                });
                builder.create().show();
            } else {
                editValue(id, name, valueText);
            }
        }

        /**
         * Stamps lastUpdate with the poll time and takes the name when one is sent, adding the
         * flag suffixes. An array reply ("values") is joined into one text and forces state 8; a
         * JSON error there leaves state as it was and shows "ERR". Otherwise state comes from
         * "state" (0 if absent): 8 or more formats the value, lower codes show an error text
         * chosen by status nibble.
         */
        public void update(JSONObject jo) {
            lastUpdate = currentTime;
            String fullTitle = jo.optString("name");
            if(!fullTitle.isEmpty()) {
                if((flags & 0x40) != 0)
                    fullTitle += " (DC)";
                if((flags & 0x80) != 0)
                    fullTitle += " (Ext)";
                name = fullTitle;
            }
            if(jo.has("values")) {
                try {
                    String val = "";
                    JSONArray values = jo.getJSONArray("values");
                    for (int n = 0; n < values.length(); n++) {
                        JSONObject row = values.getJSONObject(n);
                        if (n > 0)
                            val += ", ";
                        val += formatValue(row);
                    }
                    valueText = val;
                    state = 8;
                } catch(JSONException e) {
                    e.printStackTrace();
                    valueText = "ERR";
                }
            } else {
                state = jo.optInt("state", 0);
                if(state >= 8)
                    valueText = formatValue(jo);
                else switch(state & 0xF) {
                    case 2:
                        valueText = getString(R.string.OFF_LINE);
                        break;
                    case 1:
                        valueText = getString(R.string.VERSION_ERROR);
                        break;
                    case 15:
                        // fall thru
                    case 7:
                        valueText = getString(R.string.HTTP_DENIED);
                        break;
                    default:
                        valueText = "???";
                }
            }
        }
    }

    /**
     * A door row. flags: the low two bits pick one of three icons, 0x10 picks the " (IP)" suffix
     * over " (RS485)", 0x80 makes it editable. doorState: low nibble the status, 0x40 a reader
     * error, 0x80 a red row.
     */
    class DoorItem extends ListItem {

        private int doorState = 0;
        private int alarms = 0;

        DoorItem(short type_, int id_, String name_) {
            super((short)1, type_, id_, name_);
        }

        @Override
        void bindView(View v, TextView t, ImageView i, TextView e) {
            t.setText(name + ((flags & 0x10) != 0 ? " (IP)" : " (RS485)"));
            int img_res = 0;
            switch(flags & 3) {
                case 2:
                    img_res = R.drawable.access_gate;
                    break;
                case 3:
                    img_res = R.drawable.access_aperio;
                    break;
                default:
                    img_res = R.drawable.access_door;
            }
            i.setImageResource(img_res);
            int txt = 0xFF00FF00;       // Green
            String stText = "???";
            // After 15000 without an update, status and alarms clear to 0, which shows "???" in
            // grey.
            if(currentTime - lastUpdate > 15000) {
                doorState = 0;
                alarms = 0;
            }
            switch(doorState & 0xF) {
                case 1:
                    txt = 0xFFFF0000;    // Red
                    stText = getString(R.string.OFF_LINE);
                    break;
                case 3:
                    stText = getString(R.string.STATE_OPENED);
                    break;
                case 7:
                    stText = getString(R.string.STATE_UNLOCKED);
                    break;
                case 2:
                    txt = 0xFF00FFFF;    // Cyan
                    stText = getString(R.string.STATE_LOCKED);
                    break;
                case 5:
                    txt = 0xFFFFA040;    // Orange
                    stText = getString(R.string.STATE_LOCKED_PERIOD);
                    break;
                case 6:
                    txt = 0xFFFF0000;    // Red
                    stText = getString(R.string.VERSION_ERROR);
                    break;
                case 4:
                    stText = getString(R.string.ACCESS_ALLOWED);
                    break;
                case 15:
                    txt = 0xFFFF0000;    // Red
                    stText = getString(R.string.HTTP_DENIED);
                    break;
                default:
                    txt = 0xFFC0C0C0;    // Grey
            }
            // A reader error goes on its own line above the status and turns the text orange,
            // overriding red or cyan.
            if((doorState & 0x40) != 0) {
                stText = getString(R.string.READER_ERROR) + "\n" + stText;
                txt = 0xFFFFA040;    // Orange
            }
            // Each alarm bit prepends a line, so later checks end up on top: alarms 0x03 shows
            // Break-IN, then Pre-Alarm, then the status.
            if (alarms != 0) {
                if ((alarms & 0x01) != 0)
                    stText = "Pre-Alarm\n" + stText;
                if ((alarms & 0x02) != 0)
                    stText = "Break-IN\n" + stText;
                if ((alarms & 0x04) != 0)
                    stText = "Too long opened\n" + stText;
                if ((alarms & 0x10) != 0)
                    stText = "Tamper\n" + stText;
                if ((alarms & 0x20) != 0)
                    stText = "Supply failure\n" + stText;
            }
            e.setText(stText);
            // Bit 0x80 paints the row red with yellow text; otherwise the background is cleared,
            // so a recycled view loses an earlier red.
            if((doorState & 0x80) != 0) {
                v.setBackgroundColor(0xFFFF0000);
                txt = 0xFFFFFF00;   // Yellow
            } else v.setBackgroundColor(0);
            e.setTextColor(txt);
        }

        @Override
        boolean isEditable() {
            return (flags & 0x80) != 0;
        }

        /**
         * Sets commandPath for this door before opening the chooser (request code 1). An unlocked
         * door (status 7) only offers relock; any other status offers one free open cycle or
         * unlock. Each command is JSON for the newer API and "<id>=<command>" for legacyApi.
         */
        @Override
        void performClick() {
            if(!isEditable())
                return;
            String key = Integer.toString(id);
            if(legacyApi)
                commandPath = "/dinaccess";
            else commandPath = "/doors/" + key + "/cmd";
            Intent intent = new Intent(SupervisionListActivity.this, SimpleChoiceActivity.class);
            intent.putExtra("Title", name);
            if((doorState & 0xF) == 7) {
                intent.putExtra("Choice1", getString(R.string.RELOCK_ACCESS));
                intent.putExtra("Command1", legacyApi ? key + "=Relock" : "{\"cmd\":\"Relock\"}");
            } else {
                intent.putExtra("Choice1", getString(R.string.ALLOW_1_OPEN_CYCLE));
                intent.putExtra("Command1", legacyApi ? key + "=FreeAccess" : "{\"cmd\":\"FreeAccess\"}");
                intent.putExtra("Choice2", getString(R.string.UNLOCK_ACCESS));
                intent.putExtra("Command2", legacyApi ? key + "=Unlock" : "{\"cmd\":\"Unlock\"}");
            }
            startActivityForResult(intent, 1);
        }

        /**
         * An empty name keeps the one from /list; status and alarms are always replaced.
         */
        public void update(String name_, int state_, int alarms_) {
            if(!name_.isEmpty())
                name = name_;
            doorState = state_;
            alarms = alarms_;
            lastUpdate = currentTime;
        }
    }

    /**
     * isEnabled filters out read-only rows, and performClick checks isEditable again before
     * acting.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListItem o = adapter.getItem(position);
        if(o != null)
            o.performClick();
    }

    /**
     * Wraps the activity's items list itself, so adapter.sort reorders items and
     * items.get(position) matches getItem(position).
     */
    class ItemAdapter extends ArrayAdapter<ListItem>
    {
        private LayoutInflater inflater;

        public ItemAdapter(Context context)
        {
            super(context, R.layout.row_event_file, items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Linear search on type and id; returns null for ids the list does not hold, which
         * StatusTask skips.
         */
        public ListItem findItem(short type, int itemId) {
            for(int i = 0; i < items.size(); i++)
            {
                ListItem item = items.get(i);
                if(item.type == type && item.id == itemId)
                    return item;
            }
            return null;
        }

        @Override
        public boolean isEnabled(int position) {
            return items.get(position).isEditable();
        }

        /**
         * Recycles the row view; bindView sets text, icon and colours afresh each time, and the
         * edit marker is shown or hidden per row so none is inherited.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent)
        {
            if (v == null)
            {
                v = inflater.inflate(R.layout.row_object, parent, false);
            }
            TextView t = (TextView) v.findViewById(R.id.TXT_NAME);
            ImageView i = (ImageView) v.findViewById(R.id.ICON);
            TextView e = (TextView) v.findViewById(R.id.TXT_VALUE);

            ListItem item = items.get(position);
            item.bindView(v, t, i, e);
            View editable = v.findViewById(R.id.IMG_EDITABLE);
            if(item.isEditable())
                editable.setVisibility(View.VISIBLE);
            else editable.setVisibility(View.INVISIBLE);
            return v;
        }
    }

    /**
     * Set once by ListLoadTask when the newer endpoint answers 404; from then on it picks URLs and
     * body formats for every request.
     */
    private boolean legacyApi;
    /**
     * Poll time stamped at the start of each poll; every item updated by that poll gets the same
     * lastUpdate, and bindView measures staleness against it.
     */
    long currentTime;

    /**
     * Runs on the main thread after a delay; StatusTask's onPostExecute schedules the next run, so
     * polling repeats as a chain rather than on a fixed timer.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            currentTime = ByteUtils.now(false);
            new StatusTask().execute();
        }
    };

    ListView listView;
    ItemAdapter adapter;
    ArrayList<ListItem> items;
    ArrayList<Integer> doorIds;
    ArrayList<Integer> variableIds;

    /**
     * Removes a poll waiting to run and clears resumed, so a task finishing while paused does not
     * schedule another.
     */
    @Override
    protected void onPause() {
        removeCallback(pollTask);
        resumed = false;
        super.onPause();
    }

    /**
     * Restarts polling after 100 only once the list has loaded (adapter set) and no command is
     * being sent; SendCommandTask reschedules the poll itself when it ends.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if(adapter != null && !loading)
            runDelayed(100, pollTask);
    }

    /**
     * All rescheduling goes through here, so nothing is posted while paused.
     */
    void schedulePoll(int ms) {
        if(resumed)
            runDelayed(ms, pollTask);
    }

    /**
     * loading is true while a SendCommandTask runs; resumed follows onResume and onPause.
     */
    boolean loading, resumed;

    class SendCommandTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Set only on failure and shown by onPostExecute.
         */
        private String errorMessage;

        /**
         * args[0] is the path and args[1] the body. 200 and 202 count as success; any other code
         * or an exception keeps a message for the toast.
         */
        @Override
        protected Boolean doInBackground(String... args) {
            boolean success = false;
            try {
                HttpURLConnection c = openConnection(false, args[0], args[1]);
                int code = c.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_ACCEPTED) {
                    success = true;
                } else {
                    errorMessage = "Response code: " + code + "\n" + c.getResponseMessage();
                }
                c.disconnect();
            } catch(Exception e) {
                e.printStackTrace();
                errorMessage = e.toString();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result)
                playSound(R.raw.success);
            else {
                playSound(R.raw.fail);
                MainActivity.showColoredToast(SupervisionListActivity.this, errorMessage, 0xFF800000);
            }
            schedulePoll(250);
            loading = false;
        }

        @Override
        protected void onPreExecute() {
            removeCallback(pollTask);
            loading = true;
        }
    }

    /**
     * Written by the item click handlers, read by onActivityResult when the editor returns.
     */
    private String commandPath;

    class StatusTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean success =false;
            InputStream inputStream = null;
            try
            {
                // Builds the id query. Example with doors 1 and 2 and variable 5: legacy gives
                // "doors=1,2&variables=5", the newer API "d=1&d=2&v=5". With no ids the URL ends
                // in a bare "?".
                String params = "";
                if(legacyApi) {
                    // Comma-separated id lists
                    if(!doorIds.isEmpty()) {
                        params += "doors=";
                        for (int i = 0; i < doorIds.size(); i++) {
                            if (i != 0)
                                params += ",";
                            params += String.valueOf(doorIds.get(i));
                        }
                    }
                    if(!variableIds.isEmpty()) {
                        if(!params.isEmpty())
                            params += "&";
                        params += "variables=";
                        for (int i = 0; i < variableIds.size(); i++) {
                            if (i != 0)
                                params += ",";
                            params += String.valueOf(variableIds.get(i));
                        }
                    }
                } else {
                    // One query parameter per id
                    for(int i = 0; i < doorIds.size(); i++) {
                        if(!params.isEmpty())
                            params += "&";
                        params += "d=" + String.valueOf(doorIds.get(i));
                    }
                    for(int i = 0; i < variableIds.size(); i++) {
                        if(!params.isEmpty())
                            params += "&";
                        params += "v=" + String.valueOf(variableIds.get(i));
                    }
                }
                HttpURLConnection c = openConnection(true, "/status?" + params, null);
                // A non-200 reply leaves every item untouched and reports failure.
                if(c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = c.getInputStream();
                    String json = readStream(inputStream);
                    JSONObject jData = new JSONObject(json);
                    if(jData.has("doors")) {
                        JSONArray doors = jData.getJSONArray("doors");
                        for (int i = 0; i < doors.length(); i++) {
                            JSONObject jo = doors.getJSONObject(i);
                            int id = jo.getInt("id");
                            // Entries for ids not in the list are skipped; a door entry without
                            // "id" or "state" throws and ends this poll's parsing.
                            DoorItem door = (DoorItem) adapter.findItem((short)1, id);
                            if(door == null)
                                continue;
                            door.update(jo.optString("name"), jo.getInt("state"), jo.optInt("alarms", 0));
                        }
                    }
                    if(jData.has("variables")) {
                        JSONArray variables = jData.getJSONArray("variables");
                        for (int i = 0; i < variables.length(); i++) {
                            JSONObject jo = variables.getJSONObject(i);
                            int id = jo.getInt("id");
                            VariableItem item = (VariableItem) adapter.findItem((short)2, id);
                            if(item == null)
                                continue;
                            item.update(jo);
                        }
                    }
                    success = true;
                }
                c.disconnect();
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                ByteUtils.closeQuietly(inputStream);
            }
            return success;
        }

        /**
         * Redraws and reschedules after 2000 whether the poll worked or not, so polling goes on
         * through errors and rows left without updates turn stale after 15000.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            adapter.notifyDataSetChanged();
            schedulePoll(2000);
        }
    }

    /**
     * Creates the Handler on the main thread, the lists and the click listener before ListLoadTask
     * starts; polling only begins once that task succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervision_list);

        ActionBar actionBar = getActionBar();
        if(actionBar != null)
            actionBar.hide();

        handler = new Handler();
        items = new ArrayList<>();
        doorIds = new ArrayList<>();
        variableIds = new ArrayList<>();

        listView = (ListView) findViewById(R.id.LIST_OBJ);
        listView.setOnItemClickListener(this);

        new ListLoadTask().execute();
    }

    class ListLoadTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;
        private String errorText;

        /**
         * Asks the newer API first; a 404 switches legacyApi on and repeats the request without
         * "/ws". Both "doors" and "variables" arrays must be present, each entry with id, name and
         * type, or the load fails.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            InputStream inputStream = null;
            boolean success = false;
            try {
                HttpURLConnection c = openConnection(true, "/list", null);
                if(c.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
                {
                    c.disconnect();
                    legacyApi = true;
                    c = openConnection(true, "/list", null);
                }
                if(c.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    inputStream = c.getInputStream();
                    String json = readStream(inputStream);
                    JSONObject jData = new JSONObject(json);
                    JSONArray doors = jData.getJSONArray("doors");
                    for(int i = 0; i < doors.length(); i++) {
                        JSONObject jo = doors.getJSONObject(i);
                        int id = jo.getInt("id");
                        String name = jo.getString("name");
                        int type = jo.getInt("type");
                        DoorItem item = new DoorItem((short)type, id, name);
                        items.add(item);
                        doorIds.add(id);
                    }
                    JSONArray variables = jData.getJSONArray("variables");
                    for(int i = 0; i < variables.length(); i++) {
                        JSONObject jo = variables.getJSONObject(i);
                        int id = jo.getInt("id");
                        String name = jo.getString("name");
                        int type = jo.getInt("type");
                        VariableItem item = new VariableItem((short)type, id, name);
                        items.add(item);
                        variableIds.add(id);
                    }
                    success = true;
                } else errorText = "Response code: " + c.getResponseCode() + "\n" + c.getResponseMessage();
                c.disconnect();
            } catch (EOFException e) {
                errorText = getString(R.string.HTTP_CONNECTION_REJECTED);
            } catch(Exception e) {
                e.printStackTrace();
                errorText = e.toString();
            } finally {
                ByteUtils.closeQuietly(inputStream);
            }
            return success;
        }

        /**
         * On failure the list hides and the error text shows; a valid but empty list shows the
         * empty view without new text. Otherwise the adapter is built over items, sorted with
         * itemOrder, and the first poll follows after 200.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            TextView textEmpty = (TextView)findViewById(R.id.TXT_EMPTY);
            if(!result) {
                listView.setVisibility(View.GONE);
                textEmpty.setVisibility(View.VISIBLE);
                textEmpty.setText(errorText);
            } else if(items.isEmpty()) {
                listView.setVisibility(View.GONE);
                textEmpty.setVisibility(View.VISIBLE);
            } else {
                adapter = new ItemAdapter(SupervisionListActivity.this);
                adapter.sort(itemOrder);
                listView.setAdapter(adapter);
                textEmpty.setVisibility(View.GONE);
                schedulePoll(200);
            }
            progressDialog.dismiss();
        }

        /**
         * A non-cancelable dialog covers the screen until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(SupervisionListActivity.this);
            progressDialog.setTitle(getString(R.string.DOWNLOADING));
            progressDialog.setMessage(getString(R.string.ONE_MOMENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
