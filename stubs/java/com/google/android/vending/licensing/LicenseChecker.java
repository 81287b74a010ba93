// Stand-in for the Play Licensing library (LVL), which no registry here serves.
// It always refuses: every check answers dontAllow with Policy.NOT_LICENSED (0x0231).
package com.google.android.vending.licensing;

public class LicenseChecker {

    /**
     * Unlike the library, the callback runs on the calling thread before checkAccess returns.
     */
    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(0x0231);
    }
}
