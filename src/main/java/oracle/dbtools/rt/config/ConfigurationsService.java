/*
 * Secure HTTP resource at _/conf that exports and imports the whole configuration set as a zip.
 * GET writes each configuration as an XML properties entry, plus the URL-mapping pool file when
 * one exists. PUT parses the uploaded zip with ZipConfigurations, whose hook stores and registers
 * a URL-mapping entry while the zip is being read. The parsed configurations then go to
 * ConfigurationsProvider.update. Entry names from GET use the same layout that ZipConfigurations
 * accepts, so an exported zip can be uploaded again.
 */
package oracle.dbtools.rt.config;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.Configuration;
import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.config.db.DatabasePoolConfig;
import oracle.dbtools.common.config.db.UrlMappings;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.ZipBuilder;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.HttpResources;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.WebException;

@Service( provides = ResourceDispatcher.class )
public class ConfigurationsService extends RequestHandler {

	public ConfigurationsService() {
		super(META_DATA);
	}

	@Override
	protected Entity get(RequestEntity request) throws IOException {
		InputStream urlMappings = null;
		try {
			// content() may yield null, which compressedConfigurations checks before adding the
			// pool file.
			urlMappings = UrlMappings.urlMappings().content();
			InputStream zipStream = compressedConfigurations(ConfigurationsProvider.INSTANCE, urlMappings);
			
			return entity( zipStream, headers(HttpHeader.CONTENT_TYPE, ContentTypes.ZIP, "Content-Disposition", "attachment; filename=confs.zip") );
		} finally {
			// Runs after build has returned, so the mapping stream is closed only once the zip has
			// been built from it.
			Closeables.close(urlMappings);
		}
	}
	
	@Override
	protected Entity put(RequestEntity request) throws IOException {
		// The body contains one entry per configuration file grouped in a zip file.
		Requests.acceptable(request, ContentTypes.ZIP);			
		
		InputStream body = null;
		ZipConfigurations zip = null;
		try {
			body = request.body();
			// The hook runs from inside the ZipConfigurations constructor, so URL mappings are
			// stored and registered before update is called, even if update then rejects the
			// configurations.
			zip = new ZipConfigurations(body) {
				@Override
				protected boolean handleNonConfigurationFile(String name, InputStream content) throws IOException {
					if ( isUrlMapping(name) ) {
						urlMapping(content);
						return true;
					}
					
					return false;
				}
			};
			try {
				ConfigurationsProvider.INSTANCE.update(zip);
			} catch ( IllegalArgumentException e ) {
				// update signals bad content with IllegalArgumentException; it becomes a 400 whose
				// reason carries the exception message under the "defaults" key.
				throw WebException.badRequest( Reason.reason("defaults", new TranslatableMessage(e.getMessage())) );
			}
			
			return HttpResources.NO_CONTENT;
		} finally {
			// Closes the zip reader before the request body it wraps.
			Closeables.close(zip, body);
		}
	}

	private InputStream asXmlPropertyFile(Configuration conf) throws IOException {
		// Flattens the configuration with unmerge into Properties, then serialises them through
		// ConfigFiles.
		return ConfigFiles.toInputStream( AssociativeArrays.asProperties(AssociativeArrays.unmerge(conf)));
	}
	
	private InputStream compressedConfigurations(Configurations confs, InputStream urlMappings) throws IOException {
		ZipBuilder zip = ZipBuilder.builder();
		for ( String name : confs ) {
			Configuration conf = confs.get(name);
			// For example, "defaults" becomes "defaults.xml" and "apex" becomes "conf/apex.xml".
			String entryName = entryName(name);
			zip.addEntry( entryName, asXmlPropertyFile(conf));
		}
		
		if ( urlMappings != null ) {
			zip.addEntry( UrlMappings.POOL_CONFIG_FILE, urlMappings );
		}
		
		return zip.build();
	}

	private String entryName(String name) {
		StringBuilder b = new StringBuilder();
		// Only the defaults configuration sits at the zip root; every other configuration goes
		// under conf/, matching what ZipConfigurations parses.
		if ( !"defaults".equals( name ) ) {
			b.append("conf/");
		}
		b.append(name);
		b.append( DEFAULTS_EXT );
		return b.toString();
	}
	
	private void urlMapping(InputStream content) throws IOException {
		// Parses, persists, then registers the mappings with the pool configuration, in that
		// order.
		UrlMappings mappings = UrlMappings.builder().read(content).build();
		UrlMappings.store(mappings);
		
		DatabasePoolConfig poolConfig = DatabasePoolConfig.getInstance();
		mappings.register(poolConfig);
	}
	
	private boolean isUrlMapping(String name) {
		return UrlMappings.POOL_CONFIG_FILE.equals(name);
	}
	
	private static final String DEFAULTS_EXT = ".xml";
	
	/**
	 * Only GET and PUT are declared, under the secured _/conf path.
	 */
	public static final RequestHandlerMetaData META_DATA = secureService( 
			"_/conf", 
			HttpMethod.GET, 
			HttpMethod.PUT 
	);
}
