/*
 * Checks that with PurchaseAct_NeedConfirmation set, Buy on the demo message first asks for
 * confirmation with No and Yes keys. Pressing No returns to the demo message with Buy and
 * Continue, and the MIDlet keeps running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BuyConfirmTest {
    @Test
    public void buyAsksFirstAndNoGoesBackToTheDemoMessage() throws Exception {
        Phone.launchWithStandIn("PurchaseAct_NeedConfirmation: yes");
        Phone.awaitMessage("In demo mode");
        Phone.press(Phone.LEFT);
        Phone.awaitMessage("This will exit the application");
        assertEquals("No|Yes", Phone.softKeys());
        Phone.press(Phone.LEFT);
        Phone.awaitMessage("In demo mode");
        assertEquals("Buy|Continue", Phone.softKeys());
        assertFalse(Phone.ended());
    }
}
