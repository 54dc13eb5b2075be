/*
 * Drains the TcpRequestMgr queue on a daemon thread and writes each pack to the TCP session. For
 * each item, it waits for an open session and sends a time sync when the interval has elapsed. It
 * then fills in a missing oid and serializes the pack plainly or with the cipher, chosen by the
 * flag's secure mask and cypher_level. Sent bytes and pack counts accumulate on the request
 * manager. A pack whose encoded size exceeds net_send_max_bytes is reported as an overflow event
 * instead of being counted.
 */
package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.EventPack;
import valvadex.net.NetFlag;
import valvadex.util.ThreadUtil;

public class Sender extends Thread {

	public Sender() {
		setDaemon(true);
	}

	Configure conf = Configure.getInstance();
	static long last_time_sync = 0;

	public void run() {
		SecurityMaster secu = SecurityMaster.getInstance();
		TcpRequestMgr mgr = TcpRequestMgr.getInstance();
		TcpSession tcpSession = TcpSession.getInstance();

		// The local copy is compared on each item to detect a cypher_level change.
		int cypher_level = conf.cypher_level;

		while (true) {
			TcpRequestMgr.Data data =  mgr.queue.get();

			// The dequeued item is held while polling every 100 ms for an open session.
			while (tcpSession.isOpen() == false) {
				ThreadUtil.sleep(100);
			}
			// cypher_level 변경시 접속끊고 다시 로그인 요청하도록 하기 위함.
			// 기존 데이터는 유실됨.
			if (cypher_level != conf.cypher_level) {
				cypher_level = conf.cypher_level;
				tcpSession.close();
				continue;
			}

			int len = 0;
			try {
				long now = System.currentTimeMillis();
				// last_time_sync is static, so it is shared by every Sender instance.
				if (now > last_time_sync + conf.time_sync_interval_ms) {
					last_time_sync = now;
					tcpSession.send((byte) -2, true, DataOutputX.toBytes(now));
				}

				// An oid of 0 is filled from SecurityMaster; if that has no OID yet, the pack is
				// not sent and the loop moves on.
				if (data.pack.oid == 0) {
					if (secu.OID == 0)
						continue;
					data.pack.oid = secu.OID;
				}
				if (conf.cypher_level == 0) {
					byte[] b = DataOutputX.toBytes(data.pack);
					tcpSession.send(data.flag, data.flush, b);
					len = b.length;
				} else {
					// Mask 2 also passes cypher_level / 8 to serialization, e.g. 128 gives 16.
					// With no cipher set, nothing is sent and len stays 0, so the pack is counted
					// with 0 bytes.
					switch (NetFlag.getSecureMask(data.flag)) {
					case 1:
						if (CypherConf.cypher != null) {
							byte[] b = DataOutputX.toBytes(data.pack);
							b = CypherConf.cypher.hide(b);
							tcpSession.send(data.flag, data.flush, b);
							len = b.length;
						}
						break;
					case 2:
						if (CypherConf.cypher != null) {
							byte[] b = DataOutputX.toBytes(data.pack, conf.cypher_level / 8);
							b = CypherConf.cypher.encryptBlock(b);
							tcpSession.send(data.flag, data.flush, b);
							len = b.length;
						}
						break;
					default:
						byte[] b = DataOutputX.toBytes(data.pack);
						tcpSession.send(data.flag, data.flush, b);
						len = b.length;
					}

				}
				// The size check runs after sending, so an oversized pack has already gone out and
				// only skips the counters.
				if (len > conf.net_send_max_bytes) {
					errorOverflow(data.pack.getClass().getName() + "(" + data.pack.getPackType() + ")");
				} else {
					mgr.sendBytes += len;
					mgr.sendPack++;
				}

			} catch (Throwable t) {
				// A failure is logged and the loop continues with the next queued item.
				Logger.println("A117", 10, t);
			}
		}
	}

	private void errorOverflow(String packName) {
		EventPack e = new EventPack();
		e.level = 30;
		e.title = "NEW_OVERFLOW";
		e.message = "Too big data: " + packName;

		DataPackSender.send(e);
	}
}
