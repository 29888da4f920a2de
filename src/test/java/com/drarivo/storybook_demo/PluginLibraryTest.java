/*
 * Each test launches a CoronaActivity with a user_no, requires plugin.library in its Lua and calls
 * the module's functions. It then checks either the log files under StartApp.logFolder() or the
 * values held in the runtime's Lua registry. The registry is read by reflection from LuaState's
 * private map, which shows which listeners init keeps and that they are dropped when the runtime
 * exits. Log file names carry the user_no, so "7" gives quiz_log_7.txt.
 */
package com.drarivo.storybook_demo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.LuaValue;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The plugin's Lua functions, called from Lua as main.lua calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginLibraryTest {
	/**
	 * The pattern is four digits, a dot, two digits, a dot, two digits, a space, then three pairs
	 * of digits joined by colons; QuizLog and PlayLog write it after each text.
	 */
	private static final String STAMP = "\\d{4}\\.\\d{2}\\.\\d{2} \\d{2}:\\d{2}:\\d{2}";

	private ActivityController<CoronaActivity> controller;

	@After
	public void destroy() {
		// Some tests destroy the activity themselves, so destroying it again is skipped.
		if (!controller.get().isDestroyed()) {
			controller.destroy();
		}
	}

	private String lua(String chunk) {
		// require finds plugin.library.LuaLoader through the searcher that CoronaActivity adds to
		// package.searchers.
		return StartApp.lua(controller.get(), "local library = require 'plugin.library'\n" + chunk, "=test");
	}

	private static String log(String name) throws Exception {
		// If the log was never written, readAllBytes throws and the test fails.
		return new String(Files.readAllBytes(new File(StartApp.logFolder(), name).toPath()), UTF_8);
	}

	/** The values that the runtime's Lua registry holds. */
	private List<LuaValue> registry() throws Exception {
		// LuaState has no getter for this map, so it is read by reflection.
		Field field = LuaState.class.getDeclaredField("registry");
		field.setAccessible(true);
		Map<?, ?> registry = (Map<?, ?>) field.get(controller.get().getRuntime().getLuaState());
		List<LuaValue> values = new ArrayList<>();
		for (Object value : registry.values()) {
			values.add((LuaValue) value);
		}
		return values;
	}

	@Test
	public void requireGivesTheFiveFunctions() {
		controller = StartApp.launch("7");
		assertEquals("function function function function function", lua("return type(library.init) .. ' ' .. type(library.QuizLog)"
				+ " .. ' ' .. type(library.TaleLog) .. ' ' .. type(library.LanguageLog) .. ' ' .. type(library.PlayLog)"));
	}

	@Test
	public void initKeepsTheListenerUntilTheRuntimeExits() throws Exception {
		controller = StartApp.launch("7");
		// A plain function passes CoronaLua.isListener, so init takes exactly one reference.
		lua("library.init(function(event) end)");
		assertEquals(1, registry().size());
		assertTrue(registry().get(0).isfunction());
		// Destroying the activity sends onExiting, and the plugin must drop its listener reference
		// then, leaving the registry empty.
		controller.destroy();
		assertTrue(registry().isEmpty());
	}

	@Test
	public void initKeepsOnlyListeners() throws Exception {
		controller = StartApp.launch("7");
		// 5 and an empty table are not listeners, so only the first call adds to the registry.
		lua("library.init(function(event) end)\n library.init(5)\n library.init({})");
		assertEquals(1, registry().size());
		assertTrue(registry().get(0).isfunction());
		// A table with a function under pluginlibraryevent counts as a listener, so this adds a
		// second reference, and the earlier one stays held.
		lua("library.init({ pluginlibraryevent = function(event) end })");
		assertEquals(2, registry().size());
	}

	@Test
	public void quizLogAppendsTheTextAndTime() throws Exception {
		controller = StartApp.launch("7");
		lua("library.QuizLog('quiz 1 ')\n library.QuizLog('quiz 2 ')");
		// Each call adds its text and a time stamp; entries are joined by CRLF, with none after
		// the last.
		assertTrue(log("quiz_log_7.txt").matches("quiz 1 " + STAMP + "\r\nquiz 2 " + STAMP));
	}

	@Test
	public void playLogAppendsTheTextAndTime() throws Exception {
		controller = StartApp.launch("7");
		lua("library.PlayLog('play 1 ')\n library.PlayLog('play 2 ')");
		assertTrue(log("play_log_7.txt").matches("play 1 " + STAMP + "\r\nplay 2 " + STAMP));
	}

	@Test
	public void taleLogReplacesTheText() throws Exception {
		controller = StartApp.launch("7");
		lua("library.TaleLog('page 3')\n library.TaleLog('page 4')");
		// TaleLog overwrites the file, so only the last text remains, with no stamp.
		assertEquals("page 4", log("tale_log_7.txt"));
	}

	@Test
	public void languageLogReplacesTheText() throws Exception {
		controller = StartApp.launch("7");
		lua("library.LanguageLog('ko')\n library.LanguageLog('en')");
		// This file name has no user_no in it.
		assertEquals("en", log("language.txt"));
	}

	@Test
	public void aUserNoLeadingOutOfTheLogFolderWritesNothing() {
		controller = StartApp.launch("/../../x");
		for (String prefix : new String[] { "quiz_log_", "tale_log_", "play_log_" }) {
			// Creating folders with the prefix names makes those path steps exist, so the ".."
			// parts could resolve on disk; the check is that nothing is written there.
			assertTrue(new File(StartApp.logFolder(), prefix).mkdirs());
		}
		lua("library.QuizLog('quiz')\n library.TaleLog('tale')\n library.PlayLog('play')");
		assertFalse(new File(StartApp.logFolder().getParentFile(), "x.txt").exists());
	}
}
