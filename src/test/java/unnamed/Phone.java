package unnamed;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** The MIDlet in the headless emulator as a phone runs it, and the licence stand-in beside it. */
final class Phone {
    /**
     * Key codes handed to the display's keyPressed; the tests use LEFT for the left soft key and
     * RIGHT for the right one.
     */
    static final int LEFT = -6;
    static final int RIGHT = -7;

    /**
     * Synchronized because a reader thread and the emulator's listener append while the test
     * thread reads.
     */
    static final List<String> standInLog = Collections.synchronizedList(new ArrayList<String>());
    static final List<String> emulatorMessages = Collections.synchronizedList(new ArrayList<String>());
    static Process standIn;
    static MIDlet midlet;
    /**
     * Passed to the emulator's --rms option; LicenceScreenDemoTest switches it to "file".
     */
    static String rms = "memory";

    /** Starts stubs/LicenceServer.java on a free port and answers its base URL. */
    static String startStandIn() throws Exception {
        standIn = java("stubs/LicenceServer.java", "0");
        BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        String first = out.readLine();
        // Each later line describes one answered request; a daemon thread collects them so it
        // never keeps the JVM alive.
        Thread reader = new Thread(() -> out.lines().forEach(standInLog::add));
        reader.setDaemon(true);
        reader.start();
        return "http://127.0.0.1:" + first.substring(first.lastIndexOf(' ') + 1);
    }

    /** The account id in the stand-in's first answer, "0|<id>". */
    static String firstAccountId() {
        return standInLog.get(0).substring(standInLog.get(0).indexOf('|') + 1);
    }

    /** A URL on this machine where nothing listens. */
    static String closedUrl() throws Exception {
        // Binds a free port and closes it at once, leaving a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    static Process java(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // The same java installation that runs the tests.
        command.add(System.getProperty("java.home") + "/bin/java");
        Collections.addAll(command, args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The child process is killed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        return process;
    }

    /** The .jad of the suite with the given "Name: value" attributes changed. */
    static String jad(String... attributes) throws Exception {
        // Keyed by the text before the first colon, so every line needs one. A later line replaces
        // an earlier one with the same name but keeps its place; "Game-Flags: 0" replaces the
        // .jad's own Game-Flags line.
        Map<String, String> jad = new LinkedHashMap<String, String>();
        List<String> lines = new ArrayList<String>(Files.readAllLines(new File("src/main/jad/game.jad").toPath()));
        Collections.addAll(lines, attributes);
        for (String line : lines) {
            jad.put(line.substring(0, line.indexOf(':')), line);
        }
        // The changed copy is removed when the JVM exits.
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.values());
        return file.getPath();
    }

    static String[] headlessArgs(String rms, String jad) {
        // The tests read the MIDlet's static fields directly, so its classes must come from the
        // same class loader as the tests.
        return new String[] { "--rms", rms, "--appclassloader", "system", "com.ea.monopoly.MonopolyMIDlet",
                "--propertiesjad", jad };
    }

    /** Starts the MIDlet, with the suite's .jad changed by the given attributes, and answers that .jad. */
    static String launch(String... attributes) throws Exception {
        String jad = jad(attributes);
        // A listener is added on each launch; it collects the message texts where BuyTest looks
        // for the platform request.
        Message.addListener((level, title, text, error) -> emulatorMessages.add(text));
        Headless.main(headlessArgs(rms, jad));
        // Kept so ended can tell when the bridge's current MIDlet is no longer this one.
        midlet = MIDletBridge.getCurrentMIDlet();
        return jad;
    }

    /** Starts the stand-in, then the MIDlet checking its licence there; answers the stand-in's base URL. */
    static String launchWithStandIn(String... attributes) throws Exception {
        String url = startStandIn();
        // The check URL goes last, so it wins over any PurchaseAct_CheckURL from the caller or the
        // .jad.
        String[] all = Arrays.copyOf(attributes, attributes.length + 1);
        all[attributes.length] = "PurchaseAct_CheckURL: " + url + "/prodmgr2/subscription";
        launch(all);
        return url;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    static void press(int keyCode) {
        // The key goes through the display access, as a press on the phone's keypad would.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    static Object purchaseField(String name) throws Exception {
        Field field = PurchaseCanvas.class.getDeclaredField(name);
        // Passing null to get reads a static field; setAccessible lets the test read fields that
        // are not public.
        field.setAccessible(true);
        return field.get(null);
    }

    static String message() throws Exception {
        return (String) purchaseField("message");
    }

    /** The labels of the left and right soft keys, "Left|Right", empty where there is none. */
    static String softKeys() throws Exception {
        String[] labels = (String[]) purchaseField("softKeyLabels");
        byte left = (Byte) purchaseField("leftSoftKey");
        byte right = (Byte) purchaseField("rightSoftKey");
        // -1 means no key, else the value indexes the labels; with left 0, right -1 and labels[0]
        // "Exit" the result is "Exit|".
        return (left == -1 ? "" : labels[left]) + "|" + (right == -1 ? "" : labels[right]);
    }

    static void await(String what, BooleanSupplier condition) throws Exception {
        // The condition is tested before each sleep, so one that already holds returns without
        // waiting.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }

    static void awaitMessage(String start) throws Exception {
        await("a message starting '" + start + "'", () -> {
            try {
                return message().startsWith(start);
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so reflection failures are
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
    }
}
