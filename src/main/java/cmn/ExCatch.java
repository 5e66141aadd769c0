/*
 * Installs a process-wide uncaught-exception handler that saves each crash as a byte-masked text
 * file in the app's files directory, and uploads files left from earlier runs when it is
 * installed. init first finds the saved files and posts each one over HTTP on a background thread.
 * It then wraps the previous default handler. The wrapper writes the time, the app name, the
 * argument map and the stack trace to a new file, then passes the throwable on to the previous
 * handler so normal crash handling still runs.
 */
package cmn;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Attempts to log uncaught exceptions.
 */
public class ExCatch {
	private static final String TRACE_SUFFIX = ".trace";
	private static final String DESTINATION_URL = "http://traces.example/trace.xml";

	/**
	 * Matches files by suffix only; these are the files the handler below writes, because its path
	 * prefix and suffix place them in the same directory.
	 */
	private static File[] getTraceFiles(final Context context) {
		return context.getFilesDir().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				return name.endsWith(TRACE_SUFFIX);
			}
		});
	}

	/**
	 * Used for initialised the default UncaughtExceptionHandler.
	 * 
	 * @param context
	 *            the Activity
	 * @param props
	 *            the AppProperties
	 */
	public static synchronized void init(final Context context, final AppProperties props) {
		Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		// While a LoggingExceptionHandler is the default, a repeated init neither uploads again
		// nor wraps the handler a second time, so handlers never chain onto themselves.
		if (!(oldHandler instanceof LoggingExceptionHandler)) {
			final File[] sendFiles = getTraceFiles(context);
			if (sendFiles.length > 0) {
				// Uploads run on their own thread so init returns without waiting on the network;
				// the handler is installed right away, before any upload finishes.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							DefaultHttpClient client = new DefaultHttpClient();
							// Both limits are 10000 ms, or ten seconds, per socket read and per
							// connect.
							client.getParams().setParameter("http.socket.timeout", 10000);
							client.getParams().setParameter("http.connection.timeout", 10000);
							for (File f : sendFiles) {
								HttpPost post = new HttpPost(DESTINATION_URL);
								FileEntity postData = new FileEntity(f, "binary/octet-stream");
								post.setEntity(postData);
								HttpResponse response = client.execute(post);
								ByteArrayOutputStream outWriter = new ByteArrayOutputStream();
								response.getEntity().writeTo(outWriter);
								// A file is deleted only when the whole response body, decoded
								// with the platform charset, equals this literal; any other reply
								// leaves it in place for a later init.
								if (outWriter.toString().equals("确定")) {
									f.delete();
								}
							}
						} catch (Exception ex) {
							// Any failure ends the loop, so files not yet sent stay on disk and
							// are tried again on a later init.
							ex.printStackTrace();
						}
					}
				}).start();
			}
			// The old handler is kept as the parent, so the crash still reaches it after logging.
			Thread.setDefaultUncaughtExceptionHandler(new LoggingExceptionHandler(oldHandler, props, context));
		}
	}

	/**
	 * Logs an exception, then call the default handler.
	 */
	public static class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler parentHandler;
		private AppProperties props;
		private String pathPrefix;

		/**
		 * @param parentHandler
		 *            the previous handler
		 * @param props
		 *            the registered AppProperties
		 * @param context
		 *            the current Context
		 */
		public LoggingExceptionHandler(final Thread.UncaughtExceptionHandler parentHandler, final AppProperties props, final Context context) {
			super();
			this.parentHandler = parentHandler;
			this.props = props;
			// With app name "demo", crash files become "<filesDir>/demo-<millis>.trace", which the
			// suffix filter in init picks up.
			this.pathPrefix = context.getFilesDir().getAbsolutePath() + "/" + props.getAppName() + "-";
		}

		@Override
		public void uncaughtException(final Thread thread, final Throwable throwable) {
			long t = System.currentTimeMillis();
			Writer tempWriter = new StringWriter();
			PrintWriter printer = new PrintWriter(tempWriter);

			printer.println(t);
			printer.println("app: " + props.getAppName());
			for (Map.Entry<String, String> entry : props.getArgumentMap().entrySet()) {
				printer.println(entry.getKey() + ": " + entry.getValue());
			}
			throwable.printStackTrace(printer);
			printer.flush();
			try {
				// The clock is read a second time, so the millis in the name may differ slightly
				// from the first line of the body.
				String fileName = pathPrefix + System.currentTimeMillis() + TRACE_SUFFIX;
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fileName), 1024);
				String unenc = tempWriter.toString();
				for (int i = 0; i < unenc.length(); i++) {
					// Each char is XORed with 0xff and write keeps only its low eight bits, so 'A'
					// (0x41) is stored as 0xBE; a reader XORs each byte with 0xff again.
					out.write(unenc.charAt(i) ^ 0xff);
				}
				out.flush();
				out.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Runs even when saving failed, because the catch above only prints the error.
			parentHandler.uncaughtException(thread, throwable);
		}
	}
}
