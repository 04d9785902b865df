package unnamed;

import org.junit.Test;

public class BuyTest {
    @Test
    public void buyOpensTheBuyUrlWithTheAccountAndExits() throws Exception {
        String url = Phone.startStandIn();
        Phone.launch("PurchaseAct_CheckURL: " + url + "/prodmgr2/subscription",
                "PurchaseAct_BuyURL: " + url + "/buy?uaid=");
        Phone.awaitMessage("In demo mode");
        String id = Phone.firstAccountId();
        Phone.press(Phone.LEFT);
        Phone.await("the MIDlet's end", Phone::ended);
        Phone.await("the platform request for " + url + "/buy?uaid=" + id,
                () -> Phone.emulatorMessages.stream().anyMatch(m -> m.endsWith(url + "/buy?uaid=" + id)));
    }
}
