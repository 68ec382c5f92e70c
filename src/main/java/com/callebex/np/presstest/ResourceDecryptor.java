/*
 * Loads two class-path resources whose names are stored DES-encrypted and Base64-encoded. The
 * first resource is used as an X.509-encoded RSA public key. The second has its first 1024 bytes
 * dropped, and the rest is RSA-decrypted in 128-byte blocks and then inflated. loadDecryptedData
 * drives this whole path and calls both private helpers. A failure at any step, including a helper
 * returning null, ends in a printed stack trace and a null result.
 */
package com.callebex.np.presstest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class ResourceDecryptor {

	/**
	 * Returns the inflated plaintext, or null if anything throws. A missing resource makes
	 * getResourceAsStream return null, so the next read throws and lands in the same catch.
	 */
	static byte[] loadDecryptedData() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			String k1 = "VkpQvRAlnlNdtpePQmD3tX/9hgwlZFxm+vnmQz3RO/HJ8Ohkqyr6iTwqNFec1p5YakC3j8auLoQ=";
			String k1_name = decryptBase64String(k1);
			InputStream is = Presstester.class.getResourceAsStream(k1_name);
			int temp = 0;
			while ((temp = is.read()) >= 0) {
				bos.write(temp);
			}
			is.close();
			byte[] key_content = bos.toByteArray();

			String res_name = "VkpQvRAlnlPf47wRDdoO2blOQf/7YUTqjt8rExOh9Zp97DBXN59I2Q==";
			res_name = decryptBase64String(res_name);
			is = Presstester.class.getResourceAsStream(res_name);

			// If the resource is shorter than 1024 bytes, the loop stops early and nothing is left
			// to decrypt.
			for (int i = 0; i < 1024; i++) {// 跳过开头的1024字节
				int a = is.read();
				if (a < 0)
					break;
			}

			// A new buffer is needed here because bos still holds the key bytes.
			bos = new ByteArrayOutputStream();
			while ((temp = is.read()) >= 0)
				bos.write(temp);
			is.close();
			is.close();

			byte[] crypted_data = bos.toByteArray();
			// If rsaDecryptChunks returns null, the ByteArrayInputStream constructor throws
			// NullPointerException, and the outer catch returns null.
			byte[] decrypted_data = rsaDecryptChunks(key_content, crypted_data);

			ByteArrayInputStream bis = new ByteArrayInputStream(
					decrypted_data);
			bos = new ByteArrayOutputStream();
			// The decrypted bytes are a zlib stream, and reading to end of stream gives the full
			// resource content.
			InflaterInputStream iis = new InflaterInputStream(bis);
			while ((temp = iis.read()) >= 0) {
				bos.write(temp);
			}

			byte[] res_all_data = bos.toByteArray();
			return res_all_data;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	private static String decryptBase64String(String str_in) {
		// 从原始密钥数据创建SecretKeySpec对象
		byte rawKeyData[] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };// DES key placeholder
		SecretKeySpec sks = new SecretKeySpec(rawKeyData, "D" + "E" + "S");
		try {
			Cipher cipher;
			cipher = Cipher.getInstance("D" + "E" + "S");
			cipher.init(Cipher.DECRYPT_MODE, sks);
			// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks.
			byte in[] = java.util.Base64.getMimeDecoder().decode(str_in);
			byte out[] = cipher.doFinal(in);
			// The plaintext is converted with the platform default charset.
			return new String(out);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] rsaDecryptChunks(byte[] rsaKey, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("R" + "S" + "A");
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(rsaKey);
			KeyFactory factory = KeyFactory.getInstance("R" + "S" + "A");
			cipher.init(Cipher.DECRYPT_MODE, factory.generatePublic(pubKeySpec));

			int k = data.length;
			int chunkSize = 128;
			// This is a ceiling division: for 300 bytes, (299)/128+1 gives 3 blocks of 128, 128
			// and 44 bytes.
			int n = (k - 1) / chunkSize + 1;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int index = 0;
			for (int i = 0; i < n; i++) {
				byte[] subData;
				if (i == (n - 1)) {
					subData = cipher.doFinal(data, index, data.length - index);
					bos.write(subData);
				} else {
					subData = cipher.doFinal(data, index, 128);
					// Each non-final block must decrypt to exactly 100 bytes. Any other length
					// aborts the whole decryption with a null result.
					if (subData.length != 100)
						throw new Exception("not 100" + subData);
					bos.write(subData);
					index += chunkSize;
				}
			}
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
