package com.torvorio.nabu.tasks;

import com.torvorio.nabu.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip archive. Example: zipFile "/kontakt.zip" in location "/cache" is unpacked into
 * "/cache/kontakt".
 */
public class Decompress {

    private static final String TAG = "Decompress";
    private final String mZipFile;
    private final String mLocation;

    public Decompress(String zipFile, String location) {
        mZipFile = zipFile;
        mLocation = location;
    }

    /**
     * Returns the folder it unpacked into, or null when the zip could not be read.
     */
    public String unpackZip() {
        String destination = mLocation + mZipFile.substring(0, mZipFile.length() - ".zip".length());
        try (InputStream in = new FileInputStream(mLocation + mZipFile)) {
            return unpackZip(in, destination);
        } catch (IOException e) {
            Logger.d(TAG, "unpackZip " + mZipFile, e);
            return null;
        }
    }

    /**
     * Writes every entry of the stream below destination and returns destination, or null when
     * the stream holds no readable zip entry.
     */
    public String unpackZip(InputStream in, String destination) {
        int entries = 0;
        try (ZipInputStream zis = new ZipInputStream(in)) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        int count;
                        while ((count = zis.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    }
                }
                entries++;
            }
        } catch (IOException e) {
            Logger.d(TAG, "unpackZip", e);
            return null;
        }
        return entries == 0 ? null : destination;
    }
}
