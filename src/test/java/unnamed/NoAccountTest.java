/*
 * Serves the licence check from an in-process HTTP server that answers every path with status 200
 * and no body, so no account id comes back. Buy on the demo message then leads to the no-account
 * message with Exit and Goto keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class NoAccountTest {
    @Test
    public void buyWithNoAccountIdShowsTheNoAccountMessage() throws Exception {
        // a check that refuses without naming an account: status 200, empty body
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server was bound to port 0, so it runs on a free port, which is read back into the
        // check URL.
        server.createContext("/", exchange -> {
            // A length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Phone.launch("PurchaseAct_CheckURL: http://127.0.0.1:" + server.getAddress().getPort() + "/");
        Phone.awaitMessage("In demo mode");
        Phone.press(Phone.LEFT);
        Phone.awaitMessage("We are unable to identify your account");
        assertEquals("Exit|Goto", Phone.softKeys());
    }
}
