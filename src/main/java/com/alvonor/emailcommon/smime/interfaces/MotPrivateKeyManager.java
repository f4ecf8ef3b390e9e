/*
 * Declares two private-key operations, decryption and signing, each taking and returning raw bytes
 * and able to fail with MessagingException.
 */
package com.alvonor.emailcommon.smime.interfaces;

import com.android.emailcommon.mail.MessagingException;

public interface MotPrivateKeyManager {
  public byte[] decrypt(byte[] content) throws MessagingException;

  public byte[] sign(byte[] content) throws MessagingException;
}
