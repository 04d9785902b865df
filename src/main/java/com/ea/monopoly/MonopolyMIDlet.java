package com.ea.monopoly;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.LicenceManager;
import unnamed.PurchaseCanvas;

public class MonopolyMIDlet extends MIDlet {
    private GameCanvas gameCanvas = null;

    protected void startApp() {
        LicenceManager.markStarted(this);
        PurchaseCanvas.launch(this, this);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // mode 1: licensed or purchasing off, mode 0: the user continues in demo
    public void startGame(int mode) {
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
        }
        GameCanvas.trialMode = (mode == 0);
        Display.getDisplay(this).setCurrent(gameCanvas);
        LicenceManager.startDemoTimer();
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }

    // bit n of the game's flags from the .jad; bit 0: this build offers a demo
    public boolean isFlagSet(int n) {
        String flags = getAppProperty("Game-Flags");
        if (flags == null) {
            return false;
        }
        return ((Integer.parseInt(flags.trim()) >> n) & 1) != 0;
    }
}
