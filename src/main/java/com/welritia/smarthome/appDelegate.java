package com.welritia.smarthome;

import android.app.Application;

public class appDelegate extends Application {
    public static shared sh =  new shared();
}
