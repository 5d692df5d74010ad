/*
 * Request handling runs in the static synchronized handle, under the class lock that tests also
 * take when they change memory. The memory, changed flags, log and counters are static fields that
 * tests read and set directly.
 */
package selsavan;

/*
 * Stand-in for the welding control: a device, not rebuilt. A plain program that
 * listens on 127.0.0.1, TCP 502 and 503 (Modbus-TCP framing of iPAKcomm) and
 * UDP 30718, and answers every request SelsaVan sends from its own memory and
 * its descriptor file (see ../shared/CONTROL-PROTOCOL.md). One line is printed
 * for each request it handles.
 *
 *   java -cp target/selsavan.jar selsavan.ControlStandIn [descriptor file] [address]
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ControlStandIn {
	static final int CR = 0x0D, DLE = 0x10, FRAGMENT = 240, SECTORS = 8, REGISTERS = 96;

	static String address = "127.0.0.1";
	static String descriptor = "";					// its text, lines ended by CR
	static int[] memory = new int[65536];
	static boolean[] changed = new boolean[65536];
	static List<String> extracts = new ArrayList<String>();
	static List<String> messages = new ArrayList<String>();
	static List<String> log = new ArrayList<String>();
	static int logSeen = 0;
	static boolean fetching = false;
	static int requests = 0, connections = 0, writes = 0, buttons = 0;
	static long started = System.currentTimeMillis();

	// flash memories: A and B for the application, X for the BIOS
	static char active = 'A';
	static List<byte[]> memoryA = new ArrayList<byte[]>(), memoryB = new ArrayList<byte[]>(), memoryX = new ArrayList<byte[]>();
	static char erasing = 'B';
	static int eraseProgress = 0x64;

	static int[] servoOut = new int[REGISTERS], servoSetUp = new int[REGISTERS];
	static int servoMode = 0, servoWrites = 0, servoPolls = 0;

	static byte[] mac = {0x02, 0x00, 0x00, 0x00, 0x00, 0x01};
	static ServerSocket[] servers = new ServerSocket[2];
	static DatagramSocket own;

	public static void main(String[] args) throws IOException {
		String fileName = args.length > 0 ? args[0] : "stubs/descriptor.txt";
		if (args.length > 1) address = args[1];
		loadDescriptor(fileName);
		listen(address);
		// scans are sent to the x.x.x.255 address the program works out from its host address
		byte[] b = InetAddress.getLocalHost().getAddress();
		if (b[0] != 127) b = new byte[] {127, 0, 0, 1};
		b[3] = -1;
		final DatagramSocket scan = new DatagramSocket(new InetSocketAddress(InetAddress.getByAddress(b), 30718));
		udp(scan);
		System.out.println("Control stand-in: " + fileName + " on " + address + ", scans on " + scan.getLocalAddress().getHostAddress());
	}

	static void loadDescriptor(String fileName) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		StringBuilder sb = new StringBuilder();
		String s;
		while ((s = in.readLine()) != null) {
			sb.append(s).append((char) CR);
			String t = s.trim();
			String key = t.toUpperCase();
			if (key.startsWith("<DATA>") && t.indexOf(':') > 0) {
				int a = Integer.parseInt(t.substring(6, t.indexOf(':')).trim(), 16);
				for (String v : t.substring(t.indexOf(':') + 1).split(",")) {
					int x = Integer.parseInt(v.trim());
					memory[a & 0xFFFF] = x & 0xFFFF;
					if (x > 0xFFFF || x < -0x8000) memory[++a & 0xFFFF] = (x >> 16) & 0xFFFF;	// a 2-word value
					a++;
				}
			}
			else if (key.startsWith("<MESS>")) messages.add(t.substring(6));
			else if (key.startsWith("<EXTSTR>")) extracts.add(t.substring(t.indexOf(',') + 1));
		}
		in.close();
		descriptor = sb.toString();
	}

	// TCP servers and the UDP socket at the control's own address
	static synchronized void listen(String ip) throws IOException {
		for (ServerSocket s : servers) if (s != null) s.close();
		if (own != null) own.close();
		address = ip;
		InetAddress a = InetAddress.getByName(ip);
		for (int i = 0; i < 2; i++) {
			final int port = 502 + i;
			final ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(a, port));
			servers[i] = server;
			new Thread() {
				public void run() {
					try {
						while (true) serve(server.accept(), port);
					} catch (IOException e) {}
				}
			}.start();
		}
		own = new DatagramSocket(null);
		own.setReuseAddress(true);
		own.bind(new InetSocketAddress(a, 30718));
		udp(own);
	}

	static void serve(final Socket s, final int port) {
		new Thread() {
			public void run() {
				try {
					connections++;
					DataInputStream in = new DataInputStream(s.getInputStream());
					OutputStream out = s.getOutputStream();
					while (true) {
						byte[] head = new byte[9];
						in.readFully(head);
						byte[] request = new byte[((head[4] & 0xFF) << 8) + (head[5] & 0xFF) - 3];
						in.readFully(request);
						byte[] answer = handle(port, request);
						if (answer == null) {			// refused: a MODBUS exception
							head[7] = (byte) 0xAB;
							answer = new byte[] {3};
						}
						byte[] reply = new byte[9 + answer.length];
						System.arraycopy(head, 0, reply, 0, 9);
						reply[4] = (byte) ((answer.length + 3) >> 8);
						reply[5] = (byte) (answer.length + 3);
						System.arraycopy(answer, 0, reply, 9, answer.length);
						out.write(reply);				// in one write
						out.flush();
					}
				} catch (IOException e) {
					try { s.close(); } catch (IOException x) {}
				}
			}
		}.start();
	}

	static void print(int port, String s) {
		System.out.println(port + " " + s);
	}

	static int word(byte[] r, int i) {
		return (r[i] & 0xFF) + ((r[i + 1] & 0xFF) << 8);
	}

	static void putWord(ByteArrayOutputStream out, int w) {
		out.write(w);
		out.write(w >> 8);
	}

	static void putText(ByteArrayOutputStream out, String s) {
		for (int i = 0; i < s.length(); i++) out.write(s.charAt(i));
		out.write(CR);
	}

	// one request, one answer; null refuses it
	static synchronized byte[] handle(int port, byte[] r) {
		requests++;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = r.length;
		switch (r[0] & 0xFF) {
		case 'P': {
			int frags = (descriptor.length() + FRAGMENT - 1) / FRAGMENT;
			int last = descriptor.length() - (frags - 1) * FRAGMENT;
			int hash = descriptor.hashCode();
			putWord(out, frags);
			putWord(out, FRAGMENT);
			putWord(out, last);
			putWord(out, hash);
			putWord(out, hash >>> 16);
			print(port, "P " + new String(r, 1, n - 1) + ": " + frags + " fragments, hash " + Integer.toHexString(hash));
			break;
		}
		case 'Q': {
			int f = word(r, 1);
			int start = f * FRAGMENT;
			if (start >= descriptor.length()) return null;
			putTextRaw(out, descriptor.substring(start, Math.min(start + FRAGMENT, descriptor.length())));
			print(port, "Q fragment " + f);
			break;
		}
		case 'R': {
			int a = word(r, 1), count = word(r, 3);
			for (int i = 0; i < count; i++) putWord(out, memory[(a + i) & 0xFFFF]);
			print(port, "R " + Integer.toHexString(a) + " x" + count);
			break;
		}
		case 'X': {
			String s = readBlocks(r, 3);
			writes++;
			log.add(time() + ",write," + s);
			out.write(CR);
			print(port, "X" + s);
			break;
		}
		case 'U':
			if (n > 1 && r[1] == 0) {
				out.write(1);					// one live fragment
				print(port, "U 0: 1 fragment");
			} else {
				changedBlocks(out);
				print(port, "U " + r[1] + ": " + out.size() + " bytes");
			}
			break;
		case 'W': {
			int code = port == 503 ? word(r, 1) : (r[1] & 0xFF);
			int prog = port == 503 ? word(r, 3) : (r[2] & 0xFF);
			buttons++;
			log.add(time() + ",button," + code + " programme " + prog);
			changedBlocks(out);
			print(port, "W button " + code + " programme " + prog);
			break;
		}
		case 'S':
			for (String s : extracts) putText(out, s);
			if (extracts.isEmpty()) out.write(CR);
			print(port, "S " + extracts.size() + " strings");
			break;
		case 'V':
			if (n == 2) {
				putText(out, "Date Time,Event,Detail");
				print(port, "V log header");
			} else if (r[1] == 0) {
				putWord(out, log.size());
				for (; logSeen < log.size(); logSeen++) putText(out, log.get(logSeen));
			} else if (r[1] == 1) {
				int count = Math.min(word(r, 2), log.size());
				if (fetching || count == 0) {
					out.write(CR);				// the fetch ends
					fetching = false;
				} else {
					for (int i = log.size() - count; i < log.size(); i++) putText(out, log.get(i));
					fetching = true;
					print(port, "V get " + count + " records");
				}
			} else {
				log.clear();
				logSeen = 0;
				out.write(CR);
				print(port, "V clear history");
			}
			break;
		case 'Y':
			putWord(out, FRAGMENT);
			print(port, "Y buffer size " + FRAGMENT);
			break;
		case 0xFF:
			java.util.Arrays.fill(changed, false);
			fetching = false;
			eraseProgress = 0x64;
			out.write(CR);
			print(port, "FF restart");
			break;
		case 0x97: {
			String[] names = debugNames();
			for (int i = 0; i < names[r[1]].length(); i++) out.write(names[r[1]].charAt(i));
			out.write(0);
			print(port, "97 name " + r[1]);
			break;
		}
		case 0x98: {
			int v = debugValues()[r[1]];
			putWord(out, v);
			putWord(out, v >>> 16);
			print(port, "98 value " + r[1] + " = " + v);
			break;
		}
		case 0x9A:
			for (int i = 0; i < 32; i++) out.write(memory[i >> 1] >> ((i & 1) * 8));
			print(port, "9A debug bytes");
			break;
		case 'N':
			return servo(port, r, out);
		case 'O':
			return port == 502 ? flash502(r, out) : flash503(r, out);
		default:
			print(port, "refused " + Integer.toHexString(r[0] & 0xFF));
			return null;
		}
		return out.toByteArray();
	}

	static void putTextRaw(ByteArrayOutputStream out, String s) {
		for (int i = 0; i < s.length(); i++) out.write(s.charAt(i));
	}

	static String time() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
	}

	// X: address/data blocks with DLE escapes, each ended by CR
	static String readBlocks(byte[] r, int i) {
		StringBuilder sb = new StringBuilder();
		int[] p = {i};
		while (p[0] < r.length) {
			int a = unescape(r, p) + (unescape(r, p) << 8);
			sb.append(" ").append(Integer.toHexString(a)).append(":");
			while (p[0] < r.length && (r[p[0]] & 0xFF) != CR) {
				int w = unescape(r, p) + (unescape(r, p) << 8);
				memory[a & 0xFFFF] = w;
				changed[a & 0xFFFF] = true;
				sb.append(" ").append(w);
				a++;
			}
			p[0]++;
		}
		return sb.toString();
	}

	static int unescape(byte[] r, int[] p) {
		if ((r[p[0]] & 0xFF) == DLE) p[0]++;
		return p[0] < r.length ? r[p[0]++] & 0xFF : 0;
	}

	static void escaped(ByteArrayOutputStream out, int b) {
		b &= 0xFF;
		if (b == CR || b == DLE) out.write(DLE);
		out.write(b);
	}

	// U and W: the words changed since the last poll, as blocks; 0D 0D when none
	static void changedBlocks(ByteArrayOutputStream out) {
		for (int a = 0; a < 65536 && out.size() < 700; a++) {
			if (!changed[a]) continue;
			escaped(out, a);
			escaped(out, a >> 8);
			for (int k = 0; a < 65536 && changed[a] && k < 64; a++, k++) {
				escaped(out, memory[a]);
				escaped(out, memory[a] >> 8);
				changed[a] = false;
			}
			out.write(CR);
		}
		if (out.size() == 0) {
			out.write(CR);
			out.write(CR);
		}
	}

	static String[] debugNames() {
		return new String[] {"requests", "connections", "writes", "buttons", "log_records",
				"uptime_s", "active_memory", "flash_records", "servo_mode", "servo_writes"};
	}

	static int[] debugValues() {
		return new int[] {requests, connections, writes, buttons, log.size(),
				(int) ((System.currentTimeMillis() - started) / 1000), active,
				flash(active).size(), servoMode, servoWrites};
	}

	static byte[] servo(int port, byte[] r, ByteArrayOutputStream out) {
		switch (r[1]) {
		case 'C':
			out.write(servoMode);
			putWord(out, REGISTERS);
			putWord(out, REGISTERS);
			putWord(out, FRAGMENT);
			break;
		case 'I':						// the servo's inputs follow the outputs it is given
		case 'O': {
			int start = word(r, 2), count = word(r, 4);
			for (int i = start; i < start + count; i++) putWord(out, i < REGISTERS ? servoOut[i] : 0);
			servoPolls++;
			break;
		}
		case 'W': {
			int reg = word(r, 2);
			if (reg >= REGISTERS) return null;
			servoOut[reg] = word(r, 6);
			servoWrites++;
			out.write(CR);
			break;
		}
		case 'M':
			servoMode = r[2];
			if ((r[3] & 1) != 0) {
				servoWrites = 0;
				servoPolls = 0;
			}
			out.write(CR);
			break;
		case 'S':
			putText(out, "Mode: " + (servoMode == 0 ? "touchdown" : "pinch"));
			putText(out, "Output writes: " + servoWrites);
			putText(out, "Register polls: " + servoPolls);
			break;
		case 'G':
			for (int v : servoSetUp) putWord(out, v);
			break;
		case 'P':
			for (int i = 0; i < REGISTERS && 2 + 2 * i + 1 < r.length; i++) servoSetUp[i] = word(r, 2 + 2 * i);
			out.write(CR);
			break;
		case 'E': {
			int k = r[2] & 0xFF;
			for (int i = 8 * k; i < 8 * k + 8; i++) putText(out, i < messages.size() ? messages.get(i) : "");
			break;
		}
		default:
			print(port, "refused N " + (char) r[1]);
			return null;
		}
		print(port, "N " + (char) r[1] + (r[1] == 'W' ? " register " + word(r, 2) + " = " + word(r, 6) : "")
				+ (r[1] == 'M' ? " mode " + r[2] + " flags " + r[3] : ""));
		return out.toByteArray();
	}

	static List<byte[]> flash(char m) {
		return m == 'A' ? memoryA : m == 'B' ? memoryB : memoryX;
	}

	static String status() {
		return "Active memory " + active + (char) CR + "Memory A: " + memoryA.size() + " records" + (char) CR
				+ "Memory B: " + memoryB.size() + " records" + (char) CR + "BIOS: " + memoryX.size() + " records";
	}

	// port 502: Motorola S-records, memories A and B
	static byte[] flash502(byte[] r, ByteArrayOutputStream out) {
		char inactive = active == 'A' ? 'B' : 'A';
		switch (r[1]) {
		case 'O': out.write('R'); break;
		case 'I': out.write(inactive); break;
		case 'S': putText(out, status()); break;
		case 'E':
			if (r[2] == '?') out.write(SECTORS);
			else {
				if (r[2] == SECTORS) flash(inactive).clear();
				out.write(CR);
			}
			break;
		case 'W':
			// type, count, count bytes (address, data, checksum); then 0
			for (int i = 2; i < r.length - 1; ) {
				int count = i + 1 < r.length ? r[i + 1] & 0xFF : 0;
				if (count < 3 || i + 2 + count > r.length - 1) return reject(502, "record byte count");
				int sum = 0;
				for (int j = i + 1; j < i + 2 + count; j++) sum += r[j] & 0xFF;
				if ((sum & 0xFF) != 0xFF) return reject(502, "record checksum");
				flash(inactive).add(java.util.Arrays.copyOfRange(r, i, i + 2 + count));
				i += 2 + count;
			}
			out.write(CR);
			break;
		case 'M':
			active = inactive;
			out.write(active);
			break;
		case 'C': out.write(CR); break;
		default: return null;
		}
		print(502, "O " + (char) r[1] + (r.length > 2 ? " " + r[2] : "") + ", memory " + inactive + ": " + flash(inactive).size() + " records");
		return out.toByteArray();
	}

	static byte[] reject(int port, String s) {
		print(port, "O W rejected: " + s);
		return null;
	}

	// port 503: Intel hex records, memories A, B and X (BIOS)
	static byte[] flash503(byte[] r, ByteArrayOutputStream out) {
		switch (r[1]) {
		case 'O':
			putText(out, "E7kV");
			putText(out, "E7kBIOS");
			break;
		case 'S': putText(out, status()); break;
		case 'E':
			erasing = (char) r[2];
			eraseProgress = 0;
			out.write(CR);
			break;
		case 'P':
			eraseProgress = Math.min(eraseProgress + 0x20, 0x64);
			if (eraseProgress == 0x64) flash(erasing).clear();
			putTextRaw(out, String.format("%%%04X,%04X", eraseProgress, 0x64));
			break;
		case 'W':
			// length, address (2), type, data; then 0
			for (int i = 2; i < r.length - 1; ) {
				int length = r[i] & 0xFF;
				if (i + 4 + length > r.length - 1) {
					putText(out, "Bad record length at byte " + i);
					print(503, "O W rejected: record length");
					return out.toByteArray();
				}
				flash(erasing).add(java.util.Arrays.copyOfRange(r, i, i + 4 + length));
				i += 4 + length;
			}
			out.write(CR);
			break;
		case 'M':
			if (r[2] != 'X') active = (char) r[2];
			out.write(CR);
			break;
		default: return null;
		}
		print(503, "O " + (char) r[1] + (r.length > 2 ? " " + (char) r[2] : "") + ", memory " + erasing + ": " + flash(erasing).size() + " records");
		return out.toByteArray();
	}

	static void udp(final DatagramSocket socket) {
		new Thread() {
			public void run() {
				byte[] b = new byte[256];
				while (!socket.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(b, b.length);
						socket.receive(p);
						int n = p.getLength();
						if (n >= 4 && b[3] == (byte) 0xF6) {
							byte[] reply = new byte[30];
							reply[3] = (byte) 0xF7;
							reply[8] = 'X';
							reply[9] = '5';
							System.arraycopy(mac, 0, reply, 24, 6);
							own.send(new DatagramPacket(reply, 30, p.getSocketAddress()));
							print(30718, "query from " + p.getAddress().getHostAddress());
						} else if (n >= 20 && b[3] == (byte) 0xFC && new String(b, 4, 8).equals("IP-SETUP")
								&& b[14] == mac[4] && b[15] == mac[5]) {
							String ip = (b[16] & 0xFF) + "." + (b[17] & 0xFF) + "." + (b[18] & 0xFF) + "." + (b[19] & 0xFF);
							print(30718, "IP-SETUP " + ip);
							if ((b[16] & 0xFF) == 127) listen(ip);
						}
					} catch (IOException e) {}
				}
			}
		}.start();
	}
}
