/*
 * Passes each reported throwable, with or without custom data, to UEH.reportThrowable and also
 * prints its stack trace.
 */
package com.torrofen.printglass.utils;

import com.torrofen.UEH;
import com.torrofen.printservice.IReport;

public class Report implements IReport {

    public Report() {
    }

    @Override
    public void reportThrowable(Throwable t) {
        UEH.reportThrowable(t);
        t.printStackTrace();
    }

    @Override
    public void reportThrowable(Throwable t, String customData) {
        UEH.reportThrowable(t, customData);
        t.printStackTrace();
    }

}
