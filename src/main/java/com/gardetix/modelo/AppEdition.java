/*
 * Works out the app's plan and access level by comparing the running package name with several
 * package names held in string resources, then stores both through AppPreferences. A single
 * instance is created lazily in getInstance2 with double-checked locking, and its constructor runs
 * detectEdition, so detection happens once per process on first access. The getters and setters
 * keep no state of their own: they read and write AppPreferences on every call, so stored values
 * outlive the instance.
 */
package com.gardetix.modelo;

import app.core.AppPreferences;
import app.res.ResourceIds;
import enums.AccessLevel;
import enums.PlanType;
import com.gardetix.ApplicationCymeTra;

public class AppEdition
{
    /**
     * volatile, so the double-checked locking in getInstance2 gives other threads a fully
     * constructed instance.
     */
    private static volatile AppEdition instance;

    private AppEdition()
    {
        // Refuses a second construction once the singleton exists, since the constructor can only
        // be reached from inside the class or by reflection.
        if(instance != null)
            throw new RuntimeException(
                    "VersaoApp - Use getInstance() method to get the single instance of this class.");

        detectEdition();
    }

    private void detectEdition()
    {
        // If no package name matches, or any lookup throws, nothing is written and the previously
        // stored plan and level stay in effect.
        try
        {
            // Checks stop at the first match; the free package gets GRATUITA with FULL access.
            if(ApplicationCymeTra.getAppContext().getPackageName().equals(
                    ApplicationCymeTra.getAppContext().getString(ResourceIds.freePackageName)))
            {
                setPlan(PlanType.GRATUITA);
                setLevel(AccessLevel.FULL);
                return;
            }

            // The free light package is the only one that gets LIGHT access.
            if(ApplicationCymeTra.getAppContext().getPackageName().equals(
                    ApplicationCymeTra.getAppContext().getString(ResourceIds.freeLightPackageName)))
            {
                setPlan(PlanType.GRATUITA);
                setLevel(AccessLevel.LIGHT);
                return;
            }

            // This and the next three package names each map to PRO with FULL access.
            if(ApplicationCymeTra.getAppContext().getPackageName().equals(
                    ApplicationCymeTra.getAppContext().getString(ResourceIds.proPackageName)))
            {
                setPlan(PlanType.PRO);
                setLevel(AccessLevel.FULL);
                return;
            }

            if(ApplicationCymeTra.getAppContext().getPackageName().equals(
                    ApplicationCymeTra.getAppContext().getString(ResourceIds.secondProPackageName)))
            {
                setPlan(PlanType.PRO);
                setLevel(AccessLevel.FULL);
                return;
            }

            if(ApplicationCymeTra.getAppContext().getPackageName().equals(
                    ApplicationCymeTra.getAppContext().getString(ResourceIds.thirdProPackageName)))
            {
                setPlan(PlanType.PRO);
                setLevel(AccessLevel.FULL);
                return;
            }

            if(ApplicationCymeTra.getAppContext().getPackageName().equals(
                    ApplicationCymeTra.getAppContext().getString(ResourceIds.fourthProPackageName)))
            {
                setPlan(PlanType.PRO);
                setLevel(AccessLevel.FULL);
            }
        }
        catch(Exception e)
        {
        }
    }

    public static AppEdition getInstance2()
    {
        // The unlocked check skips locking once the instance exists, and the second check inside
        // the lock stops two threads that both saw null from each constructing one.
        if(instance == null)
        {
            synchronized(AppEdition.class)
            {
                if(instance == null)
                {
                    instance = new AppEdition();
                }
            }
        }

        return instance;
    }

    /**
     * The level is read through AppPreferences.getTextSize on each call.
     */
    public AccessLevel getLevel()
    {
        return AppPreferences.getTextSize(ApplicationCymeTra.getAppContext());
    }

    public PlanType getPlan()
    {
        return AppPreferences.getAppVersion(
                ApplicationCymeTra.getAppContext());
    }

    /**
     * Persists immediately, so later getLevel calls return the new value.
     */
    public void setLevel(AccessLevel f)
    {
        AppPreferences.setTextSize(f, ApplicationCymeTra.getAppContext());
    }

    public void setPlan(PlanType free)
    {
        AppPreferences.setAppVersion(free, ApplicationCymeTra.getAppContext());
    }
}
