package com.drarivo.storybook_demo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The start, with Robolectric as the Android host; this runner does the rest of the host's part:
 * mvn -q test -Dtest=StartApp -Dmain=example/main.lua -Duser_no=7
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Mounts external storage and launches CoronaActivity, with user_no as the intent's extra unless null. */
	static ActivityController<CoronaActivity> launch(String userNo) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoronaActivity.class);
		if (userNo != null) {
			intent.putExtra("user_no", userNo);
		}
		return Robolectric.buildActivity(CoronaActivity.class, intent).setup();
	}

	/** Runs chunk in the activity's Lua, lets the main looper run what was posted, and returns its first result. */
	static String lua(CoronaActivity activity, String chunk, String chunkName) {
		LuaState L = activity.getRuntime().getLuaState();
		L.load(chunk, chunkName);
		L.call(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		String result = L.toString(-1);
		L.pop(1);
		return result;
	}

	/** Installs com.drarivo.ox_main with a launcher activity. */
	static void installOxMain() throws Exception {
		ComponentName oxMain = new ComponentName("com.drarivo.ox_main", "com.drarivo.ox_main.MainActivity");
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packageManager.addActivityIfNotPresent(oxMain);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(oxMain, launcher);
	}

	static File logFolder() {
		return new File(Environment.getExternalStorageDirectory(), "PlayTabs/Images");
	}

	@Test
	public void start() throws Exception {
		installOxMain();
		// StatFs of the data directory reports this machine's disk.
		File disk = new File(".");
		ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		ActivityController<CoronaActivity> controller = launch(System.getProperty("user_no"));
		String main = System.getProperty("main", "example/main.lua");
		lua(controller.get(), new String(Files.readAllBytes(new File(main).toPath()), UTF_8), "@" + main);
		File[] logs = logFolder().listFiles();
		if (logs != null) {
			Arrays.sort(logs);
			for (File log : logs) {
				System.out.println(log.getName() + ": " + new String(Files.readAllBytes(log.toPath()), UTF_8));
			}
		}
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		if (started != null) {
			System.out.println("callThisApp started " + started.getComponent().getPackageName() + " with user_no "
					+ started.getStringExtra("user_no"));
		}
		controller.destroy();
	}
}
