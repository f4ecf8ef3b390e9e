/*
 * Reads the Accounts block of a response into two parallel arrays, one display name and one
 * address set per account, with index i in both belonging to the same account. Any element child
 * of Accounts counts as an account, whatever its tag.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * Accounts block of a UserInformation response: per Account, its display name and addresses.
 */
public final class AccountsElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Accounts";

	public final UserDisplayNameElement[] mUserDisplayName;
	public final EmailAddressesElement[] mEmailAddresses;

	/**
	 * addresses must be at least as long as names; for each account, its name and then its
	 * addresses are added as children.
	 */
	private AccountsElement(UserDisplayNameElement[] names, EmailAddressesElement[] addresses) {
		mUserDisplayName = names;
		mEmailAddresses = addresses;
		for (int i = 0; i < names.length; i++) {
			addChild(names[i]);
			addChild(addresses[i]);
		}
	}

	public static AccountsElement createInstance(Element e) {
		Vector<UserDisplayNameElement> names = new Vector<UserDisplayNameElement>();
		Vector<EmailAddressesElement> addresses = new Vector<EmailAddressesElement>();
		for (int i = 0, n = e.getChildCount(); i < n; i++) {
			if (e.getType(i) != Element.ELEMENT) continue;
			Element account = (Element) e.getChild(i);
			UserDisplayNameElement name = null;
			EmailAddressesElement addrs = null;
			for (int j = 0, m = account.getChildCount(); j < m; j++) {
				if (account.getType(j) != Element.ELEMENT) continue;
				Element child = (Element) account.getChild(j);
				// Within an account a repeated child replaces the earlier one, and other tags are
				// ignored.
				if (child.getName().equals("UserDisplayName")) name = UserDisplayNameElement.createInstance(child);
				else if (child.getName().equals(EmailAddressesElement.ELEMENT_TAG)) addrs = EmailAddressesElement.createInstance(child);
			}
			// Both lists grow on every account, with a missing part stored as null, so they stay
			// aligned: a second account without EmailAddresses gives names [n0, n1] and addresses
			// [a0, null].
			names.add(name);
			addresses.add(addrs);
		}
		return new AccountsElement(names.toArray(new UserDisplayNameElement[0]),
				addresses.toArray(new EmailAddressesElement[0]));
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
}
