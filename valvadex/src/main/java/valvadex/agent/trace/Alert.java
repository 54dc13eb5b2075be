/*
 * Turns agent detections (rejected or recursive URLs, HTTP client failures, high heap, CPU or disk
 * usage) into EventPack alerts sent through DataPackSender. Each method first compares a static
 * last-sent timestamp with its configured interval and drops the call if it is too soon; otherwise
 * it records the time and builds the pack. The resource methods also hand the formatted value to a
 * configured plugin action script after sending. The timestamps are plain statics shared by all
 * callers.
 */
package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.plugin.PluginActionScript;
import valvadex.lang.pack.EventPack;
import valvadex.util.FormatUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;

public class Alert {
	static Configure conf = Configure.getInstance();

	/**
	 * Throttle clock for rejected: with reject_event_interval 10000 and a send at t=1000, calls
	 * before t=11000 return without an event. Starting at 0, the first call passes whenever the
	 * interval is below the current epoch-millisecond time.
	 */
	static long last_rejected = 0;

	public static void rejected(int hash, String url, int ip) {
		long now = System.currentTimeMillis();
		if (now < last_rejected + conf.reject_event_interval)
			return;
		last_rejected = now;

		EventPack e = new EventPack();
		e.title = "REJECTED_URL";
		e.level = 20;
		StringBuffer sb = new StringBuffer();
		sb.append("Rejected " + url);
		e.message = sb.toString();
		e.attr.put("hash", Integer.toString(hash));
		e.attr.put("url", url);
		e.attr.put("ip", IPUtil.toString(ip));
		DataPackSender.send(e);
	}

	static long last_recursive = 0;

	public static void recursive(int hash, String url, int ip, int cnt) {
		long now = System.currentTimeMillis();
		if (now < last_recursive + conf.recursive_event_interval)
			return;
		last_recursive = now;

		EventPack e = new EventPack();
		e.title = "TOO_MANY_RECURSIVE_EXEC";
		e.level = 20;
		StringBuffer sb = new StringBuffer();
		sb.append("Too many times, recursive executed: " + url + " #" + cnt);
		e.message = sb.toString();
		e.attr.put("hash", Integer.toString(hash));
		e.attr.put("url", url);
		e.attr.put("ip", IPUtil.toString(ip));
		DataPackSender.send(e);
	}

	/**
	 * last_httpc is shared by httpcStatus and httpcError, so an event from either suppresses both
	 * kinds until httpc_event_interval has passed.
	 */
	static long last_httpc = 0;
	static long last_heap_event;
	static long last_cpu_event;
	static long last_disk_event;

	public static void httpcStatus(int host, int port, int httpc_hash, String httpc_url, int status, String status_reason) {
		long now = System.currentTimeMillis();
		if (now < last_httpc + conf.httpc_event_interval)
			return;
		last_httpc = now;

		EventPack e = new EventPack();
		e.title = "HTTP_ERROR";
		e.level = 20;
		StringBuffer sb = new StringBuffer();
		sb.append(httpc_url);
		sb.append(" status=" + status);
		sb.append(" reason=" + status_reason);
		e.message = sb.toString();
		e.attr.put("hash", Integer.toString(httpc_hash));
		e.attr.put("host", Integer.toString(host)); // the hash of the host text, as hash is the URL's
		e.attr.put("port", Integer.toString(port));
		e.attr.put("url", httpc_url);
		DataPackSender.send(e);
	}

	/**
	 * Reports an external call failure with the text joined as message:name; name doubles as the
	 * url attribute.
	 */
	public static void httpcError(int hash, String name, String message) {
		long now = System.currentTimeMillis();
		if (now < last_httpc + conf.httpc_event_interval)
			return;
		last_httpc = now;

		EventPack e = new EventPack();
		e.title = "EXTERNAL_ERROR";
		e.level = 20;
		StringBuffer sb = new StringBuffer();
		sb.append(message);
		sb.append(":" + name);
		e.message = sb.toString();
		e.attr.put("hash", Integer.toString(hash));
		e.attr.put("url", name);
		DataPackSender.send(e);
	}

	public static void heapRate(float used) {
		long now = System.currentTimeMillis();
		if (now < (last_heap_event + conf.heap_event_interval))
			return;
		last_heap_event = now;
		EventPack e = new EventPack();
		e.title = "HIGH_HEAP_MEM_USAGE";
		e.level = 20;
		// The same formatted text goes into the message and, when heap_event_action is non-empty,
		// to the plugin script, so both show one value.
		String usedRate = FormatUtil.prt2(used);
		e.message = "Too high heap usage " + usedRate + "%";
		DataPackSender.send(e);
		if (StringUtil.isNotEmpty(conf.heap_event_action)) {
			PluginActionScript.process(conf.heap_event_action, usedRate);
		}
	}

	public static void cpuRate(float cpu) {
		long now = System.currentTimeMillis();
		if (now < (last_cpu_event + conf.cpu_event_interval))
			return;
		last_cpu_event = now;
		EventPack e = new EventPack();
		e.title = "HIGH_CPU_USAGE";
		e.level = 20;
		String cpuStr = FormatUtil.prt2(cpu);
		e.message = "Too high cpu usage " + cpuStr + "%";
		DataPackSender.send(e);

		// The action runs only after the event is sent, and only for calls that passed the
		// throttle.
		if (StringUtil.isNotEmpty(conf.cpu_event_action)) {
			PluginActionScript.process(conf.cpu_event_action, cpuStr);
		}

	}

	public static void diskRate(float disk) {
		long now = System.currentTimeMillis();
		if (now < (last_disk_event + conf.disk_event_interval))
			return;
		last_disk_event = now;
		EventPack e = new EventPack();
		e.title = "HIGH_DISK_USAGE";
		e.level = 20;
		String diskStr = FormatUtil.prt2(disk);
		e.message = "Too high disk usage " + diskStr + "%";
		DataPackSender.send(e);

		if (StringUtil.isNotEmpty(conf.disk_event_action)) {
			PluginActionScript.process(conf.disk_event_action, diskStr);
		}
	}
}
