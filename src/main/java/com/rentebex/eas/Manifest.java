/*
 * Holds an empty permission class inside a final class.
 */
package com.rentebex.eas;

public final class Manifest {
    public static final class permission {
    }
}
