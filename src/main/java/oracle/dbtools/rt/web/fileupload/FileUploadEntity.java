/*
 * Exposes the parts of a multipart request as an Iterator of streams, using the streaming API of
 * commons-fileupload over the underlying servlet request. Checked failures of that API are turned
 * into WebException: FileUploadException becomes 400 and any other IOException becomes 500.
 */
package oracle.dbtools.rt.web.fileupload;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

/**
 * The parts of a multipart/form-data request, read as they come.
 */
public final class FileUploadEntity {

	public static boolean isMultipartContent(RequestEntity request) {
		return ServletFileUpload.isMultipartContent(Requests.servletRequest(request));
	}

	public static FileUploadEntity fileUpload(RequestEntity request) {
		return new FileUploadEntity(request);
	}

	public Iterator<FileItemStream> iterator() {
		try {
			// The item iterator is created eagerly. A body that is not valid multipart can
			// therefore fail here, before any part is asked for, and such failures map the same
			// way as in hasNext and next.
			final FileItemIterator items = new ServletFileUpload().getItemIterator(Requests.servletRequest(request));
			return new Iterator<FileItemStream>() {
				@Override
				public boolean hasNext() {
					try {
						return items.hasNext();
					} catch (FileUploadException e) {
						// FileUploadException reports content the client sent that cannot be
						// parsed, so it becomes 400; any other I/O failure is reported as 500.
						throw WebException.badRequest(e);
					} catch (IOException e) {
						throw WebException.internalError(e);
					}
				}

				@Override
				public FileItemStream next() {
					// Checking hasNext first gives the NoSuchElementException that the Iterator
					// contract requires once the parts are exhausted.
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					try {
						return items.next();
					} catch (FileUploadException e) {
						throw WebException.badRequest(e);
					} catch (IOException e) {
						throw WebException.internalError(e);
					}
				}

				@Override
				public void remove() {
					// Parts are read as a stream and cannot be removed.
					throw new UnsupportedOperationException();
				}
			};
		} catch (FileUploadException e) {
			throw WebException.badRequest(e);
		} catch (IOException e) {
			throw WebException.internalError(e);
		}
	}

	private FileUploadEntity(RequestEntity request) {
		this.request = request;
	}

	private final RequestEntity request;
}
