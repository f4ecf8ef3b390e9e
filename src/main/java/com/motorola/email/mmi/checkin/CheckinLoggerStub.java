/*
 * Does nothing on every call; CheckinLogger's factory returns it when neither checkin wrapper
 * class can be loaded.
 */
package com.motorola.email.mmi.checkin;

/**
 * Stub implementation of CheckinLogger
 */
class CheckinLoggerStub extends CheckinLogger {

    @Override
    public void addField(final String key, final String value) {
    }

    @Override
    public void addField(final String key, final int value) {
    }

    @Override
    public void log() {
    }

}
