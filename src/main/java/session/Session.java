package session;

import app.core.SettingsValue;

/**
 * Settings of the light edition.
 */
public class Session extends SettingsValue {
}
