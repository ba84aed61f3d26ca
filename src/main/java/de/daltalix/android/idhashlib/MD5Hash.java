/*
 * Hashes strings into lowercase hex digests through MessageDigest, and returns an empty string
 * instead of throwing when the input is null or the algorithm is unavailable. The one-argument
 * form fixes the algorithm to MD5, and the string form builds on the byte form.
 */
package de.daltalix.android.idhashlib;

import java.security.MessageDigest;

final class MD5Hash {

	static String md5Hash(String in) {
		return md5Hash(in, "MD5");
	}

	static String md5Hash(String in, String algorithm) {
		String md5 = "";
		if (in == null) {
			return md5;
		}
		// getBytes uses the platform default charset, so for non-ASCII input the digest depends on
		// that charset.
		byte[] bytes = in.getBytes();
		byte[] digest = md5Hash(bytes, algorithm);
		if (digest == null) {
			return md5;
		}
		try {
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Two digits a byte: 0x0A appends "0a", so the output is always 32 chars.
				hexString.append(String.format("%02x", 0xFF & digest[i]));
			}
			md5 = hexString.toString();
		} catch (Exception e) {
		}
		return md5;
	}

	/**
	 * Returns null rather than throwing when getInstance rejects the algorithm name; the string
	 * overload turns that null into an empty string.
	 */
	static byte[] md5Hash(byte[] bytes, String algorithm) {
		byte[] digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(bytes);
			digest = md.digest();
		} catch (Exception e) {
		}
		return digest;
	}
}
