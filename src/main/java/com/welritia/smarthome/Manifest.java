package com.welritia.smarthome;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.welritia.smarthome.C2D_MESSAGE";
    }
}
