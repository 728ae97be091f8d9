/*
 * Hands a URL to the device browser through platformRequest, then ends the MIDlet. startApp picks
 * the URL from the Browser-URL application property or a built-in default, shows a Note alert, and
 * calls loadUrl either directly or on a new thread depending on the platform string. Dismissing
 * any alert destroys the MIDlet, and pauseApp schedules a delayed exit.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BrowserStarter extends MIDlet implements CommandListener{
	public Display display;
	public Alert alert;
	public String url;

	/**
	 * Counts startApp calls; only the first one sets up and loads, so resuming after a pause never
	 * reopens the URL.
	 */
	public int startCount = 0;
	/**
	 * Set by scheduleExit so repeated pauses start at most one exit thread.
	 */
	public Thread exitThread = null;

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		//nothing to do here
	}

	public void commandAction(Command command, Displayable displayable) {
		if ( command == Alert.DISMISS_COMMAND ){
			try  {
				notifyDestroyed();
			} catch ( Exception e ){ e.printStackTrace(); }
		}
	}

	/**
	 * Try to open the URL in the default browser.
	 */
	public final void loadUrl(String url){
		logMessage ("loadurl(" + url + ")");
		try {
			final boolean ret = platformRequest(url);
			logMessage ("ret=" + ret);
			// A true result means the MIDlet has to exit before the browser can open the URL.
			if ( ret ){
				notifyDestroyed();
			}
		} catch (Exception e) {
			logMessage ("e=" + e);
			e.printStackTrace();
			String msg = " Cannot start " + url
						+ "\n, Please start it manually";
			// startApp always creates the Note alert before calling loadUrl, so a failure normally
			// appends this message to that alert's text instead of building a new Error alert.
			if ( alert == null ){
				alert = new Alert("Error", msg, null, AlertType.ERROR);
				alert.setCommandListener(this);
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert);
			} else {
				alert.setString(alert.getString() + msg);
			}
		}
	}

	public void startApp() throws MIDletStateChangeException {
		if ( startCount != 0 ){
			startCount++;
			return;
		}
		startCount++;
		this.display = Display.getDisplay(this);
		this.url = getAppProperty("Browser-URL");
		if ( url == null ){
			url = "http://browser-start.example/";
		}

		this.alert = new Alert("Note", "Load " + url, null, AlertType.INFO);
		alert.setCommandListener(this);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);

		//On RIM devices the URL is loaded on the current thread, elsewhere on a new one
		final String platform = System.getProperty("microedition.platform");
		logMessage ("microedition.platform=" + platform);
		// Case-insensitive substring match; a null platform property falls back to a new thread.
		final boolean startInCurrThread = ( platform != null && 
											platform.toLowerCase().indexOf("rim wireless") != -1 );
		logMessage ("startInCurrThread=" + startInCurrThread);
		if ( startInCurrThread ){
			loadUrl(url);
		} else {
			new Thread() {
				public final void run() {
					loadUrl(url);
				}}.start();
		}
	}

	private static void logMessage(final String message){
		System.out.println(message);
	}

	public void pauseApp() {
		//Shut down after 3 seconds.
		scheduleExit(3000);
	}

	public final void scheduleExit(final int delay){
		if ( exitThread == null ){
		exitThread = new Thread(){
			public final void run(){
				try {
					// Delay is in milliseconds, so pauseApp's 3000 ends the MIDlet about three
					// seconds after pausing.
					Thread.sleep(delay);
					notifyDestroyed();
				} catch ( Exception e ){ e.printStackTrace(); }
			}};
		exitThread.start();
		}
	}
}
