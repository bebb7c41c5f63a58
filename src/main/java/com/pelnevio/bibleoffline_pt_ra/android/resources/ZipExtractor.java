/*
 * Extracts the zip archive at zipPath into destDir, creating destDir as soon as the object is
 * built; unzip then streams each entry to disk. Entry paths are joined to destDir by plain string
 * concatenation, so destDir must end with a separator. Failures are only logged, so unzip returns
 * the same way whether or not extraction finished.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    private final String rootDir;// used to protect against compromised zip files

    private String zipPath;

    private String destDir;

    public ZipExtractor(String zipPath, String destDir, String rootDir) {
        this.zipPath = zipPath;
        this.destDir = destDir;
        this.rootDir=rootDir;
        createDirectory("");
    }

    private void createDirectory(String dir) {
        File f = new File(this.destDir + dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    public void unzip() {
        try (FileInputStream fin = new FileInputStream(zipPath);
             ZipInputStream zin = new ZipInputStream(fin)) {
            ZipEntry ze = null;
            // The canonical destination is computed once and is the prefix that every entry's
            // target must fall under.
            String destPath = new File(destDir).getCanonicalPath();
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());
               // The entry is also resolved against rootDir and must stay under it. rootDir is
               // compared as given, so it must already be canonical for the prefix test to pass.
               File dir = new File(rootDir,ze.getName());
                String canonicalPath = dir.getCanonicalPath();
                if (!canonicalPath.startsWith(rootDir)) {
                    return;// we stop for the whole file, not the current entry
                }
                String targetPath = new File(destDir + ze.getName()).getCanonicalPath();
                // Adding File.separator stops a sibling such as /d2 from matching prefix /d. With
                // destDir "/d/" and entry "../x", the target resolves to "/x" and fails this test.
                if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
                    return;// we stop for the whole file, not the current entry
                }
                // Only directory entries create folders. A file entry whose parent had no earlier
                // directory entry makes FileOutputStream throw, and extraction ends in the catch.
                if (ze.isDirectory()) {
                    createDirectory(ze.getName());
                } else {
                    FileOutputStream fout = new FileOutputStream(destDir + ze.getName());

                    // 8 KiB buffer; read returns -1 at the end of the current entry, not at the
                    // end of the whole archive.
                    byte[] buffer = new byte[1024 * 8];
                    int count;

                    while ((count = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }

                    fout.close();
                    zin.closeEntry();
                }

            }

           zin.close();

         } catch(Exception e) {
            Log.e("Decompress", "unzip", e);
        }

    }
}
