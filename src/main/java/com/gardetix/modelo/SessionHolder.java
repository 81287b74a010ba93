/*
 * Holds one Instrument in a static field shared by the whole process; getSession returns null
 * until setSession is first called.
 */
package com.gardetix.modelo;

import org.apache.log4j.Logger;

import model.Instrument;

public abstract class SessionHolder
{
    private static final Logger logger = Logger.getLogger(SessionHolder.class);
    private static Instrument session;

    public static Instrument getSession()
    {
        return session;
    }

    public static void setSession(final Instrument i)
    {
        session = i;
    }
}
