/*
 * Keeps the game's licence state in static fields, talks to a licence server by HTTP POST and
 * stores the result in a one-record RMS store. login and getPriceAdvice build form parameters from
 * licenceUrl, sendRequest posts them and puts any <message> text into lastMessage, and login
 * parses a <key> into either pay-as-you-go units or a subscription window before saveLicence
 * writes it out. checkLicence spends a unit or checks the window, then saves again.
 * startPriceAdvice and startLicenceCheck run these calls on a background thread chosen by
 * actionCode and switch the game screen on the outcome, while startDemoTimer drives DemoTask to
 * count demoTime down once a second.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class LicenceManager
{
	//===================================CLASS VARIABLES============================================
	private static Timer timer;
	private static DemoTask demoTask;
	/**
	 * Seconds of trial play left; DemoTask subtracts one per one-second tick while demoMode is
	 * false.
	 */
	private static int demoTime = 60;
	/**
	 * When true, DemoTask skips the decrement, so the countdown holds its value.
	 */
	private static boolean demoMode = false;

	/**
	 * Text of the last response's <message> element, or the exception message from a failed save;
	 * it is reset to null at the start of each request, save and check.
	 */
	private static String lastMessage = null;
	
	/**
	 * Starts at 0x30, which matches neither case in checkLicence, so checks fail with code 5 until
	 * login sets 0x31 or 0x32.
	 */
	private static byte licenceType = 0x30; // '1' = pay as you go, '2' = subscription
	/**
	 * Units left on a pay-as-you-go licence; checkLicence spends one per call and login adds the
	 * units read from the key.
	 */
	private static long unitsRemaining;
	/**
	 * Subscription window in milliseconds since the epoch; checkLicence accepts times from the
	 * start inclusive to the end exclusive.
	 */
	private static long licenceEndTime;
	private static long licenceStartTime;
	/**
	 * Date header of the latest sendRequest, used by login to turn an absolute end time from the
	 * key into a period.
	 */
	private static long serverDate;
	
	/**
	 * actionCode picks the branch the worker thread runs (0 price advice, 1 login); on failure the
	 * thread sets it to 2 or 3, which match no branch. actionStage decides whether the game name
	 * is cut to its first word.
	 */
	private static byte actionCode, actionStage;
	/**
	 * Base server URL; any query string after '?' is moved into the POST body and '/login' is
	 * appended to the path.
	 */
	public static String licenceUrl;
	/**
	 * Set from the price-advice message, or "N/A" when the response had none.
	 */
	public static String gameName;
	public static boolean started = false;
	

    public static void markStarted(MIDlet midlet)
    {
        started = true; 
    }
	
	/**
	 * The timer is created at most once and only in trial mode; the task runs at once and then
	 * every 1000 ms, so with demoTime 60 and demo mode off the 60th tick, about 59 s in, brings it
	 * to 0.
	 */
	public static void startDemoTimer()
	{
		if(GameCanvas.trialMode && timer == null)
		{
			timer = new Timer();
			demoTask = new DemoTask();
			timer.schedule(demoTask,0,1000);
		}
	}
	
	public static void setDemoMode(boolean newDemoMode)
	{
		demoMode = newDemoMode;
	}
	
	public static boolean isGameEnabled()
	{
		return GameCanvas.trialMode;
	}
	
	public static boolean isLicensed()
	{
		return true;
	}

	//-----------------------------------------------------------------------------------------
	// Method	        : sendRequest
	// Description      : Sends a POST request to the licence server and reads the response
	//---------------------------------------------------------------------------------------------
    private static int sendRequest(String url, byte[] paramsBuffer, StringBuffer response)
    {
		// Stays 590 only if an unchecked exception ends the request before a status is read, since
		// the return in finally discards that exception; an IOException gives 400 instead.
		int responseCode = 590;
        //create HTTP request
		String language = System.getProperty("microedition.locale");
		
		String userAgent = "Profile/MIDP-2.0 Configuration/CLDC-1.0";
		// The device locale just read is replaced, so every request declares en-GB.
		language = "en-GB";

		System.out.println(" ------------------------------     Sending request to: " + url);
		System.out.println(" ------------------------------     Sending params    : " + new String(paramsBuffer));
		// Reset so that a request whose response has no message leaves null behind.
		lastMessage = null;
		
        HttpConnection connection = null;
        InputStream is = null;
		OutputStream os = null;
        
        try
        {
            //create HTTP connection
            connection = (HttpConnection)(Connector.open(url,
													   Connector.READ_WRITE, true));
            connection.setRequestMethod( HttpConnection.POST );
            connection.setRequestProperty( "User-Agent", userAgent );
            connection.setRequestProperty( "Content-Language", language);
			connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty( "Connection", "close" );
			// The length is the byte count of the already-encoded body that is written below.
			connection.setRequestProperty("Content-Length", Integer
            					.toString(paramsBuffer.length));
			//find the output stream
			os = connection.openOutputStream();
			//write the request out
			os.write(paramsBuffer);
			os.flush();  
							 
            //get response from connection
            responseCode = connection.getResponseCode();
            // Kept for login, which measures the key's end time against the server's clock.
            serverDate = connection.getDate();

			is = connection.openInputStream();
			
			// With a known length exactly that many bytes are read; with no length (-1) or zero,
			// bytes are read until end of stream. Each byte becomes one char, so the body is not
			// decoded as any charset.
			int length = (int) connection.getLength();
	        if (length > 0)
	        {
	            for (int i = 0; i < length; i++)
	            {
	                response.append((char) is.read());
	            }
	        }
	        else
	        {
	            int count;
	            while ((count = is.read()) != -1)
	            {
	                response.append((char) count);
	            }
	        }
			
        
	        // Takes the first <message>...</message> text, or null when the element is absent or
	        // empty.
	        if(response.toString() != null)
	        	lastMessage = extractBetween(response.toString(), "<message>", "</message>");

			// A 200 status is replaced by the custom response-code header; getHeaderFieldInt falls
			// back to the current code when that header is missing or not numeric.
			if (responseCode == 200)
				responseCode = connection.getHeaderFieldInt("X-H3G-PROD-RESPONSE-CODE", responseCode);

        }
        
        catch (IOException e)
        {        	
            e.printStackTrace();
            // I/O failures come back as 400, which login treats as the signal to retry once.
            responseCode =  HttpConnection.HTTP_BAD_REQUEST;
        }
        finally

        {
            try
            {
                if (is != null)
					is.close();
                if (os != null)
					os.close();
                if (connection != null)
                    connection.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // Any other failure is swallowed and the last response code returned
            return responseCode;
        }
    }

	/**
	 * Uses the first occurrence of each tag and needs at least one character between them:
	 * "<message>Hi</message>" gives "Hi" (content from index 9 to 11), while an empty element or
	 * an end tag before the start tag gives null.
	 */
	private static String extractBetween(String input, String start, String end)
	{
		String ret = null;
		
		int  startPos = input.indexOf(start);
		int endPos = input.indexOf(end);
		
		if(startPos > -1 && endPos > startPos + start.length())		
			ret = input.substring(startPos + start.length(), endPos);
			
		return ret;
	}
	
	/**
	 * Writes a 25-byte record (type byte, then units, start and end as longs) to the "license"
	 * store, adding it when the store is empty and otherwise overwriting the first record the
	 * enumeration yields. Returns 200 on success, or 6 with the exception message in lastMessage.
	 */
	public static synchronized int saveLicence()
	{
		RecordStore recordStore = null;
		RecordEnumeration recordEnum = null;
		ByteArrayOutputStream stream = null;
		DataOutputStream outputStream = null;
		
		int returnCode = 200;
		
		lastMessage = null;
		
		try
		{
			recordStore = RecordStore.openRecordStore("license", true);
			recordEnum = recordStore.enumerateRecords(null, null, false);
			
			stream = new ByteArrayOutputStream();			
			outputStream = new DataOutputStream(stream);
			
			// A subscription's start time is moved up to the current time
			long currentTime = System.currentTimeMillis();
			// Only a start time at or before now is moved; a future start is left as it is.
			if(licenceType == (byte)0x32 && licenceStartTime <= currentTime)
				licenceStartTime = currentTime;
			
			// Write the licence data to the RMS
			System.out.println("Saving Licence with values:");
			System.out.println("Current Time = " + licenceStartTime);
			System.out.println("Licence Type = " + licenceType);
			System.out.println("Units Remaining = " + unitsRemaining);
			System.out.println("Licence Start Time = " + licenceStartTime);
			System.out.println("Licence End Time = " + licenceEndTime);
			System.out.println("End Period = " + (licenceEndTime-licenceStartTime));
			outputStream.writeByte(licenceType);
			outputStream.writeLong(unitsRemaining);
			outputStream.writeLong(licenceStartTime);
			outputStream.writeLong(licenceEndTime);
			
			if(recordStore.getNumRecords() == 0)
			{
				// No record - create a new one
				recordStore.addRecord(stream.toByteArray(),0,stream.size());
			}
			else
			{
				// record already exists, overwrite this.
				recordStore.setRecord(recordEnum.nextRecordId(), stream.toByteArray(), 0, stream.size());
			}
		}
		catch(Exception e)
		{
			returnCode = 6;
			lastMessage = e.getMessage();

		}
		
		// Closing sits outside the try so the store is released whether or not the write failed;
		// close errors are ignored.
		try
		{
			if(recordStore != null)
				recordStore.closeRecordStore();
		}
		catch(RecordStoreException e)
		{
		}
		
		return returnCode;
	}
	
	/**
	 * Returns 5 when the licence does not allow play, otherwise the result of saveLicence (200, or
	 * 6 if storing failed).
	 */
	public static int checkLicence()
	{
		long currentTime = System.currentTimeMillis();
		lastMessage = null;

		// Check if we need to decrement the amount of units remaining.
		switch(licenceType)
		{
			case (byte)0x31: // Pay as you go licence type
			{
				if(unitsRemaining <= 0)
					return 5;
							
				// saveLicence below writes the reduced count back, so the stored balance drops
				// with each successful check.
				unitsRemaining--; // Use up 1 unit
			}
			break;
			
			case (byte)0x32: // Subscription type
			{
				// Example: start 1000 and end 5000 accept 4999 but reject 5000.
				if(currentTime < licenceStartTime || currentTime >= licenceEndTime)
					return 5;
			}
			break;
			
			default:
				return 5;
		}
		
		// For a subscription this also moves the start time up to now, so the next check uses the
		// narrowed window.
		return saveLicence();		
	}
    
   	public static void setActionStage(byte stage)
   	{
   		actionStage = stage;
   	}
   	
	public static byte getActionStage()
   	{
   		return actionStage;
   	}

   	public static byte getActionCode()
   	{
   		return actionCode;
   	}
	
	/**
	 * Sets actionCode to 0 and runs the request on a new thread. The branch is read from
	 * actionCode when the thread runs, so a call that changes it before then changes which request
	 * is made.
	 */
	public static void startPriceAdvice()
	{
		actionCode = 0;		
		
		new Thread()
		{
			public void run() 
			{ 
				switch(getActionCodeValue())
		        {
					case 0:
					{
						// On 200 the game name comes from lastMessage; with actionStage 0 only the
						// text before the first space is kept, e.g. "Abc def" gives "Abc".
						int result = getPriceAdvice(licenceUrl);
						if(result == 200)
						{
							gameName = LicenceManager.getLastMessage();
							if(LicenceManager.getLastMessage() == null)
								gameName = "N/A";
							else if(getActionStage() == 0)
								gameName = gameName.substring(0,gameName.indexOf(' '));
							
							System.out.println("purchase game "+gameName);
							
							try
							{
								// Screen errors are swallowed so the worker thread ends without
								// propagating them.
								GameCanvas.instance.showScreen(44);
							}
							catch(Exception e)
							{}
						}
						else
						{
							// error
							setActionCode((byte)2);
							System.out.println("error");
							
							try
							{
								GameCanvas.instance.showScreen(45);
							}
							catch(Exception e)
							{}
						}
					}
					break;
				
					case 1:
					{
						// A successful login leaves trial mode, which also makes the demo timer
						// stop ending the game.
						int result = login(licenceUrl);
						
						if(result == 200)
		                {
		                	GameCanvas.trialMode = false;
		                	System.out.println("game full");
		                	try
		                	{
		                		GameCanvas.instance.showScreen(46);
		                	}
		                	catch(Exception e)
		                	{}
		                }
		                else
		                {
		                	// error
		                    setActionCode((byte)3);
		                    System.out.println("error license");
		                    
		                    try
		                    {
		                    	GameCanvas.instance.showScreen(45);
		                    }
		                    catch(Exception e)
		                    {}
		                }
					}
					break;
		            
		            default:
					break;
		        }
			}
			
		}.start();
	}
	
	/**
	 * Example: licenceUrl "base?id=7" posts
	 * "id=7&clientversion=4&clienttype=licensed&getpriceadvice=true" to "base/login"; a URL
	 * without '?' is posted to unchanged. The result is read only through lastMessage.
	 */
	public static int getPriceAdvice(String url)
	{
	    StringBuffer params = new StringBuffer();

	    int index = url.indexOf('?');

	    if(index > -1)
	    {
	        params.append(url.substring(index + 1));
	        params.append('&');
	        url = url.substring(0,index);
	        url += "/login";
	    }

	    params.append("clientversion=4&clienttype=licensed");
		params.append("&getpriceadvice=true");

	    StringBuffer response = new StringBuffer();
	    
	    
	    int responseCode = sendRequest(url,params.toString().getBytes(),response);
	    
		return responseCode;
	}
	
	/**
	 * Runs the same worker as startPriceAdvice but sets actionCode to 1 first, so the thread
	 * normally performs login.
	 */
	public static void startLicenceCheck()
	{
		actionCode = 1;		
		
		new Thread()
		{
			public void run() 
			{ 
				switch(getActionCodeValue())
		        {
					case 0:
					{
						int result = getPriceAdvice(licenceUrl);
						if(result == 200)
						{
							gameName = LicenceManager.getLastMessage();
							if(LicenceManager.getLastMessage() == null)
								gameName = "N/A";
							else if(getActionStage() == 0)
								gameName = gameName.substring(0,gameName.indexOf(' '));
							
							System.out.println("purchase game "+gameName);
							
							try
							{
								GameCanvas.instance.showScreen(44);
							}
							catch(Exception e)
							{}
						}
						else
						{
							// error
							setActionCode((byte)2);
							System.out.println("error");
							
							try
							{
								GameCanvas.instance.showScreen(45);
							}
							catch(Exception e)
							{}
						}
					}
					break;
				
					case 1:
					{
						int result = login(licenceUrl);
						
						if(result == 200)
		                {
		                	GameCanvas.trialMode = false;
		                	System.out.println("game full");
		                	try
		                	{
		                		GameCanvas.instance.showScreen(46);
		                	}
		                	catch(Exception e)
		                	{}
		                }
		                else
		                {
		                	// error
		                    setActionCode((byte)3);
		                    System.out.println("error license");
		                    
		                    try
		                    {
		                    	GameCanvas.instance.showScreen(45);
		                    }
		                    catch(Exception e)
		                    {}
		                }
					}
					break;
		            
		            default:
					break;
		        }
			}
			
		}.start();
	}

	/**
	 * Posts the same parameters as getPriceAdvice without the price-advice flag. Returns 200 after
	 * a saved licence, 6 on a storage error, 590 when a 200 response has no <key>, or the server
	 * status otherwise.
	 */
	public static int login(String url)
	{	
		
		StringBuffer params = new StringBuffer();
		
		int index = url.indexOf('?');

	    if(index > -1)
	    {
	        params.append(url.substring(index + 1));
        	params.append('&');
	        url = url.substring(0,index);
	        url += "/login";
	    }
		
		params.append("clientversion=4&clienttype=licensed");
		
		byte[] paramsBuffer = params.toString().getBytes();
	    
	    StringBuffer response = new StringBuffer();
	    
	    int status, responseCode = 0;

	    // Retry once if the first request failed
	    if( (status = sendRequest(url,paramsBuffer,response)) == HttpConnection.HTTP_BAD_REQUEST)
	    {
	     	// The second attempt is made only when the first ended in an I/O error.
	     	status = sendRequest(url,paramsBuffer,response);
	       
	    }	    
	    // Now Check Response....
	    if(status== 200)
	    {       
			String responseLine = response.toString();
	        String key = extractBetween(responseLine, "<key>", "</key>");
	        
	        if(key != null)
	        {
	            // The key is read at fixed offsets: characters 34-43 give the type, 45-54 the unit
	            // count and 13-32 the end time, so it must be at least 55 characters long.
	            long type = Long.parseLong(key.substring(34,44));
	          
	            long currentDate = System.currentTimeMillis();
	            	
	            
	            if(type == 0)
	            {
	            	// Pay as you go licence: add the units
	                licenceType = (byte)(0x30 + 1);
	                // Units are added to any balance already held.
	                unitsRemaining += Long.parseLong(key.substring(45,55));                
	            } 
	            else
	            {
	                // Example: a key end of 5000 with server date 1000 gives a 4000 ms period,
	                // which extends licenceEndTime if now is inside the current window or else
	                // runs from now; an end at or before the server date is used as the period
	                // unchanged.
	                long endTime = Long.parseLong(key.substring(13, 33));                
	                
	                if(endTime > serverDate)
	                	endTime = endTime - serverDate;
	                
	                // Add licence days to current end time.	            	
	            	if(currentDate >= licenceStartTime && currentDate <= licenceEndTime)
	            		licenceEndTime += endTime;
	            	else
	            		licenceEndTime = endTime + currentDate;
	            	
	            	// Set the new start time to the current time
	            	licenceStartTime = currentDate;
	
	                // unitsRemaining is zeroed because a subscription carries no units.
	                licenceType = (byte)(0x30 + 2);
	                unitsRemaining = 0;
	            }

	            responseCode = saveLicence();
	        }
	        else
	            responseCode = 590;
	    }
	    else
	    {
	        responseCode = status;
	    }
	    
	    return responseCode;		
	}

	public static boolean isDemoMode()
	{
		return demoMode;
	}

	public static int decrementDemoTime()
	{
		// Post-decrement: returns the value held before subtracting one.
		return demoTime--;
	}
	
	public static int getDemoTime()
	{
		return demoTime;
	}
	
	public static int setDemoTime(int time)
	{
		demoTime = time;
		return demoTime;
	}
	
	public static Timer getTimer()
	{
		return timer;
	}
	
	public static byte getActionCodeValue() {
		return actionCode;
	}

	public static byte setActionCode(byte actionCode) {
		LicenceManager.actionCode = actionCode;
		return actionCode;
	}

	public static String getLastMessage() {
		return lastMessage;
	}

}
