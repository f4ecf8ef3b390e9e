/*
 * An empty Search flag element whose request output depends on the protocol version. For EAS 12.0
 * and later it writes its tag through the superclass. For earlier versions it returns the buffer
 * untouched.
 */
package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.EmptyElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * The DeepTraversal element set to itself to cause performing deep folder traversal.
 * Only written for EAS 12.0 and later.
 */
public final class DeepTraversalElement extends EmptyElement implements TargetNamespace {
	@Override
	public StringBuffer makeupRequestXML(StringBuffer xml, Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement parentElement) {
		// Because the test is >= 0, EAS_12_0 itself is included; any version ordering before it
		// appends nothing.
		if (version.compareTo(EASVersion.EAS_12_0) >=0) {
    		// The returned buffer is reassigned rather than ignored, so the caller gets whatever
    		// buffer the superclass hands back.
    		xml = super.makeupRequestXML(xml, defaultNamespace, declaredNamespace, version, parentElement);
    	}
    	return xml;
    }

	@Override
    public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

    @Override
    public String tagName() {
        return "DeepTraversal";
    }
}
