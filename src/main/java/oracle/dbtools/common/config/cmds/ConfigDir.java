/*
 * Implements the configdir command, which reports the config.dir value in the WEB-INF/web.xml of
 * the archive the command runs from, or rewrites that archive with a new value. Reporting reads
 * the entry through ZipFile and WebXml.getConfigDir. Rewriting first builds the edited web.xml,
 * then streams the archive through MutatedZip to replace that entry, and writes the result back
 * over the same file. Exceptions raised while reading the entry are wrapped in IOException.
 */
package oracle.dbtools.common.config.cmds;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.app.Version;
import oracle.dbtools.common.cmds.Command;
import oracle.dbtools.common.cmds.CommandContext;
import oracle.dbtools.common.cmds.CommandMessages;
import oracle.dbtools.common.cmds.CommandProvider;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;

@Service
public class ConfigDir implements  CommandProvider {

    public Command command() {
        return COMMAND;
    }
    
    public void execute(final CommandContext context,
            final AssociativeArray<String, Object> values) throws Exception {
        // The archive is resolved before branching, so a container URL that cannot convert to a
        // URI fails reporting as well as setting.
        final File war = Files.file(context.container().toURI());

        final String[] configDir = (String[])values.get(ARG_NAME);
        // A missing or empty argument array means report the current value; otherwise only the
        // first element becomes the new directory.
        if (NullOrEmpty.nullOrEmpty(configDir)) {
            if (context.hasConfigDir()) {
                final String location = configDir(context.container());
                LOG.info(CommandMessages.format("GETCONFIGDIR", location));
            } else {
                LOG.info(CommandMessages.format("NOCONFIGDIR"));
            }
        } else {
            LOG.info(CommandMessages.format("SETCONFIGDIR", configDir[0], war.getAbsolutePath()));
            modify(war, configDir[0]);
        }
    }

    public void modify(final File war, final String configDir)
            throws IOException, FileNotFoundException {
        // A missing archive is skipped without error or log output.
        if (!war.exists()) {
            return;
        }

        InputStream modified = null;
        OutputStream out = null;

        try {
            // The full replacement archive is built in memory before the output is opened, because
            // the output overwrites the very file being read.
            modified = modified(war, configDir);

            System.gc();

            out = Files.outputStream(war);
            StreamCopy.drain(modified, out);
        } finally {
            Closeables.close(modified, out);
        }
    }


    private InputStream modified(final File war, final String configDir)
            throws IOException, FileNotFoundException {
        InputStream zip = null;
        InputStream content = null;
        InputStream modified = null;

        try {
            // The edited web.xml comes from a separate ZipFile read, and the archive is then
            // opened again as a stream for the copy.
            content = content(war, configDir);
            zip = new BufferedInputStream(Files.inputStream(war), 8192);
            modified = new MutatedZip(zip, "WEB-INF/web.xml", content);
        } finally {
            // Closing these sources here works only because MutatedZip has already consumed both
            // of them in its constructor.
            Closeables.close(zip, content);
        }
        return modified;
    }


    public static String configDir(final URL container) throws IOException {
        // A null container yields null, the same result as an archive without a config.dir value.
        if (container == null) {
            return null;
        }

        try {
            final File war = Files.file(container.toURI());
            return configDir(war);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
    
    public static String configDir(final File war) throws IOException {
        ZipFile zip = null;
        InputStream content = null;

        try {
            zip = new ZipFile(war);
            ZipEntry entry = zip.getEntry("WEB-INF/web.xml");
            // This IllegalStateException is caught below and rewrapped as IOException, like every
            // other failure in this method.
            if (entry == null) {
                throw new IllegalStateException(CommandMessages.format("WEBXMLNOTFOUND", "WEB-INF/web.xml"));
            }
            content = zip.getInputStream(entry);

            return WebXml.getConfigDir(war.getAbsolutePath() + "!/WEB-INF/web.xml", content);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            Closeables.close(content, zip);
        }
    }


    private static InputStream content(final File war, final String configDir) throws IOException {
        ZipFile zip = null;
        InputStream content = null;

        try {
            zip = new ZipFile(war);
            ZipEntry entry = zip.getEntry("WEB-INF/web.xml");
            if (entry == null) {
                throw new IllegalStateException(CommandMessages.format("WEBXMLNOTFOUND", "WEB-INF/web.xml"));
            }
            content = zip.getInputStream(entry);

            // The archive path joined to the entry name with !/ labels the file in the not-found
            // message.
            return WebXml.setConfigDir(war.getAbsolutePath() + "!/WEB-INF/web.xml", content, configDir);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            Closeables.close(content, zip);
        }
    }


    private static final String ARG_NAME = "configdir";


    /**
     * The single argument is declared as String[], which is why execute casts the value to that
     * type and uses element zero.
     */
    private static final Command COMMAND = Command.builder("configdir", new TranslatableMessage(CommandMessages.class, "MODIFYCONFIGDIR", "Set the value of the web.xml config.dir property"), false)
        .argument(ARG_NAME, String[].class, new TranslatableMessage(CommandMessages.class, "CONFIGDIR_DESCRIPTION", "Path to the folder where {0} configurations will be stored", Version.INSTANCE.getProductName()))
        .build();


    private static final Log LOG = Log.get(ConfigDir.class);
}
