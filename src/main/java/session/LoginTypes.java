/*
 * Keeps one shared RedeSocial for each network, Google with code 1 and Facebook with code 2, so
 * every caller gets the same instance.
 */
package session;

import com.gardetix.modelo.volley.RedeSocial;

/**
 * The social networks a user signs in with, as the server knows them (Usuario.redeSocial).
 */
public class LoginTypes {

    private static final RedeSocial GOOGLE = new RedeSocial(1, "Google");
    private static final RedeSocial FACEBOOK = new RedeSocial(2, "Facebook");

    public static RedeSocial google() {
        return GOOGLE;
    }

    public static RedeSocial facebook() {
        return FACEBOOK;
    }
}
