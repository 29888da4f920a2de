/*
 * Lua function "deleteTempDirectory" that deletes the direct children of the Corona temporary
 * directory while an activity exists, and returns nothing to Lua.
 */
package com.drarivo.storybook_demo;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;

public class DeleteTempDirectory implements NamedJavaFunction {

	public String getName() {
		
		return "deleteTempDirectory";
	}

	public void deleteFolder() {
		File destFolder = CoronaEnvironment.getTemporaryDirectory(CoronaEnvironment.getApplicationContext());
		
		if(destFolder.isDirectory())
		{

			String [] children = destFolder.list();
			for(int i = 0; i < children.length; i++)
			{
				// File.delete removes only files and empty folders, so a non-empty subfolder
				// stays, and the returned false is ignored.
				new File(destFolder, children[i]).delete();
			}
			
			
		}
		
		
	}
	
	
	public int invoke(LuaState luaState) {
		
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		
		if(coronaActivity != null)
		{
			deleteFolder();
		}
		
		
		return 0;
	}

}
