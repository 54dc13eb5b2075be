package valvadex.agent.proxy;

/**
 * Host and process figures read through Sigar. Percentages are 0..100; a failed reading gives 0.
 */
public interface ISigar {
	VmCpu cpu();

	float cpuPct();

	/** CPU of the process as a percent of all cores. */
	float cpuProc(int pid);

	/** Use of the file system that holds the path. */
	float disk(String path);

	float mem();

	float swap();

	/** Number of TCP connections. */
	int netstat();

	/** Open file descriptors of this process. */
	int procfd();
}
