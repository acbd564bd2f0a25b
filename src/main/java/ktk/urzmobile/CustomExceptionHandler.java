package ktk.urzmobile;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception to the app's log, then hands it on to the handler that was the
 * default before this one was installed.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;

	public CustomExceptionHandler() {
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		Utils.writeTotalLog("Crash in thread " + t.getName() + ": " + trace);
		if (defaultUEH != null)
			defaultUEH.uncaughtException(t, e);
	}
}
