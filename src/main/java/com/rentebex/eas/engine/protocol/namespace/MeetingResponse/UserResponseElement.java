/*
 * Fixed set of answers a user can give to a meeting request (accepted, tentatively accepted or
 * declined), written as the UserResponse tag with values 1, 2 and 3.
 */
package com.rentebex.eas.engine.protocol.namespace.MeetingResponse;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class UserResponseElement extends EnumerationElement implements
		TargetNamespace {
	public static final UserResponseElement ACCEPTED = new UserResponseElement(
			1, "Accepted");
	public static final UserResponseElement TENTATIVELY_ACCEPTED = new UserResponseElement(
			2, "Tentatively accepted");
	public static final UserResponseElement DECLINED = new UserResponseElement(
			3, "Declined");

	/**
	 * Private constructor, so these three constants are the only instances.
	 */
	private UserResponseElement(int value, String description) {
		super(value, description);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "UserResponse";
	}
}
