/*
 * Builds a DocumentLibrary property set from a parsed properties element by dispatching each
 * child, by name, to the matching element factory and storing the result in a public field. Fields
 * start null and stay null when a child is missing or its factory rejects the value, so callers
 * must check each one.
 */
package com.rentebex.eas.engine.protocol.namespace.DocumentLibrary;

import org.kxml2.kdom.Element;

public class DocLibProperties {

	public LinkIdElement mLinkId = null;

	public DisplayNameElement mDisplayName = null;

	public IsFolderElement mIsFolder = null;

	public CreationDateElement mCreationDate = null;

	public LastModifiedDateElement mLastModifiedDate = null;

	public IsHiddenElement mIsHidden = null;

	public ContentLengthElement mContentLength = null;

	public ContentTypeElement mContentType = null;

	private DocLibProperties() {
	}

	/**
	 * Every child is cast to Element, so the properties element must hold only element children;
	 * names match exactly and case-sensitively, unknown names are skipped, and a repeated name
	 * overwrites the earlier value.
	 */
	public static DocLibProperties createInstance(Element properties) {
		DocLibProperties p = new DocLibProperties();
		int count = properties.getChildCount();
		for (int i = 0; i < count; i++) {
			Element childElement = (Element) properties.getChild(i);
			String tagName = childElement.getName();
			if (tagName.equals("LinkId")) {
				p.mLinkId = LinkIdElement.createInstance(childElement);
			} else if (tagName.equals("DisplayName")) {
				p.mDisplayName = DisplayNameElement
						.createInstance(childElement);
			} else if (tagName.equals("IsFolder")) {
				p.mIsFolder = IsFolderElement.createInstance(childElement);
			} else if (tagName.equals("CreationDate")) {
				p.mCreationDate = CreationDateElement
						.createInstance(childElement);
			} else if (tagName.equals("LastModifiedDate")) {
				p.mLastModifiedDate = LastModifiedDateElement
						.createInstance(childElement);
			} else if (tagName.equals("IsHidden")) {
				p.mIsHidden = IsHiddenElement.createInstance(childElement);
			} else if (tagName.equals("ContentLength")) {
				p.mContentLength = ContentLengthElement
						.createInstance(childElement);
			} else if (tagName.equals("ContentType")) {
				p.mContentType = ContentTypeElement
						.createInstance(childElement);
			}
		}
		return p;
	}
}
