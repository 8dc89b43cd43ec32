/*
 * Stands in for the app's content server and log server (sms-service.example, www.api.example,
 * www.smsapp.example and www.logserver.example, which stubs/hosts maps to 127.0.0.1): an HTTP
 * server on 127.0.0.1:80 answering the GET paths that SmsRecommendServiceImpl, IndexActivity1 and
 * PostBackLogServiceImpl call, every reply computed from holiday.tsv beside this file and the
 * request. Each logging call's fourteen values are kept in `logs`, in the URL's order, and the
 * path of every request in `requests`.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class ContentServer {

	public static final Path DATA = Paths.get(System.getProperty("basedir", "."), "stubs/host/server/holiday.tsv");
	private static final String ROOT = "/jieriduanxin_rest/rest/jieriduanxin/";
	private static final String[] LOG_NAMES = { "ip", "adid", "auid", "asid", "aop", "asv", "asm", "af", "abt", "bn",
			"bid", "pn", "pid", "mv" };

	/** The fourteen values of each logging call, by name, in arrival order. */
	public static final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** The path of every request, in arrival order. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private static HttpServer http;

	public static synchronized void start() throws IOException {
		if (http != null) {
			return;
		}
		logs.clear();
		requests.clear();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", ContentServer::handle);
		http.start();
	}

	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		Object reply = null;
		try {
			String path = ex.getRequestURI().getRawPath();
			requests.add(path);
			if ("GET".equals(ex.getRequestMethod()) && path.startsWith(ROOT) && path.endsWith(".json")) {
				String[] p = path.substring(ROOT.length(), path.length() - ".json".length()).split("/", -1);
				for (int i = 0; i < p.length; i++) {
					p[i] = URLDecoder.decode(p[i].replace("+", "%2B"), "UTF-8");
				}
				reply = answer(p);
			}
		} catch (RuntimeException e) {
			reply = null;
		}
		byte[] body = new ObjectMapper().writeValueAsBytes(reply == null ? new LinkedHashMap<String, Object>() : reply);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The reply to one path (split after the common root), or null for a path it does not serve. */
	private static Object answer(String[] p) throws IOException {
		String call = p[0] + "/" + p[1];
		if (call.equals("categoryRest/queryInPage") && p.length == 4) {
			List<Map<String, Object>> category = new ArrayList<Map<String, Object>>();
			for (String[] r : page(records("column"), Integer.parseInt(p[2]), Integer.parseInt(p[3]))) {
				Map<String, Object> c = new LinkedHashMap<String, Object>();
				c.put("id", Integer.parseInt(r[1]));
				c.put("name", r[2]);
				c.put("describe", r[3]);
				c.put("start", r[4]);
				c.put("end", r[5]);
				c.put("is_hot", Boolean.parseBoolean(r[6]));
				c.put("is_holiday", Boolean.parseBoolean(r[7]));
				c.put("is_new", Boolean.parseBoolean(r[8]));
				c.put("hot", Integer.parseInt(r[9]));
				category.add(c);
			}
			return nest("result", nest("categories", nest("category", category)));
		}
		if (call.equals("messageRest/queryByCid") && p.length == 5) {
			List<String[]> all = new ArrayList<String[]>();
			for (String[] r : records("message")) {
				if (r[2].equals(p[2])) {
					all.add(r);
				}
			}
			List<Object> message = new ArrayList<Object>();
			for (String[] r : page(all, Integer.parseInt(p[3]), Integer.parseInt(p[4]))) {
				message.add(message(r));
			}
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("count", all.size());
			result.put("page", Integer.parseInt(p[3]));
			// Past the last page the list is empty, written as the old server's JSON (JAXB's mapped
			// notation) writes an empty element: "messages":"".
			result.put("messages", message.isEmpty() ? "" : nest("message", message));
			return nest("result", result);
		}
		if (call.equals("messageRest/queryById") && p.length == 3) {
			for (String[] r : records("message")) {
				if (r[1].equals(p[2])) {
					return nest("message", message(r));
				}
			}
			return null;
		}
		if (call.equals("keyvalue/queryByKey") && p.length == 3) {
			for (String[] r : records("keyvalue")) {
				if (r[1].equals(p[2])) {
					return nest("result", nest("keyvalue", nest("value", r[2])));
				}
			}
			return null;
		}
		if (call.equals("logging/log") && p.length == 2 + LOG_NAMES.length) {
			Map<String, String> log = new LinkedHashMap<String, String>();
			for (int i = 0; i < LOG_NAMES.length; i++) {
				log.put(LOG_NAMES[i], p[2 + i]);
			}
			logs.add(log);
			return nest("result", "ok");
		}
		return null;
	}

	private static Map<String, Object> message(String[] r) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", Integer.parseInt(r[1]));
		m.put("content", r[4]);
		m.put("hot", Integer.parseInt(r[3]));
		m.put("cid", Integer.parseInt(r[2]));
		return m;
	}

	/** Page `page` (from 1) of `size` rows; empty past the end. */
	private static List<String[]> page(List<String[]> rows, int page, int size) {
		int from = Math.max(0, (page - 1) * size);
		return rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size()));
	}

	private static List<String[]> records(String kind) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(DATA, StandardCharsets.UTF_8)) {
			if (line.startsWith(kind + "\t")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	private static Map<String, Object> nest(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		return m;
	}
}
