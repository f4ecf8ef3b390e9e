/*
 * Holds only an empty nested interface; neither type declares any member.
 */
package com.motorola.email;

public class Intent {

    public static interface AutoEmailAccount {
    }
}
