/*
 * Stand-in for the vendor's web services (not the real ones), on 127.0.0.1 only: the licence check
 * (always refuses with -2), crash reports and feedback (each saved as a file in the data folder),
 * SLS (answers for the id it receives) and the driver library packs (zip files from a folder).
 * Its host names (*.example) are mapped to 127.0.0.1 in /etc/hosts.
 * Run: VendorServer [dataDir] [libpacksDir] [port]  (defaults: vendor-data, libpacks, 80)
 */
package stubs.vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorServer {

	private static final Pattern SLS_ID = Pattern.compile("<id>([^<]*)</id>");
	private final File data, libpacks;
	private final AtomicInteger count = new AtomicInteger();
	private HttpServer server;

	public VendorServer(File data, File libpacks) {
		this.data = data;
		this.libpacks = libpacks;
	}

	public void start(int port) throws IOException {
		data.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = parseForm(body);
		if (path.endsWith("/CheckPrintLicense.php")) {
			send(ex, 200, "-2\n".getBytes());
		} else if (path.endsWith("/report.ashx") || path.endsWith("/ScanProblem.php")) {
			boolean report = path.endsWith(".ashx");
			if (form.isEmpty() || report && !form.containsKey("data")) {
				send(ex, 400, "empty\n".getBytes());
				return;
			}
			String text = report ? form.get("data") : form.toString();
			Files.writeString(new File(data, (report ? "report-" : "feedback-") + count.incrementAndGet() + ".txt").toPath(), text);
			send(ex, 200, ("OK " + form.keySet() + "\n").getBytes());
		} else if (path.endsWith("/CheckSls.php")) {
			Matcher m = SLS_ID.matcher(body);
			String id = m.find() ? m.group(1).trim() : "";
			send(ex, 200, (id.isEmpty() ? "<response><error>no id</error></response>"
					: "<response><pages_available>50</pages_available><welcome_text>Welcome, " + id + "</welcome_text></response>").getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/android/libpacks/") && new File(libpacks, new File(path).getName()).isFile()) {
			send(ex, 200, Files.readAllBytes(new File(libpacks, new File(path).getName()).toPath()));
		} else {
			send(ex, 404, "not found\n".getBytes());
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void send(HttpExchange ex, int code, byte[] answer) throws IOException {
		ex.sendResponseHeaders(code, answer.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(answer);
		}
	}

	public static void main(String[] args) throws IOException {
		new VendorServer(new File(args.length > 0 ? args[0] : "vendor-data"), new File(args.length > 1 ? args[1] : "libpacks"))
				.start(args.length > 2 ? Integer.parseInt(args[2]) : 80);
	}

}
