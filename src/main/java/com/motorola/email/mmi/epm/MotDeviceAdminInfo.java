/*
 * Declares an empty class with no fields or methods.
 */
package com.motorola.email.mmi.epm;

public class MotDeviceAdminInfo {
}
