/*
 * Stand-in for the TM app's servers (test code, JDK only). The app names its servers by host name
 * (ServerHelper, TMConstants, TMCoreMediator, STTarget, ServerConfigTask, STConstants); the hosts
 * file stubs/hosts (-Djdk.net.hosts.file) maps them to 127.0.0.1, where this server listens on the
 * same ports and does the work of each endpoint:
 *   80     config, task and speed-test-config files, speed-test download/upload, test pages,
 *          the HTTP-ping file (www.google.com/favicon.ico), the video page and stream, the
 *          picture of a shared result (share.example/speedtest/picture*.php)
 *   443    TLS: speed-test benchmark and app/network feedback (HttpsURLConnection)
 *   19285-19288  report store (/Monitor.Services/StoreMessage/)
 * Config files, feedback answers and the video come only from the data a test (or the start
 * command) gives through the put methods; download bytes, test page, icon and picture are
 * generated, and putLineRate sets the speed of the download and upload link.
 * The TLS certificate is made at the first start with keytool and put into the trust store that
 * -Djavax.net.ssl.trustStore names (trustStorePath()); the JVM reads that file at its first HTTPS
 * call, so start() must come before it (and before Robolectric's test set-up, see bind()).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

	public static final String ADDRESS = "127.0.0.1";
	public static final int PORT_HTTP = 80;
	public static final int PORT_HTTPS = 443;
	/** ServerHelper: URL_DEBUG 19285, PORT_PRIMARY 19286, PORT_SECONDARY 19287, PORT_RT_PRIMARY 19288. */
	public static final int[] PORTS_STORE = { 19285, 19286, 19287, 19288 };
	/** The TLS host names (ServerHelper HOST_FEEDBACK, HOST_FEEDBACK_A), put in the certificate. */
	public static final String[] HOSTS_TLS = { "feedback.example", "feedback-a.example" };

	private static final String ALIAS = "stubserver";
	private static final String KEY_PASSWORD = "changeit";

	private static final Pattern CONFIG = Pattern.compile("/mobile_clients/configs/android/(\\d+)\\.txt");
	private static final Pattern TASKS = Pattern.compile("/mobile_clients/tasks/android/(\\d+)\\.task");
	private static final String SPEEDTEST_CONFIG = "/mobile_clients/configs/speedtest/speed_test_v01.txt";
	// file names give the size in KiB: testvec_10240.bin = 10 MiB
	private static final Pattern DOWNLOAD = Pattern.compile("/testfolder/testvec_(\\d+)\\.bin");
	private static final Pattern UPLOAD = Pattern.compile("/testfolder/ds3jhgs7(_\\d+)?\\.php");
	private static final Pattern TESTPAGE = Pattern.compile("(/testpage[^/]*/)(.*)");
	// result picture of a shared speed test (SpeedTestFeedback, share.example/speedtest/)
	private static final Pattern PICTURE = Pattern.compile("/speedtest/(picture[^/]*)\\.php");
	private static final String[] VIDEO_ITAGS = { "37", "22", "34", "36", "17" };
	private static final String[] VIDEO_QUALITIES = { "hd1080", "hd720", "medium", "small", "small" };

	private static StubServer sInstance;

	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private ExecutorService executor;

	// data given by tests
	private final Map<Long, byte[]> configs = new ConcurrentHashMap<Long, byte[]>();
	private final Map<Long, byte[]> tasks = new ConcurrentHashMap<Long, byte[]>();
	private volatile byte[] speedTestConfig;
	private final Map<String, String> speedFeedback = new ConcurrentHashMap<String, String>();
	private final Map<String, int[]> appFeedback = new LinkedHashMap<String, int[]>();
	private final Map<String, double[]> qualityFeedback = new LinkedHashMap<String, double[]>();
	private volatile byte[] video;
	private volatile String videoType;
	// answer of the report store (MessageEncoder.decodeConfigContent), null = empty
	private volatile byte[] storeAnswer;
	// speed-test link, bytes per second and connection (0 = as fast as the machine goes)
	private volatile int lineRateDown;
	private volatile int lineRateUp;

	// what the server received
	private final List<Report> reports = new CopyOnWriteArrayList<Report>();
	private final List<Long> uploads = new CopyOnWriteArrayList<Long>();
	private final List<String> feedbackRequests = new CopyOnWriteArrayList<String>();

	private final byte[] downloadChunk = new byte[64 * 1024];

	private StubServer() {
		new Random(4711).nextBytes(downloadChunk);
	}

	/**
	 * Starts the server once (later calls return the running instance) and returns it. Binds
	 * 127.0.0.1 on ports 80, 443 and 19285-19288.
	 */
	public static synchronized StubServer start() {
		if (sInstance == null)
			sInstance = new StubServer();
		if (sInstance.servers.isEmpty()) {
			try {
				sInstance.bind();
			} catch (final Exception | LinkageError e) {
				sInstance.unbind();
				throw new IllegalStateException("stub server: " + e, e);
			}
		}
		return sInstance;
	}

	public static synchronized void stop() {
		if (sInstance != null)
			sInstance.unbind();
	}

	/** The trust store that holds the certificate: -Djavax.net.ssl.trustStore, else target/stubserver/truststore.jks. */
	public static String trustStorePath() {
		return new File(System.getProperty("javax.net.ssl.trustStore", "target/stubserver/truststore.jks")).getAbsolutePath();
	}

	private void bind() throws Exception {
		final SSLContext ssl = sslContext();
		// The JDK's TLS classes take their EC parameters from the first security provider when they
		// first load. Robolectric puts Conscrypt first inside a test, and the JDK cannot use its
		// parameters, so they are loaded here; start() must run before that (e.g. in @BeforeClass).
		ssl.createSSLEngine();
		executor = Executors.newCachedThreadPool(r -> {
			final Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});

		final HttpServer http = HttpServer.create(new InetSocketAddress(ADDRESS, PORT_HTTP), 50);
		http.createContext("/", this::handleHttp);
		run(http);

		final HttpsServer https = HttpsServer.create(new InetSocketAddress(ADDRESS, PORT_HTTPS), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/Monitor.Services/Feedback/", this::handleFeedback);
		run(https);

		for (final int port : PORTS_STORE) {
			final HttpServer store = HttpServer.create(new InetSocketAddress(ADDRESS, port), 50);
			store.createContext("/Monitor.Services/StoreMessage/", exchange -> handleStore(port, exchange));
			run(store);
		}
	}

	// started at once, so that stop() releases every port bound so far
	private void run(final HttpServer server) {
		server.setExecutor(executor);
		server.start();
		servers.add(server);
	}

	private void unbind() {
		for (final HttpServer server : servers)
			server.stop(0);
		servers.clear();
		if (executor != null)
			executor.shutdownNow();
		executor = null;
	}

	/* --- data --- */

	/** Device config N1, served as configs/android/<id>.txt; json should hold "config_id": id. */
	public void putConfig(final long id, final String json) {
		configs.put(id, Codec.encodeConfig(json));
	}

	/** Task definition N2, served as tasks/android/<id>.task; json is {"tasks":[...]}. */
	public void putTasks(final long id, final String json) {
		tasks.put(id, Codec.encodeConfig(json));
	}

	/** Speed-test server list N3 (speed_test_v01.txt); json is {"speedtest_server_url":["code;url;max;CC",...]}. */
	public void putSpeedTestConfig(final String json) {
		speedTestConfig = Codec.encodeConfig(json);
	}

	/**
	 * Benchmark answered to the speed-test feedback request from the country countryCode
	 * (kbit/s for down- and upload, ms for ping; w for wifi, m for mobile).
	 */
	public void putSpeedFeedback(final String countryCode, final int res, final double dlWifi, final double dlMobile,
			final double ulWifi, final double ulMobile, final double pingWifi, final double pingMobile) {
		speedFeedback.put(countryCode.toUpperCase(Locale.US), "{\"res\":" + res + ",\"fbk\":["
				+ "{\"t\":\"d\",\"w\":" + Codec.number(dlWifi) + ",\"m\":" + Codec.number(dlMobile) + "},"
				+ "{\"t\":\"u\",\"w\":" + Codec.number(ulWifi) + ",\"m\":" + Codec.number(ulMobile) + "},"
				+ "{\"t\":\"p\",\"w\":" + Codec.number(pingWifi) + ",\"m\":" + Codec.number(pingMobile) + "}]}");
	}

	/** Community value of one app (mobile and wifi), answered per requested package and in the top list. */
	public void putAppFeedback(final String pkg, final int mobile, final int wifi) {
		synchronized (appFeedback) {
			appFeedback.put(pkg, new int[] { mobile, wifi });
		}
	}

	/** Network quality for type "cov", "data" or "voice" (wifi and mobile value). */
	public void putQualityFeedback(final String type, final double wifi, final double mobile) {
		synchronized (qualityFeedback) {
			qualityFeedback.put(type, new double[] { wifi, mobile });
		}
	}

	/** The video stream behind www.youtube.com/watch, with its MIME type (e.g. video/3gpp). */
	public void putVideo(final byte[] stream, final String type) {
		videoType = type;
		video = stream;
	}

	/**
	 * The link the speed test measures: each download and upload connection runs at most this
	 * many kbit/s (0 = as fast as the machine goes, the default). An upload is only read at the
	 * rate; the client's send buffer takes its first megabytes faster (see README).
	 */
	public void putLineRate(final int downKbit, final int upKbit) {
		lineRateDown = downKbit * 1000 / 8;
		lineRateUp = upKbit * 1000 / 8;
	}

	/**
	 * The report store's answer to every message: the ids of the config and the task definition
	 * the device should have; the app fetches newer ones from configs/ and tasks/.
	 */
	public void putStoreAnswer(final long configId, final long taskdef) {
		storeAnswer = Codec.encodeContent("{\"config_id\":" + configId + ",\"taskdef\":" + taskdef + "}");
	}

	/** Forgets all data given and everything received. */
	public void clear() {
		storeAnswer = null;
		configs.clear();
		tasks.clear();
		speedTestConfig = null;
		speedFeedback.clear();
		synchronized (appFeedback) {
			appFeedback.clear();
		}
		synchronized (qualityFeedback) {
			qualityFeedback.clear();
		}
		video = null;
		videoType = null;
		lineRateDown = 0;
		lineRateUp = 0;
		reports.clear();
		uploads.clear();
		feedbackRequests.clear();
	}

	/* --- what was received --- */

	/** Report messages in the order received. */
	public List<Report> reports() {
		return new ArrayList<Report>(reports);
	}

	/** Waits until at least count reports have arrived or timeoutMillis passed; returns the reports. */
	public List<Report> awaitReports(final int count, final long timeoutMillis) throws InterruptedException {
		final long end = System.currentTimeMillis() + timeoutMillis;
		while (reports.size() < count && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return reports();
	}

	/** Bytes read per speed-test upload request, in the order the uploads ended. */
	public List<Long> uploads() {
		return new ArrayList<Long>(uploads);
	}

	public long uploadedBytes() {
		long sum = 0;
		for (final Long n : uploads)
			sum += n;
		return sum;
	}

	/**
	 * Feedback requests: "s?<query>" for the benchmark, "<method>?<decoded form>" for a POST.
	 */
	public List<String> feedbackRequests() {
		return new ArrayList<String>(feedbackRequests);
	}

	/* --- port 80 --- */

	private void handleHttp(final HttpExchange exchange) throws IOException {
		try {
			final String path = exchange.getRequestURI().getPath();
			Matcher m;
			if (SPEEDTEST_CONFIG.equals(path)) {
				send(exchange, 200, "text/plain", speedTestConfig);
			} else if ((m = CONFIG.matcher(path)).matches()) {
				send(exchange, 200, "text/plain", configs.get(Long.valueOf(m.group(1))));
			} else if ((m = TASKS.matcher(path)).matches()) {
				send(exchange, 200, "text/plain", tasks.get(Long.valueOf(m.group(1))));
			} else if ((m = DOWNLOAD.matcher(path)).matches()) {
				download(exchange, Long.parseLong(m.group(1)) * 1024);
			} else if (UPLOAD.matcher(path).matches() && "POST".equals(exchange.getRequestMethod())) {
				upload(exchange);
			} else if ((m = TESTPAGE.matcher(path)).matches()) {
				testPage(exchange, m.group(2));
			} else if ((m = PICTURE.matcher(path)).matches()) {
				send(exchange, 200, "image/png", picture(m.group(1), exchange.getRequestURI().getRawQuery()));
			} else if ("/favicon.ico".equals(path)) {
				send(exchange, 200, "image/x-icon", icon());
			} else if ("/watch".equals(path)) {
				send(exchange, 200, "text/html; charset=utf-8", video == null ? null : videoPage().getBytes(StandardCharsets.UTF_8));
			} else if ("/videoplayback".equals(path)) {
				send(exchange, 200, videoType, video);
			} else {
				send(exchange, 404, "text/plain", null);
			}
		} finally {
			exchange.close();
		}
	}

	private void download(final HttpExchange exchange, final long size) throws IOException {
		drain(exchange.getRequestBody());
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, size);
		final OutputStream out = exchange.getResponseBody();
		final int rate = lineRateDown;
		final long start = System.nanoTime();
		try {
			for (long left = size; left > 0;) {
				final int n = (int) Math.min(left, rate > 0 ? 8 * 1024 : downloadChunk.length);
				out.write(downloadChunk, 0, n);
				left -= n;
				pace(start, size - left, rate);
			}
			out.close();
		} catch (final IOException e) {
			// the client stops reading at its time or byte limit
		}
	}

	private void upload(final HttpExchange exchange) throws IOException {
		long count = 0;
		final int rate = lineRateUp;
		final byte[] chunk = new byte[rate > 0 ? 8 * 1024 : 64 * 1024];
		final long start = System.nanoTime();
		try {
			final InputStream in = exchange.getRequestBody();
			int n;
			while ((n = in.read(chunk)) != -1) {
				count += n;
				pace(start, count, rate);
			}
		} catch (final IOException e) {
			// the client may drop the connection mid-body; what arrived is counted
			uploads.add(count);
			throw e;
		}
		uploads.add(count);
		send(exchange, 200, "text/plain", String.valueOf(count).getBytes(StandardCharsets.US_ASCII));
	}

	// Waits until bytes at rate (bytes per second, 0 = no limit) have taken their time since start.
	private static void pace(final long start, final long bytes, final int rate) throws IOException {
		if (rate <= 0)
			return;
		final long wait = bytes * 1000 / rate - (System.nanoTime() - start) / 1000000;
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (final InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
	}

	// A test page with a style sheet and an image, like the pages the web test times.
	private void testPage(final HttpExchange exchange, final String file) throws IOException {
		if (file.isEmpty() || "index.html".equals(file)) {
			final StringBuilder b = new StringBuilder();
			b.append("<!DOCTYPE html>\n<html><head><title>TM test page</title>");
			b.append("<link rel=\"stylesheet\" href=\"style.css\"></head><body>\n<h1>TM test page</h1>\n");
			for (int i = 1; i <= 20; i++)
				b.append("<p>Paragraph ").append(i).append(" of the page the web download test loads and times.</p>\n");
			b.append("<img src=\"image.gif\" width=\"64\" height=\"64\" alt=\"image\">\n</body></html>\n");
			send(exchange, 200, "text/html; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
		} else if ("style.css".equals(file)) {
			send(exchange, 200, "text/css", "body { font-family: sans-serif; margin: 1em; }\np { color: #333333; }\n".getBytes(StandardCharsets.US_ASCII));
		} else if ("image.gif".equals(file)) {
			send(exchange, 200, "image/gif", gif());
		} else {
			send(exchange, 404, "text/plain", null);
		}
	}

	/*
	 * A 120x60 PNG of one colour, black for picture_black.php, for a request that carries a
	 * result (res = Base64 of "dlm=..&ulm=..&pm=.."); null (404) for any other request.
	 */
	private static byte[] picture(final String script, final String query) throws IOException {
		String res = "";
		try {
			if (query != null && query.startsWith("res="))
				res = new String(Base64.getDecoder().decode(query.substring(4)), StandardCharsets.UTF_8);
		} catch (final IllegalArgumentException e) {
		}
		if (!res.startsWith("dlm="))
			return null;
		final BufferedImage image = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
		final int rgb = script.endsWith("_black") ? 0x000000 : 0xFFFFFF;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				image.setRGB(x, y, rgb);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// 1x1 GIF89a, one colour.
	private static byte[] gif() {
		return new byte[] { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
				0x33, 0x66, (byte) 0x99, 0, 0, 0,
				0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0,
				2, 2, 0x44, 0x01, 0, 0x3B };
	}

	// 16x16 32-bit ICO, one colour: the file the HTTP ping fetches.
	private static byte[] icon() {
		final int w = 16, h = 16;
		final int image = 40 + w * h * 4 + h * 4;
		final ByteBuffer b = ByteBuffer.allocate(6 + 16 + image).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 0).putShort((short) 1).putShort((short) 1);
		b.put((byte) w).put((byte) h).put((byte) 0).put((byte) 0).putShort((short) 1).putShort((short) 32).putInt(image).putInt(22);
		b.putInt(40).putInt(w).putInt(2 * h).putShort((short) 1).putShort((short) 32).putInt(0).putInt(w * h * 4 + h * 4)
				.putInt(0).putInt(0).putInt(0).putInt(0);
		for (int i = 0; i < w * h; i++)
			b.put((byte) 0xD0).put((byte) 0x70).put((byte) 0x20).put((byte) 0xFF);
		for (int i = 0; i < h * 4; i++)
			b.put((byte) 0);
		return b.array();
	}

	/*
	 * The watch page lists the stream in both forms the app reads: an escaped JSON entry with
	 * url, quality and type (VideostreamQuery) and url_encoded_fmt_stream_map entries by itag
	 * (VideostreamQuery_Engineering, VideoStream.getStream).
	 */
	private String videoPage() {
		final StringBuilder map = new StringBuilder();
		for (int i = 0; i < VIDEO_ITAGS.length; i++) {
			if (i > 0)
				map.append(',');
			map.append("quality=").append(VIDEO_QUALITIES[i]).append(",itag=").append(VIDEO_ITAGS[i]);
			map.append(",url=http%3A%2F%2Fwww.youtube.com%2Fvideoplayback%3Fitag%3D").append(VIDEO_ITAGS[i]);
		}
		final String type = videoType == null ? "" : videoType.replace("/", "\\/");
		return "<!DOCTYPE html>\n<html><head><title>video</title></head><body>\n<script>var ytplayer = {\"args\": {"
				+ "\"url_encoded_fmt_stream_map\": \"" + map + "\", "
				+ "\"streams\": \"[{\\\"url\\\": \\\"http:\\/\\/www.youtube.com\\/videoplayback?itag=36\\\", "
				+ "\\\"quality\\\": \\\"small\\\", \\\"type\\\": \\\"" + type + "\\\", \\\"itag\\\": \\\"36\\\"}]\"}};</script>\n"
				+ "</body></html>\n";
	}

	/* --- port 443 --- */

	private void handleFeedback(final HttpExchange exchange) throws IOException {
		try {
			final String method = exchange.getRequestURI().getPath().substring("/Monitor.Services/Feedback/".length());
			String json;
			if ("GET".equals(exchange.getRequestMethod())) {
				// ?<16 key chars><4 hex lat><4 hex lon><2 country chars> (SpeedoMeter.feedbackRequest)
				final String query = exchange.getRequestURI().getRawQuery();
				feedbackRequests.add(method + "?" + query);
				json = null;
				if ("s".equals(method) && query != null && query.length() >= 26)
					json = speedFeedback.get(query.substring(24, 26).toUpperCase(Locale.US));
				if (json == null)
					json = "{}";
			} else {
				// Base64 of c=<cc>&k=<key>&p=<pkg1|pkg2|..>&t=a[&lat=..&lon=..] (TMFeedback.appFeedbackRequest)
				String body = new String(Codec.readAll(exchange.getRequestBody()), StandardCharsets.US_ASCII).trim();
				if (body.indexOf('%') >= 0)
					body = URLDecoder.decode(body, "UTF-8");
				final String form = new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8);
				feedbackRequests.add(method + "?" + form);
				json = appFeedbackAnswer(form);
			}
			// the feedback server sends the JSON object as an escaped JSON string; ServerHelper unescapes it
			send(exchange, 200, "application/json", Codec.quote(json).getBytes(StandardCharsets.UTF_8));
		} catch (final IllegalArgumentException e) {
			send(exchange, 400, "text/plain", null);
		} finally {
			exchange.close();
		}
	}

	/*
	 * fbk: one entry per requested package in request order ({} for an unknown one), top: every
	 * known app by mobile value, qos: the network quality entries.
	 */
	private String appFeedbackAnswer(final String form) {
		String packages = "";
		for (final String param : form.split("&")) {
			if (param.startsWith("p="))
				packages = param.substring(2);
		}
		final StringBuilder b = new StringBuilder("{\"fbk\":[");
		synchronized (appFeedback) {
			final String[] pkgs = packages.split("\\|", -1);
			for (int i = 0; i < pkgs.length; i++) {
				if (i > 0)
					b.append(',');
				final int[] v = appFeedback.get(pkgs[i]);
				b.append(v == null ? "{}" : "{\"m\":" + v[0] + ",\"w\":" + v[1] + "}");
			}
			b.append("],\"top\":[");
			final List<Map.Entry<String, int[]>> top = new ArrayList<Map.Entry<String, int[]>>(appFeedback.entrySet());
			top.sort((a, c) -> Integer.compare(c.getValue()[0], a.getValue()[0]));
			for (int i = 0; i < top.size(); i++) {
				if (i > 0)
					b.append(',');
				final int[] v = top.get(i).getValue();
				b.append("{\"id\":").append(Codec.quote(top.get(i).getKey())).append(",\"m\":").append(v[0]).append(",\"w\":").append(v[1]).append('}');
			}
		}
		b.append("],\"qos\":[");
		synchronized (qualityFeedback) {
			int i = 0;
			for (final Map.Entry<String, double[]> e : qualityFeedback.entrySet()) {
				if (i++ > 0)
					b.append(',');
				b.append("{\"t\":").append(Codec.quote(e.getKey())).append(",\"w\":").append(Codec.number(e.getValue()[0]))
						.append(",\"m\":").append(Codec.number(e.getValue()[1])).append('}');
			}
		}
		return b.append("]}").toString();
	}

	/* --- ports 19285-19288 --- */

	private void handleStore(final int port, final HttpExchange exchange) throws IOException {
		try {
			byte[] body = Codec.readAll(exchange.getRequestBody());
			final String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
			if (encoding != null && encoding.toLowerCase(Locale.US).contains("gzip"))
				body = Codec.gunzip(body);
			if ("POST".equals(exchange.getRequestMethod()))
				reports.add(new Report(port, exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("Host"),
						new String(body, StandardCharsets.UTF_8)));
			send(exchange, 200, "text/plain", storeAnswer == null ? new byte[0] : storeAnswer);
		} finally {
			exchange.close();
		}
	}

	/* --- helpers --- */

	// A null body means there is no such file: 404.
	private static void send(final HttpExchange exchange, int code, final String type, final byte[] body) throws IOException {
		drain(exchange.getRequestBody());
		if (body == null && code == 200)
			code = 404;
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type);
		final byte[] data = body == null ? new byte[0] : body;
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		final OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	private static void drain(final InputStream in) {
		try {
			final byte[] chunk = new byte[8192];
			while (in.read(chunk) != -1)
				;
		} catch (final IOException e) {
		}
	}

	/*
	 * Key and certificate (CN and subjectAltName = the TLS host names, which HttpsURLConnection
	 * checks) are made once by keytool next to the trust store, then reused, so a JVM that loaded
	 * the trust store keeps trusting the server across stop/start. The trust store gets the
	 * certificate unless it is a store of someone else's (no entry of ours).
	 */
	private static SSLContext sslContext() throws Exception {
		final File trust = new File(trustStorePath());
		final char[] trustPassword = System.getProperty("javax.net.ssl.trustStorePassword", KEY_PASSWORD).toCharArray();
		final File keys = new File(trust.getParentFile(), "stubserver-key.p12");
		trust.getParentFile().mkdirs();
		if (!keys.exists()) {
			final StringBuilder san = new StringBuilder("SAN=");
			for (int i = 0; i < HOSTS_TLS.length; i++)
				san.append(i > 0 ? "," : "").append("dns:").append(HOSTS_TLS[i]);
			final Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
					"-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=" + HOSTS_TLS[0], "-ext", san.toString(),
					"-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD)
					.redirectErrorStream(true).start();
			final String out = new String(Codec.readAll(p.getInputStream()), StandardCharsets.UTF_8);
			if (p.waitFor() != 0 || !keys.exists())
				throw new IOException("keytool failed: " + out);
		}
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			keyStore.load(in, KEY_PASSWORD.toCharArray());
		}
		final Certificate cert = keyStore.getCertificate(ALIAS);

		// JKS: its certificates load without a password too (the JVM reads it as its default type)
		final KeyStore trustStore = KeyStore.getInstance("JKS");
		boolean write = true;
		if (trust.exists()) {
			try (InputStream in = new FileInputStream(trust)) {
				trustStore.load(in, trustPassword);
				write = trustStore.containsAlias(ALIAS) && !cert.equals(trustStore.getCertificate(ALIAS));
			} catch (final Exception e) {
				write = false;
			}
		}
		if (write) {
			if (!trust.exists())
				trustStore.load(null, null);
			trustStore.setCertificateEntry(ALIAS, cert);
			try (OutputStream out = new FileOutputStream(trust)) {
				trustStore.store(out, trustPassword);
			}
		}

		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEY_PASSWORD.toCharArray());
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}
}
