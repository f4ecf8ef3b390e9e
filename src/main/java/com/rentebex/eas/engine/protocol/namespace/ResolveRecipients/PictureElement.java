/*
 * Models the ResolveRecipients Picture container, built either from two request limits or by
 * parsing a received element, and writes itself into request XML only for protocol 14.1 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class PictureElement extends ContainerElement
	implements TargetNamespace
{
	public static final String	ELEMENT_TAG	= "Picture";
	public final MaxSizeElement		mMaxSize;
	public final MaxPicturesElement			mMaxPictures;
	public final StatusElement			mStatus;
	public final DataElement			mData;
	
	/**
	 * Registers children in the fixed order MaxSize, MaxPictures, Status, Data, whatever order
	 * they arrived in; null arguments are passed to addChild as given.
	 */
	private PictureElement(MaxSizeElement maxSize, MaxPicturesElement maxPictures, StatusElement status, DataElement data)
	{
		mMaxSize = maxSize;
		addChild(mMaxSize);
		mMaxPictures = maxPictures;
		addChild(mMaxPictures);
		mStatus = status;
		addChild(mStatus);
		mData = data;
		addChild(mData);
	}
	
	/**
	 * Request-side factory: Status and Data come back in the server's reply, so they stay null
	 * here.
	 */
	static PictureElement createInstance(String maxSize_, String maxPictures_)
	{
		final MaxSizeElement maxSize = MaxSizeElement.createInstance(maxSize_);
		final MaxPicturesElement maxPictures = MaxPicturesElement.createInstance(maxPictures_);
		return new PictureElement(maxSize, maxPictures, null, null);
	}

	/**
	 * Scans each child once by tag name; unrecognised tags are skipped, a repeated tag overwrites
	 * the earlier one, and absent tags leave their field null.
	 */
	static PictureElement createInstance(Element element)
	{
		MaxSizeElement maxSize = null;
		MaxPicturesElement maxPictures = null;
		StatusElement status = null;
		DataElement data = null;
		int j = element.getChildCount();
		for(int i = 0; i < j; i++)
		{
			final Element child = (Element) element.getChild(i);
			final String child_tag = child.getName();
			if(child_tag.equals("MaxSize"))
			{
				maxSize = MaxSizeElement.createInstance(child);
			}
			else if(child_tag.equals("MaxPictures"))
			{
				maxPictures = MaxPicturesElement.createInstance(child);
			}
			else if(child_tag.equals("Status"))
			{
				status = StatusElement.createInstance(child);
			}
			else if(child_tag.equals("Data"))
			{
				data = DataElement.createInstance(child);
			}
		}
		return new PictureElement(maxSize, maxPictures, status, data);
	}

	public String tagName() { return "Picture"; }
	
	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}
	
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version,
			BaseElement parent)
	{
		// Below 14.1 the buffer is returned untouched, so a 14.0 request carries no Picture
		// element, while 14.1 compares equal and delegates to the container writer.
		return ((version.compareTo(EASVersion.EAS_14_1) >= 0) ? super.makeupRequestXML(sb, defaultNamespace, declaredNamespace, version, parent) : sb);
	}
}
