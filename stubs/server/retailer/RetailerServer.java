/*
 * Small working stand-in for the retailer's servers, which can't be had here. One HTTP server
 * answers for the app's four base URLs (API /services/, app CMS /appcms/, app site /app/ and
 * site /site/). It keeps what it is sent and answers from what it holds; files come from a data
 * folder (backgrounds/, app/, site/, update.properties, drs/). Only the JDK and Gson are used.
 */

package retailer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Serves the app's four base URLs from one HTTP server bound to the loopback address, whose handle
 * method routes each request by path prefix. API paths under application/ and drs/ go to a login
 * flow: a nonce is issued for an API key and removed on its first use by a signed JSON claim,
 * which then yields an access token that report posts need until logout. Other paths need Basic
 * credentials when a username was given (except the site path), then go to JSON endpoints,
 * background images, the encrypted update check, multipart upload or files under the data folder.
 * Everything received stays in concurrent in-memory collections that the accessors expose.
 * Argument and state exceptions answer 400, other failures 500, and each exchange is closed
 * afterwards.
 */
public class RetailerServer {

	public static final String API = "/services/";
	public static final String APPCMS = "/appcms/";
	public static final String APP = "/app/";
	public static final String SITE = "/site/";
	/** System properties naming the four base URLs, in the order API, app CMS, app, site. */
	public static final String[] URL_PROPERTIES = { "penny.api.url", "penny.appcms.url", "penny.app.url", "penny.site.url" };

	private static final List<String> DRS_KINDS = Arrays.asList("register", "report/action", "report/close", "report/startup", "report/exception");

	private final HttpServer _server;
	private final ExecutorService _executor = Executors.newCachedThreadPool();
	private final File _dataDir;
	private final String _username;
	private final String _password;
	private final Gson _gson = new Gson();

	private final Map<String, JsonObject> _devices = new ConcurrentHashMap<>();
	private final Map<String, JsonObject> _sessions = new ConcurrentHashMap<>();
	private final List<JsonObject> _actions = new CopyOnWriteArrayList<>();
	private final List<JsonObject> _exceptions = new CopyOnWriteArrayList<>();
	private final Map<String, JsonObject> _pushRegistrations = new ConcurrentHashMap<>();
	private final Map<String, List<JsonObject>> _drsReports = new ConcurrentHashMap<>();
	private final List<JsonObject> _uploads = new CopyOnWriteArrayList<>();
	private final Map<String, byte[]> _uploadedFiles = new ConcurrentHashMap<>();
	private final Map<String, String> _restResources = new ConcurrentHashMap<>();
	private final List<String> _requests = new CopyOnWriteArrayList<>();

	private final Set<String> _apiKeys = ConcurrentHashMap.newKeySet();
	private final List<PublicKey> _trustedKeys = new CopyOnWriteArrayList<>();
	/** Issued and not yet used nonces, each with the API key it was issued for. */
	private final Map<String, String> _nonces = new ConcurrentHashMap<>();
	private final Set<String> _accessTokens = ConcurrentHashMap.newKeySet();

	private RetailerServer(int port, File dataDir, String username, String password) throws IOException {
		System.setProperty("java.awt.headless", "true");
		_dataDir = dataDir;
		_username = username;
		_password = password == null ? "" : password;
		// drs/apikeys.txt lists known API keys one a line; drs/*.pem are trusted certificates or public keys.
		File drs = new File(dataDir, "drs");
		File keys = new File(drs, "apikeys.txt");
		for (String line : keys.isFile() ? Files.readAllLines(keys.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
			if (!line.trim().isEmpty()) _apiKeys.add(line.trim());
		}
		File[] pems = drs.listFiles((d, n) -> n.endsWith(".pem"));
		for (File pem : pems == null ? new File[0] : pems) trustCertificate(new String(Files.readAllBytes(pem.toPath()), StandardCharsets.UTF_8));
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/", this::handle);
		_server.setExecutor(_executor);
		_server.start();
	}

	/** Starts without Basic auth. Port 0 takes any free port. */
	public static RetailerServer start(int port, File dataDir) throws IOException {
		return start(port, dataDir, null, null);
	}

	/** With a non-null username, /services/, /appcms/ and /app/ require these Basic credentials. */
	public static RetailerServer start(int port, File dataDir, String username, String password) throws IOException {
		return new RetailerServer(port, dataDir, username, password);
	}

	public int port() { return _server.getAddress().getPort(); }
	public String baseUrl() { return "http://localhost:" + port(); }
	public String apiUrl() { return baseUrl() + API; }
	public String appCmsUrl() { return baseUrl() + APPCMS; }
	public String appUrl() { return baseUrl() + APP; }
	public String siteUrl() { return baseUrl() + SITE; }
	/** The data folder it serves from (the APKs of setUpdate go in its app/). */
	public File dataDir() { return _dataDir; }

	public void stop() {
		_server.stop(0);
		_executor.shutdownNow();
	}

	public void addApiKey(String apiKey) { _apiKeys.add(apiKey); }

	/** Trusts a PEM "CERTIFICATE" or "PUBLIC KEY" (RSA), as the app sends in its claim. */
	public void trustCertificate(String pem) {
		try {
			_trustedKeys.add(publicKeyOf(pem));
		} catch (Exception e) {
			throw new IllegalArgumentException("Not a certificate or public key", e);
		}
	}

	/** Writes update.properties: the version code held, the AES key shared with the app and the APK under data/app. */
	public void setUpdate(long versionCode, String key, String apkFileName) throws IOException {
		Properties p = new Properties();
		p.setProperty("version", String.valueOf(versionCode));
		p.setProperty("key", key);
		p.setProperty("apk", apkFileName);
		try (OutputStream out = new FileOutputStream(new File(_dataDir, "update.properties"))) {
			p.store(out, "update check");
		}
	}

	// What it holds, for tests to read.
	public Map<String, JsonObject> devices() { return _devices; }
	public Map<String, JsonObject> sessions() { return _sessions; }
	public List<JsonObject> actions() { return _actions; }
	public List<JsonObject> exceptions() { return _exceptions; }
	public Map<String, JsonObject> pushRegistrations() { return _pushRegistrations; }
	public Map<String, List<JsonObject>> drsReports() { return _drsReports; }
	public List<JsonObject> uploads() { return _uploads; }
	public Map<String, byte[]> uploadedFiles() { return _uploadedFiles; }
	public Map<String, String> restResources() { return _restResources; }
	public Set<String> accessTokens() { return _accessTokens; }
	/** "METHOD /path" of every request received, in order. */
	public List<String> requests() { return _requests; }

	private void handle(HttpExchange ex) throws IOException {
		try {
			// The app joins base URLs and paths with an extra slash in places ("app//home").
			String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
			String method = ex.getRequestMethod();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			_requests.add(method + " " + path);

			// Device reporting authenticates with its own nonce, claim and bearer token.
			if (path.startsWith(API + "application/") || path.startsWith(API + "drs/")) {
				drs(ex, path.substring(API.length()), query, body);
			} else if (_username != null && !path.startsWith(SITE) && !authorized(ex)) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"retailer\"");
				send(ex, 401, null, null);
			} else if (path.startsWith(API)) {
				api(ex, method, path.substring(API.length()), query, body);
			} else if (path.startsWith(APPCMS)) {
				appCms(ex, path.substring(APPCMS.length()), query);
			} else if (path.equals(APP + "update")) {
				update(ex, query);
			} else if (path.equals(APP + "upload") && method.equals("POST")) {
				upload(ex, body);
			} else if (path.startsWith(APP)) {
				serveFile(ex, new File(_dataDir, "app"), path.substring(APP.length()));
			} else if (path.startsWith(SITE)) {
				serveFile(ex, new File(_dataDir, "site"), path.substring(SITE.length()));
			} else {
				send(ex, 404, null, null);
			}
		} catch (IllegalArgumentException | IllegalStateException e) {
			send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private boolean authorized(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) return false;
		String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		return pair.equals(_username + ":" + _password);
	}

	private void api(HttpExchange ex, String method, String p, Map<String, String> query, byte[] body) throws IOException {
		if (p.equals("pennyapp/background/latest")) {
			File latest = null;
			for (File f : backgrounds()) if (latest == null || f.lastModified() > latest.lastModified()) latest = f;
			if (latest == null) {
				send(ex, 200, "application/json", null);
			} else {
				JsonObject background = new JsonObject();
				background.addProperty("uid", baseName(latest));
				background.addProperty("closingDate", appDate(latest.lastModified()));
				sendJson(ex, background);
			}
			return;
		}
		if (p.startsWith("rest/")) {
			rest(ex, method, p.substring(5), query, body);
			return;
		}
		if (!method.equals("POST")) {
			send(ex, 405, null, null);
			return;
		}
		switch (p) {
		case "gateway/device/register": {
			JsonObject device = json(body);
			_devices.put(required(device, "deviceId"), device);
			sendJson(ex, device);
			break;
		}
		case "metrics/session/register": {
			JsonObject session = json(body);
			String uid = string(session, "uid");
			// The app never keeps the uid it is given, so a session is found again by its device session id.
			String deviceSessionId = required(session, "deviceSessionId");
			for (JsonObject held : _sessions.values()) {
				if (uid == null && deviceSessionId.equals(string(held, "deviceSessionId"))) uid = string(held, "uid");
			}
			session.addProperty("uid", uid == null ? UUID.randomUUID().toString() : uid);
			_sessions.put(string(session, "uid"), session);
			sendJson(ex, session);
			break;
		}
		case "metrics/session/action":
			sendJson(ex, keep(_actions, json(body)));
			break;
		case "metrics/session/exception":
			sendJson(ex, keep(_exceptions, json(body)));
			break;
		case "metrics/session/action/batch":
			sendJson(ex, keepAll(_actions, json(body)));
			break;
		case "metrics/session/exception/batch":
			sendJson(ex, keepAll(_exceptions, json(body)));
			break;
		case "pushnotifications/register": {
			JsonObject registration = json(body);
			JsonObject held = _pushRegistrations.get(required(registration, "deviceToken"));
			registration.addProperty("uid", held != null ? string(held, "uid") : UUID.randomUUID().toString());
			_pushRegistrations.put(string(registration, "deviceToken"), registration);
			sendJson(ex, registration);
			break;
		}
		default:
			send(ex, 404, null, null);
		}
	}

	/** A small resource store for RESTClient: POST/PUT keep the body (or the query, without a body) under the path; GET answers it; DELETE removes it. */
	private void rest(HttpExchange ex, String method, String key, Map<String, String> query, byte[] body) throws IOException {
		String held;
		if (method.equals("POST") || method.equals("PUT")) {
			held = body.length > 0 ? new String(body, StandardCharsets.UTF_8) : _gson.toJson(query);
			_restResources.put(key, held);
		} else {
			held = method.equals("DELETE") ? _restResources.remove(key) : _restResources.get(key);
		}
		if (held == null) send(ex, 404, null, null);
		else send(ex, 200, "application/json", held.getBytes(StandardCharsets.UTF_8));
	}

	private JsonObject keep(List<JsonObject> list, JsonObject item) {
		if (string(item, "uid") == null) item.addProperty("uid", UUID.randomUUID().toString());
		list.add(item);
		return item;
	}

	/** Keeps every item of a {"total", "itemList"} batch; answers whether there was a list to keep. */
	private JsonElement keepAll(List<JsonObject> list, JsonObject batch) {
		JsonElement items = batch.get("itemList");
		if (items == null || !items.isJsonArray()) return _gson.toJsonTree(false);
		for (JsonElement item : items.getAsJsonArray()) keep(list, item.getAsJsonObject());
		return _gson.toJsonTree(true);
	}

	/** The image files in data/backgrounds; a file's uid is its name without extension. */
	private File[] backgrounds() {
		File[] files = new File(_dataDir, "backgrounds").listFiles(File::isFile);
		return files == null ? new File[0] : files;
	}

	/** The app's own date format: ISO 8601 with a colon in the offset, as in 2024-05-01T10:00:00+02:00. */
	private static String appDate(long millis) {
		String s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(millis));
		return s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
	}

	private void appCms(HttpExchange ex, String p, Map<String, String> query) throws IOException {
		String prefix = "image/adjust/background/";
		File image = null;
		for (File f : p.startsWith(prefix) ? backgrounds() : new File[0]) if (baseName(f).equals(p.substring(prefix.length()))) image = f;
		if (image == null) {
			send(ex, 404, null, null);
		} else if ("true".equals(query.get("blur"))) {
			send(ex, 200, contentType(image.getName()), blur(image));
		} else {
			send(ex, 200, contentType(image.getName()), Files.readAllBytes(image.toPath()));
		}
	}

	/** A box blur (two passes of a 17-pixel kernel), written back in the stored format. */
	private static byte[] blur(File file) throws IOException {
		BufferedImage source = ImageIO.read(file);
		if (source == null) throw new IllegalStateException("Not an image: " + file.getName());
		String format = extension(file.getName()).equals("jpeg") ? "jpg" : extension(file.getName());
		boolean opaque = format.equals("jpg") || format.equals("bmp");
		BufferedImage image = new BufferedImage(source.getWidth(), source.getHeight(), opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		image.getGraphics().drawImage(source, 0, 0, null);
		float[] weights = new float[17];
		Arrays.fill(weights, 1f / weights.length);
		image = new ConvolveOp(new Kernel(weights.length, 1, weights), ConvolveOp.EDGE_NO_OP, null).filter(image, null);
		image = new ConvolveOp(new Kernel(1, weights.length, weights), ConvolveOp.EDGE_NO_OP, null).filter(image, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(image, format, out)) throw new IllegalStateException("Cannot write " + format);
		return out.toByteArray();
	}

	/**
	 * The update check sends v (version code), device, osversion and id. The answer is the hex of
	 * AES/ECB/NoPadding, space-padded, of "true!<apk url>" when the version held is newer, else of "false".
	 */
	private void update(HttpExchange ex, Map<String, String> query) throws Exception {
		File file = new File(_dataDir, "update.properties");
		Properties p = new Properties();
		if (file.isFile()) try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		if (p.getProperty("key") == null || p.getProperty("version") == null) {
			send(ex, 404, null, null);
			return;
		}
		long asked = Long.parseLong(required(query, "v"));
		String answer = Long.parseLong(p.getProperty("version").trim()) > asked
				? "true!http://" + ex.getRequestHeaders().getFirst("Host") + APP + p.getProperty("apk") : "false";
		byte[] plain = answer.getBytes(StandardCharsets.UTF_8);
		byte[] padded = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
		Arrays.fill(padded, plain.length, padded.length, (byte) ' ');
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(p.getProperty("key").getBytes(StandardCharsets.UTF_8), "AES"));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(padded)) hex.append(String.format("%02x", b));
		send(ex, 200, "text/plain", hex.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Keeps a multipart upload in memory and answers {uid, fields, files: [{uid, field, filename, contentType, size}]}. */
	private void upload(HttpExchange ex, byte[] body) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		if (!type.startsWith("multipart/form-data") || at < 0) throw new IllegalArgumentException("Not multipart/form-data");
		String boundary = type.substring(at + 9).replace("\"", "").trim();
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		JsonObject answer = new JsonObject();
		answer.addProperty("uid", UUID.randomUUID().toString());
		JsonObject fields = new JsonObject();
		JsonArray files = new JsonArray();
		// Reading from a leading CRLF lets the first delimiter match like the others.
		byte[] data = new byte[body.length + 2];
		System.arraycopy(body, 0, data, 2, body.length);
		data[0] = '\r';
		data[1] = '\n';
		int i = indexOf(data, delimiter, 0);
		while (i >= 0 && i + delimiter.length + 2 <= data.length && data[i + delimiter.length] != '-') {
			int start = i + delimiter.length + 2;
			int next = indexOf(data, delimiter, start);
			if (next < 0) break;
			int split = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (split < 0 || split > next) throw new IllegalArgumentException("Part without headers");
			String headers = new String(data, start, split - start, StandardCharsets.ISO_8859_1);
			byte[] content = Arrays.copyOfRange(data, split + 4, next);
			String name = headerParameter(headers, "name");
			String fileName = headerParameter(headers, "filename");
			if (fileName == null) {
				fields.addProperty(name, new String(content, StandardCharsets.UTF_8));
			} else {
				JsonObject file = new JsonObject();
				file.addProperty("uid", UUID.randomUUID().toString());
				file.addProperty("field", name);
				file.addProperty("filename", fileName);
				int typeAt = headers.toLowerCase(Locale.US).indexOf("content-type:");
				file.addProperty("contentType", typeAt < 0 ? null : headers.substring(typeAt + 13).split("\r\n")[0].trim());
				file.addProperty("size", content.length);
				_uploadedFiles.put(string(file, "uid"), content);
				files.add(file);
			}
			i = next;
		}
		answer.add("fields", fields);
		answer.add("files", files);
		_uploads.add(answer);
		sendJson(ex, answer);
	}

	private static String headerParameter(String headers, String name) {
		Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private void drs(HttpExchange ex, String p, Map<String, String> query, byte[] body) throws IOException {
		String bearer = ex.getRequestHeaders().getFirst("Authorization");
		String token = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7).trim() : null;
		if (p.equals("application/login/nonce")) {
			String nonce = UUID.randomUUID().toString();
			_nonces.put(nonce, required(query, "apikey"));
			sendJson(ex, result(_gson.toJsonTree(nonce)));
		} else if (p.equals("application/login/json-claims")) {
			JsonObject message = json(body);
			String authentication = required(message, "authentication");
			JsonObject claim = JsonParser.parseString(authentication).getAsJsonObject();
			String apiKey = string(claim, "apikey");
			String nonceKey = string(claim, "nonce") == null ? null : _nonces.remove(string(claim, "nonce"));
			if (apiKey != null && apiKey.equals(nonceKey) && _apiKeys.contains(apiKey)
					&& verified(authentication, required(message, "signature"), string(claim, "certificate"))) {
				String accessToken = UUID.randomUUID().toString();
				_accessTokens.add(accessToken);
				JsonObject apiToken = new JsonObject();
				apiToken.addProperty("accessToken", accessToken);
				sendJson(ex, result(apiToken));
			} else {
				JsonObject refusal = new JsonObject();
				refusal.addProperty("success", false);
				send(ex, 403, "application/json", _gson.toJson(refusal).getBytes(StandardCharsets.UTF_8));
			}
		} else if (p.equals("application/logout")) {
			sendJson(ex, _gson.toJsonTree(token != null && _accessTokens.remove(token)));
		} else if (!DRS_KINDS.contains(p.substring(Math.min(4, p.length())))) {
			send(ex, 404, null, null);
		} else if (token == null || !_accessTokens.contains(token)) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
			send(ex, 401, null, null);
		} else {
			List<JsonObject> kept = _drsReports.computeIfAbsent(p.substring(4), k -> new CopyOnWriteArrayList<>());
			sendJson(ex, keep(kept, json(body)));
		}
	}

	private static JsonObject result(JsonElement value) {
		JsonObject result = new JsonObject();
		result.add("result", value);
		result.addProperty("success", true);
		return result;
	}

	/** The signature must verify over the exact authentication text, with the claim's certificate if it sent one (which must be trusted), else with a trusted one. */
	private boolean verified(String authentication, String signature, String certificate) {
		try {
			List<PublicKey> keys = new ArrayList<>(_trustedKeys);
			if (certificate != null) {
				PublicKey sent = publicKeyOf(certificate);
				keys.removeIf(k -> !Arrays.equals(k.getEncoded(), sent.getEncoded()));
			}
			byte[] signatureBytes = Base64.getMimeDecoder().decode(signature);
			for (PublicKey key : keys) {
				Signature verifier = Signature.getInstance("SHA256withRSA");
				verifier.initVerify(key);
				verifier.update(authentication.getBytes(StandardCharsets.UTF_8));
				if (verifier.verify(signatureBytes)) return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static PublicKey publicKeyOf(String pem) throws Exception {
		byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
		if (pem.contains("CERTIFICATE")) {
			return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
		}
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
	}

	/** Serves a file under root; "home" also finds "home.html". */
	private void serveFile(HttpExchange ex, File root, String relative) throws IOException {
		String name = URLDecoder.decode(relative, "UTF-8");
		File file = new File(root, name);
		if (!file.isFile()) file = new File(root, name + ".html");
		if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
			send(ex, 404, null, null);
		} else {
			send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
		}
	}

	private static String contentType(String name) {
		String type = URLConnection.guessContentTypeFromName(name);
		if (name.endsWith(".apk")) type = "application/vnd.android.package-archive";
		return type == null ? "application/octet-stream" : type;
	}

	private static String extension(String name) {
		return name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
	}

	private static String baseName(File file) {
		String name = file.getName();
		return name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
	}

	private static JsonObject json(byte[] body) {
		try {
			return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Expected a JSON object");
		}
	}

	private static String string(JsonObject object, String member) {
		JsonElement value = object.get(member);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static String required(JsonObject object, String member) {
		String value = string(object, member);
		if (value == null) throw new IllegalArgumentException("Missing " + member);
		return value;
	}

	private static String required(Map<String, String> query, String name) {
		String value = query.get(name);
		if (value == null) throw new IllegalArgumentException("Missing " + name);
		return value;
	}

	private static Map<String, String> parseQuery(String raw) throws IOException {
		Map<String, String> query = new LinkedHashMap<>();
		for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
			int at = pair.indexOf('=');
			query.put(URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), "UTF-8"), at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
		}
		return query;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = from; i <= data.length - part.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j]) j++;
			if (j == part.length) return i;
		}
		return -1;
	}

	private void sendJson(HttpExchange ex, JsonElement json) throws IOException {
		send(ex, 200, "application/json", _gson.toJson(json).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) ex.getResponseBody().write(body);
	}

	/** Arguments: port (default 8089) and data folder (default stubs/server/data); Basic auth from -Dstub.username / -Dstub.password. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
		RetailerServer server = start(port, dataDir, System.getProperty("stub.username"), System.getProperty("stub.password"));
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		String[] urls = { server.apiUrl(), server.appCmsUrl(), server.appUrl(), server.siteUrl() };
		System.out.println("Retailer stand-in serving " + dataDir.getAbsolutePath() + (server._username == null ? " (no auth)" : " (Basic auth as " + server._username + ")"));
		System.out.println("Base URLs: API " + urls[0] + ", app CMS " + urls[1] + ", app " + urls[2] + ", site " + urls[3]);
		StringBuilder properties = new StringBuilder("Point the app at it with:");
		for (int i = 0; i < urls.length; i++) properties.append(" -D").append(URL_PROPERTIES[i]).append('=').append(urls[i]);
		System.out.println(properties);
		System.out.println("Update check URL: " + server.appUrl() + "update");
	}
}
