package scm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the two SCM servers that cannot be had here, on 127.0.0.1 port 80
 * (stubs/hosts maps updates.example and traces.example to it):
 * the update host answers GET /<package>.xml with the version file held for that
 * package in versions/ (404 when it holds none; the query is ignored), and the
 * trace host stores a POST /trace.xml in traces/ and answers 确定.
 * Its folders are under target/scm-server; tests start it in-process.
 */
public class ScmServer implements HttpHandler {
	public static final File VERSIONS = new File("target/scm-server/versions");
	public static final File TRACES = new File("target/scm-server/traces");
	private static int traceCount;

	/** Starts the server unless this JVM already runs it. */
	public static synchronized void start() throws IOException {
		VERSIONS.mkdirs();
		TRACES.mkdirs();
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			server.createContext("/", new ScmServer());
			server.start();
		} catch (BindException alreadyRunning) {
			// another test of this JVM started it
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] answer;
		if (exchange.getRequestMethod().equals("POST") && path.equals("/trace.xml")) {
			synchronized (ScmServer.class) {
				Files.write(new File(TRACES, System.currentTimeMillis() + "-" + traceCount++ + ".trace").toPath(),
						exchange.getRequestBody().readAllBytes());
			}
			answer = "确定".getBytes(StandardCharsets.UTF_8);
		} else {
			File version = new File(VERSIONS, new File(path).getName());
			if (!path.endsWith(".xml") || !version.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			answer = Files.readAllBytes(version.toPath());
		}
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}
}
