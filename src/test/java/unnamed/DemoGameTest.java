package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game as a demo, started by Continue on the licence screen, and LicenceManager's jobs in it. */
public class DemoGameTest {
    private static String url;

    @BeforeClass
    public static void continueInDemo() throws Exception {
        url = Phone.launchWithStandIn();
        Phone.awaitMessage("In demo mode");
        Phone.press(Phone.RIGHT);
        Phone.await("the game canvas", () -> Phone.current() instanceof GameCanvas);
    }

    @Test
    public void continueStartsTheGameAsADemo() {
        assertTrue(GameCanvas.trialMode);
    }

    @Test
    public void theDemoTimerEndsTheDemo() throws Exception {
        // A small remaining time lets the timer that startGame started run out within await's ten
        // seconds; it should then reach zero, flag the demo as expired and stop the canvas.
        LicenceManager.setDemoTime(2);
        Phone.await("the demo's end", () -> GameCanvas.demoExpired);
        assertEquals(0, LicenceManager.getDemoTime());
        assertFalse(GameCanvas.instance.playing);
    }

    @Test
    public void priceAdviceShowsThePriceOrTheError() throws Exception {
        LicenceManager.licenceUrl = url + "/prodmgr2?sellId=1001";
        // Resetting the id first keeps the await from passing on a screen left over from an
        // earlier test.
        GameCanvas.instance.screen = -1;
        LicenceManager.startPriceAdvice();
        Phone.await("screen 44", () -> GameCanvas.instance.screen == 44);
        assertEquals("Unnamed", LicenceManager.gameName);
        assertTrue(Phone.standInLog.toString(), Phone.standInLog.contains("POST /prodmgr2/login"
                + " sellId=1001&clientversion=4&clienttype=licensed&getpriceadvice=true -> 200 -> <message>"
                + "Unnamed 3.00 GBP, full game</message>"));

        // Nothing listens there, so the connection fails: screen 45 with action code 2.
        LicenceManager.licenceUrl = Phone.closedUrl() + "/prodmgr2?sellId=1001";
        GameCanvas.instance.screen = -1;
        LicenceManager.startPriceAdvice();
        Phone.await("screen 45", () -> GameCanvas.instance.screen == 45);
        assertEquals(2, LicenceManager.getActionCode());
    }

    @Test
    public void theLicenceCheckIsRefusedAndTheGameStaysADemo() throws Exception {
        LicenceManager.licenceUrl = url + "/prodmgr2?sellId=1001";
        GameCanvas.instance.screen = -1;
        LicenceManager.startLicenceCheck();
        Phone.await("screen 45", () -> GameCanvas.instance.screen == 45);
        assertEquals(3, LicenceManager.getActionCode());
        assertEquals("No licence granted", LicenceManager.getLastMessage());
        assertTrue(GameCanvas.trialMode);
    }

    @Test
    public void withoutALicenceTheCheckFailsAndSavingWritesTheRecord() throws Exception {
        // checkLicence answers 5 both before and after saveLicence writes its single record, whose
        // first byte is 0x30, so writing the record alone does not make the check pass.
        assertEquals(5, LicenceManager.checkLicence());
        assertEquals(200, LicenceManager.saveLicence());
        RecordStore store = RecordStore.openRecordStore("license", false);
        assertEquals(1, store.getNumRecords());
        assertEquals(0x30, store.getRecord(1)[0]);
        store.closeRecordStore();
        assertEquals(5, LicenceManager.checkLicence());
    }
}
