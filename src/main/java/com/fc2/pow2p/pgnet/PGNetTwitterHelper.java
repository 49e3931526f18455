/*
 * Builds twitter4j connections from one consumer key and secret, and turns access-token strings
 * into Base64 ciphertext and back so that they can be stored as text. Each instance derives its
 * AES key once in the constructor from the consumer pair. A token encrypted by one instance can
 * therefore be decrypted only by an instance built from the same pair. The string overload of
 * getAuthorizedTwitter decrypts both token parts, wraps them in an AccessToken and passes that to
 * the AccessToken overload. That overload in turn starts from the connection without a token.
 */
package com.fc2.pow2p.pgnet;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Twitter接続の生成と、アクセストークンの暗号化を行う.<br>
 * 接続先などの設定は twitter4j 自身の設定(twitter4j.properties またはシステムプロパティ)に従う.
 */
public class PGNetTwitterHelper {

	/** トークンを復元できない場合の例外 */
	public static class TwitterAuthorizationException extends Exception {
		private static final long serialVersionUID = 1L;

		public TwitterAuthorizationException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * The same name serves as the key algorithm and as the cipher transformation; since the
	 * transformation names no mode or padding, the provider's defaults apply.
	 */
	private static final String CIPHER_NAME = "AES";

	private final String consumerKey;
	private final String consumerSecret;
	/**
	 * Derived once and shared by encrypt and decrypt, so both directions always use the same key.
	 */
	private final SecretKeySpec key;

	private PGNetTwitterHelper(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		try {
			// 鍵はコンシューマキーとシークレットから導出する
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					(consumerKey + consumerSecret).getBytes(StandardCharsets.UTF_8));
			// SHA-256 gives 32 bytes and only the first 16 are kept, which makes a 128-bit AES
			// key.
			this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), CIPHER_NAME);
		} catch (GeneralSecurityException e) {
			// Every Java platform must provide SHA-256 and AES, so this only turns the checked
			// exception into an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns a new instance on every call, and each one derives its key again.
	 */
	public static PGNetTwitterHelper getInstance(String consumerKey, String consumerSecret) {
		return new PGNetTwitterHelper(consumerKey, consumerSecret);
	}

	/** アクセストークンを持たない(認証用の)接続 */
	public Twitter getAutorizingTwitter() {
		// Each call builds a new connection, which reads twitter4j's own configuration.
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(consumerKey, consumerSecret);
		return twitter;
	}

	public Twitter getAuthorizedTwitter(AccessToken accessToken) {
		// Starts from a connection that already has the consumer pair, so only the token is added
		// here.
		Twitter twitter = getAutorizingTwitter();
		twitter.setOAuthAccessToken(accessToken);
		return twitter;
	}

	public Twitter getAuthorizedTwitter(String encryptedKey, String encryptedSecret)
			throws TwitterAuthorizationException {
		// Both parts are decrypted before the AccessToken is built, so if either part fails no
		// connection is created.
		return getAuthorizedTwitter(new AccessToken(decrypt(encryptedKey), decrypt(encryptedSecret)));
	}

	public String encrypt(String plainText) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_NAME);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// Base64 turns the raw cipher bytes into text that can be kept in settings or the
			// database.
			return Base64.getEncoder().encodeToString(
					cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private String decrypt(String encrypted) throws TwitterAuthorizationException {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_NAME);
			cipher.init(Cipher.DECRYPT_MODE, key);
			// Malformed Base64 raises IllegalArgumentException, and cipher failures raise
			// GeneralSecurityException; both become the one checked exception that callers handle.
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new TwitterAuthorizationException(e);
		}
	}
}
