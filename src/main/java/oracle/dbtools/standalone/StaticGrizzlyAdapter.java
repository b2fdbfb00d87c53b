/*
 * Configures the base adapter to serve static resources at the given context path, handing the
 * images location to its constructor; its service override does nothing.
 */
package oracle.dbtools.standalone;

import com.sun.grizzly.tcp.http11.GrizzlyRequest;
import com.sun.grizzly.tcp.http11.GrizzlyResponse;

class StaticGrizzlyAdapter extends StandaloneGrizzlyAdapter {

    public StaticGrizzlyAdapter(String contextPath, String apexImages) {
        super(apexImages);
        commitErrorResponse = true;
        setHandleStaticResources(true);
        setResourcesContextPath(contextPath);
    }
    
    @Override
    public void service(GrizzlyRequest grizzlyRequest, GrizzlyResponse grizzlyResponse) {
    }
}
