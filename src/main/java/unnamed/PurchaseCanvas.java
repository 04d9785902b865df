/*
 * Gates game start behind a license check: launch reads "PurchaseAct_" app properties over the
 * built-in defaults, restores a saved license record, and either starts the game at once or starts
 * a thread that asks the check URL for a license. All members share static state, and launch must
 * run first, since it sets midlet, display, the game reference and pThis, which every later step
 * uses. run turns the server's reply into a license type, an expiry time and a state, saves them
 * to a record store, then starts the game or shows a message screen. On that screen, soft keys and
 * touches go through handleAction to continue in demo mode, exit, or open the buy URL with
 * platformRequest.
 */
package unnamed;

import com.ea.monopoly.MonopolyMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PurchaseCanvas extends Canvas implements Runnable {
    private static MIDlet midlet = null;

    private static Display display = null;

    private static MonopolyMIDlet monopolyMIDlet = null;

    private static PurchaseCanvas pThis = null;

    private static Thread thread = null;

    /**
     * Current screen or flow state, one of the STATE_ values; saved and restored with the record,
     * so a relaunch can skip the network check.
     */
    private static byte state = 0;

    /**
     * Set from the server reply: 1 and 2 are the license types that start the game, and any other
     * value, including -1 when the reply can't be parsed, leads to a message screen.
     */
    private static byte licenseType = 0;

    private static String message = "";

    private static String storeName = "";

    /**
     * Absolute time in milliseconds; once it is reached, launch resets the flow to STATE_INIT1 and
     * the license is checked again.
     */
    private static long expiryTime = -1L;

    private static boolean firstLaunch = true;

    /**
     * Account id from the server, or -1 when none is known; added to the check URL as "uaid" and
     * appended to the buy URL.
     */
    private static long userId = -1L;

    /**
     * Number of failed checks still allowed to start the game anyway; a license sets it to 5, and
     * each failed check takes one off.
     */
    private static byte retryCount = 0;

    /**
     * Set to 1 when the reply is a bare number without '|'; openBuyUrl then appends "-1" to the
     * buy URL instead of the user id.
     */
    private static byte subscriptionFlag = 0;

    private static String buyUrl = "http://www.store.example";

    /**
     * Index into softKeyLabels for each soft key, or -1 when that side shows nothing and ignores
     * presses.
     */
    private static byte leftSoftKey = -1;

    private static byte rightSoftKey = -1;

    private static final String[] softKeyLabels = { "Exit", "Continue", "Buy", "Goto", "Yes", "No" };

    private static final byte SOFTKEY_INDEX_OK_EXIT = 0;

    private static final byte SOFTKEY_INDEX_OK_CONTINUE = 1;

    private static final byte SOFTKEY_INDEX_OK_BUY = 2;

    private static final byte SOFTKEY_INDEX_OK_GOTO = 3;

    private static final byte SOFTKEY_INDEX_OK_YES = 4;

    private static final byte SOFTKEY_INDEX_OK_NO = 5;

    private static final byte STATE_INIT1 = 0;

    private static final byte STATE_INIT2 = 1;

    private static final byte STATE_SETUP_MIDLET = 3;

    private static final byte STATE_PLATFORM = 4;

    private static final byte STATE_VALID = 5;

    private static final byte STATE_INVALID = 6;

    private static final byte STATE_NETWORK = 7;

    private static final byte STATE_DEMO = 8;

    private static final byte STATE_NET_ERROR = 9;

    private static final byte STATE_PAUSED = 10;

    private static final byte CONFIG_REQUIRES_SLEEP = 17;

    private static final byte CONFIG_NO_SERVICE_REPAINT = 16;

    private static final byte CONFIG_EXIT_CONFIRM = 15;

    private static final byte CONFIG_NEED_CONFIRMATION = 14;

    private static final byte CONFIG_CHECK_URL = 1;

    private static final byte CONFIG_BUY_URL = 2;

    private static final byte CONFIG_TIME_TO_ADD = 3;

    private static final byte CONFIG_ONETIME_TO_ADD = 4;

    private static final byte CONFIG_VALID_LICENSE_MSG = 5;

    private static final byte CONFIG_NETWORK_UNAVAIL_MSG = 6;

    private static final byte CONFIG_DEMO_MSG = 7;

    private static final byte CONFIG_UNSUBSCRIBED_MSG = 8;

    private static final byte CONFIG_ERROR_MSG = 9;

    private static final byte CONFIG_SWAP_KEYS = 10;

    private static final byte CONFIG_NO_USERID_MSG = 11;

    private static final byte CONFIG_NEED_EXIT = 12;

    private static final byte CONFIG_DEMO_ENABLE = 13;

    private static final byte NUM_CONFIG_PROPERTIES = 18;

    /**
     * Parallel to configValues, so index i of each must match the CONFIG_ constants;
     * NUM_CONFIG_PROPERTIES must equal the length of both.
     */
    private static final String[] configKeys = { "Enable", "CheckURL", "BuyURL", "TimeToAdd", "OneTimeCheck",
            "Valid_LicenseMsg", "Network_UnavailMsg", "Demo_Msg", "UnsubMsg", "ErrorMsg", "SwapKeys", "BuyError",
            "NeedExit", "DemoEnable", "NeedConfirmation", "ExitConfirm", "NoServiceRepaint", "RequiresSleep" };

    /**
     * Defaults used when the app property is absent; the two durations are in milliseconds,
     * 86400000 being one day and 2678400000 being 31 days.
     */
    private static String[] configValues = {
            "1",
            "http://license.example/prodmgr2/subscription",
            "http://license.example/prodmgr2/subscription",
            "86400000",
            "2678400000",
            "Validating License",
            "We are unable to validate your license. Please check your network settings and relaunch the application. You may press 'Continue' to play in demo mode.",
            "In demo mode you can experience only limited features. Press 'Buy' to purchase the game or press 'Continue' to play demo.",
            "You are no longer subscribed to this application.",
            "Unable to connect. Please try again later or press 'Goto' to visit www.store.example.",
            "no",
            "We are unable to identify your account. Please check your network settings and relaunch the application or press 'Goto' to visit www.store.example.",
            "yes", "1", "no", "This will exit the application. Do you want to continue?", "no", "no" };

    // get necessary references
    public static void launch(MIDlet mid, MonopolyMIDlet monopolyMid) {
        // Only the first call stores the MIDlet; later calls keep the first one and mark the
        // launch as a relaunch, so properties and the saved record are not read again.
        if (midlet == null) {
            midlet = mid;
            display = Display.getDisplay(midlet);
            firstLaunch = true;
        } else {
            firstLaunch = false;
        }

        // isPurchaseEnabled reads "PurchaseAct_Enable" straight from the app property and not from
        // configValues, so only that property can turn the check on; otherwise the game starts at
        // once with argument 1.
        if (isPurchaseEnabled()) {
            if (firstLaunch) {
                // get properties
                String temp;
                // A property present in the descriptor replaces the default at the same index; a
                // missing one keeps the default.
                for (int i = 0; i < NUM_CONFIG_PROPERTIES; i++) {
                    temp = midlet.getAppProperty("PurchaseAct_" + configKeys[i]);
                    if (temp != null) {
                        configValues[i] = temp;
                    }
                }
                monopolyMIDlet = monopolyMid;
                loadState();
                // clear if there is no license or it has expired
                if ((licenseType != 2 && licenseType != 1) || (expiryTime <= System.currentTimeMillis())) {
                    state = STATE_INIT1;
                }
            }

            // A new canvas is built on every launch, and pThis is the instance that openBuyUrl and
            // handleAction draw on.
            pThis = new PurchaseCanvas();

            // With a saved unexpired license, the state was restored as STATE_SETUP_MIDLET and the
            // game starts with no network call; message and error states do nothing here.
            switch (state) {
            case STATE_INIT1: {
                // Moving to STATE_INIT2 before starting the thread means a relaunch in the
                // meantime does not start a second check.
                state = STATE_INIT2;
                thread = new Thread(pThis);
                thread.start();
                break;
            }
            case STATE_SETUP_MIDLET:
            case STATE_PLATFORM: {
                monopolyMIDlet.startGame(state == STATE_SETUP_MIDLET ? 1 : 0);
                break;
            }
            case STATE_DEMO:
            case STATE_VALID:
            case STATE_NET_ERROR:
            case STATE_PAUSED:
            case STATE_INVALID:
            case STATE_NETWORK: {
            }
            default:
                break;
            }
        } else {
            firstLaunch = false;
            monopolyMid.startGame(1);
        }
    }

    /**
     * Shows the text full screen and sets the soft keys for the current state, so callers must set
     * state before calling it.
     */
    private void showMessage(String msg) {
        message = msg;

        display.setCurrent(this);
        setFullScreenMode(true);

        clearSoftKey(SOFTKEY_INDEX_OK_CONTINUE);
        clearSoftKey(SOFTKEY_INDEX_OK_EXIT);
        clearSoftKey(SOFTKEY_INDEX_OK_BUY);
        clearSoftKey(SOFTKEY_INDEX_OK_YES);
        clearSoftKey(SOFTKEY_INDEX_OK_NO);

        // Trace with SwapKeys "no": STATE_VALID puts Exit on the left and Buy on the right,
        // because assignSoftKey moves Buy to the right once the left is taken.
        if (state == STATE_INVALID) {
            assignSoftKey(SOFTKEY_INDEX_OK_CONTINUE);
            assignSoftKey(SOFTKEY_INDEX_OK_BUY);
        } else if (state == STATE_NETWORK) {
            assignSoftKey(SOFTKEY_INDEX_OK_CONTINUE);
            assignSoftKey(SOFTKEY_INDEX_OK_EXIT);
        } else if (state == STATE_NET_ERROR) {
            assignSoftKey(SOFTKEY_INDEX_OK_EXIT);
        } else if (state == STATE_VALID) {
            assignSoftKey(SOFTKEY_INDEX_OK_EXIT);
            assignSoftKey(SOFTKEY_INDEX_OK_BUY);
        } else if (state == STATE_DEMO) {
            assignSoftKey(SOFTKEY_INDEX_OK_EXIT);
            assignSoftKey(SOFTKEY_INDEX_OK_GOTO);
        } else if (state == STATE_PAUSED) {
            assignSoftKey(SOFTKEY_INDEX_OK_NO);
            assignSoftKey(SOFTKEY_INDEX_OK_YES);
        }

        repaint();
        // serviceRepaints() is skipped only when configured so
        if (!configValues[CONFIG_NO_SERVICE_REPAINT].toLowerCase().equals("yes")) {
            serviceRepaints();
        }
    }

    /**
     * Wraps message into centered lines by measuring one character at a time against the screen
     * width, then draws the soft key labels at the bottom corners.
     */
    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);

        String remText = message;
        int length;
        int width;
        boolean fits;
        int prevSpace = 0;
        int count = 0;
        int line = 1;

        // Each pass draws one line and cuts it off the front of remText until nothing is left.
        while (remText.length() > 0) {
            // remove preceding white space
            if (remText.startsWith(" ")) {
                remText = remText.substring(1);
                continue;
            }

            // a line of text
            width = 0;
            prevSpace = 0;
            count = 0;
            fits = false;
            // Counts how many characters fit and remembers the last space among them; fits becomes
            // true only if the whole rest of the text fits.
            for (int i = 0; i < remText.length(); i++) {
                width += g.getFont().charWidth(remText.charAt(i));
                if (width > getWidth()) {
                    break;
                }
                if (remText.charAt(i) == ' ') {
                    prevSpace = i;
                }
                count++;

                if (i == (remText.length() - 1)) {
                    fits = true;
                }
            }

            length = count;
            // if doesn't fit and there was a preceeding space
            if ((prevSpace > 0) && (!fits)) {
                length = prevSpace;
            }

            // draw the line of text
            g.drawSubstring(remText, 0, length, getWidth() / 2, (g.getFont().getHeight() + 1) * line, Graphics.HCENTER
                    | Graphics.TOP);

            // update remaining text
            if (length >= remText.length() - 1) {
                remText = "";
            } else {
                remText = remText.substring(length);
            }
            line++;
        }

        drawSoftKeys(g);
    }

    /**
     * Labels come from softKeyLabels by the stored indexes; a side set to -1 is left blank.
     */
    private void drawSoftKeys(Graphics g) {
        String leftText = null;
        String rightText = null;

        if (leftSoftKey != -1) {
            leftText = softKeyLabels[leftSoftKey];
        }

        if (rightSoftKey != -1) {
            rightText = softKeyLabels[rightSoftKey];
        }

        g.setColor(0xffffff);

        if (leftText != null) {
            g.drawString(leftText, 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        }

        if (rightText != null) {
            g.drawString(rightText, getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Returns false until launch has stored the MIDlet, and true only for the exact property value
     * "1".
     */
    private static boolean isPurchaseEnabled() {
        if (midlet == null) {
            return false;
        }

        String temp;
        if ((temp = midlet.getAppProperty("PurchaseAct_Enable")) != null) {
            if ("1".equals(temp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs once per check on its own thread: shows the validating message, requests the license,
     * then hands control to the game or to a message screen.
     */
    public final void run() {
        InputStream is = null;
        HttpConnection hpc = null;
        StringBuffer buf = new StringBuffer();
        byte val = -1;

        showMessage(configValues[CONFIG_VALID_LICENSE_MSG]);

        try {
            // Builds, for example, CheckURL?sellId=X&subNo=Y&uaid=42&demo=false; subNo is added
            // only for a non-empty CarrierDeviceId, and uaid only once a user id is known.
            buf.append(configValues[CONFIG_CHECK_URL]);
            buf.append("?sellId=" + midlet.getAppProperty("Subscription_SellableEntityId"));
            String subNo;
            if (((subNo = midlet.getAppProperty("CarrierDeviceId")) != null) && (!subNo.equals(""))) {
                buf.append("&subNo=" + subNo);
            }
            if (userId != -1) {
                buf.append("&uaid=" + userId);
            }
            buf.append("&demo=" + (isDemoMode() ? "true" : "false"));

            hpc = (HttpConnection) Connector.open(buf.toString());
            is = hpc.openInputStream();

            // Any other response code throws, sending control to the outer catch as a failed
            // check.
            if ((hpc.getResponseCode() != HttpConnection.HTTP_OK) &&
                (hpc.getResponseCode() != 100)) {
                throw new Exception();
            }

            int ch;
            ByteArrayOutputStream aos = new ByteArrayOutputStream();

            // Reads the whole body into memory until end of stream.
            while ((ch = is.read()) != -1) {
                aos.write(ch);
            }

            byte[] messageBuf = aos.toByteArray();
            aos.close();

            try {
                String strValue = new String(messageBuf);
                strValue = strValue.trim();
                // A reply such as "1|42" gives license type 1 and user id 42; a reply such as "2"
                // gives type 2 and sets subscriptionFlag; a parse error leaves val at -1.
                if ((strValue != null) && (strValue.indexOf('|') != -1)) {
                    val = (byte) Integer.parseInt(strValue.substring(0, strValue.indexOf('|')));
                    userId = Long.parseLong(strValue.substring(strValue.indexOf('|') + 1));
                    saveState();
                } else if ((strValue != null) && !strValue.equals("")) {
                    val = (byte) Integer.parseInt(strValue);
                    subscriptionFlag = (byte) 1;
                    saveState();
                }
            } catch (Exception e) {
            }

            licenseType = val;

            // Type 2 grants the OneTimeCheck period and type 1 the TimeToAdd period; both reset
            // the retry allowance to 5 and save before starting the game.
            if (licenseType == 2) {
                retryCount = 5;
                state = STATE_SETUP_MIDLET;
                expiryTime = System.currentTimeMillis() + Long.parseLong(configValues[CONFIG_ONETIME_TO_ADD]);
                saveState();
                monopolyMIDlet.startGame(1);
            } else if (licenseType == 1) {
                retryCount = 5;
                state = STATE_SETUP_MIDLET;
                expiryTime = System.currentTimeMillis() + Long.parseLong(configValues[CONFIG_TIME_TO_ADD]);
                saveState();
                monopolyMIDlet.startGame(1);
            } else {
                // No license: demo mode offers Continue and Buy with the demo message, otherwise
                // Exit and Buy with the unsubscribed message, and in both cases no failed checks
                // are allowed later.
                if (isDemoMode()) {
                    retryCount = 0;
                    state = STATE_INVALID;
                    showMessage(configValues[CONFIG_DEMO_MSG]);
                    saveState();
                } else {
                    retryCount = 0;
                    state = STATE_VALID;
                    showMessage(configValues[CONFIG_UNSUBSCRIBED_MSG]);
                    saveState();
                }
            }
        } catch (Exception e) {
            // A failed request still starts the game while retries remain, saving the lowered
            // count; once none remain, an error screen is shown instead and the state is not
            // saved.
            if (isDemoMode()) {
                if (retryCount-- > 0) {
                    state = STATE_SETUP_MIDLET;
                    saveState();
                    monopolyMIDlet.startGame(1);
                } else {
                    state = STATE_NETWORK;
                    showMessage(configValues[CONFIG_NETWORK_UNAVAIL_MSG]);
                }
            } else {
                if (retryCount-- > 0) {
                    state = STATE_SETUP_MIDLET;
                    saveState();
                    monopolyMIDlet.startGame(1);
                } else {
                    state = STATE_NET_ERROR;
                    showMessage(configValues[CONFIG_ERROR_MSG]);
                }
            }
        } finally {
            // Clearing thread first lets a later launch start a new check; the closes are guarded
            // because the stream or connection may never have been opened.
            thread = null;
            try {
                is.close();
            } catch (Exception e) {
            }
            try {
                hpc.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Restores the six fields from record 1 in the order saveState writes them: expiry time,
     * state, user id, license type, retry count and subscription flag, 20 bytes in all.
     */
    private static void loadState() {
        RecordStore rs = null;
        storeName = buildStoreName();
        // The name is only the bare prefix when MIDlet-Name is missing or blank, and then nothing
        // is read, so the defaults stay in place.
        if ("purchase_".equals(storeName)) {
            // unknown storeName so return
            return;
        }
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // A new store has no records; the defaults then stay, and launch resets the state
            // because no license type is set.
            if (0 != rs.getNumRecords()) {
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                try {
                    byte[] state = rs.getRecord(1);
                    bais = new ByteArrayInputStream(state);
                    dis = new DataInputStream(bais);
                    expiryTime = dis.readLong();
                    PurchaseCanvas.state = dis.readByte();
                    // user Id, license type, retry count and subscription flag
                    userId = dis.readLong();
                    licenseType = dis.readByte();
                    retryCount = dis.readByte();
                    subscriptionFlag = dis.readByte();
                } catch (Exception e) {
                } finally {
                    try {
                        dis.close();
                        bais.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (IllegalArgumentException e) {
        } catch (RecordStoreException e) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the fields in the layout loadState expects; any change to one method's order or types
     * must be made to the other.
     */
    private static void saveState() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] state = null;

            dos.writeLong(expiryTime);
            dos.writeByte(PurchaseCanvas.state);
            // user Id, license type, retry count and subscription flag
            dos.writeLong(userId);
            dos.writeByte(licenseType);
            dos.writeByte(retryCount);
            dos.writeByte(subscriptionFlag);

            state = baos.toByteArray();

            // The first save adds the record, which loadState then reads as record id 1; later
            // saves overwrite that record.
            if (0 == rs.getNumRecords()) {
                rs.addRecord(state, 0, state.length);
            } else {
                rs.setRecord(1, state, 0, state.length);
            }

            dos.close();
            baos.close();
        } catch (IOException e) {
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (IllegalArgumentException e) {
        } catch (RecordStoreException e) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Example: a MIDlet-Name of "My Example Game" gives "purchase_my example game"; longer names
     * are cut to 20 characters, so the name stays within the 32-character limit MIDP sets on
     * record store names.
     */
    private static String buildStoreName() {
        String name = "purchase_";
        String tmp;
        try {
            if (midlet.getAppProperty("MIDlet-Name").trim().length() > 20) {
                tmp = midlet.getAppProperty("MIDlet-Name").trim().toLowerCase().substring(0, 20);
                name += tmp;
            } else {
                tmp = midlet.getAppProperty("MIDlet-Name").trim().toLowerCase();
                name += tmp;
            }
        } catch (Exception e) {
        }
        return name;
    }

    /**
     * With SwapKeys "no", Exit, Buy and No take the left key, or the right if the left is already
     * taken, and the other actions take the right; with any other value the sides are mirrored.
     */
    private static void assignSoftKey(byte softKeyIndex) {
        if (configValues[CONFIG_SWAP_KEYS].toLowerCase().equals("no")) {
            if ((softKeyIndex == SOFTKEY_INDEX_OK_EXIT) || (softKeyIndex == SOFTKEY_INDEX_OK_BUY)
                    || (softKeyIndex == SOFTKEY_INDEX_OK_NO)) {
                if (leftSoftKey != -1) {
                    rightSoftKey = softKeyIndex;
                } else {
                    leftSoftKey = softKeyIndex;
                }
            } else {
                rightSoftKey = softKeyIndex;
            }
        } else {
            if ((softKeyIndex == SOFTKEY_INDEX_OK_EXIT) || (softKeyIndex == SOFTKEY_INDEX_OK_BUY)
                    || (softKeyIndex == SOFTKEY_INDEX_OK_NO)) {
                if (rightSoftKey == -1) {
                    rightSoftKey = softKeyIndex;
                } else {
                    leftSoftKey = softKeyIndex;
                }
            } else {
                leftSoftKey = softKeyIndex;
            }
        }
    }

    /**
     * Frees whichever side holds this action, checking the left first.
     */
    private static void clearSoftKey(byte softKeyIndex) {
        if (leftSoftKey == softKeyIndex) {
            leftSoftKey = -1;
        } else if (rightSoftKey == softKeyIndex) {
            rightSoftKey = -1;
        }
    }

    /**
     * Arrow game actions are ignored so that only soft key or select presses act; the codes -7,
     * -22 and 22, or FIRE, trigger the right action, and -6, -21, 21 and -8 trigger the left one.
     */
    public final void keyPressed(int keyCode) {
        int ch = 0;
        if (((leftSoftKey != -1) || (rightSoftKey != -1))) {
            try {
                ch = getGameAction(keyCode);
            } catch (Exception e) {
            }
            if (ch == UP || ch == RIGHT || ch == DOWN || ch == LEFT) {
                return;
            }
            if (configValues[CONFIG_SWAP_KEYS].toLowerCase().equals("no")) {
                // The right key is checked first, so a FIRE press always means the right-hand
                // action.
                if ((rightSoftKey != -1)
                        && ((keyCode == -7) || (keyCode == -22) || (keyCode == 22) || (keyCode == -7) || (ch == FIRE))) {
                    handleAction(rightSoftKey);
                } else if ((leftSoftKey != -1)
                        && ((keyCode == -6) || (keyCode == -21) || (keyCode == 21) || (keyCode == -6) || (keyCode == -8))) {
                    handleAction(leftSoftKey);
                }
            } else {
                if ((rightSoftKey != -1)
                        && ((keyCode == -7) || (keyCode == -22) || (keyCode == 22) || (keyCode == -7) || (ch == FIRE))) {
                    handleAction(rightSoftKey);
                } else if ((leftSoftKey != -1)
                        && ((keyCode == -6) || (keyCode == -21) || (keyCode == 21) || (keyCode == -6) || (keyCode == -8))) {
                    handleAction(leftSoftKey);
                }
            }
        }
    }

    /**
     * Maps a soft key index to its result; Continue moves to STATE_PLATFORM only in memory, since
     * it is not saved.
     */
    private void handleAction(byte action) {
        if (action == SOFTKEY_INDEX_OK_CONTINUE) {
            state = STATE_PLATFORM;
            monopolyMIDlet.startGame(0);
        } else if (action == SOFTKEY_INDEX_OK_BUY) {
            openBuyUrl();
        } else if (action == SOFTKEY_INDEX_OK_EXIT) {
            monopolyMIDlet.exitGame();
        } else if (action == SOFTKEY_INDEX_OK_GOTO) {
            // With NeedConfirmation "yes", Goto first shows the exit question with Yes and No, and
            // Yes then opens the stored buyUrl.
            if (!configValues[CONFIG_NEED_CONFIRMATION].toLowerCase().equals("yes")) {
                openPlatformRequest();
            } else {
                state = STATE_PAUSED;
                pThis.showMessage(configValues[CONFIG_EXIT_CONFIRM]);
            }
        } else if (action == SOFTKEY_INDEX_OK_YES) {
            openPlatformRequest();
        } else if (action == SOFTKEY_INDEX_OK_NO) {
            // Declining the question returns to the demo screen with Continue and Buy.
            state = STATE_INVALID;
            showMessage(configValues[CONFIG_DEMO_MSG]);
        }
    }

    /**
     * Needs pThis from launch, because it may show a message screen.
     */
    public static void openBuyUrl() {
        try {
            String temp1 = configValues[CONFIG_BUY_URL];
            String temp2;
            if (subscriptionFlag != 0) {
                // The result is the BuyURL string followed by "-1", or by the user id, such as
                // "...subscription42" for id 42.
                temp2 = temp1 + -1;
            } else if (userId == -1) {
                // With no account id, the store address is kept and the no-account message is
                // shown, where Goto opens it.
                state = STATE_DEMO;
                buyUrl = "http://www.store.example";
                pThis.showMessage(configValues[CONFIG_NO_USERID_MSG]);
                return;
            } else {
                temp2 = temp1 + userId;
            }

            buyUrl = temp2;

            if (!configValues[CONFIG_NEED_CONFIRMATION].toLowerCase().equals("yes")) {
                openPlatformRequest();
            } else {
                state = STATE_PAUSED;
                pThis.showMessage(configValues[CONFIG_EXIT_CONFIRM]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Exits the game when platformRequest returns true, or, unless NeedExit is "no", after any
     * request that threw neither ConnectionNotFoundException nor SecurityException.
     */
    private static void openPlatformRequest() {
        boolean result = false;
        boolean error = false;

        try {
            result = midlet.platformRequest(buyUrl);
        } catch (ConnectionNotFoundException ce) {
            error = true;
        } catch (SecurityException se) {
            error = true;
        } catch (Exception ex) {
        }

        // A short pause before exiting when RequiresSleep is "yes", which gives the platform
        // request time to be taken up.
        if (configValues[CONFIG_REQUIRES_SLEEP].toLowerCase().equals("yes")) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        if (!error && (result || !configValues[CONFIG_NEED_EXIT].toLowerCase().equals("no"))) {
            monopolyMIDlet.exitGame();
        }
    }

    /**
     * Demo mode needs both game flag 0 and DemoEnable set to "1"; either one alone gives false.
     */
    private static boolean isDemoMode() {
        if (monopolyMIDlet.isFlagSet(0)) {
            if (configValues[CONFIG_DEMO_ENABLE] != null && configValues[CONFIG_DEMO_ENABLE].equals("1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Touches in a 60 by 25 pixel box at either bottom corner act like the soft key on that side;
     * touches elsewhere are ignored.
     */
    public final void pointerPressed(final int x, final int y) {
        if ((x >= 0) && (x <= 60) && (y >= getHeight() - 25) && (y <= getHeight())) {
            if (leftSoftKey != -1) {
                handleAction(leftSoftKey);
            }
        } else if ((x >= getWidth() - 60) && (x <= getWidth()) && (y >= getHeight() - 25) && (y <= getHeight())) {
            if (rightSoftKey != -1) {
                handleAction(rightSoftKey);
            }
        }
        return;
    }

    public final void pointerDragged(final int x, final int y) {
    }

    public final void pointerReleased(final int x, final int y) {
    }
}
