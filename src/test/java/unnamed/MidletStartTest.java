/*
 * Launches the phone with purchasing disabled, waits for the game canvas, and checks that it runs
 * outside trial mode.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MidletStartTest {
    @Test
    public void withPurchasingOffTheFullGameStarts() throws Exception {
        Phone.launch("PurchaseAct_Enable: 0");
        Phone.await("the game canvas", () -> Phone.current() instanceof GameCanvas);
        // startGame sets trialMode true only for mode 0.
        assertFalse(GameCanvas.trialMode);
    }
}
