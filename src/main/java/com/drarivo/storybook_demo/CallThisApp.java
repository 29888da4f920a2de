/*
 * Lua function "callThisApp" that opens another installed app's launch activity with a "user_no"
 * extra set to "1", then returns "done" to Lua if a Corona activity exists.
 */
package com.drarivo.storybook_demo;

import android.content.Intent;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class CallThisApp implements NamedJavaFunction {

	public String getName() {
		
		return "callThisApp";
	}

	public int invoke(LuaState luaState) {
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		
		if(coronaActivity != null)
		{


	     Intent startIntent =  coronaActivity.getPackageManager().getLaunchIntentForPackage("com.drarivo.ox_main");
	     // The target app may not be installed
	     if(startIntent != null)
	     {
	    	 startIntent.putExtra("user_no","1");
	    	 coronaActivity.startActivity(startIntent);
	     }
			
			String sayThis = "done";
			// "done" is pushed whether or not a launch intent was found, so the one return value
			// only means the activity existed.
			luaState.pushString(sayThis);
			return 1;
		}
		
		return 0;
	}
	
	

}
