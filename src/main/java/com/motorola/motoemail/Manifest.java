/*
 * Declares an empty permission class nested in a final class.
 */
package com.motorola.motoemail;

public final class Manifest {
    public static final class permission {
    }
}
