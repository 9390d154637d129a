/*
 * Keeps string preferences encrypted at rest while callers see plain text. getString reads the raw
 * value from the wrapped preferences and decrypts it. edit hands out an inner Editor whose
 * putString encrypts before writing, and every other type passes through unchanged. Both
 * directions go through crypt, which rebuilds the AES key from m_keySeed on each call, so a value
 * decrypts only under the seed it was written with.
 */
package com.evdatec.mercury;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps the preferences it is given so that strings are stored AES-encrypted, with a key made
 * from the package name and the device's ANDROID_ID, and are read back as plain text.
 */
public class ObscuredSharedPreferences {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final SharedPreferences m_delegate;
	private final String m_keySeed;

	public ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
		m_delegate = delegate;
		// Package name followed by ANDROID_ID; crypt hashes this string, so a change in either
		// gives a different key.
		m_keySeed = context.getPackageName() + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getString(String key, String defValue) {
		// A null default tells a missing key apart from a stored value, so defValue is returned
		// without any decryption.
		final String value = m_delegate.getString(key, null);
		if (value == null) {
			return defValue;
		}
		// Undoes putString: Base64 text to cipher bytes, then decrypt, then UTF-8. A value not
		// written by putString fails here with an exception.
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(value, Base64.NO_WRAP)), UTF8);
	}

	public SharedPreferences.Editor edit() {
		return new Editor(m_delegate.edit());
	}

	private byte[] crypt(int mode, byte[] input) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(m_keySeed.getBytes(UTF8));
			Cipher cipher = Cipher.getInstance("AES");
			// SHA-256 gives 32 bytes and only the first 16 are used, so the key is AES-128.
			cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			// Checked crypto failures, such as bad padding on decrypt, become unchecked so callers
			// need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts the strings it puts; everything else goes to the wrapped editor as it is.
	 */
	private class Editor implements SharedPreferences.Editor {

		private final SharedPreferences.Editor m_editor;

		Editor(SharedPreferences.Editor editor) {
			m_editor = editor;
		}

		@Override
		public SharedPreferences.Editor putString(String key, String value) {
			// A null value goes through unencrypted, which the wrapped editor treats as removing
			// the key.
			m_editor.putString(key, value == null ? null : Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, value.getBytes(UTF8)), Base64.NO_WRAP));
			// Returning the wrapper keeps chained putString calls encrypted.
			return this;
		}

		@Override
		public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
			m_editor.putStringSet(key, values);
			return this;
		}

		@Override
		public SharedPreferences.Editor putInt(String key, int value) {
			m_editor.putInt(key, value);
			return this;
		}

		@Override
		public SharedPreferences.Editor putLong(String key, long value) {
			m_editor.putLong(key, value);
			return this;
		}

		@Override
		public SharedPreferences.Editor putFloat(String key, float value) {
			m_editor.putFloat(key, value);
			return this;
		}

		@Override
		public SharedPreferences.Editor putBoolean(String key, boolean value) {
			m_editor.putBoolean(key, value);
			return this;
		}

		@Override
		public SharedPreferences.Editor remove(String key) {
			m_editor.remove(key);
			return this;
		}

		@Override
		public SharedPreferences.Editor clear() {
			m_editor.clear();
			return this;
		}

		@Override
		public boolean commit() {
			return m_editor.commit();
		}

		@Override
		public void apply() {
			m_editor.apply();
		}
	}
}
