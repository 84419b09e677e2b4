/*
 * Storage stand-in: NOT Amazon S3, Google Cloud Storage or DigitalOcean Spaces. A small local server
 * for running the plug-in on a machine that can't reach those services. It serves, on loopback only,
 * the S3-style REST calls that the plug-in's clients make (jets3t's S3 and Google services over http,
 * the AWS SDK for Spaces over https), keeping buckets as folders and objects as files under a data
 * folder. Signatures aren't checked.
 *
 * Start: java stubs/StorageStandIn.java DATA_DIR [HTTP_PORT=9000] [HTTPS_PORT=9443] [BUCKET...]
 * Each BUCKET is made at the start (a Space is made in its console, never by the plug-in). At the start
 * it also writes DATA_DIR/standin.jks (a self-signed certificate, password changeit, to be trusted by
 * the JVM that runs the plug-in) and DATA_DIR/hosts (for -Djdk.net.hosts.file), which maps the Spaces
 * host names <region>.spaces.test and <bucket>.<region>.spaces.test to 127.0.0.1.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StorageStandIn {

	// the Spaces host names: <region>.<DOMAIN> and <bucket>.<region>.<DOMAIN>
	public static final String DOMAIN = "spaces.test";

	public static final String REGION = "nyc3";

	public static final String STORE_PASSWORD = "changeit";

	private static final String S3_NS = "http://s3.amazonaws.com/doc/2006-03-01/";

	private final Path data;

	private final HttpServer http;

	private final HttpsServer https;

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: java stubs/StorageStandIn.java DATA_DIR [HTTP_PORT] [HTTPS_PORT] [BUCKET...]");
			System.exit(2);
		}
		StorageStandIn standIn = new StorageStandIn(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 9000, args.length > 2 ? Integer.parseInt(args[2]) : 9443);
		for (int i = 3; i < args.length; i++) {
			standIn.createBucket(args[i], null);
		}
		System.out.printf("Storage stand-in on http://127.0.0.1:%d and https://%s.%s:%d, data in %s%n", standIn.getHttpPort(), REGION, DOMAIN, standIn.getHttpsPort(), standIn.data.toAbsolutePath());
	}

	public StorageStandIn(Path data, int httpPort, int httpsPort) throws Exception {
		this.data = data;
		Files.createDirectories(data.resolve(".meta"));
		Path keystore = data.resolve("standin.jks");
		if (!Files.exists(keystore)) {
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-validity", "3650", "-keystore", keystore.toString(), "-storepass", STORE_PASSWORD, "-keypass",
					STORE_PASSWORD, "-dname", "CN=" + DOMAIN, "-ext", String.format("SAN=dns:%s,dns:*.%s,dns:*.%s.%s,dns:localhost,ip:127.0.0.1", DOMAIN, DOMAIN, REGION, DOMAIN)).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = Files.newInputStream(keystore)) {
			ks.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		writeHosts();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getHttpsPort() {
		return https.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	public synchronized void createBucket(String bucket, String location) throws IOException {
		Files.createDirectories(data.resolve(bucket));
		if (location != null) {
			Properties props = bucketMeta(bucket);
			props.setProperty("location", location);
			store(props, data.resolve(".meta").resolve(bucket + ".bucket"));
		}
		writeHosts();
	}

	private synchronized void writeHosts() throws IOException {
		StringBuilder hosts = new StringBuilder("127.0.0.1 localhost " + DOMAIN + " " + REGION + "." + DOMAIN);
		for (String bucket : buckets()) {
			hosts.append(' ').append(bucket).append('.').append(REGION).append('.').append(DOMAIN);
		}
		Files.write(data.resolve("hosts"), (hosts + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private List<String> buckets() throws IOException {
		try (Stream<Path> list = Files.list(data)) {
			return list.filter(Files::isDirectory).map(p -> p.getFileName().toString()).filter(n -> !n.startsWith(".")).sorted().collect(Collectors.toList());
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			// bucket and key: from the host name (<bucket>.<region>.<DOMAIN>) or the path (/bucket/key)
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath().substring(1);
			String bucket = null, key = "";
			String sub = host.endsWith("." + DOMAIN) ? host.substring(0, host.length() - DOMAIN.length() - 1) : "";
			if (sub.contains(".")) {
				bucket = sub.substring(0, sub.lastIndexOf('.'));
				key = path;
			} else if (!path.isEmpty()) {
				int slash = path.indexOf('/');
				bucket = slash < 0 ? path : path.substring(0, slash);
				key = slash < 0 ? "" : path.substring(slash + 1);
			}
			Map<String, String> query = new HashMap<>();
			if (ex.getRequestURI().getRawQuery() != null) {
				for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
					String[] kv = pair.split("=", 2);
					query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
			}
			// the Google flavour of ACLs for jets3t's Google service
			boolean google = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).startsWith("GOOG");
			String method = ex.getRequestMethod();
			System.out.printf("%s %s%s%n", method, bucket == null ? "/" : bucket + "/" + key, query.isEmpty() ? "" : " " + query.keySet());
			if (bucket == null) {
				listBuckets(ex);
			} else if (method.equals("PUT") && key.isEmpty() && query.isEmpty()) {
				String body = body(ex);
				int at = body.indexOf("<LocationConstraint>");
				createBucket(bucket, at < 0 ? null : body.substring(at + 20, body.indexOf("</LocationConstraint>")));
				reply(ex, 200, null, null);
			} else if (!Files.isDirectory(data.resolve(bucket))) {
				error(ex, 404, "NoSuchBucket", "The specified bucket does not exist", bucket);
			} else if (key.isEmpty()) {
				bucketRequest(ex, method, bucket, query, google);
			} else {
				objectRequest(ex, method, bucket, key, query, google);
			}
		} catch (Exception e) {
			e.printStackTrace();
			error(ex, 500, "InternalError", String.valueOf(e), "");
		}
	}

	private void listBuckets(HttpExchange ex) throws IOException {
		StringBuilder xml = new StringBuilder("<ListAllMyBucketsResult xmlns=\"" + S3_NS + "\">" + owner("Owner") + "<Buckets>");
		for (String name : buckets()) {
			xml.append("<Bucket><Name>").append(esc(name)).append("</Name><CreationDate>").append(iso(data.resolve(name).toFile().lastModified())).append("</CreationDate></Bucket>");
		}
		reply(ex, 200, "application/xml", xml.append("</Buckets></ListAllMyBucketsResult>").toString());
	}

	private void bucketRequest(HttpExchange ex, String method, String bucket, Map<String, String> query, boolean google) throws Exception {
		Path metaFile = data.resolve(".meta").resolve(bucket + ".bucket");
		Properties meta = bucketMeta(bucket);
		// Only acl, cors and location are recognised here. A PUT of another subresource, such as a
		// bucket policy, and a DELETE of the bucket both fall through to the listing below, so
		// nothing is stored or deleted. S3 keeps a policy and deletes an empty bucket.
		String sub = query.containsKey("acl") ? "acl" : query.containsKey("cors") ? "cors" : query.containsKey("location") ? "location" : null;
		if (method.equals("PUT") && sub != null) {
			// an ACL in a body, or a canned one in a header
			String body = body(ex);
			meta.setProperty(sub, body.isEmpty() ? "canned:" + canned(ex) : body);
			store(meta, metaFile);
			reply(ex, 200, null, null);
		} else if (method.equals("HEAD")) {
			reply(ex, 200, null, null);
		} else if ("acl".equals(sub)) {
			reply(ex, 200, "application/xml", acl(meta.getProperty("acl", "canned:private"), google));
		} else if ("cors".equals(sub)) {
			if (meta.containsKey("cors")) {
				reply(ex, 200, "application/xml", meta.getProperty("cors"));
			} else {
				error(ex, 404, "NoSuchCORSConfiguration", "The CORS configuration does not exist", bucket);
			}
		} else if ("location".equals(sub)) {
			String location = meta.getProperty("location", "");
			reply(ex, 200, "application/xml", "<LocationConstraint xmlns=\"" + S3_NS + "\">" + esc(location) + "</LocationConstraint>");
		} else {
			// objects under a prefix, a page of max-keys (1000) at a time, after the marker or token
			String prefix = query.getOrDefault("prefix", "");
			// A max-keys value above 1000 is honoured as given, whereas S3 returns at most 1000
			// keys in one page.
			int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "1000"));
			String after = query.getOrDefault("continuation-token", query.getOrDefault("start-after", query.getOrDefault("marker", "")));
			String last = null;
			boolean truncated = false;
			Path root = data.resolve(bucket);
			List<Path> files;
			try (Stream<Path> walk = Files.walk(root)) {
				files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			}
			boolean v2 = "2".equals(query.get("list-type"));
			StringBuilder contents = new StringBuilder();
			int count = 0;
			for (Path file : files) {
				String key = root.relativize(file).toString().replace(File.separatorChar, '/');
				if (key.startsWith(prefix) && key.compareTo(after) > 0) {
					if (count == maxKeys) {
						truncated = true;
						break;
					}
					count++;
					last = key;
					contents.append("<Contents><Key>").append(esc(key)).append("</Key><LastModified>").append(iso(file.toFile().lastModified())).append("</LastModified><ETag>\"").append(md5(file)).append("\"</ETag><Size>").append(Files.size(file))
							.append("</Size><StorageClass>STANDARD</StorageClass>").append(owner("Owner")).append("</Contents>");
				}
			}
			String next = truncated ? (v2 ? "<NextContinuationToken>" : "<NextMarker>") + esc(last) + (v2 ? "</NextContinuationToken>" : "</NextMarker>") : "";
			reply(ex, 200, "application/xml", "<ListBucketResult xmlns=\"" + S3_NS + "\"><Name>" + esc(bucket) + "</Name><Prefix>" + esc(prefix) + "</Prefix>" + (v2 ? "<KeyCount>" + count + "</KeyCount>" : "<Marker>" + esc(after) + "</Marker>")
					+ "<MaxKeys>" + maxKeys + "</MaxKeys><IsTruncated>" + truncated + "</IsTruncated>" + next + contents + "</ListBucketResult>");
		}
	}

	private void objectRequest(HttpExchange ex, String method, String bucket, String key, Map<String, String> query, boolean google) throws Exception {
		Path file = data.resolve(bucket).resolve(key).normalize();
		Path metaFile = data.resolve(".meta").resolve(bucket).resolve(key + ".meta").normalize();
		if (!file.startsWith(data.resolve(bucket)) || !metaFile.startsWith(data.resolve(".meta"))) {
			error(ex, 400, "InvalidArgument", "Invalid object key", key);
			return;
		}
		Properties meta = Files.exists(metaFile) ? load(metaFile) : new Properties();
		if (method.equals("PUT")) {
			if (query.containsKey("acl")) {
				if (!Files.exists(file)) {
					error(ex, 404, "NoSuchKey", "The specified key does not exist.", key);
					return;
				}
				String body = body(ex);
				meta.setProperty("acl", body.isEmpty() ? "canned:" + canned(ex) : body);
				store(meta, metaFile);
				reply(ex, 200, null, null);
				return;
			}
			// Keys are files on disk, so a key can't sit both at "a/b" and below it at "a/b/c".
			// The second PUT fails in createDirectories or in the copy and comes back as a 500
			// InternalError. S3 keys are flat, so both can exist.
			Files.createDirectories(file.getParent());
			try (InputStream in = ex.getRequestBody()) {
				// The body is always stored as the whole object. A copy request
				// (x-amz-copy-source) or a multipart part (partNumber and uploadId) is not handled
				// as S3 handles it. A Content-MD5 header is not checked, whereas S3 refuses a body
				// that doesn't match it.
				Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			meta.clear();
			// Only the Content-Type, the canned ACL and x-amz-meta-/x-goog-meta- headers are kept.
			// Headers such as Cache-Control, Content-Disposition and Content-Encoding are dropped,
			// whereas S3 returns them on a GET.
			meta.setProperty("Content-Type", String.valueOf(ex.getRequestHeaders().getOrDefault("Content-Type", List.of("binary/octet-stream")).get(0)));
			meta.setProperty("acl", "canned:" + canned(ex));
			for (Map.Entry<String, List<String>> header : ex.getRequestHeaders().entrySet()) {
				String name = header.getKey().toLowerCase(Locale.ROOT);
				if (name.startsWith("x-amz-meta-") || name.startsWith("x-goog-meta-")) {
					meta.setProperty(name, header.getValue().get(0));
				}
			}
			store(meta, metaFile);
			ex.getResponseHeaders().set("ETag", "\"" + md5(file) + "\"");
			reply(ex, 200, null, null);
		} else if (!Files.isRegularFile(file)) {
			error(ex, 404, "NoSuchKey", "The specified key does not exist.", key);
		} else if (query.containsKey("acl")) {
			reply(ex, 200, "application/xml", acl(meta.getProperty("acl", "canned:private"), google));
		} else if (method.equals("GET") || method.equals("HEAD")) {
			for (String name : meta.stringPropertyNames()) {
				if (name.startsWith("x-")) {
					ex.getResponseHeaders().set(name, meta.getProperty(name));
				}
			}
			ex.getResponseHeaders().set("ETag", "\"" + md5(file) + "\"");
			ex.getResponseHeaders().set("Last-Modified", http(file.toFile().lastModified()));
			ex.getResponseHeaders().set("Content-Type", meta.getProperty("Content-Type", "binary/octet-stream"));
			if (method.equals("HEAD")) {
				ex.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
				ex.sendResponseHeaders(200, -1);
				ex.close();
			} else {
				ex.sendResponseHeaders(200, Files.size(file));
				try (OutputStream out = ex.getResponseBody(); InputStream in = new FileInputStream(file.toFile())) {
					in.transferTo(out);
				}
			}
		} else {
			// A DELETE of an object gets 405 here, whereas S3 deletes the object.
			error(ex, 405, "MethodNotAllowed", "The specified method is not allowed", key);
		}
	}

	private static String canned(HttpExchange ex) {
		String canned = ex.getRequestHeaders().getFirst("x-amz-acl");
		if (canned == null) {
			canned = ex.getRequestHeaders().getFirst("x-goog-acl");
		}
		return canned != null ? canned : "private";
	}

	/**
	 * An ACL as stored, or a canned one written out in S3's or Google's XML.
	 */
	private static String acl(String acl, boolean google) {
		if (!acl.startsWith("canned:")) {
			return acl;
		}
		boolean publicRead = acl.startsWith("canned:public-read");
		if (google) {
			return "<AccessControlList><Owner><ID>standin</ID></Owner><Entries><Entry><Scope type=\"UserById\"><ID>standin</ID></Scope><Permission>FULL_CONTROL</Permission></Entry>"
					+ (publicRead ? "<Entry><Scope type=\"AllUsers\"/><Permission>READ</Permission></Entry>" : "") + "</Entries></AccessControlList>";
		}
		String grantee = "<Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"%s\">%s</Grantee>";
		return "<AccessControlPolicy xmlns=\"" + S3_NS + "\">" + owner("Owner") + "<AccessControlList><Grant>" + String.format(grantee, "CanonicalUser", "<ID>standin</ID><DisplayName>standin</DisplayName>") + "<Permission>FULL_CONTROL</Permission></Grant>"
				+ (publicRead ? "<Grant>" + String.format(grantee, "Group", "<URI>http://acs.amazonaws.com/groups/global/AllUsers</URI>") + "<Permission>READ</Permission></Grant>" : "") + "</AccessControlList></AccessControlPolicy>";
	}

	private static String owner(String element) {
		return "<" + element + "><ID>standin</ID><DisplayName>standin</DisplayName></" + element + ">";
	}

	private Properties bucketMeta(String bucket) throws IOException {
		Path file = data.resolve(".meta").resolve(bucket + ".bucket");
		return Files.exists(file) ? load(file) : new Properties();
	}

	private static Properties load(Path file) throws IOException {
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			props.load(in);
		}
		return props;
	}

	private static void store(Properties props, Path file) throws IOException {
		Files.createDirectories(file.getParent());
		try (OutputStream out = Files.newOutputStream(file)) {
			props.store(out, null);
		}
	}

	private static String body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void error(HttpExchange ex, int status, String code, String message, String resource) throws IOException {
		reply(ex, status, "application/xml", "<Error><Code>" + code + "</Code><Message>" + esc(message) + "</Message><Resource>" + esc(resource) + "</Resource><RequestId>standin</RequestId></Error>");
	}

	private static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (contentType != null) {
			ex.getResponseHeaders().set("Content-Type", contentType);
		}
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
		if (!head && bytes.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
		ex.close();
	}

	private static String md5(Path file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = Files.newInputStream(file)) {
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0;) {
				md.update(buf, 0, n);
			}
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String iso(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	private static String http(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	private static String esc(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
