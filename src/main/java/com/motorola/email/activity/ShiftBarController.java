/*
 * An empty class with no fields, methods or behavior.
 */
package com.motorola.email.activity;

public class ShiftBarController {
}
