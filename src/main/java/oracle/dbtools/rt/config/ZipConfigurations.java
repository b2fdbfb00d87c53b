/*
 * Reads an uploaded zip completely inside the constructor. "defaults.xml" and entries matching
 * conf/{name}.xml become PropertiesConfiguration objects keyed by "defaults" or the name. Other
 * entries go to the handleNonConfigurationFile hook and are read to their end when the hook
 * declines them. A subclass hook therefore runs during construction, before the subclass's own
 * fields are initialised. The confs map keeps zip order and backs every lookup and iteration.
 */
package oracle.dbtools.rt.config;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.common.config.Configuration;
import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.PropertiesConfiguration;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.rt.uri.URITemplate;

class ZipConfigurations extends AssociativeArrays.Base<String, Configuration> implements Configurations, Closeable {
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ZipConfigurations [confs=");
        builder.append(confs);
        builder.append("]");
        return builder.toString();
    }

    ZipConfigurations( InputStream content ) throws IOException {
        zip = new ZipInputStream(content);
        
        ZipEntry entry = zip.getNextEntry();
        for ( ; entry != null; entry = zip.getNextEntry() ) {
            // ZipInputStream reads only the current entry, so each consumer sees just that entry's
            // bytes.
            InputStream entryContent = Closeables.ignoreClose(zip);
            // Backslashes become slashes, so a name like conf\apex.xml still matches the template.
            String name = entry.getName().replace('\\', '/');
            if ( isValid(name) ) {
                add(name, entryContent);
            } else {
            	if ( !handleNonConfigurationFile( name, entryContent ) ) {
            		ignore(entryContent);
            	}
            }
        }
    }
    
    public void close() throws IOException {
        Closeables.close(zip);
    }
    
    public boolean exists( String name ) {
        return confs.containsKey( name );
    }
    
    @Override
    public Configuration get( Object key ) {
    	// Delegates through toString, so a null key throws NullPointerException.
    	return get(key.toString());
    }

    @Override
    public Configuration get( String name ) {
        return confs.get( name );
    }

    @Override
    public Iterator<String> iterator() {
        return confs.keySet().iterator();
    }

    /**
     * Returns true when the subclass consumed the entry; the default declines every entry.
     */
    protected boolean handleNonConfigurationFile(String name, InputStream content) throws IOException {
    	return false;
	}
	
	private void add(String path, InputStream content) throws IOException {
        String name = name(path);
        // A repeated name replaces the earlier configuration while keeping its original position
        // in the LinkedHashMap.
        confs.put( name, new PropertiesConfiguration(content) );
    }
    
    private void ignore( InputStream content ) throws IOException {
        for ( int c = content.read(); c != -1; c = content.read() ) {
            // ignore
        }
    }
    
    private boolean isValid( String name ) {
        if ( DEFAULTS_FILE.equals(name) || CONF_TEMPLATE.matches(name) ) {
            return true;
        }
        
        return false;
    }
    
    private String name( String path ) {
        if ( DEFAULTS_FILE.equals( path ) ) {
            return "defaults";
        }
        
        Map<String, String> params = CONF_TEMPLATE.decode(path);
        // For example, "conf/apex.xml" decodes to the name "apex".
        return params.get( "name" );
    }
    
    /**
     * Initialised before the constructor body runs, so add can use it while entries are being
     * read.
     */
    private final Map<String, Configuration> confs = new LinkedHashMap<>();
    private final ZipInputStream zip;

    private static final URITemplate CONF_TEMPLATE = new URITemplate( "conf/{name}.xml" );
    
    private static final String DEFAULTS_FILE = "defaults.xml";
}
