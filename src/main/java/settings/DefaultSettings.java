/*
 * Overrides five SettingsValue hooks to name the free edition's activity classes. The no-database
 * hook and the messages hook both return the main screen, so both cases open there. All other
 * hooks keep their inherited values.
 */
package settings;

import app.core.SettingsValue;

import com.cymetra.ActionBarEditarCifraGratuito;
import com.cymetra.ActionBarPesquisaGratuito;
import com.cymetra.ActionBarPrincipalGratuito;
import com.cymetra.VisualizadorActivityGratuito;

/**
 * Settings of the free edition: its own main screen, viewer, editor and search.
 */
public class DefaultSettings extends SettingsValue {

	@Override
	public Class<?> getNoDatabaseActivity() {
		return ActionBarPrincipalGratuito.class;
	}

	@Override
	public Class<?> getMessagesActivity() {
		return ActionBarPrincipalGratuito.class;
	}

	@Override
	public Class<?> getCifraActivity() {
		return VisualizadorActivityGratuito.class;
	}

	@Override
	public Class<?> getSongActivity() {
		return ActionBarEditarCifraGratuito.class;
	}

	@Override
	public Class<?> getFilterActivity() {
		return ActionBarPesquisaGratuito.class;
	}
}
