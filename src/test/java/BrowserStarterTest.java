/*
 * Runs BrowserStarter inside MicroEmulator, as Headless.main does; the phone's browser is this
 * test's EmulatorContext, which records each platformRequest and answers as the test says.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.*;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

public class BrowserStarterTest {
	static final String URL = "http://www.example.org/";
	/** The phone's answer to platformRequest; null makes it throw. */
	Boolean answer = Boolean.FALSE;
	/**
	 * Synchronized because platformRequest can run on a thread other than the test's, as the first
	 * test checks.
	 */
	final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
	Thread requestThread;
	BrowserStarter midlet;

	/**
	 * Starts the MIDlet, then polls every 100 ms, up to 50 times (about 5 s), until the first
	 * platformRequest arrives. A further 100 ms lets the MIDlet act on the answer before the test
	 * asserts.
	 */
	void start(String device, String... args) throws Exception {
		EmulatorContext context = new EmulatorContext() {
			final DisplayComponent displayComponent = new NoUiDisplayComponent();
			final InputMethod inputMethod = new J2SEInputMethod();
			final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			final FontManager fontManager = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) {
				// Records the calling thread and the running MIDlet, so tests can compare threads
				// and reach the MIDlet's fields.
				requestThread = Thread.currentThread();
				midlet = (BrowserStarter) MIDletBridge.getCurrentMIDlet();
				urls.add(url);
				// Throws the checked ConnectionNotFoundException through a method that declares
				// none; the return below is then skipped.
				if (answer == null) BrowserStarterTest.<RuntimeException>sneak(new ConnectionNotFoundException(url));
				return answer.booleanValue();
			}
		};
		Common common = new Common(context);
		// Names the device descriptor under org/microemu/device/default, the system class loader
		// and the MIDlet class BrowserStarter; extra args such as the JAD options follow.
		List<String> params = new ArrayList<String>(Arrays.asList("-d", "org/microemu/device/default/" + device,
				"--appclassloader", "system", "BrowserStarter"));
		params.addAll(Arrays.asList(args));
		common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		common.initMIDlet(true);
		for (int i = 0; urls.isEmpty() && i < 50; i++) Thread.sleep(100);
		Thread.sleep(100);
	}

	/**
	 * The cast to E is erased, so the original throwable propagates unchanged, while the caller's
	 * choice of RuntimeException spares it a throws clause.
	 */
	@SuppressWarnings("unchecked")
	static <E extends Throwable> void sneak(Throwable t) throws E { throw (E) t; }

	/**
	 * Assumes the current screen is an Alert; any other Displayable makes the cast throw
	 * ClassCastException.
	 */
	String screen() {
		return ((Alert) Display.getDisplay(midlet).getCurrent()).getString();
	}

	/**
	 * The tests treat a null MIDlet context as the MIDlet having ended.
	 */
	boolean running() {
		return MIDletBridge.getMIDletContext(midlet) != null;
	}

	void startWithJad() throws Exception {
		start("device.xml", "--propertiesjad", "BrowserStarter.jad");
	}

	@Test public void opensTheJadUrlOnANewThread() throws Exception {
		startWithJad();
		assertEquals(Arrays.asList(URL), urls);
		assertNotSame(Thread.currentThread(), requestThread);
		assertEquals("Load " + URL, screen());
		assertTrue(running());
	}

	@Test public void rimPhoneOpensTheDefaultUrlOnTheStartingThread() throws Exception {
		start("rim.xml");
		assertEquals(Arrays.asList("http://browser-start.example/"), urls);
		assertSame(Thread.currentThread(), requestThread);
	}

	@Test public void endsWhenThePhoneMustExitFirst() throws Exception {
		answer = Boolean.TRUE;
		startWithJad();
		assertFalse(running());
	}

	@Test public void tellsTheUserWhenTheBrowserCannotStart() throws Exception {
		answer = null;
		startWithJad();
		// The alert keeps the "Load" text and appends the failure message, with the newline before
		// ", Please".
		assertEquals("Load " + URL + " Cannot start " + URL + "\n, Please start it manually", screen());
		assertTrue(running());
	}

	@Test public void dismissEndsIt() throws Exception {
		startWithJad();
		// A command other than DISMISS_COMMAND must leave the MIDlet running.
		midlet.commandAction(new Command("Other", Command.OK, 1), midlet.alert);
		assertTrue(running());
		midlet.commandAction(Alert.DISMISS_COMMAND, midlet.alert);
		assertFalse(running());
	}

	/**
	 * A second pauseApp must reuse the first exit thread, and startApp must not cancel it. At 2.5
	 * s the MIDlet still runs; joining up to 2 s more must end it, under 4 s in all. The URL is
	 * requested only once.
	 */
	@Test public void pauseEndsItAboutThreeSecondsLater() throws Exception {
		startWithJad();
		long paused = System.currentTimeMillis();
		midlet.pauseApp();
		Thread exit = midlet.exitThread;
		midlet.pauseApp();
		assertSame(exit, midlet.exitThread);
		midlet.startApp();
		Thread.sleep(2500);
		assertTrue(running());
		exit.join(2000);
		assertFalse(running());
		assertTrue(System.currentTimeMillis() - paused < 4000);
		assertEquals(1, urls.size());
	}
}
