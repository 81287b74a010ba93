/*
 * Prepares a free-edition launch on top of the shared splash screen. onCreate installs default
 * settings before the superclass runs. prepareLaunch then restores the chosen instrument into the
 * session, defaulting to violao on first run, marks the plan as GRATUITA, turns on default
 * tablature and stores the database names in AppPreferences.
 */
package com.cymetra;

import android.os.Bundle;

import com.gardetix.SplashScreen;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.SessionHolder;

import app.res.ResourceIds;

import model.Instrument;
import enums.PlanType;

import app.core.AppPreferences;
import app.core.SettingsHolder;

import settings.DefaultSettings;

public class SplashScreenGratuito extends SplashScreen {

	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		
		// Set before super.onCreate, so anything the superclass reads from SettingsHolder during
		// creation already finds default settings.
		SettingsHolder.getInstance().set(new DefaultSettings());
	  
		super.onCreate(savedInstanceState); 

	}
	
	@Override
	protected void prepareLaunch(){
		// On first run no instrument is stored, so violao is used and also persisted; every later
		// launch takes the else branch and reuses the saved choice.
		if (AppPreferences.getInstrument(this) == null) {
			SessionHolder.setSession(Instrument.violao);
			AppPreferences.setInstrument(Instrument.violao, this);
		} else {
			// Reads the preference a second time instead of keeping the result of the null check
			// above.
			SessionHolder.setSession(AppPreferences.getInstrument(this));
		}
		AppEdition.getInstance2().setPlan(PlanType.GRATUITA);
		
		AppPreferences.setTablaturaDefault(true);

		// Puts a new DefaultSettings instance into the holder again, so launch preparation ends
		// with default settings whatever was set after onCreate.
		SettingsHolder.getInstance().set(new DefaultSettings()); 
	
		
		// The format string gets the package name substituted in; for a format such as "%s.db" and
		// package com.cymetra the stored name would be "com.cymetra.db".
		String formatter = getString(ResourceIds.databaseNameFormat);


		// Set database name
		AppPreferences.setDatabaseName(String.format(formatter,
				getPackageName()), this);
		// The user database name is taken from the resource as-is, with no formatting.
		String userDatabase = getString(ResourceIds.userDatabaseName);
		AppPreferences.setUserDatabaseName(userDatabase, this);
		
		
	}
	
	@Override
	protected String getStartTag() {
		// Gives the superclass a fixed string literal; nothing in this class builds or parses it.
		return "4193143e41931326b11413121313156592c3f7411e171:3b975997g81e12121c16114158421c411:171466151724134842421f411d171466151924165372797:724222411g1714661518241964727d8772757g83422641241714661514241d637:747283757g3163767:84412f281e4244424141484144444641446b281e4544414:44414144444641446b4158421c411:171466151724134842421f411d171466151924165372797:724222411g1714661518241964727d8772757g83422641241714661514241d637:747283757g3163767:8441931233411e171:3b975997g81e12121216111493121g114193121b1393121211b5d8b537g7fbgg49d5c67e589e9:d6c719c:794d52e4:4:gf78g2g569ecge:g9d:7eddc4e6f68d547db347bg8dcc9bde5ec:66e:4bf99cg9c6df91174d415d84f78:d:c531gd96dd47711c1257bd4:1c4::21g8beeg6d14gddf61eg3::g82f2672f3e8g95e61d762d9fd978e55f39:6:97g43:g278765g789d9:19cb7:b6894g:86g79dd593f1575fefe:51:59f8:4f832b226:7699c646:3d:d19dc5f29:3f8394g:86687fce42:5648egf85c3db8e83f81e1f4d44c6e4b:d1f93gcf4cg444bc8357ffe5fcb89e9:3e396dfd43c9gb71e58e298344dbf362566d63fd:5876cc1987dbcd5dd2bd4d782eeb454f6df85e21938g:788ecgg9ee:1gf62239898c941314121112b432412g412e1714662e1f152715252d3:913dfg4e8:492532688be1c942ggf9796b5b411e171:3b975997g81e12121c161114931212116:b4d9b5:bbbc9fbg:67cg:32gdf555b4cfc184:3756c2d38687fd3f22b7d9fg27d2717722f3d2e465e:19b44g4837d:98dbg773:fdg6gbe2c282dgb47:763gd3cb4dd6::d3432ffg22e145b48c7g7f774e1721b1954:fbb2g8cf8549fffe7932cc82766ebgc83b4882979219e69b128c86dbgcb6778346:gegc6b69236d7687cdd14bge36:be5377:8:7969cc:f46c5cc673g:3g56e82b8ee5c4g35bf:4c953e6f5:8be43:be67e45bd8:gd:f137ffc32cf:3662b37d6f99eg151:g1883cg71:3758391eb713f152fb13dfdc:bfbddgdcd97956194be:df871g:d9855g4548c758:251b3gbg165g337b1dbbf12cb7d917e2751g:dc98:4f5e8293e86f7:7829";
	}

}
