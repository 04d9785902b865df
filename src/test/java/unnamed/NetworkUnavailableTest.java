/*
 * With the suite's own flags and an unreachable check URL, the licence cannot be validated, and
 * the screen offers Exit on the left and Continue on the right.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NetworkUnavailableTest {
    @Test
    public void withTheDemoOfferedContinueAndExitAreOffered() throws Exception {
        Phone.launch("PurchaseAct_CheckURL: " + Phone.closedUrl());
        Phone.awaitMessage("We are unable to validate your license");
        assertEquals("Exit|Continue", Phone.softKeys());
    }
}
