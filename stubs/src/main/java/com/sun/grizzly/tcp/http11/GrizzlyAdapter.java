/*
 * Stand-in for Grizzly 1.9's com.sun.grizzly.tcp.http11.GrizzlyAdapter (not the maker's code):
 * serves the requests of the paths it is mapped to, optionally the static files of its folder
 * first. A request that a static-resources adapter leaves unanswered gets its error page.
 */
package com.sun.grizzly.tcp.http11;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import com.sun.grizzly.tcp.Request;
import com.sun.grizzly.tcp.Response;

public abstract class GrizzlyAdapter {

    public GrizzlyAdapter(String publicDirectory, String name) {
        this.rootFolder = publicDirectory;
    }

    public abstract void service(GrizzlyRequest request, GrizzlyResponse response) throws Exception;

    /**
     * Called by the server for every request of the adapter's paths.
     */
    public void service(Request request, Response response) throws IOException {
        if (handleStaticResources && serveFile(request, response)) {
            return;
        }
        try {
            service(new GrizzlyRequest(request), new GrizzlyResponse(response));
            if (commitErrorResponse && !response.getServletResponse().isCommitted()) {
                customizedErrorPage(request, response);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "service exception:", e);
            response.getServletResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Called once when the server starts.
     */
    public void start() {
    }

    public void setHandleStaticResources(boolean handleStaticResources) {
        this.handleStaticResources = handleStaticResources;
    }

    public void setResourcesContextPath(String resourcesContextPath) {
        this.resourcesContextPath = resourcesContextPath;
    }

    public void setRootFolder(String rootFolder) {
        this.rootFolder = rootFolder;
    }

    public String getRootFolder() {
        return rootFolder;
    }

    protected void customizedErrorPage(Request request, Response response) throws Exception {
        response.getServletResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * Writes the file of the root folder that the request's path names, below the resources
     * context path; false when there is none.
     */
    private boolean serveFile(Request request, Response response) throws IOException {
        String path = URLDecoder.decode(request.getServletRequest().getRequestURI(), "UTF-8");
        String prefix = resourcesContextPath.startsWith("/") ? resourcesContextPath : "/" + resourcesContextPath;
        if (!path.startsWith(prefix) || rootFolder == null) {
            return false;
        }
        File root = new File(rootFolder).getCanonicalFile();
        File file = new File(root, path.substring(prefix.length())).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
            return false;
        }
        HttpServletResponse out = response.getServletResponse();
        String type = URLConnection.guessContentTypeFromName(file.getName());
        out.setContentType(type == null ? "application/octet-stream" : type);
        out.setContentLength((int) file.length());
        InputStream in = new FileInputStream(file);
        try {
            OutputStream body = out.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                body.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return true;
    }

    protected boolean commitErrorResponse;

    protected final Logger logger = Logger.getLogger(getClass().getName());

    private boolean handleStaticResources;
    private String resourcesContextPath = "";
    private String rootFolder;
}
