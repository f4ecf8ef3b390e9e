package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The Range element represents a range of entries in the result set. An example would be 0-1048 to indicate
 * the first 1049 items.
 * <p>
 * RangeElement ::= StringElement.
 */
public final class RangeElement extends StringElement implements TargetNamespace {
	private int mStart;
	private int mEnd;
	
	RangeElement(String l) {
		super(l);
		// Splits at the first dash only. 0-1048 gives start 0 and end 1048, while 0-10-20 leaves
		// 10-20 as the end, which fails to parse.
		String[] startAndEnd = l.split("-", 2);

		try {
			mStart = Integer.parseInt(startAndEnd[0]);
			mEnd = Integer.parseInt(startAndEnd[1]);
		} catch (NumberFormatException e) {
			mStart = -1;
			mEnd = -1;
		}
	}

	public static RangeElement createInstance(int start, int end) {
		return new RangeElement(start + "-" + end);
	}
	
	public static RangeElement createInstance(Element element) {
		return new RangeElement((element.getChildCount() > 0) ? (String)element.getChild(0) : "");
	}

	public int getStart() { return mStart; }
	public int getEnd() { return mEnd; }
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "Range";
	}
}
