/*
 * Turns a text key into a fixed hex digest and uses that digest as the password of an AES-256 zip
 * archive. The file overload calls the string overload, so any change to the digest changes the
 * password of every archive built afterwards.
 */
package crypto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Key derivation for chord-sheet archives and chord-variation keys.
 */
public abstract class Crypto {

	/**
	 * Deterministic derivation: the SHA-256 of the UTF-8 bytes of the text, in lower-case hex.
	 * build/chord-databases.py computes the same value for acorde_variacao.acor_cd_acorde.
	 */
	public static String encrypt(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// Each byte becomes exactly two hex digits, so the result is always 64 characters
			// long; %02x pads, e.g. the byte 0x0a gives 0a, not a.
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support SHA-256, so this only wraps a checked exception
			// that does not occur in practice.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Zips the file (its entry keeps the file's name), AES-encrypted with the password
	 * encrypt(key), into the file "cifra" of the same folder, and returns that archive.
	 */
	public static File encrypt(File file, String key) throws Exception {
		File archive = new File(file.getParentFile(), "cifra");
		// Deleting any earlier archive first means the new archive holds only this file; otherwise
		// zip4j would add the entry to the existing archive.
		archive.delete();

		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
		parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
		// The password is the derived digest, not the raw key.
		parameters.setPassword(encrypt(key));

		new ZipFile(archive).addFile(file, parameters);
		return archive;
	}
}
