/*
 * Checks that Buy on the demo message ends the MIDlet and that the emulator reports a platform
 * request for the buy URL carrying the account id from the launch check.
 */
package unnamed;

import org.junit.Test;

public class BuyTest {
    @Test
    public void buyOpensTheBuyUrlWithTheAccountAndExits() throws Exception {
        Phone.launchWithStandIn();
        Phone.awaitMessage("In demo mode");
        String id = Phone.firstAccountId();
        Phone.press(Phone.LEFT);
        Phone.await("the MIDlet's end", Phone::ended);
        String buyUrl = "http://127.0.0.1:18080/prodmgr2/buy?uaid=" + id;
        Phone.await("the platform request for " + buyUrl,
                () -> Phone.emulatorMessages.stream().anyMatch(m -> m.endsWith(buyUrl)));
    }
}
