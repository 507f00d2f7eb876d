package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers of several kinds that the app and the bundled pieces share.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * A set of the given elements in their order, without repeats.
     */
    public static Set setOf(Object[] elements) {
        return new LinkedHashSet(Arrays.asList(elements));
    }

    /**
     * A successful reply of a message channel: a one-element list holding the result.
     */
    public static List wrapResult(Object result) {
        return Arrays.asList(result);
    }

    /**
     * Persists the error that ended the VPN, so status still reports it after the process is
     * gone. commit writes synchronously.
     */
    public static void saveTerminalError(Context context, String code) {
        context.getSharedPreferences("vpn_safe_state_v1", Context.MODE_PRIVATE)
                .edit().putString("last_terminal_error", code).commit();
    }

    /**
     * Replaces the file's content with the text in the given charset.
     */
    public static void writeText(File file, String text, Charset charset) throws IOException {
        Files.write(file.toPath(), text.getBytes(charset));
    }
}
