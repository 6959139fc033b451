/*
 * Appends lines to Log6000.txt in logDir and trims the file once it passes 20000 characters.
 * Nothing is written until setLogDir gives a directory. logInfo writes through writeLog, while
 * logDebug does nothing.
 */
package smart6000;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class Logger {
	static File logDir;

	private static boolean writeLog(String level, String message) {
		if (logDir == null) {
			return false;
		}
		try {
			File file = new File(logDir, "Log6000.txt");
			StringBuilder logBuffer = new StringBuilder();
			// An empty message writes only a newline, with no thread id, time or level.
			if (!message.isEmpty()) {
				DateFormat format = new SimpleDateFormat("");
				logBuffer.append('[');
				logBuffer.append(String.format("", Thread.currentThread().getId()));
				logBuffer.append("] ");
				logBuffer.append(format.format(new Date(System.currentTimeMillis())));
				logBuffer.append(level);
				logBuffer.append(": ");
				logBuffer.append(message);
			}
			logBuffer.append('\n');

			Writer out = new FileWriter(file, true);
			out.write(logBuffer.toString());
			out.close();

			// rotate log file if needed
			long fileLen = file.length();
			// Counts down each line's length from the total, and copies only the lines read after
			// the running value drops under 16000, so the oldest lines are dropped. Line lengths
			// leave out the newlines, so the kept part ends up somewhat under 16000.
			if (fileLen > 20000) {
				File tmpFile = new File(logDir, "log.tmp");
				Writer logWriter = new FileWriter(tmpFile, false);
				BufferedReader logReader = new BufferedReader(
					new InputStreamReader(
						new FileInputStream(file)
					)
				);
				String line;
				while ((line = logReader.readLine()) != null) {
					fileLen -= line.length();
					if (fileLen < 16000) {
						logWriter.write(line);
						logWriter.write('\n');
					}
				}
				logWriter.close();
				logReader.close();
				// The result of the rename is returned, so a failed swap reports false.
				return tmpFile.renameTo(file);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	static void logDebug(String message) {
		// debug output is disabled
	}

	static boolean logInfo(String message) {
		return writeLog("INFO ", message);
	}

	static void setLogDir(File directory) {
		logDir = directory;
	}
}
