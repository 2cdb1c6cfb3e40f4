// Stand-in for the maker's registration server, which can't be had here.
// Start: java stubs/RegistrationServer.java PORT  (listens on 127.0.0.1:PORT)
// Point the program at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// Like any licence server stand-in it always refuses: regStatus is 0 for every request.

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RegistrationServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/cgi-bin/pt/pt.pl", RegistrationServer::answer);
        server.start();
    }

    static void answer(HttpExchange exchange) throws java.io.IOException {
        String email = "";
        String code = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
            if (pair.startsWith("email=")) {
                email = value;
            } else if (pair.startsWith("code=")) {
                code = value;
            }
        }
        byte[] reply = ("email=" + email + "#+-#code=" + code + "#+-#regStatus=0#+-#").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }
}
