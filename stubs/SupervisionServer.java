package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the HTTP supervision service of the access-control system: the doors and
 * variables that SupervisionListActivity lists, polls and commands. It keeps their state and
 * applies the commands it receives; every answer is built from that state.
 *
 * Doors and variables come from the class path resource /supervision.properties (format in that
 * file) or from the Properties given. Start it on loopback and point the app at it:
 *
 *	SupervisionServer server = new SupervisionServer(0, false);	// 0: any free port
 *	server.start();
 *	BeeLockManager.supervisionUrl = "http://127.0.0.1:" + server.port();
 *	...
 *	server.stop();
 *
 * Current API (legacy false), JSON bodies:
 *	GET /ws/list			{"doors":[{"id","name","type"}..],"variables":[{"id","name","type"}..]}
 *	GET /ws/status?d=1&d=2&v=10	{"doors":[{"id","name","state"}..],"variables":[{"id","name","state","value"}..]}
 *	PUT /ws/doors/{id}/cmd		{"cmd":"FreeAccess"|"Unlock"|"Relock"}
 *	PUT /ws/vars/{id}		{"cmd":"set", "value":<number>}
 * Legacy API (legacy true): /ws/... answers 404 (so the app falls back), and the same data is at
 *	GET /list, GET /status?doors=1,2&variables=10, POST /dinaccess "id=Command", POST /dintalk "id=value".
 * Each mode answers 404 to the other mode's paths.
 * Commands answer 200, an unknown id 404, an item without the command bit 403, a bad body 400, a
 * missing or wrong Authorization header (when auth is set) 401.
 */
public class SupervisionServer {

	static class Item {
		int type, state;
		String value, name;
	}

	private static final Pattern DOOR_CMD = Pattern.compile("/doors/(\\d+)/cmd");
	private static final Pattern VAR_SET = Pattern.compile("/vars/(\\d+)");

	private final HttpServer server;
	private final boolean legacy;
	private final String auth;
	private final Map<Integer, Item> doors = new TreeMap<>();
	private final Map<Integer, Item> vars = new TreeMap<>();
	private String lastCommand;
	private String lastAuthorization;

	public SupervisionServer(int port, boolean legacy) throws IOException {
		this(port, legacy, load());
	}

	public SupervisionServer(int port, boolean legacy, Properties description) throws IOException {
		this.legacy = legacy;
		auth = description.getProperty("auth", "").trim();
		for (String key : description.stringPropertyNames()) {
			boolean isVar = key.startsWith("var.");
			if (!isVar && !key.startsWith("door."))
				continue;
			String[] f = description.getProperty(key).split(",", isVar ? 4 : 3);
			Item item = new Item();
			item.type = Integer.decode(f[0].trim());
			item.state = Integer.decode(f[1].trim());
			item.name = f[f.length - 1].trim();
			if (isVar) {
				item.value = normalise(item.type, f[2].trim());
				vars.put(Integer.valueOf(key.substring(4)), item);
			} else doors.put(Integer.valueOf(key.substring(5)), item);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	private static Properties load() throws IOException {
		Properties p = new Properties();
		try (InputStream in = SupervisionServer.class.getResourceAsStream("/supervision.properties")) {
			if (in == null)
				throw new IOException("supervision.properties not on the class path");
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return p;
	}

	public void start() { server.start(); }

	public void stop() { server.stop(0); }

	public int port() { return server.getAddress().getPort(); }

	public synchronized int doorState(int id) { return doors.get(id).state; }

	public synchronized void setDoorState(int id, int state) { doors.get(id).state = state; }

	/** The value as the status answer gives it: "true"/"false", or a number. */
	public synchronized String varValue(int id) { return vars.get(id).value; }

	public synchronized void setVarValue(int id, String value) { vars.get(id).value = normalise(vars.get(id).type, value); }

	/** "METHOD path body" of the last command request (PUT or POST), null before any. */
	public synchronized String lastCommand() { return lastCommand; }

	/** The Authorization header of the last request, null when it had none. */
	public synchronized String lastAuthorization() { return lastAuthorization; }

	/** Booleans for kinds 1, 6, 8, 9; decimals for 3 and 12 to 16; whole numbers otherwise. */
	private static String normalise(int type, String text) {
		switch (type & 0x1F) {
			case 1: case 6: case 8: case 9:
				if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))
					return text.toLowerCase();
				return Boolean.toString(Double.parseDouble(text) != 0);
			case 3: case 12: case 13: case 14: case 15: case 16:
				return Double.toString(Double.parseDouble(text));
			default:
				return Long.toString(Math.round(Double.parseDouble(text)));
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		int code = 404;
		String answer = null;
		synchronized (this) {
			lastAuthorization = ex.getRequestHeaders().getFirst("Authorization");
			// Each mode serves its own paths only; the current API lives under /ws.
			boolean ws = path.startsWith("/ws/");
			String p = ws == legacy ? "" : ws ? path.substring(3) : path;
			if (!method.equals("GET"))
				lastCommand = method + " " + path + " " + body;
			Matcher door = DOOR_CMD.matcher(p), var = VAR_SET.matcher(p);
			try {
				if (!auth.isEmpty() && !auth.equals(lastAuthorization))
					code = 401;
				else if (method.equals("GET") && p.equals("/list")) {
					answer = list();
					code = 200;
				} else if (method.equals("GET") && p.equals("/status")) {
					answer = status(ex.getRequestURI().getRawQuery());
					code = 200;
				} else if (legacy && method.equals("POST") && (p.equals("/dinaccess") || p.equals("/dintalk"))) {
					int eq = body.indexOf('=');
					int id = Integer.parseInt(body.substring(0, eq).trim());
					code = p.equals("/dinaccess") ? doorCommand(id, body.substring(eq + 1).trim()) : setVariable(id, body.substring(eq + 1).trim());
				} else if (!legacy && method.equals("PUT") && door.matches()) {
					code = doorCommand(Integer.parseInt(door.group(1)), field(body, "cmd"));
				} else if (!legacy && method.equals("PUT") && var.matches()) {
					code = "set".equals(field(body, "cmd")) ? setVariable(Integer.parseInt(var.group(1)), field(body, "value")) : 400;
				}
			} catch (RuntimeException e) {
				code = 400;
			}
		}
		byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.US_ASCII);
		if (answer != null)
			ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** FreeAccess opens one cycle (4, access allowed), Unlock leaves it open (7), Relock locks (2). */
	private int doorCommand(int id, String cmd) {
		Item d = doors.get(id);
		if (d == null)
			return 404;
		if ((d.type & 0x80) == 0)
			return 403;
		int st = "FreeAccess".equals(cmd) ? 4 : "Unlock".equals(cmd) ? 7 : "Relock".equals(cmd) ? 2 : 0;
		if (st == 0)
			return 400;
		d.state = (d.state & ~0xF) | st;
		return 200;
	}

	private int setVariable(int id, String value) {
		Item v = vars.get(id);
		if (v == null)
			return 404;
		if ((v.type & 0x8000) == 0)
			return 403;
		v.value = normalise(v.type, value);
		return 200;
	}

	/** The value of "name" in a flat JSON object: a quoted string without escapes, or a bare literal. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"([^\"]*)\"|([^,}\\s]+))").matcher(json);
		if (!m.find())
			return null;
		return m.group(1) != null ? m.group(1) : m.group(2);
	}

	/** Opens the next object of an array: {"id":..,"name":.. */
	private static StringBuilder next(StringBuilder sb, int id, Item it) {
		if (sb.charAt(sb.length() - 1) != '[')
			sb.append(',');
		return sb.append("{\"id\":").append(id).append(",\"name\":").append(quote(it.name));
	}

	private String list() {
		StringBuilder sb = new StringBuilder("{\"doors\":[");
		for (Map.Entry<Integer, Item> e : doors.entrySet())
			next(sb, e.getKey(), e.getValue()).append(",\"type\":").append(e.getValue().type).append('}');
		sb.append("],\"variables\":[");
		for (Map.Entry<Integer, Item> e : vars.entrySet())
			next(sb, e.getKey(), e.getValue()).append(",\"type\":").append(e.getValue().type).append('}');
		return sb.append("]}").toString();
	}

	/** Answers for the ids asked (unknown ones left out): d and v, or legacy doors and variables lists. */
	private String status(String query) {
		List<Integer> d = new ArrayList<>(), v = new ArrayList<>();
		String dk = legacy ? "doors" : "d", vk = legacy ? "variables" : "v";
		for (String kv : query == null ? new String[0] : query.split("&")) {
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq);
			List<Integer> to = k.equals(dk) ? d : k.equals(vk) ? v : null;
			if (to != null)
				for (String id : kv.substring(eq + 1).split(","))
					to.add(Integer.valueOf(id.trim()));
		}
		StringBuilder sb = new StringBuilder("{\"doors\":[");
		for (int id : d)
			if (doors.containsKey(id))
				next(sb, id, doors.get(id)).append(",\"state\":").append(doors.get(id).state).append('}');
		sb.append("],\"variables\":[");
		for (int id : v)
			if (vars.containsKey(id))
				next(sb, id, vars.get(id)).append(",\"state\":").append(vars.get(id).state)
					.append(",\"value\":").append(vars.get(id).value).append('}');
		return sb.append("]}").toString();
	}

	/** A JSON string, all ASCII: the app decodes answers as ISO-8859-1, so other chars go as JSON escapes. */
	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7E)
				sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}
}
