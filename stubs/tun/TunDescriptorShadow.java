// Stand-in for the platform's ParcelFileDescriptor.dup(FileDescriptor) on the TUN descriptor:
// Robolectric's own version copies the file into a descriptor whose number cannot be read. Like
// dup(2), this gives a second descriptor on the same open file, by reopening it through
// /proc/self/fd. It is listed in src/test/resources/robolectric.properties.
package tun;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class TunDescriptorShadow extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
        int number = ReflectionHelpers.getField(fd, "fd");
        return ParcelFileDescriptor.open(new File("/proc/self/fd/" + number), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
