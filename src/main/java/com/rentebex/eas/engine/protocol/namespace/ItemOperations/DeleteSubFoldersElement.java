package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.namespace.EmptyElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * DeleteSubFolders is an empty flag element of the ItemOperations namespace,
 * used in the Options of an EmptyFolderContents request.
 */

public final class DeleteSubFoldersElement extends EmptyElement implements TargetNamespace {
	/**
	 * No constructor is declared, so instances come from the implicit public no-argument
	 * constructor.
	 */
	public static final String ELEMENT_TAG = "DeleteSubFolders";
	
	@Override
	public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	
	@Override
	public String tagName() { return ELEMENT_TAG; }
}
