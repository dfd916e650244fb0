/*
 * Encrypts and decrypts text with AES, using a key built directly from the bytes of a passphrase
 * and carrying the ciphertext as Base64 text. encrypt and decrypt need the same pass for a round
 * trip, and both reject null or empty text or pass before any cryptography.
 */
package com.dalvaza.papi.enovia.commons.utils;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class CryptUtils {
   
    private static final String ALGORITHM = "AES";
   
    public static String encrypt(String texte, String pass) throws Exception {
    	
    	if (StringUtils.isEmpty(texte))
    		throw new IllegalArgumentException("Cannot crypt an empty text");
    	
    	if (StringUtils.isEmpty(pass))
    		throw new IllegalArgumentException("Cannot crypt a text with an empty pass");

        Key k = generateKey(pass);
        Cipher c = Cipher.getInstance(ALGORITHM);
        c.init(Cipher.ENCRYPT_MODE, k);
		// The plain text is turned into bytes in the platform default charset, and decrypt
		// rebuilds the string with that same default, so both sides must share it.
		return Base64.encodeBase64String( c.doFinal(texte.getBytes()) );
    }
   
    public static String decrypt(String texte, String pass) throws Exception {

    	if (StringUtils.isEmpty(texte))
    		throw new IllegalArgumentException("Cannot decrypt an empty text");
    	
    	if (StringUtils.isEmpty(pass))
    		throw new IllegalArgumentException("Cannot decrypt a text with an empty pass");

		Key k = generateKey(pass);
        Cipher c = Cipher.getInstance(ALGORITHM);
        c.init(Cipher.DECRYPT_MODE, k);
        // Base64 decoding must undo exactly what encrypt produced; otherwise doFinal throws
        // instead of returning text.
        return new String( c.doFinal( Base64.decodeBase64(texte) ) );
    }

    private static Key generateKey(String pass) throws Exception {
        // The pass bytes are used as the raw key, so their length must be one AES accepts (16, 24
        // or 32 bytes), or Cipher.init throws InvalidKeyException.
        return new SecretKeySpec(pass.getBytes(), ALGORITHM); 
    }

    public static void main(String[] args) throws Exception {
		// Round-trips a sample text and prints both the encrypted and the decrypted form.
		String crypted = encrypt("lol", "CHANGE_ME_KEY_16");
		System.out.println("Crypted : '"+crypted+"'");
		String fromCrypted = decrypt(crypted, "CHANGE_ME_KEY_16");
		System.out.println("Decrypted : '"+fromCrypted+"'");
    }

}
