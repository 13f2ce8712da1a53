/*
 * Round-trip check of EncryptDecryptDES: encrypting changes the text, decrypting restores it, and
 * two different names encrypt differently.
 */
package co.jalvarex.vehiculo.cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import co.jalvarex.vehiculo.JalvarexHost;

import org.junit.Test;

public class EncryptDecryptDESTest extends JalvarexHost {

	@Test
	public void decryptGivesTheTextBack() {
		String encrypted = EncryptDecryptDES.encrypt("Juan Pérez");
		assertNotEquals("Juan Pérez", encrypted);
		assertEquals("Juan Pérez", EncryptDecryptDES.decrypt(encrypted));
		assertNotEquals(encrypted, EncryptDecryptDES.encrypt("María Gómez"));
	}
}
