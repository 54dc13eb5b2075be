package valvadex.agent.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfThread;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.control.RequestHandler;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.util.ThreadUtil;

/**
 * The session to the collector. Frames both ways are [byte flag][int length][payload]. The agent
 * logs in with flag -1 (pcode, oid, oname, cypher_level) and the collector answers flag -1 (pcode,
 * key); after that the collector sends request ParamPacks. On any error the session is closed and
 * opened again after a pause.
 */
public class TcpSession extends Thread {

	private static TcpSession instance;

	public static synchronized TcpSession getInstance() {
		if (instance == null) {
			instance = new TcpSession();
			instance.setDaemon(true);
			ConfThread.valvadex(instance);
			instance.start();
		}
		return instance;
	}

	public static long last_connected_time;

	private Configure conf = Configure.getInstance();
	private final Object loginLock = new Object();
	private volatile Socket socket;
	private volatile DataOutputStream out;
	private volatile boolean open;

	public void run() {
		while (true) {
			if (Configure.TCP_SESSION_ALLOWED == false) {
				ThreadUtil.sleep(1000);
				continue;
			}
			String host = conf.getValvadexServerHost();
			try {
				session(host, conf.valvadex_server_port);
			} catch (Throwable t) {
				Logger.println("N104", 60, "collector " + host + ":" + conf.valvadex_server_port + " " + t);
			}
			close();
			ThreadUtil.sleep(5000);
		}
	}

	private void session(String host, int port) throws Exception {
		Socket s = new Socket();
		socket = s;
		s.connect(new InetSocketAddress(host, port), conf.tcp_connection_timeout);
		s.setSoTimeout(conf.tcp_so_timeout);
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		synchronized (this) {
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		}

		SecurityMaster secu = SecurityMaster.getInstance();
		int level = conf.cypher_level;
		send((byte) -1, true, new DataOutputX().writeLong(secu.PCODE).writeInt(secu.OID).writeText(secu.ONAME)
				.writeInt(level).toByteArray());
		if (in.readByte() != -1)
			throw new IOException("no login answer");
		DataInputX answer = new DataInputX(readPayload(in));
		long pcode = answer.readLong();
		byte[] key = answer.readBlob();
		Configure.PCODE = pcode;
		secu.PCODE = pcode;
		CypherConf.cypher = (level == 0 || key == null || key.length == 0) ? null : new CypherConf.Cypher(key);

		last_connected_time = System.currentTimeMillis();
		synchronized (loginLock) {
			open = true;
			loginLock.notifyAll();
		}
		Logger.info("N105", "connected to " + host + ":" + port + " pcode=" + pcode + " oname=" + secu.ONAME);

		while (true) {
			byte[] payload;
			try {
				in.readByte();
				payload = readPayload(in);
			} catch (SocketTimeoutException e) {
				continue; // an idle session
			}
			Pack p = new DataInputX(payload).readPack();
			if (p instanceof ParamPack) {
				RequestHandler.process((ParamPack) p);
			}
		}
	}

	private static byte[] readPayload(DataInputStream in) throws IOException {
		int len = in.readInt();
		if (len < 0)
			throw new IOException("bad frame length " + len);
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	public synchronized void send(byte flag, boolean flush, byte[] b) throws IOException {
		DataOutputStream o = out;
		if (o == null)
			throw new IOException("no session");
		try {
			o.writeByte(flag);
			o.writeInt(b.length);
			o.write(b);
			// a pack not marked flush waits for the next one, unless nothing else is queued
			if (flush || TcpRequestMgr.getInstance().queue.isEmpty())
				o.flush();
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * Not synchronized, so it also ends a send that is blocked on the socket.
	 */
	public void close() {
		open = false;
		out = null;
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Waits for the first login, at most tcp_connection_timeout plus two seconds.
	 */
	public void waitForConnection() {
		long end = System.currentTimeMillis() + conf.tcp_connection_timeout + 2000;
		synchronized (loginLock) {
			long left;
			while (open == false && (left = end - System.currentTimeMillis()) > 0) {
				try {
					loginLock.wait(left);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
