/*
 * With no demo offered and a check URL where nothing listens, the connection failure leaves only
 * Exit on the left and no right key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NetworkErrorTest {
    @Test
    public void withoutTheDemoOnlyExitIsOffered() throws Exception {
        Phone.launch("Game-Flags: 0", "PurchaseAct_CheckURL: " + Phone.closedUrl());
        Phone.awaitMessage("Unable to connect");
        assertEquals("Exit|", Phone.softKeys());
    }
}
