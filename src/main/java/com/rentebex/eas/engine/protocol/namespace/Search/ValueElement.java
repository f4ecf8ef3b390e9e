/*
 * Holds a query comparison value, built from a string or from a Date formatted as text.
 */
package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The value a query compares a property with; dates are sent as UTC date-times.
 */
public final class ValueElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Value";

	public ValueElement(String value) {
		super(value);
	}

	/** Null gives null. */
	public static ValueElement createInstance(Date date) {
		if (date == null) return null;
		// A new formatter is made on each call, so no formatter state is shared between calls; the
		// fixed locale keeps the output independent of the device default, and with UTC the epoch
		// instant becomes "1970-01-01T00:00:00.000Z".
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new ValueElement(f.format(date));
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
