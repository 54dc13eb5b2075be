package valvadex.agent.proxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.NetStat;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarLoader;
import org.hyperic.sigar.Swap;

public class SigarFactory {
	private static final String PATH = "org.hyperic.sigar.path";
	private static boolean loaded;

	/**
	 * Returns null where Sigar cannot run: no native library for this OS/arch, or any failure
	 * loading it.
	 */
	public static synchronized ISigar create() {
		try {
			if (!loaded) {
				load();
				loaded = true;
			}
			Sigar sigar = new Sigar();
			// the constructor hides a missing library; a native call does not
			return new SigarImpl(sigar, sigar.getPid());
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Sigar's own loader fails for a class of the boot loader (it asks the class loader for its
	 * jar), so the library is loaded here and the path "-" tells Sigar it is loaded already. The
	 * library is taken from org.hyperic.sigar.path or java.library.path when there, else from the
	 * root of the agent jar.
	 */
	private static void load() throws Exception {
		if ("-".equals(System.getProperty(PATH)))
			return;
		// e.g. libsigar-amd64-linux.so; throws for an unsupported OS/arch
		String lib = new SigarLoader(Sigar.class).getLibraryName();
		File file = find(System.getProperty(PATH), lib);
		if (file == null)
			file = find(System.getProperty("java.library.path"), lib);
		if (file == null)
			file = extract(lib);
		System.load(file.getAbsolutePath());
		System.setProperty(PATH, "-");
	}

	private static File find(String dirs, String lib) {
		if (dirs == null)
			return null;
		for (String dir : dirs.split(File.pathSeparator)) {
			File f = new File(dir, lib);
			if (dir.length() > 0 && f.isFile())
				return f;
		}
		return null;
	}

	private static File extract(String lib) throws IOException {
		// the agent jar keeps the names of Sigar's native jar, e.g. libsigar-amd64-linux-1.6.4.so
		int x = lib.lastIndexOf('.');
		String res = lib.substring(0, x) + "-1.6.4" + lib.substring(x);
		InputStream in = ClassLoader.getSystemResourceAsStream(res);
		if (in == null)
			throw new FileNotFoundException(res);
		// a folder per process, so a library another JVM has loaded is never overwritten
		File dir = Files.createTempDirectory("valvadex-sigar").toFile();
		File file = new File(dir, lib);
		// deleted in reverse order of registration: the file, then the folder
		dir.deleteOnExit();
		file.deleteOnExit();
		try {
			Files.copy(in, file.toPath());
		} finally {
			in.close();
		}
		return file;
	}

	static class SigarImpl implements ISigar {
		private final Sigar sigar;
		private final long pid;
		private final int cores = Runtime.getRuntime().availableProcessors();

		SigarImpl(Sigar sigar, long pid) {
			this.sigar = sigar;
			this.pid = pid;
		}

		public VmCpu cpu() {
			VmCpu v = new VmCpu();
			try {
				CpuPerc c = sigar.getCpuPerc();
				v.cpu = (float) (c.getCombined() * 100);
				v.sys = (float) (c.getSys() * 100);
				v.usr = (float) (c.getUser() * 100);
				v.wait = (float) (c.getWait() * 100);
				v.steal = (float) (c.getStolen() * 100);
				v.irq = (float) ((c.getIrq() + c.getSoftIrq()) * 100);
			} catch (Exception e) {
			}
			return v;
		}

		public float cpuPct() {
			return cpu().cpu;
		}

		public float cpuProc(int pid) {
			try {
				// Sigar gives the share of one core since the previous call for this pid
				return (float) (sigar.getProcCpu(pid).getPercent() * 100 / cores);
			} catch (Exception e) {
				return 0;
			}
		}

		public float disk(String path) {
			try {
				FileSystem fs = sigar.getFileSystemMap().getMountPoint(new File(path).getCanonicalPath());
				return fs == null ? 0 : (float) (sigar.getFileSystemUsage(fs.getDirName()).getUsePercent() * 100);
			} catch (Exception e) {
				return 0;
			}
		}

		public float mem() {
			try {
				return (float) sigar.getMem().getUsedPercent();
			} catch (Exception e) {
				return 0;
			}
		}

		public float swap() {
			try {
				Swap s = sigar.getSwap();
				return s.getTotal() <= 0 ? 0 : s.getUsed() * 100f / s.getTotal();
			} catch (Exception e) {
				return 0;
			}
		}

		public int netstat() {
			try {
				NetStat n = sigar.getNetStat();
				return n.getTcpInboundTotal() + n.getTcpOutboundTotal();
			} catch (Exception e) {
				return 0;
			}
		}

		public int procfd() {
			try {
				return (int) sigar.getProcFd(pid).getTotal();
			} catch (Exception e) {
				return 0;
			}
		}
	}
}
