/*
 * Global switch for crash-log file writing, false by default.
 */
package com.elretor.bfbzapp.api;

public class LogConfig {

    public static boolean logEnabled = false;

}
