/*
 * Maps a RecurrenceType code to one of six shared constants: daily, weekly, monthly, monthly on
 * the nth day, yearly and yearly on the nth day. Parsing never builds a new instance. It returns
 * the constant for the code, or null after printing a message.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceTypeElement extends EnumerationElement implements TargetNamespace {

	public final static String ELEMENT_TAG = "RecurrenceType";
	
	/**
	 * The codes used are 0, 1, 2, 3, 5 and 6. No constant has code 4.
	 */
	public final static RecurrenceTypeElement RECUR_DAILY		        = new RecurrenceTypeElement(0, "Recurs daily");
	public final static RecurrenceTypeElement RECUR_WEEKLY		        = new RecurrenceTypeElement(1, "Recurs weekly");
	public final static RecurrenceTypeElement RECUR_MONTHLY	        	= new RecurrenceTypeElement(2, "Recurs monthly");
	public final static RecurrenceTypeElement RECUR_MONTHLY_ON_NTH_DAY	= new RecurrenceTypeElement(3, "Recurs monthly on the nth day");
	public final static RecurrenceTypeElement RECUR_YEARLY	        	= new RecurrenceTypeElement(5, "Recurs yearly");
	public final static RecurrenceTypeElement RECUR_YEARLY_ON_NTH_DAY 	= new RecurrenceTypeElement(6, "Recurs yearly on the nth day");

	private RecurrenceTypeElement(
			int value,
			String description) {
		
		super(value, description);
	}
	
	public static RecurrenceTypeElement createInstance (String str) {
		
		RecurrenceTypeElement instance = null;
		
		try {
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so null input takes the error path too.
			switch (Integer.parseInt(str)) {
			case 0: instance = RECUR_DAILY; break;
			case 1: instance = RECUR_WEEKLY; break;
			case 2: instance = RECUR_MONTHLY; break;
			case 3: instance = RECUR_MONTHLY_ON_NTH_DAY; break;
			case 5: instance = RECUR_YEARLY; break;
			// Any other number, such as 4 or 7, matches no case and leaves instance null without
			// an exception.
			case 6: instance = RECUR_YEARLY_ON_NTH_DAY; break;
			}
		} catch (NumberFormatException ignored) {}

		// One message covers every failure: null, non-numeric text, or an unknown code.
		if (instance == null)
			System.err.println("Invalide RecurrenceType: " + str);
		
		return instance;
	}	
		
	public static RecurrenceTypeElement createInstance (Element element) {
		// An element with no children is passed on as "", which fails to parse and yields null.
		return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
	}
	
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
