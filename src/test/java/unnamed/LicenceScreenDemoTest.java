package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LicenceScreenDemoTest {
    @Test
    public void validatesThenOffersTheDemoAndKeepsTheAccountForTheNextLaunch() throws Exception {
        // Set before launch so this emulator and the second process both work under the same empty
        // directory.
        String home = Files.createTempDirectory("home").toString();
        System.setProperty("user.home", home);
        Phone.rms = "file";
        String url = Phone.startStandIn();
        // the stand-in holds the request until it is let go
        signal("-STOP");
        String jad = Phone.launch("PurchaseAct_CheckURL: " + url + "/prodmgr2/subscription");
        Phone.awaitMessage("Validating License");
        assertEquals("|", Phone.softKeys());
        signal("-CONT");
        Phone.awaitMessage("In demo mode");
        assertEquals("Buy|Continue", Phone.softKeys());
        String id = Phone.firstAccountId();

        List<String> next = new ArrayList<String>(Arrays.asList("-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), "org.microemu.app.Headless"));
        next.addAll(Arrays.asList(Phone.headlessArgs("file", jad)));
        Process nextLaunch = Phone.java(next.toArray(new String[0]));
        Phone.await("a second check", () -> Phone.standInLog.size() > 1);
        nextLaunch.destroy();
        assertTrue(Phone.standInLog.get(1), Phone.standInLog.get(1).contains("&uaid=" + id + "&demo=true"));
    }

    private static void signal(String signal) throws Exception {
        new ProcessBuilder("kill", signal, String.valueOf(Phone.standIn.pid())).start().waitFor();
    }
}
