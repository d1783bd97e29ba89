/*
 * Stand-in for the result receivers that ResultServiceImpl uploads results to (with
 * booga.util.PostFileUpload). It takes multipart/form-data POSTs and stores each posted file as
 * <folder>/<request path>/<file name>, answering 200. Point the settings results.receiverUrl,
 * results.devReceiverUrl, results.legacyReceiverUrl and results.legacyDevReceiverUrl at it.
 */
package com.nornetec.booga.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResultReceiver {
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"/\\\\]+)\"");

	private final File folder;
	private final HttpServer server;

	/** Port 0 takes a free port. */
	public ResultReceiver(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::receive);
	}

	public ResultReceiver start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The address of this machine's receiver, to which the receiver paths are added. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void receive(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int status = 400;
		if ("POST".equals(exchange.getRequestMethod()) && type != null && type.contains("boundary=")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			// ISO-8859-1 maps each byte to one char, so indexes in the text are byte offsets.
			String text = new String(body, StandardCharsets.ISO_8859_1);
			int headerEnd = text.indexOf("\r\n\r\n");
			int end = text.indexOf("\r\n" + boundary, headerEnd);
			Matcher name = FILENAME.matcher(text.substring(0, Math.max(headerEnd, 0)));
			if (headerEnd > 0 && end > 0 && name.find()) {
				File dir = new File(folder, exchange.getRequestURI().getPath().replace("..", ""));
				dir.mkdirs();
				Files.write(new File(dir, name.group(1)).toPath(), text.substring(headerEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
				status = 200;
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	/** Arguments: the folder to store into and the port (default 8091). */
	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8091;
		ResultReceiver receiver = new ResultReceiver(new File(args[0]), port).start();
		System.out.println("result receiver at " + receiver.getBaseUrl() + ", storing into " + args[0]);
	}
}
