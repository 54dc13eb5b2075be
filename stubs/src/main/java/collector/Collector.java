// Stands in for the collector server, which can't be had: it takes the agents' sessions, prints
// every pack they send and sends them the requests typed on its console.
package collector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.step.Step;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.StringEnumer;

/**
 * java collector.Collector [port] [pcode]. Frames both ways are [byte flag][int length][payload]:
 * flag -1 login (agent: pcode, oid, oname, cypher_level; answer: pcode, key of cypher_level/8 bytes),
 * -2 the agent's clock, otherwise a pack whose secure mask (flag & 3) is 0 plain, 1 XOR with the key,
 * 2 AES/ECB with the key (first 32 bytes at most). Requests go out as plain ParamPacks with "cmd".
 */
public class Collector {

	// A command, then its arguments; '#' marks a number.
	static final String[][] COMMANDS = { { "config" }, { "config-text" }, { "config-save", "text" }, { "active" },
			{ "stack", "#thread", "#txid" }, { "dumps" }, { "dump", "file" }, { "ds", "context", "name", "key" },
			{ "mstat", "#start", "#max", "filter" }, { "blocking", "filter" } };

	static final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	static final AtomicInteger ids = new AtomicInteger();
	static final SecureRandom random = new SecureRandom();
	static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	static long pcode = 1;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("collector.port", 6600);
		if (args.length > 1)
			pcode = Long.parseLong(args[1]);
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		print("listening on " + server.getLocalSocketAddress() + ", pcode " + pcode + "; type help for the requests");
		new Thread() {
			public void run() {
				while (true) {
					try {
						new Session(server.accept()).start();
					} catch (IOException e) {
						print("accept: " + e);
					}
				}
			}
		}.start();

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			String[] w = line.trim().split("\\s+");
			if (w[0].length() == 0)
				continue;
			try {
				request(w);
			} catch (Exception e) {
				print(e.toString());
			}
		}
	}

	static void request(String[] w) throws IOException {
		for (String[] c : COMMANDS) {
			if (c[0].equals(w[0]) == false)
				continue;
			ParamPack p = new ParamPack();
			p.id = ids.incrementAndGet();
			p.time = System.currentTimeMillis();
			p.put("cmd", c[0]);
			for (int i = 1; i < c.length && i < w.length; i++) {
				if (c[i].startsWith("#"))
					p.put(c[i].substring(1), Long.parseLong(w[i]));
				else if (c[i].equals("text"))
					p.put("text", new String(Files.readAllBytes(Paths.get(w[i]))));
				else
					p.put(c[i], w[i]);
			}
			if (sessions.isEmpty())
				print("no agent connected");
			for (Session s : sessions)
				s.send((byte) 0, DataOutputX.toBytes(p));
			return;
		}
		StringBuilder sb = new StringBuilder("requests:");
		for (String[] c : COMMANDS) {
			sb.append("\n  ").append(c[0]);
			for (int i = 1; i < c.length; i++)
				sb.append(c[i].equals("text") ? " <file with the new text>" : " [" + c[i].replace("#", "") + "]");
		}
		print(sb.toString());
	}

	static synchronized void print(String s) {
		System.out.println(timeFormat.format(new Date()) + " " + s);
	}

	/**
	 * A map of equally long lists (the usual shape of an answer) as a table, other maps one key a
	 * line.
	 */
	static String format(Value v) {
		if (v == null)
			return "(none)";
		if (v instanceof MapValue == false)
			return v.toString();
		MapValue m = (MapValue) v;
		StringBuilder head = new StringBuilder(), body = new StringBuilder();
		int rows = -1;
		for (StringEnumer en = m.keys(); en.hasMoreElements();) {
			String k = en.nextString();
			Value x = m.get(k);
			int n = x instanceof ListValue ? ((ListValue) x).size() : -2;
			rows = rows == -1 || rows == n ? n : -2;
			head.append(k).append('\t');
			body.append("\n  ").append(k).append(" = ").append(x);
		}
		if (rows < 0)
			return body.toString();
		for (int i = 0; i < rows; i++) {
			head.append("\n  ");
			for (StringEnumer en = m.keys(); en.hasMoreElements();)
				head.append(((ListValue) m.get(en.nextString())).get(i)).append('\t');
		}
		return "\n  " + head;
	}

	static class Session extends Thread {
		final Socket socket;
		DataOutputStream out;
		String oname = "?";
		int level;
		byte[] key;

		Session(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				while (true) {
					byte flag = in.readByte();
					byte[] b = new byte[in.readInt()];
					in.readFully(b);
					if (flag == -1)
						login(new DataInputX(b));
					else if (flag == -2)
						print(oname + " clock " + new Date(new DataInputX(b).readLong()));
					else
						pack(flag, b);
				}
			} catch (EOFException e) {
				print(oname + " closed the session");
			} catch (Exception e) {
				print(oname + " session ended: " + e);
			} finally {
				sessions.remove(this);
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		void login(DataInputX in) throws IOException {
			long agentPcode = in.readLong();
			int oid = in.readInt();
			oname = in.readText();
			level = in.readInt();
			key = new byte[level / 8];
			random.nextBytes(key);
			send((byte) -1, new DataOutputX().writeLong(pcode).writeBlob(key).toByteArray());
			sessions.add(this);
			print("login " + oname + " oid=" + oid + " pcode=" + agentPcode + " cypher_level=" + level + " -> pcode " + pcode);
		}

		void pack(byte flag, byte[] b) throws Exception {
			// With cypher_level 0 the agent sends every pack plain.
			if (level > 0 && (flag & 3) == 1) {
				for (int i = 0; i < b.length; i++)
					b[i] ^= key[i % key.length];
			} else if (level > 0 && (flag & 3) == 2) {
				Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
				aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, Math.min(key.length, 32), "AES"));
				b = aes.doFinal(b);
			}
			Pack p = new DataInputX(b).readPack();
			String type = p.getClass().getSimpleName();
			if (p instanceof ParamPack && ((ParamPack) p).get("cmd") != null) {
				ParamPack a = (ParamPack) p;
				Value error = a.get("error");
				print(oname + " answer #" + a.id + " " + a.getText("cmd") + ": "
						+ (error != null ? error : format(a.get("result"))));
				return;
			}
			print(oname + " " + type + " " + p);
			if (p instanceof ProfilePack && ((ProfilePack) p).steps != null) {
				for (Step s : Step.toObjects(((ProfilePack) p).steps))
					print("    " + s);
			}
		}

		synchronized void send(byte flag, byte[] b) throws IOException {
			out.writeByte(flag);
			out.writeInt(b.length);
			out.write(b);
			out.flush();
		}
	}
}
