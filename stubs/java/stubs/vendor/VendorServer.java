/*
 * Stand-in for the vendor's web services (not the real ones), on 127.0.0.1 only: the licence check
 * (always refuses with -2), crash reports and feedback (each saved as a file in the data folder),
 * SLS (answers for the id it receives), the driver library packs (zip files from a folder, over HTTPS
 * only, on port 443, with the key and certificate that .ci/tls makes and the JDK trusts), sign-in
 * tokens, and cloud and business printing: the users and access codes it holds (addCloudUser,
 * addBusinessCode; main holds a demo of each) list their printers, each with its owner's login and
 * password; a job uploaded with the printer owner's login and password (HTTP Basic authentication)
 * is saved in the data folder as <service>-job-<n>-<printer id>.ppm, any other upload is refused.
 * Its host names (*.example) are mapped to 127.0.0.1 in /etc/hosts.
 * Run: VendorServer [dataDir] [libpacksDir] [port]  (defaults: vendor-data, libpacks, 80)
 */
package stubs.vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer {

	private static final Pattern SLS_ID = Pattern.compile("<id>([^<]*)</id>");
	/** The key and certificate (for libs-primary.example and libs-mirror.example) that .ci/tls makes. */
	private static final String TLS_KEYSTORE = "/etc/vendor-standin/tls.p12", TLS_PASSWORD = "standin";
	private static final int TLS_PORT = 443;
	private final File data, libpacks;
	private final AtomicInteger count = new AtomicInteger();
	private HttpServer server;
	private HttpsServer tls;
	/** Access and refresh tokens to their user; business codes to their company and to the code each is renewed to. */
	private final Map<String, String> tokens = new ConcurrentHashMap<>(), refresh = new ConcurrentHashMap<>(), codes = new ConcurrentHashMap<>(),
			renewals = new ConcurrentHashMap<>(), listings = new ConcurrentHashMap<>();
	/** Each printer's owner's "login:password". */
	private final Map<String, String> printerOwners = new ConcurrentHashMap<>();

	public VendorServer(File data, File libpacks) {
		this.data = data;
		this.libpacks = libpacks;
	}

	/** Listens on port for HTTP and on 443 for HTTPS. */
	public void start(int port) throws IOException {
		data.mkdirs();
		tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), TLS_PORT), 16);
		try {
			tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		} catch (IOException e) {
			tls.stop(0);
			throw e;
		}
		server.createContext("/", this::handle);
		tls.createContext("/", this::handle);
		server.start();
		tls.start();
	}

	private static SSLContext tlsContext() throws IOException {
		try (InputStream in = new FileInputStream(TLS_KEYSTORE)) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, TLS_PASSWORD.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, TLS_PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public void stop() {
		server.stop(0);
		tls.stop(0);
	}

	public void addCloudUser(String user, String accessToken, String refreshToken, String... printers) {
		tokens.put(accessToken, user);
		refresh.put(refreshToken, user);
		hold(user, printers);
	}

	/** A business access code; when renewed is given, the next listing renews the code to it. */
	public void addBusinessCode(String code, String renewed, String company, String... printers) {
		codes.put(code, company);
		if (renewed != null)
			renewals.put(code, renewed);
		hold(company, printers);
	}

	private void hold(String owner, String[] titles) {
		String login = owner.replaceAll("\\W", ""), password = UUID.randomUUID().toString();
		String ownerXml = "<owner><name>" + owner + "</name><login>" + login + "</login><password>" + password + "</password></owner>";
		StringBuilder x = new StringBuilder(ownerXml);
		for (int i = 0; i < titles.length; i++) {
			String id = login + "-" + i;
			printerOwners.put(id, login + ":" + password);
			x.append("<printer online=\"True\"><public-id>" + id + "</public-id><title>" + titles[i] + "</title><model>" + titles[i]
					+ "</model><location>" + owner + "</location>" + ownerXml + "</printer>");
		}
		listings.put(owner, x.toString());
	}

	private static void listing(HttpExchange ex, String listing, String extra) throws IOException {
		if (listing == null)
			send(ex, 401, "refused\n".getBytes());
		else
			send(ex, 200, ("<printers>" + extra + listing + "</printers>").getBytes(StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] raw = ex.getRequestBody().readAllBytes();
		String body = new String(raw, StandardCharsets.UTF_8);
		Map<String, String> form = parseForm(body);
		String printer = parseForm(String.valueOf(ex.getRequestURI().getRawQuery())).get("printerid");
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
		} else if (path.startsWith("/android/libpacks/") && ex instanceof HttpsExchange && new File(libpacks, new File(path).getName()).isFile()) {
			send(ex, 200, Files.readAllBytes(new File(libpacks, new File(path).getName()).toPath()));
		} else if (path.equals("/oauth2/token")) {
			String user = refresh.get(String.valueOf(form.get("refresh_token"))), token = "access-" + count.incrementAndGet();
			if (user != null)
				tokens.put(token, user);
			send(ex, user == null ? 400 : 200, (user == null ? "{\"error\":\"invalid_grant\"}"
					: "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}").getBytes());
		} else if (path.equals("/cloudprint/search")) {
			String user = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""));
			listing(ex, user == null ? null : listings.get(user), "");
		} else if (path.equals("/business/printers")) {
			String code = String.valueOf(form.get("access_code")), company = codes.get(code), renewed = company == null ? null : renewals.remove(code);
			if (renewed != null)
				codes.put(renewed, codes.remove(code));
			listing(ex, company == null ? null : listings.get(company), renewed == null ? "" : "<access-code>" + renewed + "</access-code>");
		} else if (path.matches("/(cloudprint|business)/submit") && raw.length > 0 && printerOwners.containsKey(printer)) {
			String owner = "Basic " + Base64.getEncoder().encodeToString(printerOwners.get(printer).getBytes(StandardCharsets.UTF_8));
			if (!owner.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				send(ex, 401, "refused\n".getBytes());
				return;
			}
			String name = path.split("/")[1] + "-job-" + count.incrementAndGet() + "-" + printer;
			Files.write(new File(data, name + (body.startsWith("P6") ? ".ppm" : ".prn")).toPath(), raw);
			send(ex, 200, ("OK " + name + "\n").getBytes());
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
		VendorServer server = new VendorServer(new File(args.length > 0 ? args[0] : "vendor-data"), new File(args.length > 1 ? args[1] : "libpacks"));
		server.addCloudUser("demo@vendor.example", "demo-token", "demo-refresh", "Demo Cloud Printer");
		server.addBusinessCode("DEMO-CODE", null, "Demo Company", "Demo Business Printer");
		server.start(args.length > 2 ? Integer.parseInt(args[2]) : 80);
	}

}
