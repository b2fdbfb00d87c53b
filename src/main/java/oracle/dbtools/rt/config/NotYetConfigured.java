/*
 * Public HTML page served at "not-yet-configured", rendered from a template. The template is
 * filled with the variables decoded from the request path plus the request base, the product
 * version and the absolute path of the configuration folder. Like FirstTimeConfiguration, it
 * refuses to activate once a configuration other than "defaults" exists.
 */
package oracle.dbtools.rt.config;

import java.util.Map;

import oracle.dbtools.common.app.Version;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.service.NotAvailableException;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.TemplateRequestHandler;
import oracle.dbtools.rt.web.TemplateResourceGenerator;

@Service
public class NotYetConfigured extends TemplateRequestHandler implements ResourceDispatcher {

	public NotYetConfigured() {
		super(META_DATA, TEMPLATE);
	}

	@Override
	protected void activate() {
		// Uses the same check as FirstTimeConfiguration, so the page and the redirect to it are
		// available together.
		if ( FirstTimeConfiguration.isConfigured() ) {
			throw new NotAvailableException( FirstTimeConfiguration.class );
		}
	}
	
	@Override
	protected Map<String, String> values(RequestEntity request) {
		Map<String, String> properties = 
				META_DATA.uriTemplate().decode(request.path());
		
		// These keys are added after decoding and replace any decoded variable with the same name.
		properties.put( "base", request.base() );
		properties.put( "version", Version.INSTANCE.getVersion() );
		properties.put( "configFolder", ConfigurationFolder.INSTANCE.getFolder().getAbsolutePath() );
		
		return properties;
	}
	
	/**
	 * Also the redirect target that FirstTimeConfiguration throws for unconfigured requests.
	 */
	static final String CONFIGURE_PATH = "not-yet-configured";
	static final RequestHandlerMetaData META_DATA = publicResource( 
			CONFIGURE_PATH 
	);

	private static final TemplateResourceGenerator TEMPLATE = TemplateResourceGenerator.templateFromUrl( ContentTypes.HTML, "not-yet-configured.html" );
}
