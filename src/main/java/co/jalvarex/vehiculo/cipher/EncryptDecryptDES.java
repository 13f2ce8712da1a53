/*
 * Encrypts text into Base64 and decrypts it back with DES, using a key read from a raw resource.
 * Each cipher is created and initialized once, on its first use, and then kept in a static field;
 * later calls still read the key but do not reinitialize the cipher. Any failure, including a
 * missing or unreadable key, is swallowed, and the method returns null.
 */
package co.jalvarex.vehiculo.cipher;

import android.util.Base64;

import co.jalvarex.vehiculo.R;
import co.jalvarex.vehiculo.base.App;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptDecryptDES {
	/**
	 * Cached encrypt and decrypt ciphers, kept separate because each is initialized in one mode
	 * only.
	 */
	private static Cipher ecipher;
	private static Cipher dcipher;
	
	private static String ALGORITHM = "DES";
	private static String UTF8 = "UTF8";
	
	/**
	 * 
	 * @param str plain text to encrypt
	 * @return	String crypted, Base64 encoded
	 */
	public static String encrypt(String str){
		String value = null;
		try{
			String key = readKey();
			// The key bytes come from the platform default charset; if the key is null, getBytes
			// throws and the method returns null.
			SecretKeySpec skeyspec = new SecretKeySpec(key.getBytes(), ALGORITHM);
			if(ecipher == null){
				ecipher = Cipher.getInstance(ALGORITHM);
				ecipher.init(Cipher.ENCRYPT_MODE, skeyspec);	
			}
			byte[] utf8 = str.getBytes(UTF8);
			// With DEFAULT flags, the Base64 output may contain line breaks, and decrypt accepts
			// the same format.
			byte[] enc = Base64.encode(ecipher.doFinal(utf8), Base64.DEFAULT);
			value = new String(enc);
		}catch(Exception e){
		}
		return value;
	}
	
	/**
	 * 
	 * @param str Base64 encoded encrypted text
	 * @return String decrypted
	 */
	public static String decrypt(String str){
		String value = null;
		try{
			String key = readKey();
			SecretKeySpec skeyspec = new SecretKeySpec(key.getBytes(), ALGORITHM);
			// Decoding happens before the cipher check, so malformed Base64 fails before any
			// cipher is created.
			byte[] dec = Base64.decode(str, Base64.DEFAULT);
			if(dcipher == null){
				dcipher = Cipher.getInstance(ALGORITHM);
				dcipher.init(Cipher.DECRYPT_MODE, skeyspec);
			}
			
			byte[] utf8 = dcipher.doFinal(dec);
			value = new String(utf8, UTF8);
		}catch(Exception e){
		}
		return value;
	}
	
	/**
	 * 
	 * @return getting key from resource raw/exit
	 */
	
	public static String readKey(){
		String value = null;
		try{
			InputStream in_s = App.getContext().getResources().openRawResource(R.raw.exit);
			
			// The buffer is sized from available(), and the key is whatever bytes one read() call
			// fills, turned into text with the default charset.
			byte[] b = new byte[in_s.available()];
			in_s.read(b);
			in_s.close();
			value = new String(b);
		}catch(Exception e){
		}
		return value;
	}

}
