package valvadex.agent;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes agent messages to the console and to the daily log file. A message id that is in
 * log_ignore_set is never written, and a message comes at most once per interval seconds per id.
 */
public class Logger {

	private static final Map<String, Long> lastTime = new HashMap<String, Long>();
	private static final FileLog file = new FileLog();

	public static void println(String id, int interval, String msg) {
		log(id, interval, msg, null);
	}

	public static void println(String id, int interval, String msg, Throwable t) {
		log(id, interval, msg, t);
	}

	public static void println(String id, int interval, Throwable t) {
		log(id, interval, String.valueOf(t), t);
	}

	public static void info(String id, String msg) {
		log(id, 0, msg, null);
	}

	static boolean allowed(String id, int interval, long now) {
		synchronized (lastTime) {
			Long last = lastTime.get(id);
			if (last != null && now < last + interval * 1000L)
				return false;
			lastTime.put(id, now);
			return true;
		}
	}

	private static void log(String id, int interval, String msg, Throwable t) {
		try {
			if (Configure.getInstance().isIgnoreLog(id))
				return;
			long now = System.currentTimeMillis();
			if (allowed(id, interval, now) == false)
				return;
			if (t != null) {
				StringWriter sw = new StringWriter();
				t.printStackTrace(new PrintWriter(sw));
				msg = msg + "\n" + sw;
			}
			file.println(now, "[" + id + "] " + msg);
		} catch (Throwable e) {
		}
	}

	/**
	 * The log file <log_root>/<log_name>-yyyyMMdd.log. With log_rotation_enabled a new file is
	 * opened each day and files older than log_keep_days are deleted.
	 */
	public static class FileLog {
		private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
		private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		private PrintWriter out;
		private String day;
		private String base;

		synchronized void println(long now, String line) {
			line = timeFormat.format(new Date(now)) + " " + line;
			System.out.println("VALVADEX " + line);
			Configure conf = Configure.getInstance();
			String today = dayFormat.format(new Date(now));
			String newBase = conf.log_root + "/" + conf.log_name;
			if (out == null || newBase.equals(base) == false || (conf.log_rotation_enabled && today.equals(day) == false)) {
				open(conf, newBase, today, now);
			}
			if (out != null) {
				out.println(line);
				out.flush();
			}
		}

		private void open(Configure conf, String newBase, String today, long now) {
			if (out != null) {
				out.close();
				out = null;
			}
			base = newBase;
			day = today;
			try {
				File dir = new File(conf.log_root);
				dir.mkdirs();
				out = new PrintWriter(new FileWriter(new File(dir, conf.log_name + "-" + today + ".log"), true));
				if (conf.log_rotation_enabled && conf.log_keep_days > 0) {
					deleteOld(dir, conf.log_name + "-", dayFormat.format(new Date(now - conf.log_keep_days * 86400000L)));
				}
			} catch (Throwable t) {
			}
		}

		// Names of the form <prefix>yyyyMMdd.log sort by date, so a name before the cut-off's is older.
		private void deleteOld(File dir, String prefix, String cutDay) {
			File[] files = dir.listFiles();
			if (files == null)
				return;
			String cut = prefix + cutDay + ".log";
			for (File f : files) {
				String name = f.getName();
				if (name.startsWith(prefix) && name.endsWith(".log") && name.length() == cut.length()
						&& name.compareTo(cut) < 0) {
					f.delete();
				}
			}
		}
	}
}
