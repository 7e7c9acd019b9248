/*
 * Names the local broadcast sent after a successful app update.
 */
package com.belvarex.auto.update;

public class BroadcastActions {

    public static final String ACTION_APP_UPDATED = "com.belvarex.auto.update.app-updated";
}
