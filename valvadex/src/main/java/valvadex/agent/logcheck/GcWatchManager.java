/*
 * Tails a GC log file on a daemon thread and forwards each line containing the configured word as
 * a log pack. The single thread reads its settings at startup and again on each "gclog"
 * configuration change. While enabled, it sleeps the check interval and then calls process.
 * process keeps a byte offset in file_pos, where -1 means unset: the first pass only jumps to the
 * end, and later passes read just the bytes appended since. Chunks read are split into lines by
 * parse, and matching lines go to send.
 */
package valvadex.agent.logcheck;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.LogPack;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class GcWatchManager extends Thread {
	private static GcWatchManager instance;

	/**
	 * Creates, marks as daemon and starts the thread on the first call only; synchronized so
	 * concurrent first callers cannot start two threads.
	 */
	public static final synchronized GcWatchManager getInstance() {
		if (instance == null) {
			instance = new GcWatchManager();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	protected Configure conf = Configure.getInstance();

	public void run() {
		settings();

		// Re-reading settings on a "gclog" change lets a new gclog_file path take effect without a
		// restart.
		ConfObserver.add("gclog", new Runnable() {
			public void run() {
				settings();
			}
		});

		while (true) {
			if (conf.gclog_enabled == false) {
				ThreadUtil.sleep(10000);
				continue;
			}
			ThreadUtil.sleep(conf.gclog_check_interval);
			try {
				// Any error from one pass is dropped, and the loop goes on with the next interval.
				process();
			} catch (Throwable t) {
			}
		}
	}

	private void settings() {
		if (StringUtil.isNotEmpty(conf.gclog_file)) {
			// The position is reset when no file or another path was set before; the same path
			// keeps the current offset.
			if (file == null || !file.equals(new File(conf.gclog_file))) {
				file_pos = -1;
			}
			this.file = new File(conf.gclog_file);
		} else {
			this.file = null;
			file_pos = -1;
		}

	}

	private File file;
	private long file_pos = -1;

	public void process() throws IOException {
		if (file == null || file.canRead() == false) {
			System.out.println(" file="+file);
			return;
		}

		// An empty file sets the offset to 0, so its first content is read from the start rather
		// than skipped.
		if (this.file.length() == 0) {
			file_pos = 0;
			return;
		}

		// On first sight of the file, existing content is skipped by starting at the current end.
		if (file_pos < 0) {
			file_pos = this.file.length();
			return;
		}

		if (file_pos > this.file.length()) {
			// File Rolling & Trancated
			file_pos = this.file.length();
			return;
		}

		String word = conf.gclog_word;

		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			int readCnt = 0;
			while (true) {
				// At most watchlog_read_count chunks of watchlog_buffer_size bytes are read per
				// pass, e.g. 3 chunks of 8192 bytes read at most 24576 bytes.
				if (readCnt >= conf.watchlog_read_count || file_pos >= file.length())
					break;
				raf.seek(file_pos);
				byte[] buffer = new byte[conf.watchlog_buffer_size];
				int len = raf.read(buffer);
				// The offset follows the raw bytes read, not line ends, so a line crossing a chunk
				// boundary is matched as two fragments.
				file_pos = raf.getFilePointer();
				readCnt++;

				// A read of fewer than 5 bytes, including -1 at end of file, ends the pass.
				if (len < 5) {
					break;
				}
				parse(buffer, len, word);
			}
		} finally {
			FileUtil.close(raf);
		}
		// Bytes left unread after the chunk limit are skipped, because the offset jumps to the
		// current end.
		file_pos = file.length();
	}

	private void parse(byte[] buffer, int len, String word) throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(buffer, 0, len);
		BufferedReader r = new BufferedReader(new InputStreamReader(bin));
		String line = r.readLine();
		int i = 0;
		// At most 1000 lines of a chunk are checked; the match is a plain case-sensitive substring
		// test.
		while (i < 1000 && line != null) {

			if (line.indexOf(word) >= 0) {
				send(line);
			}
			line = r.readLine();
			i++;
		}
	}

	private void send(String line) {
		LogPack p = new LogPack();
		p.id = 1001;
		p.content = line;
		p.time = DateUtil.currentTime();
		DataPackSender.send(p);
		
	}

}
