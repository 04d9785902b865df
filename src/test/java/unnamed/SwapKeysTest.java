package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SwapKeysTest {
    @Test
    public void swappedKeysPutBuyOnTheRight() throws Exception {
        String url = Phone.startStandIn();
        Phone.launch("PurchaseAct_SwapKeys: yes", "PurchaseAct_CheckURL: " + url + "/prodmgr2/subscription");
        Phone.awaitMessage("In demo mode");
        assertEquals("Continue|Buy", Phone.softKeys());
        Phone.press(Phone.RIGHT);
        Phone.await("the MIDlet's end", Phone::ended);
    }
}
