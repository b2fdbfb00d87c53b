/*
 * Passes a body stream to ICAPScan.scanStream and returns the stream it gives back; a null body is
 * returned as null without scanning.
 */
package oracle.dbtools.rt.web;

import java.io.InputStream;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.listener.icap.ICAPScan;

/**
 * Scans request bodies over ICAP when icap.server and icap.port are set, as the gateway scans its
 * uploads (ICAPScan). An infected body or an unreachable scanner raises the ICAP exceptions that
 * the servlet answers with 400 and 503.
 */
@Service
public class VirusScanner {

	public InputStream scan(InputStream content) {
		return content == null ? null : ICAPScan.scanStream(content);
	}
}
