/*
 * Stand-in for Grizzly 1.9's com.sun.grizzly.http.embed.GrizzlyWebServer (not the maker's code):
 * listens for HTTP, or for AJP once that protocol is enabled, through an embedded Apache Tomcat 7,
 * and hands each request to the adapter whose mapping fits the request's path best. Mappings are
 * "/path/*" (the path and all below it), "*.ext" or an exact path. Every adapter is started with
 * the server, whatever its load-on-startup.
 */
package com.sun.grizzly.http.embed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.ExpandWar;
import org.apache.catalina.startup.Tomcat;

import com.sun.grizzly.http.servlet.ServletAdapter;
import com.sun.grizzly.tcp.Request;
import com.sun.grizzly.tcp.Response;
import com.sun.grizzly.tcp.http11.GrizzlyAdapter;

public class GrizzlyWebServer {

    public enum PROTOCOL {
        HTTP, AJP
    }

    public GrizzlyWebServer(int port) {
        this.port = port;
    }

    public void addGrizzlyAdapter(GrizzlyAdapter adapter, String[] mappings) {
        for (String mapping : mappings) {
            adapters.add(new Mapped(mapping, adapter));
        }
    }

    public void enableProtocol(PROTOCOL protocol) {
        this.protocol = protocol;
    }

    /**
     * Returns once the server listens; a thread of its own keeps the process alive until stop.
     */
    public void start() throws IOException {
        base = File.createTempFile("grizzly", ".tomcat");
        base.delete();
        base.mkdirs();
        tomcat.setBaseDir(base.getAbsolutePath());
        Connector connector = new Connector(protocol == PROTOCOL.AJP ? "AJP/1.3" : "HTTP/1.1");
        connector.setPort(port);
        if (protocol == PROTOCOL.AJP) {
            // the front web server authenticates; its user is taken as it is
            connector.setAttribute("tomcatAuthentication", "false");
            connector.setAttribute("secretRequired", "false");
        }
        tomcat.getService().addConnector(connector);
        tomcat.setConnector(connector);
        Context root = tomcat.addContext("", base.getAbsolutePath());
        Tomcat.addServlet(root, "grizzly", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                GrizzlyAdapter adapter = adapter(request.getRequestURI());
                if (adapter == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                } else {
                    adapter.service(new Request(request), new Response(response));
                }
            }

            private static final long serialVersionUID = 1L;
        });
        root.addServletMapping("/*", "grizzly");
        for (Mapped mapped : adapters) {
            mapped.adapter.start();
        }
        try {
            tomcat.start();
        } catch (LifecycleException e) {
            throw new IOException(e);
        }
        Thread keeper = new Thread("grizzly-" + port) {
            @Override
            public void run() {
                tomcat.getServer().await();
            }
        };
        keeper.start();
        // the applications are stopped when the process ends, as on Ctrl-C
        Runtime.getRuntime().addShutdownHook(new Thread("grizzly-stop-" + port) {
            @Override
            public void run() {
                GrizzlyWebServer.this.stop();
            }
        });
    }

    /**
     * Stops Tomcat and removes its temporary folder.
     */
    public void stop() {
        try {
            tomcat.stop();
            tomcat.destroy();
        } catch (LifecycleException e) {
            // already stopped
        }
        if (base != null) {
            ExpandWar.delete(base);
        }
        for (Mapped mapped : adapters) {
            if (mapped.adapter instanceof ServletAdapter) {
                ((ServletAdapter) mapped.adapter).destroy();
            }
        }
    }

    private GrizzlyAdapter adapter(String uri) {
        Mapped best = null;
        for (Mapped mapped : adapters) {
            if (mapped.score(uri) > (best == null ? 0 : best.score(uri))) {
                best = mapped;
            }
        }
        return best == null ? null : best.adapter;
    }

    private static final class Mapped {

        private Mapped(String mapping, GrizzlyAdapter adapter) {
            this.mapping = mapping;
            this.adapter = adapter;
        }

        /**
         * 0 when the mapping does not fit; otherwise the longer the fitting part, the higher.
         */
        private int score(String uri) {
            if (mapping.endsWith("/*")) {
                String prefix = mapping.substring(0, mapping.length() - 2);
                return uri.equals(prefix) || uri.startsWith(prefix + "/") ? prefix.length() + 1 : 0;
            }
            if (mapping.startsWith("*.")) {
                return uri.endsWith(mapping.substring(1)) ? 1 : 0;
            }
            return uri.equals(mapping) ? Integer.MAX_VALUE : 0;
        }

        private final String mapping;
        private final GrizzlyAdapter adapter;
    }

    private final int port;
    private PROTOCOL protocol = PROTOCOL.HTTP;
    private final Tomcat tomcat = new Tomcat();
    private final List<Mapped> adapters = new ArrayList<Mapped>();
    private File base;
}
