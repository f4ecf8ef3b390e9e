/*
 * Defines an empty public class that holds no members.
 */
package com.rentebex.eas;

public class EasDebugConstants {
}
