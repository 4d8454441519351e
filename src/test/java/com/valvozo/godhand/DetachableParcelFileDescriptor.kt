package com.valvozo.godhand

import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

/**
 * Fills a gap of Robolectric, the app's host here: its ParcelFileDescriptor can't detach, as
 * libcore's IoUtils.acquireRawFd calls FileDescriptor methods a JVM lacks. This hands the raw
 * descriptor over as Android does: the caller owns it, and nothing on the Java side closes it.
 */
@Implements(ParcelFileDescriptor::class)
class DetachableParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    protected fun detachFd(): Int {
        val descriptor = getFileDescriptor()
        val fd = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }
        val raw = fd.getInt(descriptor)
        FileDescriptor::class.java.getDeclaredMethod("unregisterCleanup").apply { isAccessible = true }.invoke(descriptor)
        fd.setInt(descriptor, -1)
        return raw
    }
}
