/*
 * Maps the integer text of an AllowBluetooth element to one of three shared constants, so parsed
 * values can be compared by identity. createInstance takes the first child as text, the String
 * overload parses it, and the private int lookup picks the matching constant or null.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AllowBluetoothElement extends EnumerationElement implements TargetNamespace {

    public static final AllowBluetoothElement DISABLE_BLUETOOTH = new AllowBluetoothElement(0, "disable Bluetooth");
    public static final AllowBluetoothElement HANDS_FREE_PROFILE_ONLY = new AllowBluetoothElement(1, "disable Bluetooth, but allow hands-free profile");
    public static final AllowBluetoothElement ALLOW_BLUETOOTH = new AllowBluetoothElement(2, "allow Bluetooth");

    private AllowBluetoothElement(int value, String description) {
        super(value, description);
    }

    /**
     * Values outside 0 to 2 are logged to standard error and yield null rather than an exception;
     * for example 3 prints "Unknown AllowBluetooth: 3".
     */
    private static AllowBluetoothElement getInstance(int at) {
        AllowBluetoothElement result;

        switch (at) {
        case 0:
            result = DISABLE_BLUETOOTH;
            break;

        case 1:
            result = HANDS_FREE_PROFILE_ONLY;
            break;

        case 2:
            result = ALLOW_BLUETOOTH;
            break;

        default:
            System.err.println("Unknown AllowBluetooth: " + at);
            result = null;
            break;
        }

        return result;
    }

    static AllowBluetoothElement getInstance(String at) {
        // Text that is not a decimal integer, including the empty string from a childless element,
        // makes Integer.parseInt throw NumberFormatException, which is not caught here.
        return getInstance(Integer.parseInt(at));
    }

    public static AllowBluetoothElement createInstance(Element at) {
        String charData = (at.getChildCount() > 0 ? (String) at.getChild(0) : "");
        return getInstance(charData);
    }

    // TargetNamespace interfaces

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return "AllowBluetooth";
    }
}
