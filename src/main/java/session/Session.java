/*
 * Overrides two SettingsValue hooks so that the search screen and the song-editing screen open the
 * Light activities. All other screens keep the activities inherited from SettingsValue.
 */
package session;

import app.core.SettingsValue;

import com.obnotia.ActionBarEditarCifraLight;
import com.obnotia.ActionBarPesquisaLight;

/**
 * Settings of the light edition: its own search and editor.
 */
public class Session extends SettingsValue {

	@Override
	public Class<?> getFilterActivity() {
		return ActionBarPesquisaLight.class;
	}

	@Override
	public Class<?> getSongActivity() {
		return ActionBarEditarCifraLight.class;
	}
}
