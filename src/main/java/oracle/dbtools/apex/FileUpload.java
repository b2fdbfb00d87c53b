/*
 * Streams a multipart request once, item by item, through commons-fileupload, without holding the
 * whole body at once. Each form field is read as text in the default encoding and added to the
 * context; each file with a name is passed through the ICAP scanner, read fully into memory,
 * inserted as one row, and its generated name becomes the value of its field. The context supplies
 * the request, the connection and the MIME type lookup, and receives every value in the order the
 * items arrive.
 */
package oracle.dbtools.apex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.listener.icap.ICAPScan;

/**
 * Reads a multipart form: its fields become parameters of the call, and each file, once scanned
 * for viruses, is stored in the document table (the apex.docTable setting, DOCUMENTS by default);
 * the procedure gets its document name, F&lt;number&gt;/&lt;file name&gt;.
 */
class FileUpload {

    FileUpload(ModApexContext ctx) {
        this.ctx = ctx;
    }

    void loadFiles() throws FileUploadException, IOException {
        // The iterator parses the body as it is read, so each item is handled and its stream
        // closed before hasNext moves on; items cannot be revisited.
        FileItemIterator items = new ServletFileUpload().getItemIterator(ctx.getHttpServletRequest());
        while (items.hasNext()) {
            FileItemStream item = items.next();
            InputStream content = item.openStream();
            try {
                if (item.isFormField()) {
                    ctx.addValue(item.getFieldName(), Streams.asString(content, Text.defaultEncoding()));
                } else if (item.getName() != null && !item.getName().isEmpty()) {
                    // Only the stream that ICAPScan.scanStream returns is stored, never the raw
                    // part content.
                    ctx.addValue(item.getFieldName(), store(item, ICAPScan.scanStream(content)));
                }
            } finally {
                // Runs for every item, skipped ones included; store also closes the scanned stream
                // it was given.
                Closeables.close(content);
            }
        }
    }

    private String store(FileItemStream item, InputStream content) throws IOException {
        String file = item.getName().replaceAll(".*[/\\\\]", "");
        // Masking with Long.MAX_VALUE clears the sign bit before the remainder, so the number is 0
        // to 999999999; for a.txt the name might be F123456789/a.txt.
        String name = "F" + (Identifiers.rng().nextLong() & Long.MAX_VALUE) % 1000000000L + "/" + file;
        // The part's own Content-Type wins; only when it is absent is the type guessed from the
        // file name.
        String mimeType = item.getContentType() != null ? item.getContentType() : ctx.getMimeType(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PreparedStatement insert = null;
        try {
            // The whole file is drained into memory first, so doc_size is the exact count of bytes
            // that come out of the scanner, not any length the client declared.
            StreamCopy.drain(content, bytes);
            // The table name is read from configuration on every call and joined into the SQL
            // text, as a table name cannot be a bind variable.
            insert = ctx.getConnection().prepareStatement("insert into " + GlobalConfiguration.globalConfiguration().get("apex.docTable", "DOCUMENTS")
                    + " (name, mime_type, doc_size, dad_charset, last_updated, content_type, blob_content) values (?, ?, ?, ?, ?, ?, ?)");
            insert.setString(1, name);
            insert.setString(2, mimeType);
            insert.setInt(3, bytes.size());
            insert.setString(4, "ascii");
            insert.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            insert.setString(6, "BLOB");
            insert.setBytes(7, bytes.toByteArray());
            insert.execute();
        } catch (SQLException e) {
            // Sees the raw SQLException before it is wrapped into JDBCException.
            JDBCException.checkForDbLimitExceeded(e);
            throw JDBCException.wrap(e);
        } finally {
            // Runs whether or not the insert succeeded; insert is still null here if draining or
            // preparing failed.
            Closeables.close(content, insert);
        }
        // Reached only after the row was inserted; any failure above propagates instead.
        return name;
    }

    private final ModApexContext ctx;
}
