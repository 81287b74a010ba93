/*
 * Carries an enabled flag, an optional position and an optional message, each set independently
 * through setters.
 */
package com.gardetix.modelo;

public class StateHolder {

    private boolean enabled;
    
    private Integer position = null;
    
    private String message = null;
    
    /**
     * A new instance starts disabled, with position and message null.
     */
    public StateHolder(){
        this.setEnabled(false);
    }
    
    public Integer getPosition() {
        return position;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setPosition(Integer position) {
        this.position = position;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
}
