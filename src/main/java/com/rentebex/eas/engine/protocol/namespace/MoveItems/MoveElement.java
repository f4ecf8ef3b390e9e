/*
 * Describes one item to move in a MoveItems request: the source message id, its source folder id
 * and the destination folder id, registered as children in that order.
 */
package com.rentebex.eas.engine.protocol.namespace.MoveItems;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class MoveElement extends ContainerElement implements
		TargetNamespace {
	public final SrcMsgIdElement mSrcMsgId;
	public final SrcFldIdElement mSrcFldId;
	public final DstFldIdElement mDstFldId;

	public MoveElement(SrcMsgIdElement srcMsgId, SrcFldIdElement srcFldId,
			DstFldIdElement dstFldId) {
		mSrcMsgId = srcMsgId;
		addChild(mSrcMsgId);
		mSrcFldId = srcFldId;
		addChild(mSrcFldId);
		mDstFldId = dstFldId;
		addChild(mDstFldId);

	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "Move";
	}
}
