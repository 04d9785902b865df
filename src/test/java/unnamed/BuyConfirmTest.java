package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BuyConfirmTest {
    @Test
    public void buyAsksFirstAndNoGoesBackToTheDemoMessage() throws Exception {
        String url = Phone.startStandIn();
        Phone.launch("PurchaseAct_NeedConfirmation: yes", "PurchaseAct_CheckURL: " + url + "/prodmgr2/subscription");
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
