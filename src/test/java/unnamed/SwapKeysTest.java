/*
 * With PurchaseAct_SwapKeys set, the demo message puts Continue on the left and Buy on the right,
 * and pressing the right key, now Buy, ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SwapKeysTest {
    @Test
    public void swappedKeysPutBuyOnTheRight() throws Exception {
        Phone.launchWithStandIn("PurchaseAct_SwapKeys: yes");
        Phone.awaitMessage("In demo mode");
        assertEquals("Continue|Buy", Phone.softKeys());
        Phone.press(Phone.RIGHT);
        Phone.await("the MIDlet's end", Phone::ended);
    }
}
