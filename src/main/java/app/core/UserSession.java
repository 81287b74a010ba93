/*
 * Keeps the signed-in user's record, email, nickname and login provider in a lazily created
 * singleton. Everything starts null except the login type, which stays google_facebook until
 * setLoginType changes it.
 */
package app.core;

import com.gardetix.modelo.volley.Usuario;

import enums.LoginProvider;

public class UserSession {

    private static UserSession instance = null;
    private LoginProvider loginType;

    private Usuario user;
    private String email;
    private String nickname;

    public UserSession(){
        loginType = LoginProvider.google_facebook;
        this.user = null;
        this.email = null;
        this.nickname = null;
    }


    /**
     * The first call creates the session, and later calls return that same object, so values set
     * by one caller are seen by every other caller.
     */
    public static UserSession getInstance(){
        if(instance == null){
            instance = new UserSession();
        }
        return instance;
    }

    public String getNickname(){
        return this.nickname;
    }

    public String getEmail(){
        return this.email;
    }

    public Usuario getUser(){
        return this.user;
    }

    public void setLoginType(LoginProvider type){
        this.loginType = type;
    }

    public void setNickname(String s){
        this.nickname = s;
    }

    public void setEmail(String s){
        this.email = s;
    }

    public void setUser(Usuario u){
        this.user = u;
    }
}
