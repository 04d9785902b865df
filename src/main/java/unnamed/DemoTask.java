/*
 * Each timer tick counts down the demo time while demo mode is off; at zero it cancels the timer
 * and, in trial mode, stops the game.
 */
package unnamed;

import java.util.TimerTask;

public final class DemoTask extends TimerTask {
	public void run() 
	{ 
		if(!LicenceManager.isDemoMode())
			LicenceManager.decrementDemoTime();
		
		if(LicenceManager.getDemoTime() <= 0)
		{
			LicenceManager.setDemoTime(0);
			LicenceManager.getTimer().cancel();
			if(GameCanvas.trialMode)
		   	{
				GameCanvas.demoExpired = true;				
				GameCanvas.instance.stopGame();
				
				System.out.println("demo over!!");
		   	}
		  	 
		} 
	}
	
}
