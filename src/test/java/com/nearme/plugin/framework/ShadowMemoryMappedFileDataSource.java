/*
 * Robolectric shadow for android.util.apk.MemoryMappedFileDataSource. Its feedIntoDataDigester
 * reads size bytes at the source's file position plus offset and passes them to the digester's
 * consume method.
 */
package com.nearme.plugin.framework;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Test-only stand-in for a native part that the Robolectric host lacks: the framework maps the apk
 * into a DirectByteBuffer to digest its signed data, which fails off a device. This reads the same
 * bytes with a positional FileChannel read instead, so that v2-signed apks give their signatures.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject
    private Object realObject;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
            long offset, int size) throws IOException {
        // mFd and mFilePosition are private fields of the real object, read by name, and offset is
        // relative to mFilePosition.
        FileDescriptor fd = ReflectionHelpers.getField(realObject, "mFd");
        long position = ReflectionHelpers.<Long>getField(realObject, "mFilePosition") + offset;
        // not closed: the fd belongs to the caller
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // A positional read leaves the channel's own position unchanged. The loop repeats because
        // one read can return fewer bytes than requested, and it stops early at end of file,
        // leaving the buffer short.
        while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) != -1) {
        }
        // flip limits the buffer to the bytes read and rewinds it, so consume sees exactly those
        // bytes from the start.
        buffer.flip();
        // consume is called by reflection because DataDigester is not part of the public SDK.
        ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
    }
}
