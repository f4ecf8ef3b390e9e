/*
 * Declares an empty public class with no fields or methods.
 */
package com.motorola.hux.sncclient.utils;

public class SncCheckinConstants {}
