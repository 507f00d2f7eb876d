/*
 * Drives the secure storage channel of a Robolectric-built MainActivity and checks its replies.
 * call packs alternating names and values into an argument map, hands it to the activity with a
 * reply sink and waits for one reply map; value also requires that reply to report ok. The tests
 * cover round trips, inputs refused with STORAGE_REJECTED, and tampered entries that the test
 * rewrites directly in the preferences file the channel uses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import xyz.cytatec.client.MainActivity;

/** Job 10 through the "cytatec/secure_storage" channel that the activity registers. */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    /**
     * An invite key is this prefix plus 64 lowercase hex characters; the refused cases show that
     * the upper-case form of the same key is rejected.
     */
    static final String INVITE = "invite_code_v1." + "0123456789abcdef".repeat(4);
    MainActivity activity;
    SharedPreferences secure;

    @Before
    public void start() {
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        secure = activity.getSharedPreferences("cytatec_secure_credentials_v1", 0);
    }

    /**
     * Arguments alternate name and value, so an odd count throws on keyValues[i + 1]. poll gives
     * null after 10 s without a reply, and both callers then fail on the null map.
     */
    Map call(String method, Object... keyValues) throws Exception {
        Map args = new HashMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put(keyValues[i], keyValues[i + 1]);
        }
        LinkedBlockingQueue<Object> replies = new LinkedBlockingQueue<>();
        activity.deliver("cytatec/secure_storage", method, args, replies::add);
        return (Map) replies.poll(10, TimeUnit.SECONDS);
    }

    Object value(String method, Object... keyValues) throws Exception {
        Map reply = call(method, keyValues);
        // The whole reply is the failure message, so an unexpected refusal shows its code and
        // text.
        assertEquals(reply.toString(), true, reply.get("ok"));
        return reply.get("value");
    }

    @Test
    public void valuesRoundTripEncryptedOrPlain() throws Exception {
        // After remove, read still answers ok, but with a null value rather than an error.
        String[][] cases = {{"session_resume", "{\"token\":\"t\"}"}, {INVITE, "Ab_9-z"}, {"locale", "de"}};
        for (String[] c : cases) {
            value("write", "key", c[0], "value", c[1]);
            assertEquals(c[1], value("read", "key", c[0]));
            value("remove", "key", c[0]);
            assertNull(value("read", "key", c[0]));
        }
    }

    @Test
    public void credentialsRoundTrip() throws Exception {
        value("saveCredentials", "email", "a@b.c", "password", "pw");
        assertEquals(Map.of("email", "a@b.c", "password", "pw"), value("loadCredentials"));
        value("clearCredentials");
        assertNull(value("loadCredentials"));
    }

    @Test
    public void refusedKeysAndValues() throws Exception {
        Object[][] refused = {
                {"write", "key", "token", "value", "x"},
                {"write", "key", INVITE.toUpperCase(), "value", "x"},
                {"write", "key", INVITE, "value", "no spaces"},
                {"write", "key", "session_resume", "value", "é".repeat(16385)},
                {"write", "key", "locale", "value", "x".repeat(129)},
                {"read", "key", "token"},
                {"remove", "key", "token"},
                {"saveCredentials", "email", " ", "password", "pw"},
                {"saveCredentials", "email", "\u00a0", "password", "pw"},
                {"saveCredentials", "email", "a@b.c", "password", ""}};
        for (Object[] r : refused) {
            Object[] args = java.util.Arrays.copyOfRange(r, 1, r.length);
            // The message names the method and r[2], the key or email of the failing row.
            assertEquals(r[0] + " " + r[2], "STORAGE_REJECTED", call((String) r[0], args).get("code"));
        }
        // This key accepts 2048 characters while locale refuses 129, so the length limit depends
        // on the key.
        value("write", "key", "approved_android_update", "value", "x".repeat(2048));
    }

    @Test
    public void unreadableEntryIsDeleted() throws Exception {
        value("write", "key", "session_resume", "value", "token");
        // The stored entry is Base64 text; flipping the lowest bit of its last byte keeps it
        // decodable but changes the stored bytes, which read must then treat as unreadable.
        byte[] payload = Base64.decode(secure.getString("session_resume", null), 2);
        payload[payload.length - 1] ^= 1;
        secure.edit().putString("session_resume", Base64.encodeToString(payload, 2)).commit();
        secure.edit().putString("encrypted_credentials", Base64.encodeToString(new byte[12], 2)).commit();
        assertNull(value("read", "key", "session_resume"));
        assertNull(value("loadCredentials"));
        // Both unreadable entries must be deleted from the file, not just reported as absent.
        assertFalse(secure.contains("session_resume") || secure.contains("encrypted_credentials"));
    }
}
