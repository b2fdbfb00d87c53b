/*
 * Keeps an ordered list of URL mappings that are loaded from and saved to url-mapping.xml in the
 * configuration folder, and installs them into a pool configuration. Builder.read parses the XML
 * with a filter that turns each pool element under pool-config into one mapping. content renders
 * the list back into the same XML shape, and store writes that rendering over the file. register
 * replaces every map held by the configuration's PoolMaps with this list while holding the
 * PoolMaps builder lock.
 */
package oracle.dbtools.common.config.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.common.x3p.MatchFilter;
import oracle.dbtools.common.x3p.X3PAttributes;
import oracle.dbtools.common.x3p.X3PBuilder;
import oracle.dbtools.common.x3p.X3PException;
import oracle.dbtools.common.x3p.X3PFactory;
import oracle.dbtools.common.x3p.X3PFilter;
import oracle.dbtools.common.x3p.X3PPath;
import oracle.dbtools.common.x3p.X3PReader;
import oracle.dbtools.common.x3p.X3PWriterOptions;

public class UrlMappings implements Iterable<UrlMapping>
{
	private UrlMappings(List<UrlMapping> mappings) {
		this.mappings = mappings;
	}
	
	public InputStream content() throws IOException {
		X3PBuilder xml = X3PBuilder.builder(true);
		
		xml.startDocument();

		xml.startElement(POOL_CONFIG);
		
		for(UrlMapping mapping : mappings) {
			X3PBuilder.AttributeBuilder attributes = X3PBuilder.attributes();

			// The pattern is written under the attribute named for its type. For example, a
			// BASE_PATH mapping of "/hr/" becomes base-path="/hr/", which is the attribute the
			// reader checks when it chooses the type again.
			attributes.attribute(mapping.type.attributeName(), mapping.pattern);
			
			attributes.attribute(POOL_NAME, mapping.database);

			// The workspace-id and service-name attributes are written only when a value is set.
			if (mapping.schema != null) {
				attributes.attribute(WORKSPACE_ID, mapping.schema);
			}
			
			if (mapping.serviceName != null) {
			  attributes.attribute(SERVICE_NAME, mapping.serviceName);
      }
			
			// -1 marks an unknown update time. It is left out of the XML, so reading the file back
			// yields -1 again.
			if (mapping.updated != -1) {
				attributes.attribute(UPDATED, Timestamps.toString(mapping.updated));
			}
			
			xml.element(POOL, attributes.build());
		}
		
		xml.endElement(POOL_CONFIG);
		xml.endDocument();

		return X3PFactory.newStream(xml.build(), new X3PWriterOptions(true, true));
	}
	
	/** 
	* INTERNAL USE ONLY
	*/
	@Override
	public Iterator<UrlMapping> iterator() {
		return mappings.iterator();
	}
	
	/**
	 * Waits for the builder lock, empties the current maps and rebuilds them from this list. build
	 * already releases the lock, so the release in finally matters only when clearing or
	 * registering throws, and it keeps the lock from staying held.
	 */
	public void register(DatabasePoolConfig poolConfig) {
		PoolMaps.Builder builder = poolConfig.pools().acquireBuilder();
		
		try {
			builder.clear();
			register(builder);
			builder.build();
		} finally {
			builder.release();
		}
	}
	
	/** 
	* INTERNAL USE ONLY
	*/
	void register(PoolMaps.Builder builder) {
		// Registers this instance's own mappings, stored or not.
		for(UrlMapping mapping : mappings) {
			mapping.register(builder);
		}
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	/**
	 * Starts from the stored file when one exists, and from an empty builder otherwise. An
	 * IOException while opening or parsing is rethrown as unrecoverable.
	 */
	public static Builder existing() {
		try {
			if (file().exists()) {
				return builder().read(fileContent());
			} else {
				return builder();
			}
		} catch (IOException e) {
			throw UnrecoverableException.unrecoverable(e);
		}
	}
	
	/**
	 * Renders the mappings to a stream first, then copies it over the file. Both streams are
	 * closed in finally.
	 */
	public static void store(UrlMappings mappings) throws IOException {
		InputStream content = null;
		OutputStream out = null;
		
		try {
			content = mappings.content();
		
			out = Files.outputStream(file());
			StreamCopy.drain(content, out);
		} finally {
			Closeables.close(content, out);
		}
	}
	
	public static UrlMappings urlMappings() {
		return UrlMappings.existing().build();
	}
	
	private static File file() {
		return Files.file(ConfigurationFolder.INSTANCE.getFolder(), POOL_CONFIG_FILE);
	}
	
	private static InputStream fileContent() throws IOException {
		return Files.inputStream(file());
	}
	
	public static class Builder {
		public UrlMappings build() {
			return new UrlMappings(mappings);
		}
		
		public Builder read(InputStream content) throws IOException {
			X3PReader r = X3PFactory.newReader(content, filters());
			
			try {
				// Pulls every event from the reader. The work happens in PoolFilter, which adds to
				// this builder as each pool element starts. An X3PException is rethrown as
				// unrecoverable.
				for(;r.next(););
			} catch (X3PException e) {
				throw UnrecoverableException.unrecoverable(e);
			}
			
			return this;
		}
		
		public Builder add(final String pattern,
		                   final String database,
		                   final String schema,
		                   final String serviceName,
		                   final PoolMapType type,
		                   final long updated)
		{
			mappings.add(UrlMapping.urlMapping(pattern, database, schema, serviceName, type, updated));
			
			return this;
		}
		
		private final List<UrlMapping> mappings = new ArrayList<UrlMapping>();
		
		private X3PFilter[] filters() {
			class PoolFilter extends MatchFilter {
				public PoolFilter() {
					super(POOL_PATH);
				}
				
				/**
				 * A pool element without a name attribute throws IllegalStateException with the
				 * text "name attribute missing". When there is no updated attribute, the time
				 * stays -1.
				 */
				protected void startElement(X3PPath path, X3PAttributes atts, Mutator mutator) {
					String name = atts.get(POOL_NAME);
					long time = -1;
					String updated = atts.get(UPDATED);
					
					if (updated != null) {
						time = Timestamps.valueOf(updated);
					}
					
					String workspaceId = atts.get(WORKSPACE_ID);
					
					String uriPattern = atts.get(URI_PATTERN);
					
					String basePath = atts.get(BASE_PATH);
					
					String baseUrl = atts.get(BASE_URL);
					
					String serviceName = atts.get(SERVICE_NAME);
					
					PoolMapType type = PoolMapType.REGEX;
					
					checkValueExists(name, POOL_NAME);
					
					// The type is chosen by precedence. A base-path attribute, even an empty one,
					// gives BASE_PATH. Otherwise a non-empty base-url gives BASE_URL. Otherwise
					// the type is REGEX, which then requires uri-pattern. An element carrying both
					// base-path and base-url is therefore read as BASE_PATH.
					if (null != basePath) {
						type = PoolMapType.BASE_PATH;
					}
					else if (!NullOrEmpty.nullOrEmpty(baseUrl)) {
						type = PoolMapType.BASE_URL;
					}
					
					String pattern = null;

					switch (type) {
					  case REGEX: {
					    checkValueExists(uriPattern, URI_PATTERN);
					    
					    pattern = uriPattern;
					    
					    break;
					  }
					  case BASE_PATH: {
					    checkValueExists(basePath, BASE_PATH);
					    
					    pattern = basePath;

					    break;
					  }
					  case BASE_URL: {
					    checkValueExists(baseUrl, BASE_URL);
					    
					    pattern = baseUrl;
					    
					    break;
					  }
					  
					  default: break;
					}

					add(pattern, name, workspaceId, serviceName, type, time);
				}
				
				/**
				 * Throws only when the attribute is absent; an empty value passes.
				 */
				private void checkValueExists(String value, String name) {
					if (value == null) {
						throw new IllegalStateException(name + " attribute missing");
					}
				}
        
        
				private static final String ATTRIBUTE_MISSING = " attribute missing";
			}
			
			return new X3PFilter[] { new PoolFilter() };
		}
	}
	
	private final List<UrlMapping> mappings;
	
	public static final String POOL_CONFIG_FILE = "url-mapping.xml";
	
	private static final String _NS = "http://xmlns.oracle.com/apex/pool-config";

	private static final QName POOL = new QName(_NS, "pool");
	
	private static final String POOL_CONFIGURATION_NAME = "pool-config";

	private static final QName POOL_CONFIG = new QName(_NS, POOL_CONFIGURATION_NAME);
	
	private static final String POOL_NAME = "name";
	
	/**
	 * Selects pool elements directly inside the root pool-config element.
	 */
	private static final X3PPath POOL_PATH = X3PPath.path(POOL_CONFIG, POOL);
	
	private static final String WORKSPACE_ID = "workspace-id";
  
  private static final String SERVICE_NAME = "service-name";
	
	private static final String UPDATED = "updated";
	
	private static final String URI_PATTERN = "uri-pattern";
	
	private static final String BASE_PATH = "base-path";
        
        private static final String BASE_URL = "base-url";
}
