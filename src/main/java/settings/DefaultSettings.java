package settings;

import app.core.SettingsValue;

/**
 * Settings of the free edition.
 */
public class DefaultSettings extends SettingsValue {
}
