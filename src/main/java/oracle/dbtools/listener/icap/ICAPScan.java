/*
 * Runs uploaded content past an ICAP antivirus server when icap.server and a numeric icap.port are
 * configured, and otherwise passes the stream through unchanged. scanStream copies the input into
 * a temp file and has AVClient scan that file when it is at least MIN_FILE_SIZE bytes long. Any
 * verdict other than clean raises an exception. Clean or too-small content is returned as a
 * BufferedStream, which deletes the temp file when closed, so the caller must close it.
 */
package oracle.dbtools.listener.icap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.icap.AVClient;

public class ICAPScan
{
  public static InputStream scanStream(InputStream content)
  {
    if (isVirusEnabled()) {
      InputStream bufferedContent = null;
      File buffered = null;
      try {
        buffered = buffer(content);
        // Content shorter than 5 bytes, for example a 4-byte upload, is never scanned and is
        // returned straight from the temp file.
        if (buffered.length() >= MIN_FILE_SIZE) {
          AVClient av = getScanner();
          AVClient.STATUS results = av.scanfile(buffered.getAbsolutePath());
          switch (results) {
          case INFECTED:
            throw InfectedFileException.fileInfected();
          case UNAVAILABLE:
            throw UnavailableException.icapServerUnavailable();
          }
          // Any other status the switch does not handle is also reported as an infected file.
          if (results != AVClient.STATUS.CLEAN)
            throw InfectedFileException.fileInfected();
        }
        bufferedContent = new BufferedStream(buffered);
      }
      catch (ICAPException e) {
        delete(buffered);
        throw e;
      }
      catch (IOException e) {
        LOG.severe(e);
        // The content could not be buffered or read back: nothing to hand on, and no file to keep.
        delete(buffered);
        throw new UncheckedIOException(e);
      }
      return bufferedContent;
    }

    return content;
  }

  private static void delete(File file)
  {
    if (file != null)
      file.delete();
  }

  private static File buffer(InputStream content) throws IOException
  {
    File tmp = null;
    OutputStream out = null;
    try {
      tmp = File.createTempFile("virusScanning", ".tmp");
      out = Files.outputStream(tmp);
      StreamCopy.drain(content, out);
    } catch (IOException e) {
      // tmp is null here only when createTempFile itself failed.
      if (tmp != null)
        LOG.severe("Error buffering into file named: " + tmp.getAbsolutePath());
      throw e;
    }
    finally {
      Closeables.close(out);
    }
    return tmp;
  }

  private static AVClient getScanner()
  {
    return new AVClient(GlobalConfiguration.globalConfiguration().get("icap.server"), 
      Integer.parseInt(GlobalConfiguration.globalConfiguration().get("icap.port")), "SCAN");
  }

  private static boolean isVirusEnabled() {
    boolean isValid = false;
    // Both keys must be present and non-empty. The port is then test-parsed, so a value such as
    // "abc" logs an error and disables scanning instead of throwing.
    if ((GlobalConfiguration.globalConfiguration().get("icap.server") != null) && (GlobalConfiguration.globalConfiguration().get("icap.port") != null) && (!GlobalConfiguration.globalConfiguration().get("icap.server").equals("")) && (!GlobalConfiguration.globalConfiguration().get("icap.port").equals("")))
    {
      try
      {
        Integer.parseInt(GlobalConfiguration.globalConfiguration().get("icap.port"));
        isValid = true;
      } catch (NumberFormatException nfe) {
        LOG.severe("Invalid port number for ICAP scanner");
      }
    }
    return isValid;
  }

  private static Log LOG = Log.get(ICAPScan.class);

  /**
   * Minimum size in bytes of buffered content before it is sent to the scanner.
   */
  private static final int MIN_FILE_SIZE = 5;

  // Deletes the buffered temp file once the stream is closed
  private static final class BufferedStream extends FileInputStream {
    private final File buffered;

    private BufferedStream(File buffered) throws IOException {
      super(buffered);
      this.buffered = buffered;
    }

    @Override
    public void close() throws IOException {
      // The file handle is released by super.close before the file is deleted.
      super.close();
      ICAPScan.delete(this.buffered);
    }
  }
}
