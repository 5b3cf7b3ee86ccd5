// Stand-in of the Pterodactyl panel, which can't be had here: only the client API endpoint that the
// plug-in calls, GET /api/client/servers/{serverId}/resources, on localhost.
// Run: java stubs/pterodactyl/PanelStandIn.java <port> <serverId> <apiKey> <memoryBytes>

import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class PanelStandIn {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            int status = !("Bearer " + args[2]).equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 401
                    : exchange.getRequestURI().getPath().equals("/api/client/servers/" + args[1] + "/resources") ? 200 : 404;
            byte[] body = ("{\"attributes\":{\"resources\":{\"memory_bytes\":" + args[3] + "}}}").getBytes();
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Panel stand-in at http://localhost:" + args[0]);
    }
}
