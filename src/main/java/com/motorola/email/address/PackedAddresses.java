/*
 * Holds a message's packed From, To, Cc and Bcc strings and expands them into one Address array.
 */
package com.motorola.email.address;

import com.android.emailcommon.mail.Address;
import com.motorola.emailcommon.utility.Utility;

public class PackedAddresses {

	private String mPackedFrom;
	private String mPackedTo;
	private String mPackedCc;
	private String mPackedBcc;

	public PackedAddresses(String packedFrom, String packedTo, String packedCc, String packedBcc) {
		mPackedFrom = packedFrom;
		mPackedTo = packedTo;
		mPackedCc = packedCc;
		mPackedBcc = packedBcc;
	}

	public Address[] unpackAll() {
		// Only the first packed From address is used, so the result always begins with exactly one
		// From slot.
		Address from = Address.unpackFirst(mPackedFrom);
		Address[] from_list = new Address[] {from};
	    Address[] to_list = Address.unpack(mPackedTo);
	    Address[] cc_list = Address.unpack(mPackedCc);
	    Address[] bcc_list = Address.unpack(mPackedBcc);

	    // The From, To, Cc, Bcc order of these joins fixes the order of the returned array.
	    Address[] addresses = Utility.concatArrays(from_list, to_list);
	    addresses = Utility.concatArrays(addresses, cc_list);
	    addresses = Utility.concatArrays(addresses, bcc_list);

		return addresses;
	}

}
