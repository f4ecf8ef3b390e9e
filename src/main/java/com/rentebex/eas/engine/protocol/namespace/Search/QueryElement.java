package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * The Query element specifies the searched regular expression. 
 * <p>
 * QueryElement ::= OrElement | AndElement | GreaterThanElement | LessThanElement | EqualToElement |
 *                  FreeTextElement, [ ClassElement ], [ CollectionIdElement ].  
 */
public final class QueryElement extends ContainerElement implements TargetNamespace {
	public final String mValue; // if it is null, the child elements are written instead.
	
	// Children element
	public final AndElement mAnd;
	public final OrElement mOr;
	public final FreeTextElement mFreeText;
	public final ClassElement[] mClasses;
	public final CollectionIdElement[] mCollectionIds;
	public final EqualToElement mEqualTo;
	public final GreaterThanElement mGreaterThan;
	public final LessThanElement mLessThan;

	/**
	 * Structured form: mValue is null and the given children are added in this order. None of them
	 * is checked for null.
	 */
	public QueryElement(AndElement and, OrElement or, FreeTextElement freeText, ClassElement[] classes, CollectionIdElement[] collectionIds, EqualToElement equalTo, GreaterThanElement greaterThan, LessThanElement lessThan) {
		super();
		mValue = null;

		mAnd = and; addChild(mAnd);
		mOr = or; addChild(mOr);
		mFreeText = freeText; addChild(mFreeText);
		mClasses = classes; addChild(mClasses);
		mCollectionIds = collectionIds; addChild(mCollectionIds);
		mEqualTo = equalTo; addChild(mEqualTo);
		mGreaterThan = greaterThan; addChild(mGreaterThan);
		mLessThan = lessThan; addChild(mLessThan);
	}
	
	/**
	 *  A query given as raw text; it is written wrapped in a CDATA section.
	 */
	public QueryElement(String searchXML) {
		super();
		mValue = searchXML;

		mAnd = null;
		mOr = null;
		mFreeText = null;
		mClasses = null;
		mCollectionIds = null;
		mGreaterThan = null;
		mLessThan = null;
		mEqualTo = null;
	}
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer xml, Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement parentElement) {
		// mValue decides the mode. Null writes the children through the container; otherwise the
		// raw text replaces them.
		if (mValue == null) {
			xml = super.makeupRequestXML(xml, defaultNamespace, declaredNamespace, version, parentElement);
		} else {
			// Version and parent are not consulted for raw text; only the tag and namespaces are
			// written around it.
			startTag(xml, defaultNamespace, declaredNamespace);
			// A literal ]]> would close the CDATA section early, so the section is split between
			// ]] and >. Example: a]]>b is written as <![CDATA[a]]]]><![CDATA[>b]]>.
			xml.append("<![CDATA[" + mValue.replace("]]>", "]]]]><![CDATA[>") + "]]>");
			endTag(xml, defaultNamespace);
		}
		return xml;
	}
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "Query";
	}
}
