package plugin.library;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

// This corresponds to the name of the Lua library,
// e.g. [Lua] require "plugin.library"
public class LuaLoader implements JavaFunction, CoronaRuntimeListener{
	/**
	 * init() only stores a listener that CoronaLua.isListener accepts for this event name.
	 */
	private static final String EVENT_NAME = "pluginlibraryevent";

	/**
	 * All four folders resolve to the same place, PlayTabs/Images. Quiz, tale and play files
	 * differ only by prefix, and the language log uses a fixed name.
	 */
	String QUIZ_LOG_FOLDER = "/Images";
	String TALE_LOG_FOLDER = "/Images";
	String LANGUAGE_LOG_FOLDER = "/Images";
	String PLAY_LOG_FOLDER = "/Images";

	/**
	 * Overwritten on every QuizLog and PlayLog call. The posted Runnables use their own captured
	 * copy, not this field.
	 */
	String TIME_NATIVE = "";

	private int fListener; // add fListener to be able to close the listener

	/**
	 * Creates a new Lua interface to this plugin. Note that a new LuaLoader
	 * instance will be created for every CoronaActivity instance.
	 */
	public LuaLoader() {
		// Initialize member variables.
		fListener = -1; // add fListener to be able to close the listener
		// Set up this plugin to listen for Corona runtime events
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * 
	 * Note that this method will be called everytime a new CoronaActivity
	 * instance has been created. This means that you'll need to re-initialize
	 * this plugin here.
	 * 
	 * Warning! This method is not called on the main thread.
	 * 
	 * @param L
	 *            Reference to the Lua state that the require() function was
	 *            called from.
	 * @return Returns the number of values that the require() function will
	 *         return. Expected to return 1, the library that the require()
	 *         function is loading.
	 */
	@Override
	public int invoke(LuaState L) {
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new InitWrapper(),new QuizLogWrapper(),new TaleLogWrapper(),
				new LanguageLogWrapper(),new PlayLogWrapper(),
		};
		// Index 1 holds the module name passed to require, so the functions are registered in a
		// table under that name.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);

		// Returning 1 indicates that the Lua require() function will return the
		// above Lua library.
		return 1;
	}

	/**
	 * Called after the Corona runtime has been created and just before
	 * executing the "main.lua" file.
	 * 
	 * Warning! This method is not called on the main thread.
	 * 
	 * @param runtime
	 *            Reference to the CoronaRuntime object that has just been
	 *            loaded/initialized. Provides a LuaState object that allows the
	 *            application to extend the Lua API.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		// Note that this method will not be called the first time a Corona
		// activity has been launched.
		// This is because this listener cannot be added to the CoronaEnvironment
		// until after
		// this plugin has been required-in by Lua, which occurs after the
		// onLoaded() event.
		// However, this method will be called when a 2nd Corona activity has
		// been created.
	}

	/**
	 * Called just after the Corona runtime has executed the "main.lua" file.
	 * 
	 * Warning! This method is not called on the main thread.
	 * 
	 * @param runtime
	 *            Reference to the CoronaRuntime object that has just been
	 *            started.
	 */
	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	/**
	 * Called just after the Corona runtime has been suspended which pauses all
	 * rendering, audio, timers,and other Corona related operations. This can
	 * happen when another Android activity (ie: window) has been displayed, when
	 * the screen has been powered off, or when the screen lock is shown.
	 * 
	 * Warning! This method is not called on the main thread.
	 * 
	 * @param runtime
	 *            Reference to the CoronaRuntime object that has just been
	 *            suspended.
	 */
	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	/**
	 * Called just after the Corona runtime has been resumed after a suspend.
	 * 
	 * Warning! This method is not called on the main thread.
	 * 
	 * @param runtime
	 *            Reference to the CoronaRuntime object that has just been
	 *            resumed.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	/**
	 * Called just before the Corona runtime terminates.
	 * <p>
	 * This happens when the Corona activity is being destroyed which happens
	 * when the user presses the Back button on the activity, when the native.requestExit()
	 * method is called in Lua, or when the activity's finish() method is
	 * called. This does not mean that the application is exiting.
	 * </p>
	 * Warning! This method is not called on the main thread.
	 * 
	 * @param runtime
	 *            Reference to the CoronaRuntime object that is being terminated.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Remove the Lua listener reference.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		// Reset to -1 so no stale registry reference is kept after the runtime exits.
		fListener = -1;
	}

	/**
	 * Implements init() Lua function.
	 * 
	 * @param L
	 *            Reference to the Lua state that the Lua function was called
	 *            from.
	 * @return Returns the number of values that the Lua function returned.
	 */
	public int init(LuaState L) {
		// Get the listener from the first argument and save it.
				if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
					// A non-listener argument leaves the previous reference in place. Returning 0
					// gives Lua nothing back.
					fListener = CoronaLua.newRef(L, 1);
				}
				return 0;
	}

	// Return SD Memory Path.
	public String GetInternalSDPath() {
		String sSDpath;
		// Falls back to the app data directory when external storage is not mounted.
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			sSDpath = android.os.Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else {
			sSDpath = android.os.Environment.getDataDirectory()
					.getAbsolutePath();
		}
		return sSDpath;
	}

	/**
	 * Only writes to a file that already exists, and replaces its whole content because the stream
	 * is not in append mode. Returns true whenever those preconditions hold; IO errors are only
	 * printed.
	 */
	public boolean writeFile(File file, byte file_content[]) {
		boolean bResult = false;
		if (file != null && file.exists() && file_content != null) {
			try {
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(file_content);
					fos.flush();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			bResult = true;
		}
		return bResult;
	}

	/**
	 * Every line is re-terminated with "\r\n", so non-empty text always ends in a line break. On
	 * an error, null is returned, so that no caller writes back a part of the file.
	 */
	public String readFileText(File file) {
		String strTxtFile = "";
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			try {
				String str;
				while ((str = in.readLine()) != null) {
					strTxtFile += str + "\r\n";
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return strTxtFile;
	}

	private boolean isInsideFolder(File folder, File file) {
		try {
			// The trailing separator stops a sibling such as "Images2" from passing as inside
			// "Images". Canonical paths resolve ".", ".." and symlinks before comparing. Failing
			// to canonicalize counts as outside.
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@SuppressLint("SimpleDateFormat")
	public String getCurrentTime(String date_type) {
		// A null pattern falls back to "yyyy.MM.dd HH:mm:ss", formatted in the default locale and
		// time zone.
		String _type = date_type;
		if (date_type == null) {
			_type = "yyyy.MM.dd HH:mm:ss";
		}

		SimpleDateFormat sdf = new SimpleDateFormat(_type);
		String cur_time = sdf.format(new Date());

		return cur_time;

	}

	/**
	 * Appends the Lua string plus a timestamp to quiz_log_<user_no>.txt, e.g. "/quiz_log_7.txt". A
	 * missing extra yields "quiz_log_null.txt" through string concatenation.
	 */
	public int QuizLog(LuaState L) {

		// Get the Corona Activity, so you can attach code to the activity's
		// thread.
		final CoronaActivity cronaActivityObj = CoronaEnvironment
				.getCoronaActivity();
		// Without an activity, nothing is read or written, and Lua still gets no results.
		if (cronaActivityObj != null) {
			// Functionality here should happen on the Corona runtime thread.

			// Get your result passed into the luaState.
			String result_corona = L.checkString(1);

			if (cronaActivityObj != null) {

				final String FILE_NAME_QUIZ_LOG;
				Intent this_intent = cronaActivityObj.getIntent();
				FILE_NAME_QUIZ_LOG = "/quiz_log_"
						+ this_intent.getStringExtra("user_no") + ".txt";

				TIME_NATIVE = getCurrentTime(null);

				// The argument and time are captured before posting, so the Runnable never touches
				// the LuaState. No separator sits between the result and the time. Lua returns
				// before the UI thread writes, so it cannot tell whether the write happened.
				final String getResult = result_corona + TIME_NATIVE;

				// Use the activity's runOnUiThread() method to perform anything
				// on the UI thread.
				cronaActivityObj.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// The parent folder is created first because mkdir does not create missing
						// parents.
						String SDCARD_PATH = GetInternalSDPath()
								+ "/PlayTabs";

						// MAKE ALL FOLDER AND FILE

						File play_log_dir_in = new File(SDCARD_PATH);
						if (play_log_dir_in != null
								&& !play_log_dir_in.isDirectory()) {
							play_log_dir_in.mkdir();
						}

						File play_log_dir = new File(SDCARD_PATH
								+ QUIZ_LOG_FOLDER);
						if (play_log_dir != null
								&& !play_log_dir.isDirectory()) {
							play_log_dir.mkdir();
						}

						File play_log_file = new File(SDCARD_PATH + QUIZ_LOG_FOLDER
								+ FILE_NAME_QUIZ_LOG);
						// Stops without writing when the user_no extra makes the path resolve
						// outside the log folder.
						if (!isInsideFolder(play_log_dir, play_log_file)) {
							return;
						}
						// A createNewFile failure is only printed; nothing is then written
						// because the file does not exist.
						if (!play_log_file.exists()) {
							try {
								play_log_file.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						// Appends by reading the whole file back and rewriting it. If reading
						// fails, the file is left as it is.
						String tmp = readFileText(play_log_file);
						if (tmp == null) {
							return;
						}
						tmp += getResult;

						writeFile(play_log_file, tmp.getBytes());

					}
				});
			}
		}
		return 0;
	}

	/**
	 * Unlike QuizLog and PlayLog, this overwrites tale_log_<user_no>.txt with the Lua string
	 * alone, without a timestamp.
	 */
	public int TaleLog(LuaState L) {

		// Get the Corona Activity, so you can attach code to the activity's
		// thread.
		final CoronaActivity cronaActivityObj = CoronaEnvironment
				.getCoronaActivity();
		if (cronaActivityObj != null) {
			// Functionality here should happen on the Corona runtime thread.

			// Get your result passed into the luaState.
			String result_corona = L.checkString(1);

			if (cronaActivityObj != null) {

				final String FILE_NAME_TALE_LOG;
				Intent this_intent = cronaActivityObj.getIntent();
				FILE_NAME_TALE_LOG = "/tale_log_"
						+ this_intent.getStringExtra("user_no") + ".txt";

				// Use the activity's runOnUiThread() method to perform anything
				// on the UI thread.
				final String getResult = result_corona;
				cronaActivityObj.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						String SDCARD_PATH = GetInternalSDPath()
								+ "/PlayTabs";

						File play_log_dir_in = new File(SDCARD_PATH);
						if (play_log_dir_in != null
								&& !play_log_dir_in.isDirectory()) {
							play_log_dir_in.mkdir();
						}

						File play_log_dir = new File(SDCARD_PATH
								+ TALE_LOG_FOLDER);
						if (play_log_dir != null
								&& !play_log_dir.isDirectory()) {
							play_log_dir.mkdir();
						}

						File play_log_file = new File(SDCARD_PATH + TALE_LOG_FOLDER
								+ FILE_NAME_TALE_LOG);
						if (!isInsideFolder(play_log_dir, play_log_file)) {
							return;
						}
						if (!play_log_file.exists()) {
							try {
								play_log_file.createNewFile();
							} catch (IOException e) {

								e.printStackTrace();
							}

						}

						writeFile(play_log_file, getResult.getBytes());

					}
				});
			}
		}
		return 0;
	}

	/**
	 * Overwrites the fixed file language.txt on every call. The name is constant, so there is no
	 * containment check.
	 */
	public int LanguageLog(LuaState L) {

		// Get the Corona Activity, so you can attach code to the activity's
		// thread.
		final CoronaActivity cronaActivityObj = CoronaEnvironment
				.getCoronaActivity();
		if (cronaActivityObj != null) {
			// Functionality here should happen on the Corona runtime thread.

			// Get your result passed into the luaState.
			String result_corona = L.checkString(1);

			if (cronaActivityObj != null) {

				// Use the activity's runOnUiThread() method to perform anything
				// on the UI thread.
				final String getResult = result_corona;
				cronaActivityObj.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						String SDCARD_PATH = GetInternalSDPath()
								+ "/PlayTabs";

						File play_log_dir_in = new File(SDCARD_PATH);
						if (play_log_dir_in != null
								&& !play_log_dir_in.isDirectory()) {
							play_log_dir_in.mkdir();
						}

						File play_log_dir = new File(SDCARD_PATH
								+ LANGUAGE_LOG_FOLDER);
						if (play_log_dir != null
								&& !play_log_dir.isDirectory()) {
							play_log_dir.mkdir();
						}

						File play_log_file = new File(SDCARD_PATH
								+ LANGUAGE_LOG_FOLDER
								+ "/language.txt");
						if (!play_log_file.exists()) {
							try {
								play_log_file.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						writeFile(play_log_file, getResult.getBytes());

					}
				});
			}
		}
		return 0;
	}

	/**
	 * Same steps as QuizLog, appending the string and timestamp to play_log_<user_no>.txt.
	 */
	public int PlayLog(LuaState L) {

		// Get the Corona Activity, so you can attach code to the activity's
		// thread.
		final CoronaActivity cronaActivityObj = CoronaEnvironment
				.getCoronaActivity();
		if (cronaActivityObj != null) {
			// Functionality here should happen on the Corona runtime thread.

			// Get your result passed into the luaState.
			String result_corona = L.checkString(1);

			if (cronaActivityObj != null) {

				final String FILE_NAME_PLAY_LOG;
				Intent this_intent = cronaActivityObj.getIntent();
				FILE_NAME_PLAY_LOG = "/play_log_"
						+ this_intent.getStringExtra("user_no") + ".txt";

				TIME_NATIVE = getCurrentTime(null);

				final String getResult = result_corona + TIME_NATIVE;

				// Use the activity's runOnUiThread() method to perform anything
				// on the UI thread.
				cronaActivityObj.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						String SDCARD_PATH = GetInternalSDPath()
								+ "/PlayTabs";

						// MAKE ALL FOLDER AND FILE

						File play_log_dir_in = new File(SDCARD_PATH);
						if (play_log_dir_in != null
								&& !play_log_dir_in.isDirectory()) {
							play_log_dir_in.mkdir();
						}

						File play_log_dir = new File(SDCARD_PATH
								+ PLAY_LOG_FOLDER);
						if (play_log_dir != null
								&& !play_log_dir.isDirectory()) {
							play_log_dir.mkdir();
						}

						File play_log_file = new File(SDCARD_PATH + PLAY_LOG_FOLDER
								+ FILE_NAME_PLAY_LOG);
						if (!isInsideFolder(play_log_dir, play_log_file)) {
							return;
						}
						if (!play_log_file.exists()) {
							try {
								play_log_file.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						String tmp = readFileText(play_log_file);
						if (tmp == null) {
							return;
						}
						tmp += getResult;

						writeFile(play_log_file, tmp.getBytes());

					}
				});
			}
		}
		return 0;
	}

	/**
	 * The wrappers are inner (non-static) classes so each Lua call reaches this LuaLoader instance
	 * and its fListener. Their getName() values are the function names Lua calls.
	 */
	private class InitWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua
		 * script.
		 * 
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "init";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * 
		 * @param L
		 *            Reference to the Lua state. Needed to retrieve the Lua
		 *            function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua
		 *         function.
		 */
		@Override
		public int invoke(LuaState L) {
			// Passes on init's count of 0 results.
			return init(L);
		}
	}

	private class PlayLogWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua
		 * script.
		 * 
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "PlayLog";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * 
		 * @param L
		 *            Reference to the Lua state. Needed to retrieve the Lua
		 *            function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua
		 *         function.
		 */
		@Override
		public int invoke(LuaState L) {
			return PlayLog(L);
		}
	}

	private class LanguageLogWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua
		 * script.
		 * 
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "LanguageLog";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * 
		 * @param L
		 *            Reference to the Lua state. Needed to retrieve the Lua
		 *            function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua
		 *         function.
		 */
		@Override
		public int invoke(LuaState L) {
			return LanguageLog(L);
		}
	}

	private class TaleLogWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua
		 * script.
		 * 
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "TaleLog";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * 
		 * @param L
		 *            Reference to the Lua state. Needed to retrieve the Lua
		 *            function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua
		 *         function.
		 */
		@Override
		public int invoke(LuaState L) {
			return TaleLog(L);
		}
	}
	
	private class QuizLogWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua
		 * script.
		 * 
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "QuizLog";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * 
		 * @param L
		 *            Reference to the Lua state. Needed to retrieve the Lua
		 *            function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua
		 *         function.
		 */
		@Override
		public int invoke(LuaState L) {
			return QuizLog(L);
		}
	}

}
