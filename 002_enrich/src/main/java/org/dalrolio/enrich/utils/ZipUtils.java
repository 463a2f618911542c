/*
 * Extracts each non-directory entry of a zip archive beneath a destination folder, refusing any
 * entry whose canonical path leaves that folder, and checks each written file against the CRC-32
 * stored in its entry. Folders are created from each file's parent path, so directory entries are
 * skipped. The archive is closed only when every entry succeeds; on an IOException the trace is
 * printed and the exception rethrown, leaving the archive open and already written files on disk.
 */
package org.dalrolio.enrich.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Outils de manipulation d'archives zip
 */
public class ZipUtils {
        
    /**
     * Extraction du zip vers un dossier cible
     *
     * @param zip archive Zip à extraire
     * @param destination une arborescence existante
     * @throws IOException si l'extraction a échouée
     */
    public static void extractZipTo(final ZipFile zip, final File destination) throws IOException {
        try {
            Enumeration<? extends ZipEntry> enumer = zip.entries();
            while (enumer.hasMoreElements()) {
                ZipEntry entry = enumer.nextElement();
                if (!entry.isDirectory()) {
                    File target = new File(destination, entry.getName());
                    // refuse les entrées qui sortent du dossier cible (../)
                    String destPath = destination.getCanonicalPath();
                    // The trailing separator makes the prefix test stop at a folder boundary:
                    // without it, a destination of /data/out would accept /data/output/x.
                    if (!destPath.endsWith(File.separator)) {
                        destPath = destPath + File.separator;
                    }
                    // An entry named ../x resolves to /data/x, which does not start with
                    // /data/out/, so it is rejected before anything is written.
                    if (!target.getCanonicalPath().startsWith(destPath)) {
                        throw new IOException("Entrée hors du dossier cible : " + entry.getName());
                    }
                    File dir = target.getParentFile();
                    // The result of mkdirs is not checked; if the folder cannot be made, opening
                    // the output stream fails instead.
                    dir.mkdirs();
                    FileOutputStream fos = new FileOutputStream(target);
                    InputStream is = zip.getInputStream(entry);
                    // The checksum is computed over the same bytes written to disk, so it checks
                    // the extracted content itself.
                    CRC32 crc = new CRC32();
                    try {
                        byte[] buffer = new byte[1024];
                        int read = is.read(buffer);
                        while (read > 0) {
                            crc.update(buffer, 0, read);
                            fos.write(buffer, 0, read);
                            read = is.read(buffer);
                        }

                        fos.flush();
                    } finally {
                        fos.close();
                        is.close();
                    }

                    // The check runs after the file is closed, so a file that fails it remains on
                    // disk.
                    if (entry.getCrc() != crc.getValue()) {
                        throw new IOException("CRC non vérifié pour " + entry.getName() + ". L'archive zip est probablement corrompue");
                    }
                }
            }
            zip.close();
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            // propager
            throw ioEx;
        }
    }
}
