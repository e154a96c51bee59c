package com.rallalia.mobappcreator.HelperClasses;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip archive (a PluginVC section's web site) into a folder, keeping its folder
 * structure.
 */
public class Unpacker {

    private static final int BUFFER_SIZE = 8192;

    /**
     * @param destDir folder to unpack into; made when missing
     * @param is      the zip archive; closed when done
     * @return true when every entry was unpacked; false for a null stream, a stream that is not a
     *         zip archive (no entries), a damaged archive, an entry pointing outside destDir, or
     *         a write error
     */
    public boolean unzipPack(String destDir, InputStream is) {
        if (is == null || destDir == null) {
            return false;
        }
        ZipInputStream zis = new ZipInputStream(is);
        try {
            // The canonical path resolves ".." and links, so the prefix check below compares real
            // locations.
            File dest = new File(destDir).getCanonicalFile();
            if (!dest.isDirectory() && !dest.mkdirs()) {
                return false;
            }
            // The trailing separator keeps a sibling folder such as "/data/site2" from passing as
            // inside "/data/site".
            String destPath = dest.getPath() + File.separator;
            byte[] buffer = new byte[BUFFER_SIZE];
            int entries = 0;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                entries++;
                File target = new File(dest, entry.getName()).getCanonicalFile();
                // The equality test admits an entry naming the folder itself, such as "./".
                if (!target.getPath().startsWith(destPath) && !target.equals(dest)) {
                    return false; // "../" entries would write outside the folder
                }
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        return false;
                    }
                } else {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        return false;
                    }
                    // An existing file at the target is overwritten.
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                    try {
                        int count;
                        // read returns -1 at the end of the current entry, not the end of the
                        // archive.
                        while ((count = zis.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                }
                zis.closeEntry();
            }
            // A stream that is not a zip yields no entries rather than an error, so an empty
            // result counts as failure. Files unpacked before any failure stay on disk.
            return entries > 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalArgumentException e) {
            // an entry name that is not valid in the archive's encoding
            e.printStackTrace();
            return false;
        } finally {
            try {
                // Closing the zip stream also closes the stream that was passed in.
                zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
