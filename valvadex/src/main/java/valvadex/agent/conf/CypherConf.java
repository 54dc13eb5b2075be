package valvadex.agent.conf;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CypherConf {

	/**
	 * Built from the session key the collector gives at login; null when cypher_level is 0.
	 */
	public static Cypher cypher;

	public static class Cypher {
		private final byte[] key;
		private final Cipher aes;

		/**
		 * The AES key is the session key, cut to 32 bytes when cypher_level is above 256.
		 */
		public Cypher(byte[] key) throws Exception {
			this.key = key;
			this.aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, Math.min(key.length, 32), "AES"));
		}

		/**
		 * XOR with the key, in place; applying it twice gives the input back.
		 */
		public byte[] hide(byte[] b) {
			for (int i = 0; i < b.length; i++) {
				b[i] ^= key[i % key.length];
			}
			return b;
		}

		/**
		 * The input is already zero-padded to a multiple of the key length.
		 */
		public synchronized byte[] encryptBlock(byte[] b) throws Exception {
			return aes.doFinal(b);
		}
	}
}
