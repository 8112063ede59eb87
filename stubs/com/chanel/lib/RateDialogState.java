// Stand-in for the app maker's private helper com.chanel.lib.RateDialogState (no registry serves
// it): whether the rate dialog has been closed, set by RateDialogActivity and polled by the app.
package com.chanel.lib;

public class RateDialogState {
    private static volatile boolean closed;

    public static boolean isClosed() {
        return closed;
    }

    public static void setClosed(boolean value) {
        closed = value;
    }
}
