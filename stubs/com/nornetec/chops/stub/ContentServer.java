/*
 * Stand-in for the content (DLC) server that the chops client downloads from. It serves the files
 * of a folder as they are: {@code <product>/versions.json}, {@code <product>/dlc/<name>/<version>.json}
 * and {@code chunks/<hash>}, in the layout and formats the client reads (see
 * com.nornetec.chops.service.ChopsServiceConfig). Point the setting chops.LIVE.baseUrl at it.
 */
package com.nornetec.chops.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {
	private final File root;
	private final HttpServer server;

	/** Port 0 takes a free port. */
	public ContentServer(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
	}

	public ContentServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The base URL to set as chops.LIVE.baseUrl. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void serve(HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
		boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile()
				&& file.getPath().startsWith(root.getPath() + File.separator);
		if (!found) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		}
		exchange.close();
	}

	/** Arguments: the folder to serve and the port (default 8090). */
	public static void main(String[] args) throws IOException {
		ContentServer s = new ContentServer(new File(args[0]),
				args.length > 1 ? Integer.parseInt(args[1]) : 8090).start();
		System.out.println("serving " + s.root + " at " + s.getBaseUrl());
	}
}
