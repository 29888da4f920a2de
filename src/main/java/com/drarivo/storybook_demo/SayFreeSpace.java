/*
 * Lua function "sayFreeSpace" that returns free space on the data partition as a string: StatFs
 * gives the block count and size, formatSize scales their byte product, and invoke pushes it.
 */
package com.drarivo.storybook_demo;

import android.os.Environment;
import android.os.StatFs;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;

public class SayFreeSpace implements NamedJavaFunction {

	/**
	 * Divides by 1024 at most twice and keeps no unit, so 5,000,000 bytes becomes 4882, then 4,
	 * giving "4", while 2048 gives "2".
	 */
	public static String formatSize(long size) {
		if (size >= 1024) {
			size = size / 1024;
			if (size >= 1024) {
				size = size / 1024;
			}
		}

		return Long.toString(size);
	}

	/** Returns Available internal memory size.. */
	@SuppressWarnings("deprecation")
	public static String getAvailInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return formatSize(availableBlocks * blockSize);
	}

	public String getName() {

		return "sayFreeSpace";
	}

	public int invoke(LuaState luaState) {

		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();

		if (coronaActivity != null) {
			String sayThis = getAvailInternalMemorySize();

			luaState.pushString(sayThis);
			return 1;
		}

		return 0;
	}

}
