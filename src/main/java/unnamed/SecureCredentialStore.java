/*
 * Stores small values in two private SharedPreferences files. Session and invite-code entries,
 * plus an email and password pair, are AES-GCM encrypted with a key held in the Android keystore.
 * A short fixed list of settings is kept as plain text. Each encrypted entry is stored as Base64
 * without line wrapping, holding the IV followed by the ciphertext and tag, and readers split it
 * back at byte 12. Readers delete entries they cannot decode or decrypt and return null, and keys
 * outside both sets go to Preconditions.failRequirement.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class SecureCredentialStore {
    /**
     * Plain-text settings keys: their values go to localPrefs without encryption, and writeValue
     * caps their length.
     */
    public static final Set allowedPrefKeys = CollectionUtils.setOf(new String[]{"locale", "routing_mode", "dismissed_update_version", "dismissed_update_at", "announcement_read_marker", "approved_android_update"});
    /**
     * Names of encrypted invite-code entries: the prefix invite_code_v1. then 64 lowercase hex
     * characters.
     */
    public static final RegexPattern inviteCodePattern = new RegexPattern("invite_code_v1\\.[0-9a-f]{64}");
    /**
     * Checks invite-code values, not names: 1 to 64 letters, digits, underscores or hyphens.
     */
    public static final RegexPattern keyPattern = new RegexPattern("[A-Za-z0-9_-]{1,64}");
    public final SharedPreferences localPrefs;
    public final SharedPreferences securePrefs;

    public SecureCredentialStore(Context context) {
        // Both files use MODE_PRIVATE, and the file names are part of the stored data, so renaming
        // either one loses what was saved.
        this.securePrefs = context.getSharedPreferences("cytatec_secure_credentials_v1", Context.MODE_PRIVATE);
        this.localPrefs = context.getSharedPreferences("cytatec_local_state_v1", Context.MODE_PRIVATE);
    }

    /**
     * Keys that pass this test are encrypted in securePrefs; read, write and remove all check it
     * before allowedPrefKeys.
     */
    public static boolean isAllowedKey(String key) {
        return key.equals("session_resume") || inviteCodePattern.matches(key);
    }

    /**
     * Returns the AES-256 GCM key under the fixed alias, creating it on first use, for both
     * encrypting and decrypting. Changing the alias makes all stored entries unreadable.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        SecretKey secretKey = null;
        // The AndroidKeyStore must be loaded, with null parameters, before getKey can be called.
        keyStore.load(null);
        Key stored = keyStore.getKey("cytatec.login.aes.v1", null);
        // An entry under the alias that is not a SecretKey is treated as absent, and a new key is
        // generated under the same alias.
        if (stored instanceof SecretKey) {
            secretKey = (SecretKey) stored;
        }
        if (secretKey != null) {
            return secretKey;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // A 256-bit AES key limited to GCM without padding, usable without user authentication.
        keyGenerator.init(new KeyGenParameterSpec.Builder("cytatec.login.aes.v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).setUserAuthenticationRequired(false).build());
        secretKey = keyGenerator.generateKey();
        return secretKey;
    }

    public final void clearCredentials() {
        // commit writes synchronously, but its result is ignored here.
        this.securePrefs.edit().remove("encrypted_credentials").commit();
    }

    /**
     * Returns an email and password map, or null when nothing is stored or the entry is unusable;
     * an unusable entry is deleted so later calls stop failing on it.
     */
    public final Map loadCredentials() {
        String stored = this.securePrefs.getString("encrypted_credentials", null);
        if (stored == null) {
            return null;
        }
        try {
            // Stored payload: 12-byte IV followed by the AES-GCM ciphertext.
            byte[] payload = Base64.decode(stored, Base64.NO_WRAP);
            // A payload of 12 bytes or fewer cannot hold an IV plus any ciphertext, so the entry
            // is discarded.
            if (payload.length <= 12) {
                clearCredentials();
                return null;
            }
            Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
            // Decrypts with a 128-bit tag, taking the IV from the first 12 bytes.
            instance.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, ByteArrayUtils.copyOfRange(payload, 0, 12)));
            byte[] decrypted = instance.doFinal(ByteArrayUtils.copyOfRange(payload, 12, payload.length));
            String json = new String(decrypted, StandardCharsets.UTF_8);
            JSONObject object = new JSONObject(json);
            String email = object.optString("email");
            String password = object.optString("password");
            // optString gives an empty string for a missing field, so a blank email or an empty
            // password counts as corrupt and the entry is cleared below.
            if (!StringUtils.isBlank(email)) {
                if (password.length() != 0) {
                    return MapFactory.mapOf(new KeyValue("email", email), new KeyValue("password", password));
                }
            }
            clearCredentials();
            return null;
        } catch (Exception ignored) {
            clearCredentials();
            return null;
        }
    }

    /**
     * Encrypted keys are decrypted from securePrefs, plain keys are read from localPrefs, and any
     * other key goes to failRequirement; the trailing null is reached only if that call returns.
     */
    public final String readValue(String key) {
        if (SecureCredentialStore.isAllowedKey(key)) {
            String stored = this.securePrefs.getString(key, null);
            if (stored == null) {
                return null;
            }
            try {
                byte[] payload = Base64.decode(stored, Base64.NO_WRAP);
                // Bounds the decoded payload to more than 12 and at most 65536 bytes. Example: the
                // largest session_resume value, 32768 bytes, is stored as 12 IV + 32768 + 16 tag =
                // 32796 bytes, well inside the limit.
                if (payload.length <= 12 || payload.length > 65536) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
                instance.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, ByteArrayUtils.copyOfRange(payload, 0, 12)));
                byte[] decrypted = instance.doFinal(ByteArrayUtils.copyOfRange(payload, 12, payload.length));
                return new String(decrypted, StandardCharsets.UTF_8);
            } catch (Exception e) {
                this.securePrefs.edit().remove(key).commit();
                return null;
            }
        }
        if (allowedPrefKeys.contains(key)) {
            return this.localPrefs.getString(key, null);
        }
        Preconditions.failRequirement("Failed requirement.");
        return null;
    }

    /**
     * Secure keys are removed with commit, and a false result goes to failCheck; plain keys use
     * apply, which gives no result to check.
     */
    public final void removeValue(String key) {
        if (SecureCredentialStore.isAllowedKey(key)) {
            if (this.securePrefs.edit().remove(key).commit()) {
                return;
            }
            Preconditions.failCheck("Check failed.");
            return;
        }
        if (allowedPrefKeys.contains(key)) {
            this.localPrefs.edit().remove(key).apply();
            return;
        }
        Preconditions.failRequirement("Failed requirement.");
    }

    /**
     * The email must be non-blank and at most 320 characters, and the password 1 to 4096
     * characters; otherwise failRequirement is called and nothing is stored. The pair is written
     * as JSON with email and password fields, the form loadCredentials parses.
     */
    public final void saveCredentials(String email, String password) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (!StringUtils.isBlank(email) && email.length() <= 320) {
            if (password.length() > 0 && password.length() <= 4096) {
                Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
                // Encrypts with no IV supplied, so the cipher picks a fresh IV on each
                // call. It is read back with getIV.
                instance.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
                String json = new JSONObject().put("email", email).put("password", password).toString();
                byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                byte[] encrypted = instance.doFinal(bytes);
                byte[] payload = new byte[(encrypted.length + instance.getIV().length)];
                byte[] iv = instance.getIV();
                ByteArrayUtils.copyInto(iv, payload, 0, 14);
                ByteArrayUtils.copyInto(encrypted, payload, instance.getIV().length, 12);
                // Replaces any earlier credentials entry; the commit result is not checked.
                this.securePrefs.edit().putString("encrypted_credentials", Base64.encodeToString(payload, Base64.NO_WRAP)).commit();
                return;
            }
            Preconditions.failRequirement("Failed requirement.");
            return;
        }
        Preconditions.failRequirement("Failed requirement.");
    }

    /**
     * session_resume accepts any text up to 32768 UTF-8 bytes, and invite-code entries must match
     * keyPattern. Plain keys accept up to 2048 characters for approved_android_update and 128 for
     * the rest, counted as String length.
     */
    public final void writeValue(String key, String value) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (SecureCredentialStore.isAllowedKey(key)) {
            if (key.equals("session_resume")) {
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                if (bytes.length > 32768) {
                    Preconditions.failRequirement("Failed requirement.");
                    return;
                }
            } else if (!keyPattern.matches(value)) {
                Preconditions.failRequirement("Failed requirement.");
                return;
            }
            Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
            instance.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = instance.doFinal(bytes);
            SharedPreferences.Editor editor = this.securePrefs.edit();
            byte[] iv = instance.getIV();
            int ivLength = iv.length;
            int cipherLength = encrypted.length;
            // Builds the payload as IV then ciphertext, the layout readValue splits at byte 12.
            // Example: a 10-byte value gives 12 + 10 + 16 = 38 bytes before Base64.
            byte[] payload = Arrays.copyOf(iv, ivLength + cipherLength);
            System.arraycopy(encrypted, 0, payload, ivLength, cipherLength);
            // A failed commit goes to failCheck instead of being ignored.
            if (editor.putString(key, Base64.encodeToString(payload, Base64.NO_WRAP)).commit()) {
                return;
            }
            Preconditions.failCheck("Check failed.");
            return;
        }
        // Example: a 129-character locale is rejected, while approved_android_update takes up to
        // 2048.
        if (allowedPrefKeys.contains(key) && value.length() <= (key.equals("approved_android_update") ? 2048 : 128)) {
            // apply writes asynchronously, so plain settings give no success result to check.
            this.localPrefs.edit().putString(key, value).apply();
            return;
        }
        Preconditions.failRequirement("Failed requirement.");
    }
}
