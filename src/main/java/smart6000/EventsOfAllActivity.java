/*
 * Lists the per-device event files kept in BeeLockManager.beeLockDir, reads new events from a
 * device, uploads pending events to a UDP server and trims old uploaded history. onCreate scans
 * the directory for .ev0 files (events not yet sent) and .ev1 files (events already sent), and
 * builds one EventFile per id, shown through EventFileAdapter. An NFC tag (handleTag) or a
 * broadcast starts ReadTask, which appends new records to .ev0. The upload menu item leads,
 * through handler message 102, to UploadTask, which sends .ev0 records and moves acknowledged ones
 * to .ev1. Every record is 10 bytes, so each count is a file length divided by 10.
 */
package smart6000;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.ByteUtils;

import be.dinec.smart6000.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class EventsOfAllActivity extends WifiActivity {
    /**
     * Created in onCreate and shared by the tasks, dialogs and menu actions; its list is the one
     * UploadTask and cleanOldFiles walk.
     */
    EventFileAdapter adapter;
    /**
     * Toggled by the SORT menu item; it changes both the label text and the sort key, because the
     * label then starts with the BeeLock name instead of the label from BeeLockManager.
     */
    boolean sortById;
    /**
     * Id of the row drawn with a green background after a successful read; -1 means no row is
     * highlighted, and ReadTask restores it to -1 after 5 seconds.
     */
    short selectedId = -1;
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts start a read only while
     * the activity is in the foreground.
     */
    private BroadcastReceiver receiver;

    /**
     * Orders rows case-insensitively by getLabel(sortById), the same key insertSorted uses, so
     * inserted rows keep the sorted order.
     */
    Comparator<EventFile> comparator
            = new Comparator<EventFile>() {
        @Override
        public int compare(EventFile o1, EventFile o2) {
            return o1.getLabel(sortById).compareToIgnoreCase(o2.getLabel(sortById));
        }
    };

    /**
     * One row per BeeLock id. pendingCount is the number of 10-byte records in the .ev0 file,
     * storedCount the number in the .ev1 file, and lastReadTime the modification time of the .time
     * file, or 0 when that file is absent.
     */
    class EventFile {
        short id;
        int pendingCount;
        int storedCount;
        long lastReadTime;
        String name;

        EventFile(short id, int pendingCount, int storedCount, long lastReadTime) {
            this.id = id;
            this.pendingCount = pendingCount;
            this.storedCount = storedCount;
            this.lastReadTime = lastReadTime;
            // A null label marks an id unknown to BeeLockManager; isValid uses it to leave such
            // files out of the list.
            name = BeeLockManager.getBeeLockLabel(id);
        }

        private boolean isValid() {
            return (name != null);
        }

        String getLabel(boolean showId) {
            // With showId true the text is "<BeeLock name> - <label>", otherwise "<label>
            // (<BeeLock name>)"; for example, a label "Door" gives either "<name> - Door" or "Door
            // (<name>)".
            return showId ? BeeLockManager.getBeeLockName(id) + " - " + name : name + " (" + BeeLockManager.getBeeLockName(id) + ")";
        }
    }

    /**
     * Asks for confirmation, then deletes both the .ev0 and .ev1 files of the id. The row leaves
     * the list only when every existing file was deleted; a file that is already missing counts as
     * deleted.
     */
    private void confirmDelete(final EventFile eventFile) {
        showAlertDialog(65537,
                getString(R.string.DELETE_ALL_EVENTS), eventFile.name,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            boolean failed = false;
                            File f = BeeLockManager.getBeeLockFile(eventFile.id, ".ev0");
                            if (f.exists()) {
                                //noinspection ResultOfMethodCallIgnored
                                if (!f.delete())
                                    failed = true;
                            }
                            f = BeeLockManager.getBeeLockFile(eventFile.id, ".ev1");
                            if (f.exists()) {
                                //noinspection ResultOfMethodCallIgnored
                                if (!f.delete())
                                    failed = true;
                            }
                            // On any failed delete the row stays, so the list still shows what
                            // remains on disk.
                            if (failed)
                                showErrorRes(R.string.FILE_ERROR);
                            else
                                adapter.remove(eventFile);
                        }
                    }
                });
    }

    /**
     * Draws the EventFile rows and keeps a reference to the same list it passes to ArrayAdapter,
     * so indexOf, insertSorted and the tasks see the adapter's own data.
     */
    private class EventFileAdapter extends ArrayAdapter<EventFile> {

        private LayoutInflater inflater;
        private ArrayList<EventFile> files;

        EventFileAdapter(Context ctx, ArrayList<EventFile> files) {
            super(ctx, R.layout.row_event_file, files);
            inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.files = files;
        }

        /**
         * Linear search by BeeLock id; returns -1 when no row has that id.
         */
        int indexOf(short id) {
            for (int i = 0; i < files.size(); i++) {
                EventFile eventFile = files.get(i);
                if (eventFile.id == id)
                    return i;
            }
            return -1;
        }

        /**
         * Walks past every row whose label sorts before or equal to the new one, ignoring case, so
         * an equal label is inserted after the existing ones; an empty list gives position 0.
         */
        void insertSorted(EventFile eventFile) {
            String label = eventFile.getLabel(sortById);
            int pos = 0;
            while (pos < files.size() &&
                    label.compareToIgnoreCase(files.get(pos).getLabel(sortById)) >= 0)
                pos++;
            insert(eventFile, pos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when one is given and inflates a new one only otherwise.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.row_event_file, parent, false);
            TextView txtName = convertView.findViewById(R.id.TXT_BEELOCK_NAME);
            ImageView imgStatus = convertView.findViewById(R.id.IMG_UPLOAD);
            TextView txtEventFile = convertView.findViewById(R.id.TXT_EV_DESC);
            EventFile eventFile = files.get(position);
            txtName.setText(eventFile.getLabel(sortById));
            // An orange upload icon means the .ev0 file still holds events not yet sent; otherwise
            // the row shows the OK icon.
            imgStatus.setImageResource(eventFile.pendingCount > 0 ?
                    R.drawable.upload_orange : R.drawable.upload_ok);

            String desc = "BeeLock ID : " + eventFile.id + "\n";
            // The first number is the total of sent and pending events, the second the pending
            // ones; for example 30 stored and 5 pending give 35 and 5.
            desc += String.format(getString(R.string.NB_EVENTS_IN_FILE),
                    eventFile.storedCount + eventFile.pendingCount, eventFile.pendingCount);
            desc += getString(R.string.LAST_READ);
            // 0 means no .time file was found, so the date is shown as "???".
            if (eventFile.lastReadTime != 0)
                desc += DateUtils.getRelativeDateTimeString(EventsOfAllActivity.this,
                        eventFile.lastReadTime, DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.DAY_IN_MILLIS, 0);
            else
                desc += "???";
            txtEventFile.setText(desc);
            // Highlights only the row just read by ReadTask.
            convertView.setBackgroundColor(eventFile.id == selectedId ? 0xFF008000 : Color.TRANSPARENT);
            return convertView;
        }
    }

    /**
     * Reads new events from a device and appends them to its .ev0 file. The result is 0 on
     * success, 0 when there is nothing to read, or a string resource id of the error; savedCount
     * and fileId carry the outcome to onPostExecute.
     */
    private class ReadTask extends AsyncTask<Void, Integer, Integer> {
        private ProgressDialog progressDialog;
        private short fileId;
        private int savedCount;

        @Override
        protected Integer doInBackground(Void... params) {
            // With a card link the app is selected and the configuration read first; the key check
            // below then uses channel.config on both paths.
            if (BeeLockManager.channel.hasCard()) {
                if (!BeeLockManager.channel.selectApp())
                    return R.string.FAIL_TO_READ;
                BeeLockManager.channel.config = BeeLockManager.channel.readConfig();
                if (BeeLockManager.channel.config == null) {
                    return R.string.FAIL_TO_READ;
                }
            }
            if (!BeeLockManager.matchesKey(
                    BeeLockManager.channel.config.getKeyA(), BeeLockManager.channel.config.getFlags()))
                return R.string.NOT_OF_THIS_INSTALL;
            // The BeeLock id from the configuration names the local files and must be known to
            // BeeLockManager.
            fileId = BeeLockManager.channel.config.getBeeLockId();

            if (BeeLockManager.getBeeLockIndex(fileId) == -1)
                return R.string.NOT_OF_THIS_INSTALL;

            // Date and code of the last event stored in the ev0/ev1 file;
            // both stay 0 when there is no stored event
            int date = 0;
            short id = 0;
            File file = BeeLockManager.getBeeLockFile(fileId, ".ev0");
            if (!file.exists() || file.length() == 0)
                file = BeeLockManager.getBeeLockFile(fileId, ".ev1");
            // The date and code of the newest stored record are sent to the device, so the device
            // can tell which events the app already has.
            if (file.exists() && file.length() > 0) {
                try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
                    //noinspection ResultOfMethodCallIgnored
                    f.seek(file.length() - 10);
                    byte[] bytes = new byte[10];
                    f.readFully(bytes);
                    EventRecord eventRecord = EventRecord.parse(bytes, 0);
                    date = eventRecord.getDate();
                    id = eventRecord.getCode();
                } catch (IOException e) {
                    return R.string.FILE_ERROR;
                }
            }

            if (BeeLockManager.channel.hasCard()) {
                // The 10-byte little-endian request holds the byte 4 at offset 0, zeros at 1 to 3,
                // the date at 4 and the event code at 8; it is written to file 0x07 at offset 0.
                ByteBuffer data = ByteBuffer.wrap(new byte[10]);
                data.order(ByteOrder.LITTLE_ENDIAN);
                data.put((byte) 4);
                data.putInt(4, date);
                data.putShort(8, id);
                byte[] resp = BeeLockManager.channel.card.writeFileData(
                        0x07, 0, data.array(), (byte) 0x00);
                if (resp == null || resp.length != 3) {
                    return R.string.FAIL_TO_READ;
                } else
                    BeeLockManager.channel.counter = (resp[1] & 0xff) | (resp[2] << 8);

            } else { // for a 6000
                // Without a card the same date and code are packed into 6 bytes and sent as
                // command 64 through BlkService.
                ByteBuffer data = ByteUtils.allocate(6);
                data.putInt(0, date);
                data.putShort(4, id);
                if (!BlkService.sendData((byte) 64, data.array())) {
                    return R.string.FAIL_TO_READ;
                }
            }
            if (BeeLockManager.channel.counter == 0)    // Ah, nothing to read?
                return 0;
            // The two-value form sets the progress bar maximum to the number of events announced.
            publishProgress(0, BeeLockManager.channel.counter);

            // Collects the raw records of both paths before they are written to disk; it is set
            // back to null on every exit below.
            BeeLockManager.channel.buffer = new ByteArrayOutputStream();

            // Finally read the data
            if (BeeLockManager.channel.hasCard()) {
                // example : 23 events : 2 reads of 20 events, 1 read of 3
                int i = 0;
                while (true) {
                    // Asks for up to 20 records starting at record i; each record is 10 bytes, so
                    // a full reply is 200 bytes and a shorter one is the last.
                    byte[] data = BeeLockManager.channel.card.readRecords(6, i, 20);
                    if (data == null || data.length == 0)
                        break;
                    i += data.length / 10;
                    publishProgress(i);
                    BeeLockManager.channel.buffer.write(data, 0, data.length);
                    if (data.length != 200)
                        break;
                }
                BeeLockManager.channel.checkLink();
            } else { // 6000
                // Resets the shared BlkService state before the transfer starts, so
                // responseReceived and transferIndex reflect only this read.
                BlkService.transferIndex = -1;
                BlkService.responseReceived = false;
                BlkService.pendingCommand = 20;
                // The wait grows with the event count and is polled every 100 ms; for example 100
                // events allow 15 * 100 + 200 = 1700 ms. The loop also ends when the channel is no
                // longer simulated.
                int timeout = BeeLockManager.channel.counter * 15 + 200;    // ms
                int wait = 0;
                int lastIndex = -1;
                while (!BlkService.responseReceived && wait < timeout
                        && BeeLockManager.channel.simulated) {
                    ByteUtils.sleep(100);
                    wait += 100;
                    int i = BlkService.transferIndex;
                    if (i != lastIndex) {
                        lastIndex = i;
                        // Progress shows the transfer index times 24; for example index 3 shows 72
                        // events.
                        publishProgress(i * 240 / 10);
                    }
                }
            }
            // Only a non-empty buffer holding whole 10-byte records is kept; any other size counts
            // as a failed read.
            if (BeeLockManager.channel.buffer.size() != 0 && BeeLockManager.channel.buffer.size() % 10 == 0) {
                savedCount = BeeLockManager.channel.buffer.size() / 10;
                try {
                    file = BeeLockManager.getBeeLockFile(fileId, ".ev0");
                    // Opened in append mode, so the new records follow the pending events already
                    // in .ev0.
                    OutputStream os = new FileOutputStream(file, true);
                    BeeLockManager.channel.buffer.writeTo(os);
                    os.close();
                    file = BeeLockManager.getBeeLockFile(fileId, ".time");
                    // Opening without append creates or truncates the .time file; its modification
                    // time is what onCreate reads back as the last read time.
                    os = new FileOutputStream(file);
                    os.close();
                } catch (IOException e) {
                    BeeLockManager.channel.buffer = null;
                    return R.string.FILE_ERROR;
                }
                BeeLockManager.channel.buffer = null;
                return 0;
            }
            BeeLockManager.channel.buffer = null;
            return R.string.FAIL_TO_READ;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // On success the row is highlighted, its counts updated in place or a new row is
            // inserted, and the events screen may be opened directly.
            if (result == 0) {
                playSound(R.raw.success);
                selectedId = fileId;
                // After 5 seconds the highlight is removed and the list redrawn.
                runDelayed(5000, new Runnable() {
                    @Override
                    public void run() {
                        selectedId = -1;
                        adapter.notifyDataSetChanged();
                    }
                });
                int i = adapter.indexOf(fileId);
                EventFile eventFile;
                if (i >= 0) {
                    eventFile = adapter.getItem(i);
                    //noinspection ConstantConditions
                    eventFile.pendingCount += savedCount;
                    eventFile.lastReadTime = ByteUtils.now(false);
                    adapter.notifyDataSetChanged();
                } else {
                    // An id with no row yet gets one with only the records just saved, all
                    // pending.
                    eventFile = new EventFile(fileId, savedCount, 0, ByteUtils.now(false));
                    adapter.insertSorted(eventFile);
                }
                final ListView lv = findViewById(R.id.LIST_EVENTS);
                lv.setSelection(i);
                if (BeeLockManager.displayEventsAfterRead)
                    openEvents(eventFile);
            } else
                showErrorRes(result);
            // The dialog is dismissed after both success and error.
            progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only the first progress call passes two values, the count and the maximum; later
            // calls pass only the count.
            if (values.length == 2)
                progressDialog.setMax(values[1]);
            progressDialog.setMessage(getString(R.string.EVENTS_READ) + values[0]);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(EventsOfAllActivity.this);
            progressDialog.setTitle(getString(R.string.READING));
            progressDialog.setMessage("...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.show();
        }
    }

    /**
     * Sends the pending .ev0 records of every row to BeeLockManager.serverIp over UDP and moves
     * those acknowledged to .ev1. prepareUpload must run before execute, because it sets
     * totalToSend and creates the progress dialog the other callbacks use.
     */
    private class UploadTask extends AsyncTask<Void, Void, Integer> {
        private int totalToSend;
        private int sentCount;
        private String errorMessage;
        private ArrayList<EventFile> files;
        private ProgressDialog progressDialog;

        UploadTask(ArrayList<EventFile> files) {
            this.files = files;
        }

        /**
         * Sums the pending events of all rows and shows the dialog only when there is something to
         * send; false tells the caller to skip the task.
         */
        boolean prepareUpload() {
            for (int i = 0; i < files.size(); i++) {
                EventFile eventFile = files.get(i);
                if (eventFile.pendingCount > 0) {
                    totalToSend += eventFile.pendingCount;
                }
            }
            if (totalToSend > 0) {
                progressDialog = new ProgressDialog(EventsOfAllActivity.this);
                progressDialog.setTitle(getString(R.string.SENDING));
                progressDialog.setMessage("");
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(totalToSend);
                progressDialog.setProgress(0);
                progressDialog.show();
                return true;
            }
            return false;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            DatagramSocket socket;
            InetAddress addr;
            try {
                addr = InetAddress.getByName(BeeLockManager.serverIp);
                socket = new DatagramSocket();
            } catch (Exception e) {
                errorMessage = e.getMessage();
                // doInBackground always returns 0; onPostExecute judges success by comparing
                // sentCount with totalToSend, and errorMessage supplies the reason.
                return 0;
            }
            // One frame is reused for every packet, and the same receive buffer takes each
            // acknowledgment.
            UdpPacket frame = new UdpPacket((byte) 0x85, 188);
            DatagramPacket packet = frame.createReceiveBuffer(0);
            byte[] events = new byte[10];
            boolean stop = false;
            for (int i = 0; !stop && i < files.size(); i++) {
                EventFile eventFile = files.get(i);
                if (eventFile.pendingCount == 0)
                    continue;
                File file = BeeLockManager.getBeeLockFile(eventFile.id, ".ev0");
                int count = 0;
                InputStream is = null;

                // Send the pending events, up to 20 per frame, each frame acknowledged by the server
                try {
                    is = new BufferedInputStream(new FileInputStream(file));
                    while (count < eventFile.pendingCount) {
                        publishProgress();
                        // The frame header carries the site code at offset 0 and the site id at
                        // offset 4.
                        frame.putByte(0, BeeLockManager.siteCode);
                        frame.putInt(4, BeeLockManager.siteId);
                        int k;
                        // Each event takes 9 bytes from offset 8: the site code, then the first 8
                        // of the 10 bytes read from the file. At most 20 fit in one frame.
                        for (k = 0; k < 20; k++) {
                            if (is.read(events, 0, 10) != 10)
                                break;
                            frame.putByte(8 + k * 9, BeeLockManager.siteCode);
                            frame.putBytes(9 + k * 9, events, 8);
                        }

                        // For example 20 events give 8 + 20 * 9 = 188 bytes, the frame size, and 3
                        // events give 35 bytes.
                        int udpFrameLength = 8 + k * 9;
                        DatagramPacket out = frame.buildPacket(udpFrameLength, addr, BeeLockManager.serverPort);
                        socket.send(out);
                        // Each frame waits up to 2500 ms for the server's answer; a timeout stops
                        // the whole upload with the no-answer message.
                        socket.setSoTimeout(2500);
                        socket.receive(packet);
                        // A reply that is not an acknowledgment ends this file's loop, and only
                        // the events acknowledged so far are moved.
                        if (!frame.isAck(packet))
                            break;

                        // count tracks this file, while sentCount tracks the whole upload shown in
                        // the progress bar.
                        count += k;
                        sentCount += k;
                    }
                } catch (SocketTimeoutException timeoutException) {
                    errorMessage = getString(R.string.NO_ANSWER_FROM_6000);
                    stop = true;
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                    stop = true;
                }
                ByteUtils.closeQuietly(is);
                // The first count records of .ev0 were acknowledged, so they are appended to .ev1
                // and removed from .ev0.
                if (count > 0) {
                    publishProgress();
                    BufferedOutputStream out = null;
                    try {
                        // Move the sent events from the ev0 file to the ev1 file
                        is = new BufferedInputStream(new FileInputStream(file));
                        out = new BufferedOutputStream(new FileOutputStream(
                                BeeLockManager.getBeeLockFile(eventFile.id, ".ev1"), true));
                        for (int k = 0; k < count && is.read(events) == 10; k++)
                            out.write(events);
                        out.close();
                        // When all pending events were sent the .ev0 file is simply deleted.
                        if (count == eventFile.pendingCount) {
                            is.close();
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                        } else {
                            // The same input stream is already past the records copied to .ev1, so
                            // this loop copies only the unsent rest into a temporary file, which
                            // then replaces .ev0.
                            String fn = String.format("TMP%04d.ev0", eventFile.id);
                            File f = new File(BeeLockManager.beeLockDir, fn);
                            OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
                            while (is.read(events) == 10) {
                                os.write(events);
                            }
                            os.close();
                            is.close();
                            //noinspection ResultOfMethodCallIgnored
                            f.renameTo(file);
                        }
                        // The counts change only after the files were rewritten; an IOException
                        // above leaves them unchanged.
                        eventFile.storedCount += count;
                        eventFile.pendingCount -= count;
                    } catch (IOException e) {
                        ByteUtils.closeQuietly(is);
                        ByteUtils.closeQuietly(out);
                        errorMessage = e.getMessage();
                    }
                }
            }
            socket.close();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Any shortfall, whether caused by a timeout, a missing acknowledgment or a file
            // error, is reported with the last errorMessage.
            if (sentCount != totalToSend)
                showError(getString(R.string.ERROR_WHILE_SENDIND) + errorMessage);
            else
                playSuccess();
            adapter.notifyDataSetChanged();
            progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate();
            progressDialog.setMessage(getString(R.string.EVENTS_SENT) + sentCount);
            progressDialog.setProgress(sentCount);
        }
    }

    /**
     * Trims each .ev1 file holding more than BeeLockManager.nbEventsToKeep records down to its
     * newest nbEventsToKeep records, then reports how many files were trimmed.
     */
    private void cleanOldFiles() {
        int count = 0;
        for (int i = 0; i < adapter.files.size(); i++) {
            EventFile eventFile = adapter.files.get(i);
            if (eventFile.storedCount <= BeeLockManager.nbEventsToKeep)
                continue;
            byte[] buf = new byte[10];
            File ev1File = BeeLockManager.getBeeLockFile(eventFile.id, ".ev1");
            // The kept records are written to a temporary file first, which then replaces .ev1 by
            // renaming.
            File tmpFile = new File(BeeLockManager.beeLockDir, String.format("TMP%04d.ev1", eventFile.id));
            BufferedOutputStream bos = null;
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(ev1File, "r");
                //noinspection ResultOfMethodCallIgnored
                raf.seek((eventFile.storedCount - BeeLockManager.nbEventsToKeep) * 10);
                bos = new BufferedOutputStream(new FileOutputStream(tmpFile));
                while (raf.read(buf) == 10) {
                    bos.write(buf);
                }
                bos.close();
                raf.close();
                // The count changes only when the rename succeeds; otherwise the row keeps its old
                // count.
                if (tmpFile.renameTo(ev1File)) {
                    eventFile.storedCount = BeeLockManager.nbEventsToKeep;
                    count++;
                }
            } catch (IOException e) {
                ByteUtils.closeQuietly(bos);
                ByteUtils.closeQuietly(raf);
                // An IOException on any file stops the pass at once, with the fail sound and no
                // message.
                playSound(R.raw.fail);
                return;
            }
        }
        int color;
        String msg;
        if (count > 0) {
            adapter.notifyDataSetChanged();
            playSuccess();
            msg = String.format(getString(R.string.FILES_CLEANED), count);
            color = Color.rgb(0, 128, 0);
        } else {
            msg = getString(R.string.NOTHING_TO_DO);
            color = Color.rgb(0, 0, 128);
        }
        MainActivity.showColoredToast(this, msg, color);
    }

    private void showErrorRes(int msgId) {
        showError(getString(msgId));
    }

    /**
     * Shows a red toast, vibrates and plays the fail sound.
     */
    private void showError(String msg) {
        MainActivity.showColoredToast(this, msg, Color.rgb(128, 0, 0));
        vibratePattern(3, 300, 300);    // 3 vibrations of 300 ms, pause for 300 ms
        playSound(R.raw.fail);
    }

    private void openEvents(EventFile eventFile) {
        Intent intent = new Intent(this, EventsActivity.class);
        // EventsActivity receives the id and the label form with the label first.
        intent.putExtra("BeeLockID", eventFile.id);
        intent.putExtra("BeeLockName", eventFile.getLabel(false));
        startActivity(intent);
    }

    private void playSuccess() {
        playSound(R.raw.success);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_events_off_all);
            if (!BeeLockManager.optimisedForV3) {
                applyLegacyStyle();
            }
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayOptions(
                        0, ActionBar.DISPLAY_SHOW_HOME);
            }
            // Message 102 is the code the upload menu item passes to ensureWifiThen; it starts the
            // upload, or only plays the success sound when nothing is pending.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 102) {
                        UploadTask uploadTask = new UploadTask(adapter.files);
                        if (uploadTask.prepareUpload())
                            uploadTask.execute();
                        else
                            playSuccess();
                    }
                }
            };

            String[] names = BeeLockManager.beeLockDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Only names that start with "BL" and end in .ev0 or .ev1 are kept.
                    return filename.startsWith("BL") && (
                            filename.endsWith(".ev0") || filename.endsWith(".ev1"));
                }
            });
            // Sorting places the .ev0 and .ev1 names of one id next to each other, because they
            // differ only in their last character; lastId then makes one row per id.
            Arrays.sort(names);
            ArrayList<EventFile> files = new ArrayList<>();
            short lastId = -1;
            for (int i = 0; i < names.length; i++) {
                String fn = names[i];
                fn = fn.substring(0, fn.lastIndexOf('.'));
                String id = fn.substring(2);
                // The id is the text between "BL" and the extension; for example "BL12.ev1" gives
                // "BL12", then "12", then 12. A name whose middle is not a number throws, and the
                // catch below ends onCreate.
                short bid = (short) Integer.parseInt(id);
                if (bid != lastId) {
                    File f = new File(BeeLockManager.beeLockDir, fn + ".ev0");
                    // Counts are whole 10-byte records; for example a 95-byte .ev0 file gives 9
                    // pending events.
                    int count0 = f.exists() ? (int) (f.length() / 10) : 0;
                    f = new File(BeeLockManager.beeLockDir, fn + ".ev1");
                    int count1 = f.exists() ? (int) (f.length() / 10) : 0;
                    f = new File(BeeLockManager.beeLockDir, fn + ".time");
                    long time = f.exists() ? f.lastModified() : 0;
                    EventFile eventFile = new EventFile(bid, count0, count1, time);
                    // Devices with no label in BeeLockManager are left out of the list.
                    if (eventFile.isValid())
                        files.add(eventFile);
                    lastId = bid;
                }
            }
            adapter = new EventFileAdapter(this, files);
            // Sorted once here; later reads keep the order through insertSorted.
            adapter.sort(comparator);
            final ListView lv = findViewById(R.id.LIST_EVENTS);
            lv.setEmptyView(findViewById(R.id.TXT_EMPTY));
            lv.setAdapter(adapter);
            // A tap opens the events of that BeeLock and a long press asks to delete its files.
            lv.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(
                                AdapterView<?> parent, View view, int position, long id) {
                            EventFile eventFile = adapter.getItem(position);
                            if (eventFile != null)
                                openEvents(eventFile);
                        }
                    });

            lv.setOnItemLongClickListener(
                    new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(
                                AdapterView<?> parent, View view, int position, long id) {
                            EventFile eventFile = adapter.getItem(position);
                            if (eventFile != null)
                                confirmDelete(eventFile);
                            return true;
                        }
                    });
            receiver =
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Only a broadcast whose Msg extra is 1 starts a read; other values
                            // are ignored.
                            if (intent.getIntExtra("Msg", 0) == 1)
                                new ReadTask().execute();
                        }
                    };

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.all_events, menu);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // NFC intents delivered to the running activity carry the tag, which handleTag processes.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null)
            handleTag(tag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.UPLOAD_ALL:
                // The upload starts only when a server is configured.
                if (!checkServerConfigured())
                    return true;
                ensureWifiThen(102);
                return true;
            case R.id.SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.DELETE_OLD:
                showDialogWithAppTitle(65537,
                        String.format(getString(R.string.ASK_CLEAN_FILES),
                                BeeLockManager.nbEventsToKeep),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonId) {
                                if (buttonId == DialogInterface.BUTTON_POSITIVE)
                                    cleanOldFiles();
                            }
                        });
                return true;
            case R.id.SORT:
                // Toggles the label form and re-sorts, so both the text and the order change.
                sortById = !sortById;
                adapter.sort(comparator);
                adapter.notifyDataSetChanged();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume.
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(receiver, new IntentFilter("dinec.smart6000.blkmsg"));
    }

    @Override
    protected void handleTag(Tag tag) {
        // For a BLK card the header must be valid and the IsoDep connection must succeed before
        // ReadTask runs; any other card is handed to card.launch.
        BadgeCard card = new BadgeCard(tag, 263);

        if (card.isBlk()) {
            HeaderRecord info = card.getBlkInfo();
            if (info == null || !info.isValid()) {
                showErrorRes(R.string.VERSION_INCOMPATIBLE);
                return;
            }
            // Connection attempt starts here
            IsoDep nfcIsoTag = IsoDep.get(tag);
            // A tag without IsoDep support is ignored without a message.
            if (nfcIsoTag != null) {
                if (BeeLockManager.channel.connect(nfcIsoTag)) {
                    new ReadTask().execute();
                } else {
                    showErrorRes(R.string.FAIL_TO_READ);
                }
            }
        } else {
            card.launch(this);
        }
    }
}
