/*
 * Keeps process-wide log switches as static booleans, along with the bit values that setUserDebug
 * reads out of one int state. Until setUserDebug runs, the exchange and event logs are on and the
 * others are off.
 */
package com.rentebex.eas;

/**
 * Log switches of the engine, set through ExchangeService's setLogging.
 */
public class Eas {
    /**
     * Bits of the state argument; they can be combined, so 3 sets both DEBUG_BIT and
     * EXCHANGE_DEBUG_BIT.
     */
    public static final int DEBUG_BIT = 1;
    public static final int EXCHANGE_DEBUG_BIT = 2;
    public static final int FILE_LOGGING_BIT = 4;
    public static final int VERBOSE_BIT = 8;
    public static final int EVENT_BIT = 16;

    public static boolean USER_LOG = false;
    public static boolean VERBOSE_LOG = false;
    public static boolean EXCHANGE_LOG = true;
    public static boolean EVENT_LOG = true;
    public static boolean FILE_LOG = false;

    /**
     * Each call overwrites all five switches. State 0 turns every switch off, including the two
     * that start on; state 1 turns on the user, exchange and event logs only.
     */
    public static void setUserDebug(int state) {
        USER_LOG = (state & DEBUG_BIT) != 0;
        EXCHANGE_LOG = USER_LOG || (state & EXCHANGE_DEBUG_BIT) != 0;
        FILE_LOG = (state & FILE_LOGGING_BIT) != 0;
        VERBOSE_LOG = (state & VERBOSE_BIT) != 0;
        EVENT_LOG = USER_LOG || (state & EVENT_BIT) != 0;
    }
}
