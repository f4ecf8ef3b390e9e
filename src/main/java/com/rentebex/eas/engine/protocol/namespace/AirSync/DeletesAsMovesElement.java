/*
 * Wraps the AirSync DeletesAsMoves flag as a boolean element used only when building requests.
 * From protocol 12.1 on, it is written through BooleanElement with its value. On earlier versions,
 * a true value becomes an empty self-closing tag and a false value is left out, so there the tag's
 * presence alone carries the meaning.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class DeletesAsMovesElement 
	extends BooleanElement
	implements TargetNamespace
{

	public static final String ELEMENT_TAG = "DeletesAsMoves";
	
	private DeletesAsMovesElement(boolean value) {
		super(value);
	}
	
	/**
	 * @param value Whether deleted items are moved instead.
	 */
	public static DeletesAsMovesElement createInstance(boolean value) {
		return new DeletesAsMovesElement(value);
	}	
	
	@Override
	public StringBuffer makeupRequestXML(
			StringBuffer xmlText_, 
			Namespace defaultNamespace_,
			Namespace[] declaredNamsapces_, 
			EASVersion version_,
			BaseElement parentElement_) 
	{
		if(version_.compareTo(EASVersion.EAS_12_1) >= 0)
		{
			xmlText_ = super.makeupRequestXML(xmlText_, defaultNamespace_, declaredNamsapces_, version_, parentElement_);
		} 
		else if (mValue) // otherwise ignored
		{
			// Writes only the namespace-qualified name from fullName, with no content or
			// attributes.
			xmlText_.append("<");
			xmlText_.append(fullName(defaultNamespace_));
			xmlText_.append("/>");
		}		
		return xmlText_;
	}	
	
	/* (non-Javadoc)
	 * @see com.rentebex.eas.engine.protocol.namespace.BaseElement#tagName()
	 */
	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}	
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	
}
