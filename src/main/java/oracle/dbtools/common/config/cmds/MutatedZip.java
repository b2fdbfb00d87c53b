/*
 * Replaces or adds one named entry in a zip stream. The constructor copies every source entry
 * through a ZipBuilder, substituting the given content for the entry whose name matches. It
 * appends the content at the end when no entry matches. Reads then come from the built result.
 */
package oracle.dbtools.common.config.cmds;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.ZipBuilder;

class MutatedZip extends FilterInputStream {
    MutatedZip(final InputStream zip, final String entry, final InputStream content) throws IOException {
        super(mutate(zip, entry, content));
    }
    
    private static InputStream mutate(final InputStream zip, final String entry, final InputStream content) throws IOException {
        ZipInputStream compressed = null;
        
        ZipBuilder builder = ZipBuilder.builder();
        try {
            boolean exists = false;
            ZipEntry zipEntry = null;
            // A null source produces an archive that holds only the new entry.
            if (zip != null) {
                compressed = new ZipInputStream(zip);
                
                for (zipEntry = compressed.getNextEntry(); zipEntry != null; zipEntry = compressed.getNextEntry()) {
                    String name = zipEntry.getName();
                    if (entry.equals(name)) {
                        builder.addEntry(name, content);
                        exists = true;
                    } else {
                        builder.addEntry(name, compressed);
                    }
                }
            }
            
            if (!exists) {
                builder.addEntry(entry, content);
            }
            
            return builder.build();
        } finally {
            // Closing the ZipInputStream also closes the source stream it wraps; the content
            // stream is left for the caller to close.
            Closeables.close(compressed);
        }
    }
    
}
