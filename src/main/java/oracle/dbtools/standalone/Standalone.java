/*
 * Runs the standalone command. It settles the context paths, ports and images folder from
 * command-line options, from the apex.properties file in the home folder and, when a value is
 * still missing, from console prompts, then writes the settled values back. It then re-extracts
 * the application archive into the home folder and starts a Deployer guarded by a realm read from
 * the credentials file. For each setting an option beats a saved property, and a saved property
 * beats a prompt or default, so answers given once are reused on later runs. Startup failures are
 * logged and the server stopped; they are not rethrown.
 */
package oracle.dbtools.standalone;

import java.io.BufferedOutputStream;
import java.io.Console;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.app.Version;
import oracle.dbtools.common.cmds.Command;
import oracle.dbtools.common.cmds.CommandContext;
import oracle.dbtools.common.cmds.CommandProvider;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.StreamCopy;

/**
 * A {@link CommandProvider} that supports the Standalone command.
 */
@Service
public class Standalone implements CommandProvider {

    /**
     * Name of the credentials file in the home folder.
     */
    static final String CREDENTIALS = "credentials";

    /**
     * {@inheritDoc}
     */
    @Override
    public Command command() {
        // Returns the same command definition on each call; its long option names are the keys
        // execute reads from values.
        return COMMAND;
    }

    /**
     * Creates a Grizzly Http server and deploys Apex into it.
     */
    @Override
    public void execute(CommandContext context, AssociativeArray<String, Object> values) throws Exception {
        // The war folder is deleted and re-extracted before any setting is read, so each run
        // starts from a fresh copy of the archive.
        final File home = context.home();
        File warFolder = this.prepareWarFolder(context);
        Integer httpPort = (Integer)values.get("port");
        Integer ajpPort  = (Integer)values.get("ajp-port");
        String apexImages = (String)values.get("apex-images");
        String contextPath = (String)values.get("context-path");
        String staticContextPath = (String)values.get("static-context-path");
        Properties props = readProperties(home);

        // When the do-not-prompt property is "true", the saved images path is neither read nor
        // prompted for, so only the command-line option can supply it.
        boolean doNotPrompt = PrimitiveTypes.valueOf(props.getProperty(APEX_IMAGES_DONT_PROMPT_PROP, "false"), Boolean.class);
        if(!doNotPrompt && NullOrEmpty.nullOrEmpty(apexImages)) {
            apexImages = props.getProperty(APEX_IMAGES_PROP);
        }

        // An option value is normalized and saved, so "/static/" becomes "static"; without an
        // option the saved value is used, or "/i" when none is saved.
        if(NullOrEmpty.nullOrEmpty(staticContextPath)) {
            staticContextPath = props.getProperty(STATIC_CONTEXT_PATH, "/i");
        } else {
            staticContextPath = normalizePath(staticContextPath);
            props.put(STATIC_CONTEXT_PATH, staticContextPath);
        }

        // The context path follows the same rule, falling back to the command context's own
        // context path when nothing is saved.
        if(NullOrEmpty.nullOrEmpty(contextPath)) {
            contextPath = props.getProperty(CONTEXT_PATH, context.contextPath());
        } else {
            contextPath = normalizePath(contextPath);
            props.put(CONTEXT_PATH, contextPath);
        }

        // Ports from options win; missing ones come from the saved http.port and ajp.port values.
        if(null == httpPort) {
            httpPort = PrimitiveTypes.valueOf(props.getProperty(HTTP_PORT_PROP), Integer.class);
        }
        if(null == ajpPort) {
            ajpPort = PrimitiveTypes.valueOf(props.getProperty(AJP_PORT_PROP), Integer.class);
        }

        // System.console() is null when the process has no interactive console; it is passed to
        // the prompts as it is.
        Console console = System.console();

        // If the user just presses Return here, the do-not-prompt flag is saved as "true", and
        // later runs neither prompt nor read a saved images path.
        if(NullOrEmpty.nullOrEmpty(apexImages) && !doNotPrompt) {
            String input = APEX_IMAGES.prompt(console);
            if(NullOrEmpty.nullOrEmpty(input)) {
                // when the user presses Return never ask again
                props.put(APEX_IMAGES_DONT_PROMPT_PROP, "true");                
            } else {
                apexImages = input;
                props.put(APEX_IMAGES_PROP, input);
            }
        }

        // The user is asked only when neither port is known; the raw answer is saved as http.port
        // and parsed for this run.
        if(httpPort == null && ajpPort == null) {
            String input = HTTP_PORT.prompt(console);
            httpPort = PrimitiveTypes.valueOf(input, Integer.class);
            props.put(HTTP_PORT_PROP, input);
        }

        // Every setting settled above is written out, including values from options, before the
        // server starts, so the settings are kept even if startup fails.
        writeProperties(home, props);

        LOG.info(StandaloneMessages.format("PRODUCTION_NOT_SUPPORTED"));

        Deployer ws = null;
        try {
            /**
             * Ensure that getObject() on an XMLType column returns a String and not a byte array.
             */
            System.setProperty("oracle.jdbc.getObjectReturnsXMLType", "false");

            LOG.info(StandaloneMessages.format("STARTINGWEBCONTAINER", home.getAbsolutePath()));

            // The realm is built from the credentials file in the home folder and handed to the
            // server for checking users.
            final File securityCredentials = Files.file(home, CREDENTIALS);
            final Realm realm = realm(securityCredentials);
            ws = this.startServer(warFolder, contextPath, realm, httpPort, ajpPort, staticContextPath, apexImages);
            ws.start();
            String url = null;
            // An AJP port above zero means startServer configured AJP only, so no HTTP URL is
            // logged.
            if(null != ajpPort && ajpPort > 0) {
                LOG.info(StandaloneMessages.format("STARTEDAJP", ajpPort));
            } else {
                url = "http://localhost:"+httpPort+"/"+contextPath+"/";
                LOG.info(StandaloneMessages.format("STARTEDHTTP", url));
            }

        } catch(Throwable t) {
            // The failure is logged, not rethrown, and a server that was already created is
            // stopped.
            LOG.severe(t);
            if(null != ws) {
                ws.stop();
            }
        }
    }

    /**
     * Strips every leading and trailing slash while keeping inner ones, so "//app/" gives "app",
     * "a/b/" gives "a/b" and "/" gives the empty string.
     */
    private String normalizePath(String path)
    {
        while (path.startsWith("/"))
            path = path.substring(1);
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    /**
     * The folder is named after the command context's context path, not the context-path option,
     * and is deleted before the archive is extracted into it again.
     */
    protected File prepareWarFolder(CommandContext context)
            throws IOException
    {
        final File home = context.home();
        File warFolder = Files.file(home, context.contextPath());
        Files.delete(warFolder);
        extractWar(context.container(), warFolder);
        return warFolder;
    }

    private Deployer newServer(Realm realm, String staticContextPath, String apexImages)
    {
        return new Deployer(staticContextPath, apexImages, realm);
    }

    /**
     * An AJP port above zero replaces HTTP, and setPort is not called at all in that case. A null
     * war folder gives an empty location and context path.
     */
    private Deployer startServer(File war, String contextPath, Realm realm, Integer port, Integer ajpPort, String staticContextPath, String apexImages)
    {
        Deployer ws = newServer(realm, staticContextPath, apexImages);
        if(null != war) {
            ws.setLocation( war.getAbsolutePath(), contextPath );
        } else {
            ws.setLocation("", "");
        }
        if (ajpPort != null && ajpPort > 0) {
            ws.setAJPPort(ajpPort);
        } else {
            ws.setPort(port);
        }
        return ws;
    }

    static Realm realm(File securityCredentials) {
        // The realm is named by APEX_REALM, the product name followed by " Manager".
        return FileCredentialsStore.realm(APEX_REALM, securityCredentials);
    }

    /**
     * Extract the specified apex.war.
     */
    private static void extract(final InputStream in, final File folder)
            throws IOException {
        // Each entry is written to the path its name gives under folder. Directory entries are
        // created as folders, and file entries have their parent folders created and are then
        // copied from the current jar entry.
        JarInputStream jar = null;
        OutputStream out = null;
        try {
            jar = new JarInputStream(in);
            JarEntry entry;
            while ((entry = jar.getNextJarEntry()) != null) {
                File target = new File(folder, entry.getName());
                if (isNotJar(entry)) {
                    if (entry.isDirectory()) {
                        target.mkdirs();
                    }
                    else
                    {
                        target.getParentFile().mkdirs();
                        out = new BufferedOutputStream(new FileOutputStream(target));
                        StreamCopy.drain(jar, out);
                        // out is closed after each file and set to null, so the finally block
                        // closes only a stream left open by a failure mid-copy.
                        Closeables.close(out);
                        out = null;
                    }
                }
            }
        } finally {
            // Closes any output stream still open, then the jar stream and the caller's input
            // stream.
            Closeables.close(out, jar, in);
        }
    }

    private static void extractWar(final URL war, final File folder)
            throws IOException {
        // A null archive URL extracts nothing, so the war folder stays as it was left after
        // deletion.
        if (null != war) {
            InputStream in = null;
            try {
                in = war.openStream();
                extract(in, folder);
            } finally {
                Closeables.close(in);
            }
        }
    }

    /**
     * Returns false for an entry named exactly "standalone.jar" and for any name matching
     * WEB-INF/lib/...jar. Because ".*" also matches slashes, "WEB-INF/lib/sub/x.jar" is skipped
     * too, while "WEB-INF/classes/x.jar" and "lib/standalone.jar" are extracted.
     */
    private static boolean isNotJar(JarEntry target) {
        boolean isStandalone = target.getName().equals("standalone.jar");
        boolean isWebInfJar = target.getName().matches("WEB-INF/lib/(.*)\\.jar");
        return !isStandalone && !isWebInfJar;
    }

    /**
     * A missing properties file gives an empty set, so every setting then falls back to options,
     * prompts or defaults.
     */
    private static Properties readProperties(File home) throws IOException {
        Properties props = new Properties();
        File apexProperties = new File(home, APEX_PROPERTIES);
        if(apexProperties.exists()) {
            InputStream in = null;
            try {
                in = Files.inputStream(apexProperties);
                props.load(in);
            } finally {
                Closeables.close(in);
            }
        }
        return props;
    }

    /**
     * Rewrites the whole properties file from the current set, adding no comment text of its own.
     */
    private static void writeProperties(File home, Properties props) throws IOException {
        File apexProperties = Files.file(home, APEX_PROPERTIES);
        OutputStream out = null;
        try {
            out = Files.outputStream(apexProperties);
            props.store(out, null);
        } finally {
            Closeables.close(out);
        }
    }

    /**
     * Static resource configuration.
     */
    private static final Prompt APEX_IMAGES = Prompt.prompt("PROMPT_APEX_IMAGES", null);
    /**
     * Keys in apex.properties; execute reads them and writeProperties saves them back.
     */
    private static final String APEX_IMAGES_DONT_PROMPT_PROP = "apex.images.do.not.prompt";
    private static final String APEX_IMAGES_PROP = "apex.images";
    private static final String APEX_PROPERTIES = "apex.properties";
    private static final String CONTEXT_PATH = "context.path";
    private static final String STATIC_CONTEXT_PATH = "static.context.path";


    /**
     * Name of the realm built from the credentials file.
     */
    private static final String APEX_REALM = Version.INSTANCE.getProductName() + " Manager";

    /**
     * The standalone command and its options.
     */
    private static final Command COMMAND = Command.builder("standalone", new TranslatableMessage(StandaloneMessages.class, "STANDALONE", "Launch {0} in standalone mode", Version.INSTANCE.getProductName()), true)
            .option("port", "p", Integer.class, new TranslatableMessage(StandaloneMessages.class, "HTTP_PORT", "HTTP listen port, default 8080"))
            .option("ajp-port", "a", Integer.class, new TranslatableMessage(StandaloneMessages.class, "AJP_PORT", "AJP (mod_jk) listen port, default none. If an AJP Port is specified then HTTP access is disabled"))
            .option("apex-images", "i", String.class, new TranslatableMessage(StandaloneMessages.class, "APEX_IMAGES", "Path to the folder containing static resources required by APEX"))
            .option("context-path", "cp", String.class, new TranslatableMessage(StandaloneMessages.class, "CONTEXT_PATH", "The context path where {0} is located, defaults to /apex", Version.INSTANCE.getProductName()))
            .option("static-context-path", "scp", String.class, new TranslatableMessage(StandaloneMessages.class, "IMAGES_CONTEXT_PATH", "The Context path where APEX static resources are located, defaults to /i"))
            .build();


    /**
     * HTTP port configuration.
     */
    private static final int DEFAULT_PORT = 8080;
    /**
     * DEFAULT_PORT is used only to build this prompt's second argument.
     */
    private static final Prompt HTTP_PORT = Prompt.prompt("PROMPT_HTTP_PORT", Integer.toString(DEFAULT_PORT));
    private static final String HTTP_PORT_PROP = "http.port";
    private static final String AJP_PORT_PROP = "ajp.port";

    /**
     * Logger.
     */
    private static final Log LOG = Log.get(Standalone.class);
}
