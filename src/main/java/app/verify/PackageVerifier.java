/*
 * Thin static wrappers over File and PackageManager reads.
 */
package app.verify;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Reads file and package facts as they are; nothing is verified.
 */
public final class PackageVerifier
{
    public static long getFileSize(File file)
    {
        // File.length gives 0 for a missing file, as lastModified does, so a 0 here cannot tell a
        // missing file from an empty one.
        return file.length();
    }
    
    public static long getModifiedTime(File file)
    {
        return file.lastModified();
    }
    
    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
    throws PackageManager.NameNotFoundException
    {
        // Throws NameNotFoundException when no package of that name is installed.
        return pm.getPackageInfo(packageName, flags);
    }
}
