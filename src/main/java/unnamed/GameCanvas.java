/*
 * Draws one line of status text, white and centred on a black screen. The text comes from the
 * static flags that other classes set and from the screen id and playing state that showScreen and
 * stopGame change, each of which then asks for a repaint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
	public static GameCanvas instance;
	public static boolean trialMode = false;
	public static boolean demoExpired = false;

	int screen = -1;
	boolean playing = true;

	public GameCanvas()
	{
		// Each new canvas replaces the static reference, so static code and the tests reach the
		// canvas most recently built.
		instance = this;
	}

	public void showScreen(int id)
	{
		screen = id;
		repaint();
	}

	public void stopGame()
	{
		playing = false;
		repaint();
	}

	protected void paint(Graphics g)
	{
		String text;
		// The checks run in order, so an expired demo hides every screen id, and screens 44 to 46
		// win over a stopped game; for example, screen 45 after stopGame still shows the error.
		if(demoExpired)
			text = "The demo is over";
		else if(screen == 44)
			text = "Buy " + LicenceManager.gameName;
		else if(screen == 45)
			text = "Error: " + LicenceManager.getLastMessage();
		else if(screen == 46)
			text = "Full game unlocked";
		else if(!playing)
			text = "Game stopped";
		else
			text = trialMode ? "Demo game" : "Full game";

		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		g.drawString(text, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
	}
}
