/*
 * Lua function "hasExtraData" that reads the "user_no" string extra from the intent that started
 * the activity and returns it to Lua, or "noData" when it is absent.
 */
package com.drarivo.storybook_demo;

import android.content.Intent;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class HasExtraData implements NamedJavaFunction {

		
	public String getName() {
		
		return "hasExtraData";
	}

	public int invoke(LuaState luaState) {
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		String getData;
		
		if(coronaActivity != null)
		{
			
			if(coronaActivity != null)
			{
			    Intent getIntent = coronaActivity.getIntent();
			    String getIntentData = getIntent.getStringExtra("user_no");
			    // getStringExtra gives null for a missing extra, so the "noData" value lets Lua
			    // receive a string in both cases.
			    if(getIntentData == null)
			    {
			    	getData = "noData";
					luaState.pushString(getData);
			    }
			    else
			    {
			    	getData = getIntentData;
			    	luaState.pushString(getData);
			    }
					
				return 1;
			}
		}
		
		
		return 0;
	}
}
