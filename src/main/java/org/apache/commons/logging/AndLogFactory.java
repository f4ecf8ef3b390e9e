/*
 * Supplies one shared logger that prints to the Android log, or to the standard streams when that
 * class cannot be loaded. The first getLog call creates it, and that caller's class name tags
 * every later caller's output. Each one-argument level method passes its isXEnabled() result to a
 * two-argument overload that prints; as every check returns false, output appears only when a
 * caller passes true directly. Request, response and request-option objects get banner lines
 * naming their command; other messages print as Strings. A nested logger writes the same framing
 * to a per-day file.
 */
package org.apache.commons.logging;

import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.request.RequestOptions;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class AndLogFactory {

	/**
	 * The one logger handed to every caller; its tag is fixed when the factory instance is built
	 * and never changes afterwards.
	 */
	private final AndLog mLog;
	/**
	 * Created lazily by the first getLog(Class) call and not replaced afterwards; both getLog
	 * methods are synchronized on the class, so two threads cannot each build an instance.
	 */
	private static AndLogFactory sInst = null;

	/**
	 * The argument matters only on the first call, because later calls return the existing logger
	 * whatever class they pass. For example, if a class Foo calls first, a later call from Bar
	 * still logs under the tag Foo.
	 */
	public synchronized static Log getLog(Class clazz) {
		if (sInst == null) {
			sInst = new AndLogFactory(clazz);
		}
		return sInst.mLog;
	}

	/**
	 * Class.forName also loads and initializes the named class. An unknown name falls back to
	 * Log.class, so a first call with a bad name leaves every logger tagged Log. The nested call
	 * re-enters the same class lock, which Java allows.
	 */
	public synchronized static Log getLog(String clazz) {
		try {
			Class classType = Class.forName(clazz);
			return getLog(classType);
		} catch (ClassNotFoundException e) {
			return getLog(Log.class);
		}
	}

	/**
	 * Private, so an instance comes only from getLog. The tag is the simple class name, without
	 * its package.
	 */
	private AndLogFactory(Class clazz) {
		mLog = new AndLog(clazz.getSimpleName());
	}

	/**
	 * Static nested, so it can be built without a factory instance. Its only state is the tag
	 * given to the constructor.
	 */
	static public class AndLog implements Log {

		String tag;

		public AndLog(String tag) {
			this.tag = tag;
		}

		@Override
		public void fatal(Object message) {
			// Passes isFatalEnabled(), which returns false, so this one-argument call prints
			// nothing.
			fatal(message, isFatalEnabled());
		}

		/**
		 * Callers pass true here to print regardless of the enabled check. Fatal output uses
		 * Log.e, the same priority as error(), so the two cannot be told apart in the Android log.
		 */
		public void fatal(Object message, boolean isFatalEnabled) {
			if (isFatalEnabled) {
				try {
					// Only one branch runs. Anything not of the three framed types must be a
					// String, or the cast in the last branch throws ClassCastException. A null
					// message fails every instanceof test and reaches the cast as a null String.
					if (message instanceof EASRequest) {
						// The banner is 80 '=' characters. The middle line indents five spaces
						// before the command description, so a request whose command describes
						// itself as X prints "     X request" between two banners, followed by the
						// object's toString().
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, "     " + ((EASRequest) message).getCommand().description() + " request");
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, message.toString());
					} else if (message instanceof EASResponse) {
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, "     " + ((EASResponse) message).getCommand().description() + " response");
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, message.toString());
					} else if (message instanceof RequestOptions) {
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, "     " + ((RequestOptions) message).getCommand().description() + " request");
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, message.toString());
					} else {
						android.util.Log.e(tag, (String) message);
					}
				} catch (NoClassDefFoundError e) {
					// android.util.Log is unavailable outside Android, fall back to the standard streams
					if (message instanceof EASRequest) {
						// Fatal and error fall back to System.err; warn, info, trace and debug
						// fall back to System.out.
						System.err.println("================================================================================");
						System.err.println("     " + ((EASRequest) message).getCommand().description() + " request");
						System.err.println("================================================================================");
						System.err.println(message.toString());
					} else if (message instanceof EASResponse) {
						System.err.println("================================================================================");
						System.err.println("     " + ((EASResponse) message).getCommand().description() + " response");
						System.err.println("================================================================================");
						System.err.println(message.toString());
					} else if (message instanceof RequestOptions) {
						System.err.println("================================================================================");
						System.err.println("     " + ((RequestOptions) message).getCommand().description() + " request");
						System.err.println("================================================================================");
						System.err.println(message.toString());
					} else {
						System.err.println((String) message);
					}
				}
			}
		}

		@Override
		public void fatal(Object message, Throwable t) {
			throw new RuntimeException("Not yet implemeted...");
		}

		@Override
		public void error(Object message) {
			// Same gate as fatal: isErrorEnabled() returns false, so nothing prints from this
			// one-argument form.
			error(message, isErrorEnabled());
		}

		/**
		 * Same layout as the fatal overload and the same Log.e priority. A change to the banner
		 * format has to be repeated in both branches of every level method, because each writes it
		 * out in full.
		 */
		public void error(Object message, boolean isErrorEnabled) {
			if (isErrorEnabled) {
				try {
					if (message instanceof EASRequest) {
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, "     " + ((EASRequest) message).getCommand().description() + " request");
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, message.toString());
					} else if (message instanceof EASResponse) {
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, "     " + ((EASResponse) message).getCommand().description() + " response");
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, message.toString());
					} else if (message instanceof RequestOptions) {
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, "     " + ((RequestOptions) message).getCommand().description() + " request");
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, message.toString());
					} else {
						android.util.Log.e(tag, (String) message);
					}
				} catch (NoClassDefFoundError e) {
					// Mirrors the Android branch line for line, so output on a plain JVM has the
					// same four-line framing as logcat output.
					if (message instanceof EASRequest) {
						System.err.println("================================================================================");
						System.err.println("     " + ((EASRequest) message).getCommand().description() + " request");
						System.err.println("================================================================================");
						System.err.println(message.toString());
					} else if (message instanceof EASResponse) {
						System.err.println("================================================================================");
						System.err.println("     " + ((EASResponse) message).getCommand().description() + " response");
						System.err.println("================================================================================");
						System.err.println(message.toString());
					} else if (message instanceof RequestOptions) {
						System.err.println("================================================================================");
						System.err.println("     " + ((RequestOptions) message).getCommand().description() + " request");
						System.err.println("================================================================================");
						System.err.println(message.toString());
					} else {
						System.err.println((String) message);
					}
				}
			}
		}

		@Override
		public void error(Object message, Throwable t) {
			throw new RuntimeException("Not yet implemeted...");
		}

		@Override
		public void warn(Object message) {
			// isWarnEnabled() returns false, so this form prints nothing.
			warn(message, isWarnEnabled());
		}

		/**
		 * Uses Log.w on Android and System.out in the fallback, unlike fatal and error, which fall
		 * back to System.err.
		 */
		public void warn(Object message, boolean isWarnEnabled) {
			if (isWarnEnabled) {
				try {
					if (message instanceof EASRequest) {
						android.util.Log.w(tag, "================================================================================");
						android.util.Log.w(tag, "     " + ((EASRequest) message).getCommand().description() + " request");
						android.util.Log.w(tag, "================================================================================");
						android.util.Log.w(tag, message.toString());
					} else if (message instanceof EASResponse) {
						android.util.Log.w(tag, "================================================================================");
						android.util.Log.w(tag, "     " + ((EASResponse) message).getCommand().description() + " response");
						android.util.Log.w(tag, "================================================================================");
						android.util.Log.w(tag, message.toString());
					} else if (message instanceof RequestOptions) {
						android.util.Log.w(tag, "================================================================================");
						android.util.Log.w(tag, "     " + ((RequestOptions) message).getCommand().description() + " request");
						android.util.Log.w(tag, "================================================================================");
						android.util.Log.w(tag, message.toString());
					} else {
						android.util.Log.w(tag, (String) message);
					}
				} catch (NoClassDefFoundError e) {
					if (message instanceof EASRequest) {
						System.out.println("================================================================================");
						System.out.println("     " + ((EASRequest) message).getCommand().description() + " request");
						System.out.println("================================================================================");
						System.out.println(message.toString());
					} else if (message instanceof EASResponse) {
						System.out.println("================================================================================");
						System.out.println("     " + ((EASResponse) message).getCommand().description() + " response");
						System.out.println("================================================================================");
						System.out.println(message.toString());
					} else if (message instanceof RequestOptions) {
						System.out.println("================================================================================");
						System.out.println("     " + ((RequestOptions) message).getCommand().description() + " request");
						System.out.println("================================================================================");
						System.out.println(message.toString());
					} else {
						System.out.println((String) message);
					}
				}
			}
		}

		@Override
		public void warn(Object message, Throwable t) {
			throw new RuntimeException("Not yet implemeted...");
		}

		@Override
		public void info(Object message) {
			// isInfoEnabled() returns false, so this form prints nothing.
			info(message, isInfoEnabled());
		}
		/**
		 * Log.i priority, with the same four-line framing for the three framed types and a bare
		 * String otherwise.
		 */
		public void info(Object message, boolean isInfoEnabled) {
			if (isInfoEnabled) {
				try {
					if (message instanceof EASRequest) {
						android.util.Log.i(tag, "================================================================================");
						android.util.Log.i(tag, "     " + ((EASRequest) message).getCommand().description() + " request");
						android.util.Log.i(tag, "================================================================================");
						android.util.Log.i(tag, message.toString());
					} else if (message instanceof EASResponse) {
						android.util.Log.i(tag, "================================================================================");
						android.util.Log.i(tag, "     " + ((EASResponse) message).getCommand().description() + " response");
						android.util.Log.i(tag, "================================================================================");
						android.util.Log.i(tag, message.toString());
					} else if (message instanceof RequestOptions) {
						android.util.Log.i(tag, "================================================================================");
						android.util.Log.i(tag, "     " + ((RequestOptions) message).getCommand().description() + " request");
						android.util.Log.i(tag, "================================================================================");
						android.util.Log.i(tag, message.toString());
					} else {
						android.util.Log.i(tag, (String) message);
					}
				} catch (NoClassDefFoundError e) {
					if (message instanceof EASRequest) {
						System.out.println("================================================================================");
						System.out.println("     " + ((EASRequest) message).getCommand().description() + " request");
						System.out.println("================================================================================");
						System.out.println(message.toString());
					} else if (message instanceof EASResponse) {
						System.out.println("================================================================================");
						System.out.println("     " + ((EASResponse) message).getCommand().description() + " response");
						System.out.println("================================================================================");
						System.out.println(message.toString());
					} else if (message instanceof RequestOptions) {
						System.out.println("================================================================================");
						System.out.println("     " + ((RequestOptions) message).getCommand().description() + " request");
						System.out.println("================================================================================");
						System.out.println(message.toString());
					} else {
						System.out.println((String) message);
					}
				}
			}
		}

		@Override
		public void info(Object message, Throwable t) {
			throw new RuntimeException("Not yet implemeted...");
		}

		@Override
		public void trace(Object message) {
			// isTraceEnabled() returns false, so this form prints nothing.
			trace(message, isTraceEnabled());
		}
		/**
		 * Trace maps to Log.v, the verbose priority, because the Android log has no trace level.
		 */
		public void trace(Object message, boolean isTraceEnabled) {
			if (isTraceEnabled) {
				try {
					if (message instanceof EASRequest) {
						android.util.Log.v(tag, "================================================================================");
						android.util.Log.v(tag, "     " + ((EASRequest) message).getCommand().description() + " request");
						android.util.Log.v(tag, "================================================================================");
						android.util.Log.v(tag, message.toString());
					} else if (message instanceof EASResponse) {
						android.util.Log.v(tag, "================================================================================");
						android.util.Log.v(tag, "     " + ((EASResponse) message).getCommand().description() + " response");
						android.util.Log.v(tag, "================================================================================");
						android.util.Log.v(tag, message.toString());
					} else if (message instanceof RequestOptions) {
						android.util.Log.v(tag, "================================================================================");
						android.util.Log.v(tag, "     " + ((RequestOptions) message).getCommand().description() + " request");
						android.util.Log.v(tag, "================================================================================");
						android.util.Log.v(tag, message.toString());
					} else {
						android.util.Log.v(tag, (String) message);
					}
				} catch (NoClassDefFoundError e) {
					if (message instanceof EASRequest) {
						System.out.println("================================================================================");
						System.out.println("     " + ((EASRequest) message).getCommand().description() + " request");
						System.out.println("================================================================================");
						System.out.println(message.toString());
					} else if (message instanceof EASResponse) {
						System.out.println("================================================================================");
						System.out.println("     " + ((EASResponse) message).getCommand().description() + " response");
						System.out.println("================================================================================");
						System.out.println(message.toString());
					} else if (message instanceof RequestOptions) {
						System.out.println("================================================================================");
						System.out.println("     " + ((RequestOptions) message).getCommand().description() + " request");
						System.out.println("================================================================================");
						System.out.println(message.toString());
					} else {
						System.out.println((String) message);
					}
				}
			}
		}

		@Override
		public void trace(Object message, Throwable t) {
			throw new RuntimeException("Not yet implemeted...");
		}

		@Override
		public void debug(Object message) {
			// isDebugEnabled() returns false, so this form prints nothing.
			debug(message, isDebugEnabled());
		}

		/**
		 * Log.d priority. The calls are wrapped over several source lines, but the output matches
		 * the other levels.
		 */
		public void debug(Object message, boolean isDebugEnabled) {
			if (isDebugEnabled) {
				try {
					if (message instanceof EASRequest) {
						android.util.Log.d(tag,
								"================================================================================");
						android.util.Log.d(tag,
								"     " + ((EASRequest) message)
										.getCommand().description()
										+ " request");
						android.util.Log.d(tag,
								"================================================================================");
						android.util.Log.d(tag, message.toString());
					} else if (message instanceof EASResponse) {
						android.util.Log.d(tag,
								"================================================================================");
						android.util.Log.d(tag,
								"     " + ((EASResponse) message)
										.getCommand().description()
										+ " response");
						android.util.Log.d(tag,
								"================================================================================");
						android.util.Log.d(tag, message.toString());
					} else if (message instanceof RequestOptions) {
						android.util.Log.d(tag,
								"================================================================================");
						android.util.Log.d(tag,
								"     " + ((RequestOptions) message)
										.getCommand().description()
										+ " request");
						android.util.Log.d(tag,
								"================================================================================");
						android.util.Log.d(tag, message.toString());
					} else {
						android.util.Log.d(tag, (String) message);
					}
				} catch (NoClassDefFoundError e) {
					if (message instanceof EASRequest) {
						System.out.println("================================================================================");
						System.out.println("     " + ((EASRequest) message).getCommand().description() + " request");
						System.out.println("================================================================================");
						System.out.println(message.toString());
					} else if (message instanceof EASResponse) {
						System.out.println("================================================================================");
						System.out.println("     " + ((EASResponse) message).getCommand().description() + " response");
						System.out.println("================================================================================");
						System.out.println(message.toString());
					} else if (message instanceof RequestOptions) {
						System.out.println("================================================================================");
						System.out.println("     " + ((RequestOptions) message).getCommand().description() + " request");
						System.out.println("================================================================================");
						System.out.println(message.toString());
					} else {
						System.out.println((String) message);
					}
				}
			}
		}

		@Override
		public void debug(Object message, Throwable t) {
			throw new RuntimeException("Not yet implemeted...");

		}

		/**
		 * Every is*Enabled method here returns a constant false. That silences each one-argument
		 * level method of this class and each override in AndFileLog, which does not redefine
		 * these checks.
		 */
		@Override
		public boolean isFatalEnabled() {
			return false;
		}

		@Override
		public boolean isErrorEnabled() {
			return false;
		}

		@Override
		public boolean isWarnEnabled() {
			return false;
		}

		@Override
		public boolean isInfoEnabled() {
			return false;
		}

		@Override
		public boolean isTraceEnabled() {
			return false;
		}

		@Override
		public boolean isDebugEnabled() {
			return false;
		}
	}

	/**
	 * An inner, non-static class, so each instance is bound to an AndLogFactory. Only the
	 * one-argument level methods are overridden, so the inherited two-argument forms still print
	 * to the Android log or the standard streams, not to the file.
	 */
	public class AndFileLog extends AndLog {

		/**
		 * Directory prefix joined to the file name by plain string concatenation, so it must end
		 * with a path separator.
		 */
		private String mDataDir = "/sdcard/";
		
		public AndFileLog(String tag) {
			super(tag);
		}

		@Override
		public void fatal(Object message) {
			// With isFatalEnabled() returning false, no file is opened on this path.
			if (isFatalEnabled()) {
				makeLog("fatal", message);
			}
		}

		@Override
		public void error(Object message) {
			// The check comes first, so makeLog, which opens the file, runs only for an enabled
			// level.
			if (isErrorEnabled()) {
				makeLog("error", message);
			}
		}
		@Override
		public void warn(Object message) {
			if (isWarnEnabled()) {
				makeLog("warn", message);
			}
		}
		@Override
		public void info(Object message) {
			if (isInfoEnabled()) {
				makeLog("info", message);
			}
		}
		@Override
		public void trace(Object message) {
			if (isTraceEnabled()) {
				makeLog("trace", message);
			}
		}
		@Override
		public void debug(Object message) {
			// The same pattern as the other levels; the level name is passed to makeLog as its
			// first argument.
			if (isDebugEnabled()) {
				makeLog("debug", message);
			}
		}
		
		/**
		 * Names the file from the date only: mailLog_ followed by year, month and day zero-padded
		 * to 4, 2 and 2 digits, so all messages from one day share a file. Calendar months count
		 * from 0, hence the +1, which turns month index 0 into 01 and a day of 5 into 05.
		 */
		private FileWriter makeFile(Calendar cal) throws IOException {
			String filename = String.format(Locale.US,
					"mailLog_%04d%02d%02d", cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
			
			// Appending keeps entries already written earlier in the same day.
			return openOutput(filename, true);
		}
        /**
         * The full path is mDataDir plus the name. FileWriter opens it for appending with the
         * platform default charset.
         */
        private FileWriter openOutput(String path,
                                   boolean append) throws IOException {

        	return new FileWriter(mDataDir + path, true);
        }
        /**
         * Each entry ends with CR LF on every platform. The text is a format argument, not the
         * format itself, so a '%' inside a message is written as is, and a null message becomes
         * the text null.
         */
        private void log(FileWriter wr, String str) throws IOException {
            wr.append(String.format("%s\r\n", str));
        }

		/**
		 * Opens, writes, flushes and closes the day's file once per message. Being synchronized on
		 * this instance keeps two threads using the same logger from interleaving their lines. I/O
		 * failures are printed and swallowed rather than passed to the caller.
		 */
		private synchronized void makeLog(String level, Object message) {

			FileWriter wr = null;

			// One Calendar read supplies both the file name and the timestamp, so an entry written
			// right at midnight lands in the file whose date matches its stamp.
			Calendar cal = Calendar.getInstance();

			try {
				wr = makeFile(cal);

				// Timestamp in year-month-day and 24-hour hour:minute:second form. It appears only
				// in the banner's middle line, so plain String messages carry no time.
				String prefixString = String.format(Locale.US,
						"%04d-%02d-%02d %02d:%02d:%02d", cal.get(Calendar.YEAR),
						cal.get(Calendar.MONTH) + 1,
						cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
						cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

				if (message instanceof EASRequest) {
					log(wr, "================================================================================");
					// The timestamp follows the command description in parentheses, after the word
					// request or response.
					log(wr, "     " + ((EASRequest) message).getCommand().description() + " request ("+prefixString+")");
					log(wr, "================================================================================");
					log(wr, message.toString());
				} else if (message instanceof EASResponse) {
					log(wr, "================================================================================");
					log(wr, "     " + ((EASResponse) message).getCommand().description() + " response ("+prefixString+")");
					log(wr, "================================================================================");
					log(wr, message.toString());
				} else if (message instanceof RequestOptions) {
					log(wr, "================================================================================");
					log(wr, "     " + ((RequestOptions) message).getCommand().description() + " request ("+prefixString+")");
					log(wr, "================================================================================");
					log(wr, message.toString());
				} else {
					// A message that is neither null nor a String throws ClassCastException here.
					// That exception is not caught below, but the finally block still closes the
					// file.
					log(wr, (String) message);
				}
			
			} catch (NoClassDefFoundError e) {
				// A NoClassDefFoundError raised while writing sends the message to System.out
				// instead of the file. The file is still closed in finally.
				System.out.println((String) message);
			} catch (FileNotFoundException e) {
				// FileNotFoundException, raised for example when the directory does not exist, is
				// a subclass of IOException and must be caught before it to compile. Both handlers
				// only print the stack trace.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// wr stays null when makeFile failed, so there is nothing to flush or close.
				if (wr != null) {
					try {
						// Closing after every message releases the handle; the next message
						// reopens the file and appends to it.
						wr.flush();
						wr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}	
}
