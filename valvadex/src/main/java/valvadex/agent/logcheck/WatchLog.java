/*
 * Holds the state for one watched file: an offset into it, the words to look for, and the timing
 * fields. process reads the bytes appended since the offset, and parse scans them line by line.
 * The first line containing any word triggers alert and ends the pass with the offset moved to the
 * end. check_interval limits how often a read happens. After an alert, silent_time keeps skipping
 * new content. config and words must be set before activate or process, which dereference file and
 * words.
 */
package valvadex.agent.logcheck;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Arrays;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.EventPack;
import valvadex.util.FileUtil;

public class WatchLog {

	private final String id;
	private boolean activated = false;

	public WatchLog(String id) {
		this.id = id;
	}

	private File file;

	public void config(String id, File file) {
		this.file = file;
	}

	private long file_pos = -1;

	String[] words = null;

	public void process() throws IOException {

		// An unreadable file resets the offset to -1, so once readable again its existing content
		// is skipped.
		if (file.canRead() == false) {
			file_pos = -1;
			return;
		}

		if (file_pos < 0) {
			file_pos = this.file.length();
			return;
		}

		long now = System.currentTimeMillis();
		// With check_interval 1000 and the last check at 5000, calls before 6000 return without
		// reading.
		if (now < last_check_time + check_interval) {
			return;
		}
		// During the quiet period after an alert, the offset keeps following the end, so lines
		// written then never alert later; e.g. silent_time 10000 after an alert at 20000 covers
		// until 30000.
		if (now < last_alerted + silent_time) {
			file_pos = this.file.length();
			return;
		}
		last_check_time = System.currentTimeMillis();

		if (file_pos > this.file.length()) {
			// File Rolling & Trancated
			file_pos = this.file.length();
			return;
		}
		// The length is taken once, so growth during this pass is left for the next pass.
		long fileLength = this.file.length();

		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			int readCnt = 0;
			for (;; readCnt++) {
				if (readCnt >= conf.watchlog_read_count)
					break;
				if (file_pos >= fileLength)
					break;
				raf.seek(file_pos);
				byte[] buffer = new byte[conf.watchlog_buffer_size];
				int len = raf.read(buffer);
				file_pos = raf.getFilePointer();

				if (len == 0) {
					break;
				}

				// False means an alert was sent; the rest of the new data is skipped, so one pass
				// sends at most one alert.
				if (parse(buffer, len) == false) {
					// parsing이 중간에 멈춤
					file_pos = fileLength;
					return;
				}
			}
		} finally {
			FileUtil.close(raf);
		}
	}

	private boolean parse(byte[] buffer, int len) throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(buffer, 0, len);
		BufferedReader r = new BufferedReader(new InputStreamReader(bin));
		String line = r.readLine();
		while (line != null) {
			// The order of words decides which word is reported when a line holds several.
			for (int i = 0; i < words.length; i++) {
				if (line.indexOf(words[i]) >= 0) {
					last_alerted = System.currentTimeMillis();
					alert(words[i], this);
					return false;
				}
			}
			line = r.readLine();
		}
		return true;
	}

	static Configure conf = Configure.getInstance();

	private static void alert(String word, WatchLog wlog) {
		EventPack e = new EventPack();
		e.title = wlog.id + "(" + word + ")";
		e.level = 20;
		e.message = wlog.message;
		e.attr.put("file", wlog.file.getAbsolutePath());
		// The size is sent as a decimal string taken at alert time.
		e.attr.put("filesize", "" + wlog.file.length());
		DataPackSender.send(e);
	}

	/**
	 * Only the inactive-to-active step moves the offset: to the end if the file exists, else -1 so
	 * process sets it later. Repeated calls keep the current offset.
	 */
	public void activate() {
		if (activated == false) {
			if (file.exists()) {
				file_pos = file.length();
			} else {
				file_pos = -1;
			}
		}
		activated = true;
	}

	public void stop() {
		activated = false;
	}

	public boolean isActive() {
		return activated;
	}

	public String toString() {

		return "WatchLog [id=" + id + ", activated=" + activated + ", file=" + file + ", file_pos=" + file_pos
				+ ", words=" + Arrays.toString(words) + "]";

	}

	/**
	 * Setting -1 makes the next readable pass jump to the end without scanning.
	 */
	public void reset() {
		file_pos = -1;

	}

	public String message;
	/**
	 * The defaults are in milliseconds; WatchLogManager raises both to at least 1000.
	 */
	public int silent_time = 10000;
	public int check_interval = 1000;
	private long last_check_time;
	private long last_alerted;

}
