package com.android.emailcommon.mail;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.android.emailcommon.internet.MimeUtility;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * An e-mail address with an optional personal name. Lists of addresses are stored in message
 * columns in packed form: entries joined by \u0001, each the address, then \u0002 and the
 * personal name when there is one.
 */
public class Address {
    private static final char LIST_DELIMITER_EMAIL = '\u0001';
    private static final char LIST_DELIMITER_PERSONAL = '\u0002';
    private static final Address[] EMPTY = new Address[0];
    /** local@domain: no space, quote, bracket or separator; the domain's labels not empty. */
    private static final Pattern VALID_ADDRESS = Pattern.compile(
            "[^\\s@\"(),:;<>\\[\\]\\\\]+@[^\\s@\"(),:;<>\\[\\]\\\\.]+(\\.[^\\s@\"(),:;<>\\[\\]\\\\.]+)*");

    private String mAddress;
    private String mPersonal;

    public Address(String address, String personal) {
        mAddress = address;
        setPersonal(personal);
    }

    public Address(String address) {
        this(address, null);
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPersonal() {
        return mPersonal;
    }

    /** Keeps the decoded name without surrounding quotes; an empty name is none. */
    public void setPersonal(String personal) {
        if (personal != null) {
            personal = MimeUtility.decode(personal.trim());
            if (personal.length() > 1 && personal.startsWith("\"") && personal.endsWith("\"")) {
                personal = personal.substring(1, personal.length() - 1);
            }
            personal = personal.trim();
            if (personal.length() == 0) {
                personal = null;
            }
        }
        mPersonal = personal;
    }

    private static boolean isValidAddress(String address) {
        return !TextUtils.isEmpty(address) && VALID_ADDRESS.matcher(address).matches();
    }

    /** The valid addresses of an RFC 822 list; invalid entries are dropped. */
    public static Address[] parse(String addressList) {
        if (TextUtils.isEmpty(addressList)) {
            return EMPTY;
        }
        ArrayList<Address> addresses = new ArrayList<Address>();
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(addressList)) {
            if (isValidAddress(token.getAddress())) {
                addresses.add(new Address(token.getAddress(), token.getName()));
            }
        }
        return addresses.toArray(EMPTY);
    }

    /** Whether every entry of the list is a valid address (an empty list is not). */
    public static boolean isAllValid(String addressList) {
        Rfc822Token[] tokens = TextUtils.isEmpty(addressList)
                ? new Rfc822Token[0] : Rfc822Tokenizer.tokenize(addressList);
        for (Rfc822Token token : tokens) {
            if (!isValidAddress(token.getAddress())) {
                return false;
            }
        }
        return tokens.length > 0;
    }

    /** "Name <address>" with the name quoted where needed, or the bare address. */
    @Override
    public String toString() {
        if (mPersonal == null || mPersonal.equals(mAddress)) {
            return mAddress;
        }
        String personal = mPersonal;
        if (personal.matches(".*[()<>@,;:\\\\\".\\[\\]].*")) {
            personal = "\"" + personal.replaceAll("([\"\\\\])", "\\\\$1") + "\"";
        }
        return personal + " <" + mAddress + ">";
    }

    /** As toString, with a name outside ASCII as RFC 2047 words. */
    public String toHeader() {
        if (mPersonal == null) {
            return mAddress;
        }
        String text = toString();
        String encoded = MimeUtility.foldAndEncode2(mPersonal, 0).replace("\r\n", "");
        return encoded.startsWith("=?") ? encoded + " <" + mAddress + ">" : text;
    }

    public static String toHeader(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.toHeader());
        }
        return sb.toString();
    }

    /** The personal name if there is one, else the address. */
    public String toFriendly() {
        return mPersonal != null ? mPersonal : mAddress;
    }

    /** The packed form of the list, or null for no addresses. */
    public static String pack(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (sb.length() > 0) {
                sb.append(LIST_DELIMITER_EMAIL);
            }
            sb.append(address.mAddress);
            if (address.mPersonal != null) {
                sb.append(LIST_DELIMITER_PERSONAL).append(address.mPersonal);
            }
        }
        return sb.toString();
    }

    /**
     * The addresses of a packed list. A value without delimiters may also be a plain RFC 822
     * list, as some rows hold; it is parsed as such.
     */
    public static Address[] unpack(String packed) {
        if (TextUtils.isEmpty(packed)) {
            return EMPTY;
        }
        if (packed.indexOf(LIST_DELIMITER_EMAIL) < 0
                && packed.indexOf(LIST_DELIMITER_PERSONAL) < 0) {
            Address[] parsed = parse(packed);
            return parsed.length > 0 ? parsed : new Address[] { new Address(packed) };
        }
        ArrayList<Address> addresses = new ArrayList<Address>();
        for (String entry : TextUtils.split(packed, String.valueOf(LIST_DELIMITER_EMAIL))) {
            int at = entry.indexOf(LIST_DELIMITER_PERSONAL);
            addresses.add(at < 0 ? new Address(entry)
                    : new Address(entry.substring(0, at), entry.substring(at + 1)));
        }
        return addresses.toArray(EMPTY);
    }

    public static Address unpackFirst(String packed) {
        Address[] addresses = unpack(packed);
        return addresses.length > 0 ? addresses[0] : null;
    }

    /** The header value of a packed list, e.g. for To: or Cc:. */
    public static String packedToHeader(String packed) {
        return toHeader(unpack(packed));
    }
}
