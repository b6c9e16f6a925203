package com.velrino.stubs;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Stands in for the OS's ParcelFileDescriptor.fromFd (Robolectric's can't wrap a raw descriptor):
 * the descriptor a native library hands over (libnemo's log pipe) is opened again through
 * /proc/self/fd, so Java reads what the library writes. Everything else is Robolectric's.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowFdParcelFileDescriptor extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        return ParcelFileDescriptor.open(new File("/proc/self/fd/" + fd), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
