package com.velrino.CloudConnector;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PasswordGenerator {
	/*
	 * Cloud Connector 
	 * 
	 * Password generator algorithm. The algorithm generates a 24-character
	 * password from a 12-byte random seed and a UUID.
	 */
	// A set of 16 key seeds to use in the algorithm (placeholder values).
	private static final int[] keySeeds = new int[] { 0x00000000, 0x00000000,
			0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
			0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
			0x00000000, 0x00000000, 0x00000000, 0x00000000 };
	// a set of 32 printable characters (not used)
	private static byte[] fireflySet = new byte[] { 52, 53, 54, 55, 56, 57, 65,
			66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82,
			83, 84, 85, 86, 87, 88, 89, 90 };

	/*
	 * Encrypt 'in' with PBEWithMD5AndDES, using 'key' as the password and a
	 * salt derived from the key seeds selected by the first key character.
	 * 
	 * Return: 0 if succeeded, negative error code otherwise
	 */
	private static int encryptWithPbe(byte in[], char[] key) {
		byte[] salt = new byte[8];
		Cipher c;
		SecretKey secretKey;
		int tmp, jj;

		// deriving the salt with quartets of int-bytes
		tmp = keySeeds[key[0] & 0x0F];
		for (jj = 0; jj < 4; jj++) {
			salt[jj] = (byte) tmp;
			tmp >>>= 8;
		}
		writeIntLittleEndian(salt, keySeeds[(key[0] & 0xF0) >>> 4], (byte) 4);
		PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, 20);
		PBEKeySpec keySpec = new PBEKeySpec(key);
		try {
			SecretKeyFactory keyFac = SecretKeyFactory
					.getInstance("PBEWithMD5AndDES");
			secretKey = keyFac.generateSecret(keySpec);
			c = Cipher.getInstance("PBEWithMD5AndDES");
			c.init(Cipher.ENCRYPT_MODE, secretKey, pbeParamSpec);
			// encrypting the data
			byte[] cryptedBytes = c.doFinal(in);
			// truncating the encrypted data to the input length
			cryptedBytes = Arrays.copyOf(cryptedBytes, in.length);
		} catch (NoSuchAlgorithmException e) {
			return -1;
		} catch (InvalidKeySpecException e) {
			return -2;
		} catch (NoSuchPaddingException e) {
			return -3;
		} catch (InvalidKeyException e) {
			return -4;
		} catch (InvalidAlgorithmParameterException e) {
			return -5;
		} catch (IllegalBlockSizeException e) {
			return -6;
		} catch (BadPaddingException e) {
			return -7;
		}
		return 0;
	}// encryptWithPbe

	/*
	 * XOR each byte of 'in' with the bytes of keyMask in turn, least
	 * significant byte first, starting over after every 4 bytes.
	 */
	private static void xorBytes(byte[] in, int keyMask) {
		int cnt, mask;
		int ii;

		cnt = 0;
		mask = 0xFF;
		for (ii = 0; ii < in.length; ii++) {
			in[ii] ^= ((keyMask & (mask << cnt)) >>> cnt) & mask;
			cnt += 8;
			cnt &= 0xFF;
			if (cnt == 32)
				cnt = 0;
		}// for
	}// xorBytes

	/*
	 * Write an int value (4 bytes) to the input table at the position hold by
	 * index. The int is written Little Endian byte order
	 */
	private static void writeIntLittleEndian(byte[] data, int input, byte index) {
		for (int jj = 0; jj < 4; jj++) {
			data[jj + index] = (byte) input;
			input >>>= 8;
		}
	}

	/*
	 * Generate the password from the id and the rand values.
	 * 
	 * If 'isNewGeneration' is true, 'rand' is first filled with new random
	 * bytes.
	 * 
	 * Return null in case of error.
	 */
	public static char[] generatePassword(UUID id, byte[] rand,
			boolean isNewGeneration) {
		byte[] tmp;
		long mostSignificantBits, leastSignificantBits;
		byte magic, keyNum;
		SecureRandom sr;
		int ii, jj;
		char[] pass;

		if (id == null || rand == null) {
			return null;
		}// if
		tmp = new byte[24];

		mostSignificantBits = id.getMostSignificantBits();
		leastSignificantBits = id.getLeastSignificantBits();
		// copying eight bytes little endian from the 8-byte 'long'
		for (ii = 0; ii < 8; ii++) {
			tmp[ii] = (byte) (leastSignificantBits & 0xFF);
			leastSignificantBits >>>= 8;
		}// for
			// writing the low 16 bits of the most significant bits as four
			// little endian bytes
		writeIntLittleEndian(tmp, (int) (mostSignificantBits & 0xFFFF), (byte) 8);
		if (isNewGeneration) {
			sr = new SecureRandom();
			// fill 'rand' with new random bytes
			sr.nextBytes(rand);
		}// if
		for (ii = 0; ii < 12; ii++) {
			tmp[ii + 12] = rand[ii];
		}
		// each random byte selects an operation on tmp: the low nibble picks
		// PBE encryption (0) or XOR, the high nibble picks the key seed
		for (ii = 0; ii < 12; ii++) {
			magic = (byte) (rand[ii] & 0x0F);
			switch (magic) {
			case 0:
				byte[] salt = "SWATCHwitchWACHES".getBytes();
				keyNum = (byte) ((rand[ii] & 0xF0) >>> 4);
				// init salt
				xorBytes(salt, keySeeds[keyNum]);
				char[] keyStr = new char[salt.length];
				for (jj = 0; jj < salt.length; jj++)
					keyStr[jj] = (char) salt[jj];
				encryptWithPbe(tmp, keyStr);
				break;
			default:
				// XOR with the selected key seed
				xorBytes(tmp, keySeeds[(rand[ii] & 0xF0) >>> 4]);
				break;// default
			}// switch
		}// for
			// clamp to printable ASCII
		clampPrintable(tmp);
		// Using all 24 bytes as ASCII characters.
		pass = toAsciiChars(tmp);
		return pass;
	}// generatePassword

	/*
	 * Clamp each of the bytes of data to printable ASCII characters set. The
	 * constraints are 0x20 minimum (SPACE character) and 0x7E maximum value
	 * (tilde character)
	 */
	private static void clampPrintable(byte[] data) {
		for (int ii = 0; ii < data.length; ii++) {
			data[ii] &= 0x7F;
			if (data[ii] < 0x20) {
				data[ii] += 0x20;
			} else if (data[ii] == 0x7F) {
				--data[ii];
			}
		}
	}

	/*
	 * Convert data to an ASCII char[].
	 * 
	 * Return null if any byte is outside the range 1 to 127.
	 */
	private static char[] toAsciiChars(byte[] data) {
		char[] cleanOut = new char[data.length];
		int ii;

		for (ii = 0; ii < data.length; ii++) {
			if ((data[ii] > 0) && (data[ii] <= 0x7F)) {
				cleanOut[ii] = (char) (data[ii] & 0x7F);
			} else {
				cleanOut = null;
				break;
			}// else
		}// for
		return cleanOut;
	}
}
