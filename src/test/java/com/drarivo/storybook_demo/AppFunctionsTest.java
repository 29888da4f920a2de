/*
 * Each test launches a CoronaActivity through StartApp.launch, with or without a user_no extra,
 * runs a Lua chunk that calls the globals CoronaApplication installs, and checks the returned
 * string or a side effect: the intent that was started, or what is left in the cache folder. The
 * After method destroys any activity still held in controller, so no test leaves one running for
 * the next.
 */
package com.drarivo.storybook_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.ansca.corona.CoronaActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** The app's own Lua functions, which CoronaApplication registers as globals. */
@RunWith(RobolectricTestRunner.class)
public class AppFunctionsTest {
	private ActivityController<CoronaActivity> controller;

	@After
	public void destroy() {
		// Tests that destroy the activity themselves set controller to null, so it is not
		// destroyed twice.
		if (controller != null) {
			controller.destroy();
		}
	}

	/**
	 * The chunk name "=test" is used as it stands in Lua error messages.
	 */
	private String lua(String chunk) {
		return StartApp.lua(controller.get(), chunk, "=test");
	}

	@Test
	public void callThisAppStartsOxMainWithUserNo1() throws Exception {
		// Without this, callThisApp finds no ox_main to start, as the next test shows, yet still
		// returns "done".
		StartApp.installOxMain();
		controller = StartApp.launch("7");
		assertEquals("done", lua("return callThisApp()"));
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("com.drarivo.ox_main", started.getComponent().getPackageName());
		assertEquals("1", started.getStringExtra("user_no"));
	}

	@Test
	public void callThisAppWithoutOxMainStartsNothing() {
		controller = StartApp.launch("7");
		assertEquals("done", lua("return callThisApp()"));
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void withoutAnActivityTheFunctionsGiveNoResult() {
		controller = StartApp.launch("7");
		CoronaActivity activity = controller.get();
		// Destroying the activity clears CoronaEnvironment's current activity, but the old
		// reference still reaches its LuaState, so the globals can still be called.
		controller.destroy();
		controller = null;
		// select('#', ...) counts the returned values, so "000" means each of the three calls
		// returned nothing at all, not even nil.
		assertEquals("000", StartApp.lua(activity,
				"return select('#', callThisApp()) .. select('#', hasExtraData()) .. select('#', sayFreeSpace())", "=test"));
	}

	@Test
	public void hasExtraDataGivesTheUserNo() {
		controller = StartApp.launch("7");
		assertEquals("7", lua("return hasExtraData()"));
	}

	@Test
	public void hasExtraDataWithoutUserNoGivesNoData() {
		controller = StartApp.launch(null);
		assertEquals("noData", lua("return hasExtraData()"));
	}

	@Test
	public void sayFreeSpaceGivesTheDataDirectorysAvailableMegabytes() {
		// Only the last figure, the available blocks, matters here: 2048 blocks of ShadowStatFs's
		// 4096 bytes is 8388608 bytes, which divides to 8192 and then 8.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 8192, 4096, 2048);
		controller = StartApp.launch("7");
		assertEquals("8", lua("return sayFreeSpace()"));
	}

	@Test
	public void formatSizeDividesBy1024AtMostTwice() {
		// 500 is under 1024 and stays as it is; 2048 divides once to 2; 3000000000 divides to
		// 2929687.5 and then to 2861.02, which is shown as 2861.
		assertEquals("500", SayFreeSpace.formatSize(500));
		assertEquals("2", SayFreeSpace.formatSize(2048));
		assertEquals("2861", SayFreeSpace.formatSize(3_000_000_000L));
	}

	@Test
	public void deleteTempDirectoryKeepsTheFolderAndNonEmptySubfolders() throws Exception {
		controller = StartApp.launch("7");
		// This is the same folder that CoronaEnvironment.getTemporaryDirectory returns for the
		// activity.
		File temp = controller.get().getCacheDir();
		File full = new File(temp, "full");
		assertTrue(new File(temp, "empty").mkdirs() && full.mkdirs());
		assertTrue(new File(temp, "page.png").createNewFile() && new File(full, "page.png").createNewFile());
		// deleteTempDirectory returns no values. The checks below show that it removes the files
		// and empty folders directly inside the cache folder, but keeps the folder itself and any
		// subfolder that still holds a file.
		assertEquals("0", lua("return select('#', deleteTempDirectory())"));
		assertTrue(temp.isDirectory());
		assertFalse(new File(temp, "page.png").exists());
		assertFalse(new File(temp, "empty").exists());
		assertTrue(new File(full, "page.png").exists());
	}
}
