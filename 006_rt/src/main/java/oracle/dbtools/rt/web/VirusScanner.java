package oracle.dbtools.rt.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.icap.AVClient;
import oracle.dbtools.rt.ResourceTemplateMessages;

/**
 * Scans request bodies over ICAP when icap.server and icap.port are set, as the gateway scans its
 * uploads: an infected body gives 400, an unreachable scanner 503.
 */
@Service
public class VirusScanner {

	public InputStream scan(InputStream content) {
		String server = GlobalConfiguration.globalConfiguration().get("icap.server");
		String port = GlobalConfiguration.globalConfiguration().get("icap.port");
		if (content == null || server == null || port == null) {
			return content;
		}
		try {
			File copy = File.createTempFile("scan", ".body");
			copy.deleteOnExit();
			OutputStream out = Files.outputStream(copy);
			try {
				StreamCopy.drain(content, out);
			} finally {
				Closeables.close(out, content);
			}
			AVClient.STATUS status = new AVClient(server, Integer.parseInt(port.trim()), "SCAN").scanfile(copy.getAbsolutePath());
			if (status == AVClient.STATUS.INFECTED) {
				throw WebException.badRequest(Reason.reason("body", new TranslatableMessage(ResourceTemplateMessages.class, "HttpEndpointBase.0", "Content is infected")));
			}
			if (status != AVClient.STATUS.CLEAN) {
				throw WebException.serviceUnavailable();
			}
			return new FileInputStream(copy);
		} catch (IOException e) {
			throw WebException.internalError(e);
		}
	}
}
