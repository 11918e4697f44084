package com.brabelor.lib;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES_Util {
	static final byte[] KEY = "brabelorSdkKey16".getBytes();
	static final byte[] IV = "brabelorSdkIv016".getBytes();

	// AES/CBC/PKCS5Padding with the SDK's key and IV; the cipher text as Base64 on one line.
	public static String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
