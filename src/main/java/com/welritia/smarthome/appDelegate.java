/*
 * Application subclass creating one static shared object, sh, at class load.
 */
package com.welritia.smarthome;


public class appDelegate extends AnalyticsApplication {
    public static shared sh =  new shared();
}
