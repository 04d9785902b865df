/*
 * With Game-Flags 0, bit 0 is clear and no demo is offered: the refused check shows the
 * unsubscribed message with Exit and Buy, and Exit on the left ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LicenceScreenUnsubscribedTest {
    @Test
    public void withoutTheDemoExitEndsTheMidlet() throws Exception {
        Phone.launchWithStandIn("Game-Flags: 0");
        Phone.awaitMessage("You are no longer subscribed");
        assertEquals("Exit|Buy", Phone.softKeys());
        Phone.press(Phone.LEFT);
        Phone.await("the MIDlet's end", Phone::ended);
    }
}
