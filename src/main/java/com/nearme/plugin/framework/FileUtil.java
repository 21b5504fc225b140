/*
 * Helpers for plugin installation that delete a file without throwing and copy a stream or a file
 * to a path, reporting failure as false instead of an exception. The path-based copy opens the
 * source and passes it to the stream copy, so each method closes only the stream it opened.
 */
package com.nearme.plugin.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 插件安装用到的文件操作
 */
public class FileUtil {

    public static void safelyDeleteFile(String path) {
        // A null path is ignored, and the File overload does the existence check and the delete.
        if (null != path) {
            safelyDeleteFile(new File(path));
        }
    }

    /**
     * Deletes the file if it is there, and never throws.
     */
    public static void safelyDeleteFile(File file) {
        try {
            if (null != file && file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            // Any runtime failure from exists or delete, such as a SecurityException, is swallowed
            // and printed only while LogUtils.sDebug is on.
            if (LogUtils.sDebug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies all bytes of is to destPath. The caller closes is.
     */
    public static boolean copyFile(InputStream is, String destPath) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destPath);
            byte[] buffer = new byte[4096];
            int size;
            // read returns -1 at end of stream, and only the first size bytes of the buffer hold
            // new data on each pass, so writing the whole buffer would append stale bytes.
            while ((size = is.read(buffer)) != -1) {
                fos.write(buffer, 0, size);
            }
            // Closing inside the try lets a close failure reach the catch and return false;
            // nulling fos then keeps the finally block from closing it again.
            fos.close();
            fos = null;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean copyFile(String srcPath, String destPath) {
        InputStream is = null;
        try {
            is = new FileInputStream(srcPath);
            // A missing source throws FileNotFoundException, which is an IOException, so it
            // returns false like a failed copy.
            return copyFile(is, destPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
