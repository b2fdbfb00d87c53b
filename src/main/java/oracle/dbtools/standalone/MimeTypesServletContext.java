/*
 * A ServletContext shared by all the deployed servlets. Mime mappings from web.xml take precedence
 * over the superclass's own lookup. Listener class names are only collected, then started on the
 * first initListeners call using this list; the argument of that call is ignored.
 */
package oracle.dbtools.standalone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.grizzly.http.servlet.ServletContextImpl;

/**
 * The context that all the servlets of the deployed web application share: it knows the
 * application's mime mappings and starts the application's listeners once, whichever servlet
 * starts first.
 */
class MimeTypesServletContext extends ServletContextImpl {

    MimeTypesServletContext(String contextPath) {
        setContextPath(contextPath);
    }

    @Override
    public void addListener(String className) {
        // This only records the class name; nothing is instantiated until initListeners.
        listeners.add(className);
    }

    void addMimeMapping(String extension, String mimeType) {
        // Extensions are lowercased, so a mapping for "PDF" also serves "a.pdf".
        mimeTypes.put(extension.toLowerCase(), mimeType);
    }

    @Override
    public String getMimeType(String file) {
        // Example: "a.tar.gz" looks up "gz", "a." looks up "", and "README" has no dot, so it goes
        // straight to the superclass.
        int dot = file.lastIndexOf('.');
        String type = dot == -1 ? null : mimeTypes.get(file.substring(dot + 1).toLowerCase());
        return type == null ? super.getMimeType(file) : type;
    }

    @Override
    protected synchronized void initListeners(List<String> ignored) {
        // Each adapter may call this when its servlet starts. The flag and the lock ensure only
        // the first call starts the listeners.
        if (!started) {
            started = true;
            super.initListeners(listeners);
        }
    }

    private final List<String> listeners = new ArrayList<String>();
    private final Map<String, String> mimeTypes = new HashMap<String, String>();
    private boolean started;
}
