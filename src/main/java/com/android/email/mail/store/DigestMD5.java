/*
 * Builds the client side of a DIGEST-MD5 exchange with qop auth. getClientAuth parses the server
 * challenge, computes the response digest and returns the Base64 reply. isValidate then checks the
 * server's rspauth against a digest derived from the same values. The two calls share mClientResp,
 * so isValidate only makes sense after getClientAuth has run on the same instance.
 */
package com.android.email.mail.store;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

public class DigestMD5 {

	private String mUri;
	/**
	 * Holds hex(HA1):nonce:nc:cnonce:qop: from the last getClientAuth, and isValidate appends a
	 * different HA2 hex to it to predict rspauth.
	 */
	private String mClientResp;

	public DigestMD5 (String uri) {
		mUri = uri;
	}

    public String getClientAuth(String hostName, String user, String password,
            String srvChallenge) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");

        byte[] digestValue;

        String nonce = null;
        String realm = null;
        String cnonce = null;
        String qop = "auth";
        String nc = "00000001";

        HashMap<String, String> chMap = parse(srvChallenge);

        realm = chMap.get("realm");
        // parse joins repeated keys with commas, so realm="a",realm="b" is stored as "a,b" and
        // only "a" is kept here; with no realm the host name is used.
        if (realm == null)
            realm = hostName;
        else {
            int index = realm.indexOf(',');
            if (index >= 0)
                realm = realm.substring(0, index);
        }
        nonce = chMap.get("nonce");

        SecureRandom rand = new SecureRandom();

        byte[] cnonceRandom = new byte[8];
        rand.nextBytes(cnonceRandom);
        // Eight random bytes encode to a 12-character Base64 client nonce.
        cnonce = Base64.encodeToString(cnonceRandom, Base64.NO_WRAP);
        StringBuilder resp = new StringBuilder();

        // digest() resets the MessageDigest, so MD5(user:realm:password) is finished first. Its
        // raw 16 bytes, not hex, then begin HA1 = MD5(raw + ":nonce:cnonce").
        md5.update(md5.digest(AuthenticationUtilities
                .getASCIIBytes(user + ":" + realm + ":" + password)));
        md5.update(AuthenticationUtilities.getASCIIBytes(":" + nonce + ":"
                + cnonce));
        digestValue = md5.digest();

        md5.update(AuthenticationUtilities.getASCIIBytes("AUTHENTICATE:"
                + mUri));

        // HA2 covers "AUTHENTICATE:" plus the digest URI. The response hashes
        // hex(HA1):nonce:nc:cnonce:qop:hex(HA2), built by inserting the saved prefix in front of
        // the HA2 hex.
        byte[] a2Digest = md5.digest();
        mClientResp = AuthenticationUtilities.encodeHex(digestValue)
                .append(':').append(nonce).append(':').append(nc).append(':')
                .append(cnonce).append(':').append(qop).append(':').toString();
        md5.update(AuthenticationUtilities.getASCIIBytes(AuthenticationUtilities
                .encodeHex(a2Digest).insert(0, mClientResp).toString()));

        digestValue = md5.digest();

        resp.append("username=\"").append(user).append('"');
        resp.append(",realm=\"").append(realm).append('"');
        resp.append(",qop=").append(qop);
        resp.append(",nc=").append(nc);
        resp.append(",nonce=\"").append(nonce).append('"');
        resp.append(",cnonce=\"").append(cnonce).append('"');
        resp.append(",digest-uri=\"").append(mUri).append('"');
        resp.append(",response=").append(
                AuthenticationUtilities.encodeHex(digestValue));

        byte[] respArray = AuthenticationUtilities.getASCIIBytes(resp
                .toString());
        return Base64.encodeToString(respArray, Base64.NO_WRAP);
    }

    public boolean isValidate(String srvResponse)
            throws IOException, NoSuchAlgorithmException {

        MessageDigest md5 = MessageDigest.getInstance("MD5");

        // For rspauth, A2 is the digest URI with an empty method (":" + uri), while the rest of
        // the hashed input reuses mClientResp.
        md5.update(AuthenticationUtilities.getASCIIBytes(":" + mUri));
        byte[] a2Digest = md5.digest();

        String HA2 = mClientResp + new String(AuthenticationUtilities
                .encodeHex(a2Digest));
        md5.update(AuthenticationUtilities.getASCIIBytes(HA2));
        String digest = new String(AuthenticationUtilities.encodeHex(md5
                .digest()));

        HashMap<String, String> rspMap = parse(srvResponse);

        String rspAuth = rspMap.get("rspauth");
        if (digest.equals(rspAuth))
            return true;
        return false;
    }

    private HashMap<String, String> parse(String challenge) throws IOException {

        HashMap<String, String> chMap = new HashMap<String, String>();

        byte[] chString = Base64.decode(challenge, Base64.DEFAULT);

        StreamTokenizer st = new StreamTokenizer(new InputStreamReader(
                new ByteArrayInputStream(chString)));

        // Digits are turned from number characters into word characters, so values such as nc or a
        // nonce that begins with digits come back as words in sval rather than as parsed doubles.
        st.ordinaryChars('0', '9');
        st.wordChars('0', '9');

        String key = null;

        int nextTok;
        while ((nextTok = st.nextToken()) != StreamTokenizer.TT_EOF) {
            switch (nextTok) {

                // A word with no pending key becomes the key, and the next word or quoted string
                // becomes its value; '=' and ',' arrive as ordinary tokens that the switch
                // ignores. Example: nonce="abc",qop=auth yields nonce→abc and qop→auth.
                case StreamTokenizer.TT_WORD:
                    if (key == null) {
                        key = st.sval;
                        break;
                    }
                    // an unquoted word following a key is that key's value
                case '"':
                    if (chMap.containsKey(key)) {
                        String oldValue = chMap.get(key);
                        chMap.put(key, oldValue + "," + st.sval);
                    } else {
                        chMap.put(key, st.sval);
                    }
                    key = null;
                    break;
            }
        }
        return chMap;
	}

}
