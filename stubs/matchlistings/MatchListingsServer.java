/*
 * Stand-in for the match-listings server (a data server, not rebuilt here). It listens on
 * port 80 of this machine and answers GET /futbol with the bytes of the JSON file that its
 * caller names, read anew for every request. stubs/hosts points www.matchlistings.example here.
 *
 * Run: java -cp target/classes matchlistings.MatchListingsServer week.json
 */
package matchlistings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MatchListingsServer {

	public static HttpServer start(final Path week) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/futbol", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (!"GET".equals(exchange.getRequestMethod())) {
					exchange.sendResponseHeaders(405, -1);
					exchange.close();
					return;
				}
				byte[] body = Files.readAllBytes(week);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Paths.get(args[0]));
		System.out.println("Serving " + args[0] + " at http://www.matchlistings.example/futbol");
	}
}
