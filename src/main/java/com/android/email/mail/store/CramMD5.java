/*
 * Answers a CRAM-MD5 challenge. The Base64 challenge is decoded and signed with HMAC-MD5, keyed by
 * the password's ASCII bytes. The reply "username hexdigest" is then returned Base64-encoded.
 */
package com.android.email.mail.store;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class to compute the hmac.  Use for authentication.
 * 
 */
public class CramMD5 {
    
	public static String getAuthResponse(String in, String uname, String pass) throws NoSuchAlgorithmException, InvalidKeyException
	{		
		byte[] challenge = Base64.decode(in, Base64.DEFAULT);
		SecretKeySpec keySpec = new SecretKeySpec(AuthenticationUtilities.getASCIIBytes(pass), "HmacMD5");
		
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(keySpec);
		
		byte[] digest = mac.doFinal(challenge);
		
		StringBuilder reply = new StringBuilder();
		reply.append(uname);
		reply.append(' ');
		reply.append(AuthenticationUtilities.encodeHex(digest));
		
		// NO_WRAP keeps the encoded reply free of line breaks, so it goes out as one line.
		return Base64.encodeToString(AuthenticationUtilities.getASCIIBytes(reply.toString()), Base64.NO_WRAP);
	}
}
