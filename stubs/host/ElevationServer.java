// Stand-in for the elevation web service at maps.googleapis.com (a server that these machines
// can't reach; no terrain data exists here). A small HTTP server on a free loopback port answers
// /maps/api/elevation/xml?path=<lat1>,<lon1>|<lat2>,<lon2>&samples=<n> with n samples spaced
// evenly along the great circle from the first point to the second, each with an elevation made
// from its position by a plain formula. start() also routes https requests for that host to it,
// with the same path and query, inside this JVM (URL.setURLStreamHandlerFactory, once per JVM).
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ElevationServer {
    private static final String HOST = "maps.googleapis.com";
    /** Set once the server runs; a system property, so that it holds across class loaders. */
    private static final String PORT = "elevation.server.port";

    public static synchronized void start() throws IOException {
        if (System.getProperty(PORT) != null)
            return;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/maps/api/elevation/xml", ElevationServer::answer);
        server.start();
        final int port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!HOST.equals(url.getHost()))
                    throw new UnknownHostException(url.getHost());
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
        System.setProperty(PORT, String.valueOf(port));
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        String[] ends = query.get("path").split("\\|");
        double[] a = vector(ends[0]), b = vector(ends[1]);
        int samples = Integer.parseInt(query.get("samples"));
        double angle = Math.acos(Math.max(-1, Math.min(1, a[0] * b[0] + a[1] * b[1] + a[2] * b[2])));

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ElevationResponse>\n <status>OK</status>\n");
        for (int i = 0; i < samples; i++) {
            double f = samples == 1 ? 0 : (double) i / (samples - 1);
            double wa = angle == 0 ? 1 - f : Math.sin((1 - f) * angle) / Math.sin(angle);
            double wb = angle == 0 ? f : Math.sin(f * angle) / Math.sin(angle);
            double x = wa * a[0] + wb * b[0], y = wa * a[1] + wb * b[1], z = wa * a[2] + wb * b[2];
            double lat = Math.toDegrees(Math.atan2(z, Math.hypot(x, y)));
            double lng = Math.toDegrees(Math.atan2(y, x));
            double elevation = 300 + 200 * Math.sin(Math.toRadians(lat * 500)) * Math.cos(Math.toRadians(lng * 300));
            xml.append(String.format(Locale.ROOT, " <result>\n  <location>\n   <lat>%.7f</lat>\n   <lng>%.7f</lng>\n"
                    + "  </location>\n  <elevation>%.4f</elevation>\n </result>\n", lat, lng, elevation));
        }
        byte[] body = xml.append("</ElevationResponse>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The unit vector of a "lat,lng" point. */
    private static double[] vector(String point) {
        String[] latLng = point.split(",");
        double lat = Math.toRadians(Double.parseDouble(latLng[0])), lng = Math.toRadians(Double.parseDouble(latLng[1]));
        return new double[]{Math.cos(lat) * Math.cos(lng), Math.cos(lat) * Math.sin(lng), Math.sin(lat)};
    }
}
