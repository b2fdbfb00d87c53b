/*
 * Service that is active only while no configuration other than "defaults" exists. During that
 * time it sends a temporary redirect to the not-yet-configured page for every request outside a
 * small set of always-reachable paths. activate checks isConfigured and throws
 * NotAvailableException once setup has happened. canDispatch never returns a match, so dispatch is
 * never expected to produce a resource.
 */
package oracle.dbtools.rt.config;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.service.NotAvailableException;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.oauth.TokenHandler;
import oracle.dbtools.rt.statistics.ErrorsService;
import oracle.dbtools.rt.statistics.StatisticsService;
import oracle.dbtools.rt.uri.PathMatcher;
import oracle.dbtools.rt.uri.PathMatchers;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service
public class FirstTimeConfiguration implements ResourceDispatcher {

	/**
	 * For example, {defaults} gives false, {defaults, apex} gives true, and an empty set gives
	 * false.
	 */
	static boolean isConfigured() {
		boolean configured = false;
		Iterator<String> confs = ConfigurationsProvider.INSTANCE.iterator();
		while ( confs.hasNext() ) {
			String name = confs.next();
			if ( !name.equals("defaults") ) {
				configured = true;
				break;
			}
		}
		
		return configured;
	}
	
	protected void activate(ServiceProperties properties) {
		if ( isConfigured() ) {
			throw new NotAvailableException( FirstTimeConfiguration.class );
		}
	}
	
	@Override
	public Score canDispatch(RequestEntity request) {
		String path = request.path();
		if ( ALWAYS_AVAILABLE.matches(path) ) {
			// NO_MATCH lets other dispatchers handle the setup page, the configuration upload,
			// token, statistics and error paths.
			return NO_MATCH;
		}
		
		// The redirect is thrown rather than returned, ending dispatch for every other path.
		throw RedirectException.temporaryRedirect( 
				NotYetConfigured.CONFIGURE_PATH
		);
	}
	
	@Override
	public HttpResource dispatch(Score score, RequestEntity request) throws IOException {
		return null;
	}
	
	/**
	 * These paths must stay reachable during setup; leaving out the configuration path would block
	 * the upload that completes setup.
	 */
	private static final PathMatcher ALWAYS_AVAILABLE = PathMatchers.compose( 
			NotYetConfigured.META_DATA.uriTemplate(), 
			ConfigurationsService.META_DATA.uriTemplate(),
			TokenHandler.META_DATA.uriTemplate(),
			StatisticsService.META_DATA.uriTemplate(),
			ErrorsService.META_DATA.uriTemplate()
	);
}
