// Stand-in for the old Facebook Android SDK (com.facebook.android): its logging switch.
package com.facebook.android;

public final class Util {
    public static boolean ENABLE_LOG = false;
}
