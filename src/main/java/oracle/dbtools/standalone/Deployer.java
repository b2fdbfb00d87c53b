package oracle.dbtools.standalone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.grizzly.http.embed.GrizzlyWebServer;
import com.sun.grizzly.tcp.http11.GrizzlyRequest;
import com.sun.grizzly.tcp.http11.GrizzlyResponse;

import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * Deploys an extracted web application in a web server: the servlets, listeners, context
 * parameters, security constraints and mime mappings of its WEB-INF/web.xml, the static files of
 * a folder, and a page for what no one serves.
 */
class Deployer {

    /**
     * staticContextPath is normalized by path(). apexImages is the folder of static files, and a
     * null or empty value means none are served.
     */
    Deployer(String staticContextPath, String apexImages, Realm realm) {
        this.staticContextPath = path(staticContextPath);
        this.apexImages = apexImages;
        this.realm = realm;
    }

    void setLocation(String warFolder, String contextPath) {
        this.warFolder = warFolder;
        this.contextPath = path(contextPath);
    }

    /**
     * setPort and setAJPPort share one port field; whichever is called last decides between plain
     * HTTP and AJP.
     */
    void setPort(int port) {
        this.port = port;
        this.ajp = false;
    }

    void setAJPPort(int port) {
        this.port = port;
        this.ajp = true;
    }

    /**
     * Returns once the server listens.
     */
    void start() throws IOException {
        // warFolder must already be set through setLocation.
        File webXml = new File(warFolder, "WEB-INF/web.xml");
        if (!webXml.isFile()) {
            throw new IOException(StandaloneMessages.format("NOTVALIDWEBAPP", warFolder));
        }
        // path() returns "" for the root context, so the log shows "/" instead.
        LOG.info(StandaloneMessages.format("DEPLOYAPPLICATION", warFolder, contextPath.isEmpty() ? "/" : contextPath));
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(webXml);
        } catch (Exception e) {
            // Any parser failure is reported as not a valid web application, with the original
            // exception kept as the cause.
            throw new IOException(StandaloneMessages.format("NOTVALIDWEBAPP", warFolder), e);
        }
        server = new GrizzlyWebServer(port);
        if (ajp) {
            server.enableProtocol(GrizzlyWebServer.PROTOCOL.AJP);
            LOG.info(StandaloneMessages.format("AJPLISTENER", port));
        }

        // One context serves all adapters, so the mime mappings are recorded once and the
        // listeners are started once.
        MimeTypesServletContext context = new MimeTypesServletContext(contextPath);
        // getElementsByTagName searches all descendants, not just direct children, so a matching
        // element is found at any depth of web.xml.
        for (Element mapping : elements(doc, "mime-mapping")) {
            context.addMimeMapping(text(mapping, "extension"), text(mapping, "mime-type"));
        }
        for (Element listener : elements(doc, "listener")) {
            LOG.info(StandaloneMessages.format("ADDINGLISTENER", text(listener, "listener-class")));
            context.addListener(text(listener, "listener-class"));
        }
        // The context parameters are read once here and copied into every servlet adapter below.
        Map<String, String> contextParameters = parameters(doc.getDocumentElement(), "context-param");

        // Maps servlet-name to url-patterns. A servlet named in several servlet-mapping elements
        // gets all of their patterns merged.
        Map<String, List<String>> mappings = new HashMap<String, List<String>>();
        for (Element mapping : elements(doc, "servlet-mapping")) {
            String servlet = text(mapping, "servlet-name");
            if (!mappings.containsKey(servlet)) {
                mappings.put(servlet, new ArrayList<String>());
            }
            for (Element pattern : elements(mapping, "url-pattern")) {
                mappings.get(servlet).add(pattern.getTextContent().trim());
            }
        }

        for (Element servlet : elements(doc, "servlet")) {
            String name = text(servlet, "servlet-name");
            SecureServletAdapter adapter = new SecureServletAdapter(realm, context);
            adapter.setName(name);
            adapter.setRootFolder(warFolder);
            try {
                // The class is loaded with the thread's context class loader and built with its
                // no-argument constructor. Any failure aborts the deployment, with the servlet
                // name as the message.
                adapter.setServletInstance((Servlet) Class.forName(text(servlet, "servlet-class"), true, Thread.currentThread().getContextClassLoader()).newInstance());
            } catch (Exception e) {
                throw new IOException(name, e);
            }
            for (Map.Entry<String, String> parameter : parameters(servlet, "init-param").entrySet()) {
                adapter.addInitParameter(parameter.getKey(), parameter.getValue());
            }
            for (Map.Entry<String, String> parameter : contextParameters.entrySet()) {
                adapter.addContextParameter(parameter.getKey(), parameter.getValue());
            }
            // Only the presence of load-on-startup matters; its value is not read.
            if (!elements(servlet, "load-on-startup").isEmpty()) {
                adapter.setLoadOnStartup();
            }
            // Every security-constraint is applied to every servlet adapter. Each url-pattern of a
            // constraint gets all role-name elements found anywhere inside that constraint.
            for (Element constraint : elements(doc, "security-constraint")) {
                List<String> roles = new ArrayList<String>();
                for (Element role : elements(constraint, "role-name")) {
                    roles.add(role.getTextContent().trim());
                }
                for (Element pattern : elements(constraint, "url-pattern")) {
                    adapter.addRequiredRoles(pattern.getTextContent().trim(), roles);
                }
            }
            List<String> patterns = new ArrayList<String>();
            // A servlet with no servlet-mapping is registered with no patterns.
            for (String pattern : mappings.containsKey(name) ? mappings.get(name) : new ArrayList<String>()) {
                patterns.add(pattern.startsWith("*.") ? pattern : contextPath + ("/".equals(pattern) ? "/*" : pattern));
            }
            server.addGrizzlyAdapter(adapter, patterns.toArray(new String[patterns.size()]));
        }

        if (!NullOrEmpty.nullOrEmpty(apexImages)) {
            server.addGrizzlyAdapter(new StaticGrizzlyAdapter(staticContextPath, apexImages), new String[] { staticContextPath + "/*" });
        }
        server.addGrizzlyAdapter(new StandaloneGrizzlyAdapter() {
            @Override
            public void service(GrizzlyRequest request, GrizzlyResponse response) {
                // nothing here: what no one serves gets the page of Not Found
            }
        }, new String[] { "/*" });

        server.start();
        LOG.info(StandaloneMessages.format("DEPLOYEDAPPPATH", contextPath.isEmpty() ? "/" : contextPath));
    }

    void stop() {
        // Calling stop before start does nothing.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * "/ctx", from "ctx", "/ctx" or "ctx/"; "" for the root.
     */
    private static String path(String path) {
        // Example: "//ords/" is trimmed to "ords" and returned as "/ords"; null, "" and "/" all
        // give "".
        String trimmed = path == null ? "" : path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? "" : "/" + trimmed;
    }

    private static Map<String, String> parameters(Element parent, String tag) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (Element parameter : elements(parent, tag)) {
            // For a repeated param-name the later value wins, and the LinkedHashMap keeps the
            // first insertion position. A missing param-name gives the key "".
            parameters.put(text(parameter, "param-name"), text(parameter, "param-value"));
        }
        return parameters;
    }

    private static List<Element> elements(Document doc, String tag) {
        return elements(doc.getDocumentElement(), tag);
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static String text(Element parent, String tag) {
        List<Element> elements = elements(parent, tag);
        // A missing child gives "" rather than null; when there are several, only the first is
        // used.
        return elements.isEmpty() ? "" : elements.get(0).getTextContent().trim();
    }

    private final String staticContextPath;
    private final String apexImages;
    private final Realm realm;
    private String warFolder;
    /**
     * Starts as "" so that the root context applies until setLocation is called.
     */
    private String contextPath = "";
    private int port;
    private boolean ajp;
    private GrizzlyWebServer server;

    private static final Log LOG = Log.get(Deployer.class);
}
