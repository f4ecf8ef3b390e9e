package com.android.email;

/**
 * The time source of the app, a single instance that tests may replace.
 */
public class Clock {
    public static final Clock INSTANCE = new Clock();

    protected Clock() {
    }

    public long getTime() {
        return System.currentTimeMillis();
    }
}
