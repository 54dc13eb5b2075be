/*
 * Holds one interval's host, JVM and service figures and moves them over a DataOutputX/DataInputX
 * stream. write emits the AbstractPack part and then every field in a fixed order, and read
 * consumes them in exactly that order, so the two methods must change together or every later
 * field shifts. Most whole numbers go through writeDecimal/readDecimal and are cast back to int on
 * read. Floats go fixed-width, and the two short arrays use the private writeShorts/readShorts
 * pair.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.util.IntIntMap;

/** The figures the counter tasks gather in one interval. */
public class CounterPack1 extends AbstractPack {
	public int duration;
	public int pid;
	public short apType;
	public int host_ip;
	public int cpu_cores;
	public float cpu, cpu_sys, cpu_usr, cpu_wait, cpu_steal, cpu_irq, cpu_proc, agent_cpu;
	public float mem, swap, disk, tps;
	public int netstat, proc_fd;
	public long proc_cputime;
	public int heap_tot, heap_use, heap_perm, heap_pending_finalization;
	public int gc_count;
	public long gc_time;
	public int service_count, service_error, resp_time;
	public long service_time;
	public int active_tx_count;
	/**
	 * Null is written like an empty array, and read always gives back an array, so null becomes a
	 * zero-length array after a round trip.
	 */
	public short[] active_tx_slice;
	public short[] active_stat;
	public int httpc_count, httpc_error;
	public long httpc_time;
	public int sql_count, sql_error, sql_fetch_count;
	public long sql_time, sql_fetch_time;
	public int thread_total, thread_daemon, thread_peak;
	public int threadpool_activeCount, threadpool_queueSize;
	public long net_send_bytes;
	public int net_send_packs;
	/** Connections per pool (pool name hash to count); null when not gathered. */
	public IntIntMap db_num_active, db_num_idle;
	/** Figures added by a user's plugin. */
	public MapValue custom = new MapValue();

	public short getPackType() {
		return PackEnum.COUNTER_1;
	}

	public void write(DataOutputX out) {
		super.write(out);
		// apType goes as a fixed short and host_ip as a fixed int, while duration, pid and
		// cpu_cores go through writeDecimal. read must use the matching reader for each; a
		// readDecimal in place of readInt would misread this and every later field.
		out.writeDecimal(duration).writeDecimal(pid).writeShort(apType).writeInt(host_ip).writeDecimal(cpu_cores);
		out.writeFloat(cpu).writeFloat(cpu_sys).writeFloat(cpu_usr).writeFloat(cpu_wait).writeFloat(cpu_steal)
				.writeFloat(cpu_irq).writeFloat(cpu_proc).writeFloat(agent_cpu);
		out.writeFloat(mem).writeFloat(swap).writeFloat(disk).writeFloat(tps);
		out.writeDecimal(netstat).writeDecimal(proc_fd).writeDecimal(proc_cputime);
		out.writeDecimal(heap_tot).writeDecimal(heap_use).writeDecimal(heap_perm).writeDecimal(heap_pending_finalization);
		out.writeDecimal(gc_count).writeDecimal(gc_time);
		out.writeDecimal(service_count).writeDecimal(service_error).writeDecimal(resp_time).writeDecimal(service_time);
		out.writeDecimal(active_tx_count);
		writeShorts(out, active_tx_slice);
		writeShorts(out, active_stat);
		out.writeDecimal(httpc_count).writeDecimal(httpc_error).writeDecimal(httpc_time);
		out.writeDecimal(sql_count).writeDecimal(sql_error).writeDecimal(sql_fetch_count).writeDecimal(sql_time)
				.writeDecimal(sql_fetch_time);
		out.writeDecimal(thread_total).writeDecimal(thread_daemon).writeDecimal(thread_peak);
		out.writeDecimal(threadpool_activeCount).writeDecimal(threadpool_queueSize);
		out.writeDecimal(net_send_bytes).writeDecimal(net_send_packs);
		writeMap(out, db_num_active);
		writeMap(out, db_num_idle);
		// custom is written as a generic value, and read casts it back to MapValue, so any other
		// value type in that slot throws ClassCastException.
		out.writeValue(custom);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		// Fields written with writeDecimal come back as long and are narrowed with (int). The long
		// fields, such as proc_cputime, gc_time and service_time, keep the full value.
		duration = (int) in.readDecimal();
		pid = (int) in.readDecimal();
		apType = in.readShort();
		host_ip = in.readInt();
		cpu_cores = (int) in.readDecimal();
		cpu = in.readFloat();
		cpu_sys = in.readFloat();
		cpu_usr = in.readFloat();
		cpu_wait = in.readFloat();
		cpu_steal = in.readFloat();
		cpu_irq = in.readFloat();
		cpu_proc = in.readFloat();
		agent_cpu = in.readFloat();
		mem = in.readFloat();
		swap = in.readFloat();
		disk = in.readFloat();
		tps = in.readFloat();
		netstat = (int) in.readDecimal();
		proc_fd = (int) in.readDecimal();
		proc_cputime = in.readDecimal();
		heap_tot = (int) in.readDecimal();
		heap_use = (int) in.readDecimal();
		heap_perm = (int) in.readDecimal();
		heap_pending_finalization = (int) in.readDecimal();
		gc_count = (int) in.readDecimal();
		gc_time = in.readDecimal();
		service_count = (int) in.readDecimal();
		service_error = (int) in.readDecimal();
		resp_time = (int) in.readDecimal();
		service_time = in.readDecimal();
		active_tx_count = (int) in.readDecimal();
		active_tx_slice = readShorts(in);
		active_stat = readShorts(in);
		httpc_count = (int) in.readDecimal();
		httpc_error = (int) in.readDecimal();
		httpc_time = in.readDecimal();
		sql_count = (int) in.readDecimal();
		sql_error = (int) in.readDecimal();
		sql_fetch_count = (int) in.readDecimal();
		sql_time = in.readDecimal();
		sql_fetch_time = in.readDecimal();
		thread_total = (int) in.readDecimal();
		thread_daemon = (int) in.readDecimal();
		thread_peak = (int) in.readDecimal();
		threadpool_activeCount = (int) in.readDecimal();
		threadpool_queueSize = (int) in.readDecimal();
		net_send_bytes = in.readDecimal();
		net_send_packs = (int) in.readDecimal();
		db_num_active = readMap(in);
		db_num_idle = readMap(in);
		custom = (MapValue) in.readValue();
		return this;
	}

	/**
	 * Writes the length and then each element through writeDecimal, with a null array counted as
	 * length 0; for {3, 5} the stream gets 2, 3, 5.
	 */
	private static void writeShorts(DataOutputX out, short[] a) {
		int n = a == null ? 0 : a.length;
		out.writeDecimal(n);
		for (int i = 0; i < n; i++)
			out.writeDecimal(a[i]);
	}

	private static short[] readShorts(DataInputX in) {
		// The length read first sizes the array, so a zero count gives an empty array rather than
		// null. Each element is narrowed back with (short).
		short[] a = new short[(int) in.readDecimal()];
		for (int i = 0; i < a.length; i++)
			a[i] = (short) in.readDecimal();
		return a;
	}
}
