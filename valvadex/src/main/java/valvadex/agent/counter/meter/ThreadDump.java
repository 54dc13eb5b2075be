/*
 * Writes a JVM thread dump to a file under <valvadex.home>/dump on request, and serves the
 * existing dump files back. Callers use trigger(), which wakes the single daemon thread created by
 * getInstance(). run() then rate-limits the requests and calls triggerThreadDump(), which walks
 * the threads through ThreadMXBean and writes each one's lock counts, CPU time, matching
 * TraceContext and stack. getDumpFiles() lists the written files and read() returns one file's
 * text; both work only inside the same dump directory and only on names with the "valvadex-"
 * prefix.
 */
package valvadex.agent.counter.meter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.FormatUtil;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class ThreadDump extends Thread {

	private static ThreadDump instance = null;

	public synchronized static final ThreadDump getInstance() {
		if (instance == null) {
			instance = new ThreadDump();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	/**
	 * Produces names like "<prefix>-yyyyMMdd-HHmmss.wdmp". getDumpFiles and read accept only names
	 * that start with "valvadex-" and end with ".wdmp".
	 */
	public static File getDumpFile(File root, String prefix) {
		// Second resolution is enough for names written by run(), which spaces dumps more than ten
		// seconds apart.
		String date = FormatUtil.print(new Date(), "yyyyMMdd-HHmmss");
		String name = prefix + "-" + date + ".wdmp";
		return new File(root, name);
	}

	/**
	 * Writes one file under <valvadex.home>/dump. Any failure is logged, and the writer is always
	 * closed in finally.
	 */
	private static void triggerThreadDump() {
		SecurityMaster secu = SecurityMaster.getInstance();
		PrintWriter out = null;
		try {
			File root = new File(System.getProperty("valvadex.home", "."), "dump");
			if (root.exists() == false) {
				root.mkdirs();
			}
			File file = getDumpFile(root, "valvadex-" + secu.PCODE + "-" + secu.ONAME);
			out = new PrintWriter(new FileWriter(file));

			out.print("pcode=" +SecurityMaster.getInstance().PCODE );
			out.print(" oid=" +SecurityMaster.getInstance().OID);
			out.println(" oname="  + SecurityMaster.getInstance().ONAME);
			out.println(DateUtil.timestamp(System.currentTimeMillis()));

			ThreadMXBean tmb = ManagementFactory.getThreadMXBean();

			// Threads that end after this snapshot give null from getThreadInfo and are skipped.
			long[] thread = tmb.getAllThreadIds();
			for (int i = 0; i < thread.length; i++) {
				// Each thread has its own catch, so a failure drops only that thread's entry and
				// the file goes on.
				try {
					// At most 500 stack frames are captured per thread.
					ThreadInfo fo = tmb.getThreadInfo(thread[i], 500);
					if (fo != null) {
						long _id = fo.getThreadId();
						String _name = fo.getThreadName();
						String _stat = fo.getThreadState().toString();
						// Converts nanoseconds to milliseconds; a CPU time of -1 (unsupported or
						// disabled) truncates to 0 here.
						long _cpu = tmb.getThreadCpuTime(thread[i]) / 1000000L;

						out.print(i + " :::thread::: ");
						out.print(_id + " ");
						out.print(_name + " ");
						out.print(_stat + " ");
						// On IBM JVMs the lock and contention details are left out, and the line
						// goes straight from the state to the CPU value.
						if (SystemUtil.IS_JAVA_IBM == false) {
							printThreadInfo(out, fo);
						}

						out.print(_cpu + "cpu");
						TraceContext ctx = TraceContextManager.getContext(_id);
						if (ctx != null) {
							out.print(" :::tx::: " + ctx.txid + " ");
							out.print(ctx.service_name + " ");
							out.print(ctx.getElapsedTime() + "ms ");
							// Subtracts the start_cpu recorded on the context from the current
							// value, e.g. 850 - 800 prints "50cpu".
							out.print((_cpu - ctx.start_cpu) + "cpu");
							if (ctx.sql_count > 0) {
								out.print(": sql #" + ctx.sql_count + " " + ctx.sql_time + "ms");
							}
							if (ctx.httpc_count > 0) {
								out.print(": httpc #" + ctx.httpc_count + " " + ctx.httpc_time + "ms");
							}
						}
						out.println("");
						out.println("");
						printStack(out, fo);
						out.println("");
					}
				} catch (Throwable e) {
				}
			}
		} catch (Throwable e) {
			Logger.println("A212", 10, e.toString());
		} finally {
			FileUtil.close(out);
		}
	}

	private static void printThreadInfo(PrintWriter out, ThreadInfo fo) {
		// getLockOwnerId is -1 unless this thread is blocked on a lock that another thread owns.
		if (fo.getLockOwnerId() >= 0L) {
			out.print(",locked #" + fo.getLockName() + " owner " + fo.getLockOwnerName());
		}

		out.print(",blked #" + fo.getBlockedCount());

		long t = fo.getBlockedTime();
		// Times are -1 while contention monitoring is off, so then only the counts print; a full
		// fragment looks like ",blked #3 time 12,waited #5 time 40: ".
		if (t >= 0L) {
			out.print(" time " + t);
		}

		out.print(",waited #" + fo.getWaitedCount());
		t = fo.getWaitedTime();
		if (t >= 0L) {
			out.print(" time " + t);
		}

		out.print(": ");
	}

	private static void printStack(PrintWriter out, ThreadInfo f) {
		StackTraceElement[] se = f.getStackTrace();
		if (se != null) {
			for (int i = 0; i < se.length; i++) {
				if (se[i] != null) {
					out.println("\t" + se[i]);
				}
			}
		}
	}

	/**
	 * Loops forever: it waits for a notify, dumps if allowed, then sleeps 1 s. A notify that
	 * arrives while it is dumping or sleeping finds no waiter and has no effect.
	 */
	public void run() {
		long last_dump_time = 0;
		while (true) {
			synchronized (this) {
				ThreadUtil.wait(this);
			}
			if (Configure.getInstance().thread_dump_enabled) {
				long now = System.currentTimeMillis();
				// The gap is at least 10 s whatever is configured: an interval of 5000 still needs
				// more than 10000 ms, and an interval of 60000 needs more than 60000 ms.
				if (now - last_dump_time > Math.max(Configure.getInstance().thread_dump_interval, 10000)) {
					last_dump_time = now;
					triggerThreadDump();
				}
			}
			ThreadUtil.sleep(1000);
		}

	}

	/**
	 * Only notifies, so the caller never writes the file itself; the first call also creates and
	 * starts the dump thread.
	 */
	public static void trigger() {
		Object lock = getInstance();
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Maps each dump file name to its size in bytes; the map is empty when listFiles returns null,
	 * as for a missing directory.
	 */
	public static MapValue getDumpFiles() {
		MapValue out = new MapValue();
		final String valvadex_prefix = "valvadex-";

		File dir = new File(System.getProperty("valvadex.home", "."), "dump");
		File[] files = dir.listFiles();
		if (files == null) {
			return out;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				continue;
			}
			String name = files[i].getName();
			if (name.startsWith(valvadex_prefix) == false) {
				continue;
			}
			if (name.endsWith(".wdmp") == false) {
				continue;
			}
			try {
				out.put(files[i].getName(), files[i].length());
			} catch (Exception e) {
			}
			// listFiles order is unspecified, so once the 100-entry cap is reached, which files
			// are listed is not fixed.
			if (out.size() >= 100) {
				return out;
			}
		}
		return out;
	}

	/**
	 * Returns null for a null name, a name not starting with "valvadex-", a path resolving outside
	 * the dump directory, or an unreadable file. Reads at most the first 4 MB.
	 */
	public static String read(String file) {
		if (file == null) {
			return null;
		}
		final String valvadex_prefix = "valvadex-";
		if (file.startsWith(valvadex_prefix) == false) {
			return null;
		}
		File dir = new File(System.getProperty("valvadex.home", "."), "dump");
		File dump = new File(dir, file);
		// The canonical-path check rejects names such as "valvadex-/../x" that resolve outside the
		// dump directory.
		if (isInside(dir, dump) == false) {
			return null;
		}

		if (dump.canRead() == false) {
			return null;
		}
		long available = dump.length();
		// The cap is 4 * 1024 * 1024 = 4194304 bytes, which keeps the int cast below in range.
		long readable = Math.min(available, 4 * 1024 * 1024);
		byte[] buff = new byte[(int) readable];
		RandomAccessFile r = null;
		try {
			r = new RandomAccessFile(dump, "r");

			r.read(buff);

			// Decodes the bytes with the platform default charset.
			return new String(buff);
		} catch (Throwable e) {
			return null;
		} finally {
			FileUtil.close(r);
		}
	}

	private static boolean isInside(File dir, File f) {
		try {
			String base = dir.getCanonicalPath();
			// The trailing separator stops a sibling path like "/h/dump2/x" from matching the base
			// "/h/dump"; a path that fails to resolve counts as outside.
			if (base.endsWith(File.separator) == false) {
				base = base + File.separator;
			}
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
