/*
 * Implements the static command, which writes a WAR file describing a web application for static
 * resources held at a given location. execute normalises the context-path option, renders three
 * WEB-INF descriptor templates read from the classpath with the location and context path as
 * parameters, and zips them under the same entry paths. The zip is drained into a file named after
 * the context path, and a completion message is then printed.
 */
package oracle.dbtools.rt.config.setup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.cmds.Command;
import oracle.dbtools.common.cmds.CommandContext;
import oracle.dbtools.common.cmds.CommandProvider;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.common.util.ZipBuilder;

@Service
public class StaticResources implements CommandProvider
{ 

	  @Override
		public Command command() {
			return COMMAND;
		}

	  @Override
		public void execute(CommandContext context, AssociativeArray<String, Object> values) throws Exception 
		{
			// An absent or empty option falls back to /i before normalising.
			String contextPath = (String) values.get( "context-path") ; 
			if( NullOrEmpty.nullOrEmpty(contextPath) ) 
			{
				contextPath = DEFAULT_CONTEXT_PATH;
			} 
			contextPath = normalizeContextPath( contextPath );
			String location = (String) values.get( "location" );
			
			// These two names are the parameters the templates are rendered with.
			Map<String, String> params = new HashMap<String, String>();
			params.put( "location", location);
			params.put( "context-path", contextPath );

			ZipBuilder zip = ZipBuilder.builder();
			for ( String path : RESOURCE_PATHS ) 
			{
				String encoded = parse( path, params );
				zip.addEntry( path, StreamCopy.toInputStream( encoded ) );
			} 
			InputStream zipped = null;
			OutputStream out = null;
			
			try 
			{
				zipped = zip.build();
				// The file name comes from the normalised path, so /apex gives apex.war.
				File war = Files.file( warName( contextPath ) );
				out = Files.outputStream( war ); 
				StreamCopy.drain( zipped, out );
				// STATIC_COMPLETE receives the canonical WAR path, the context path and the
				// location as arguments 0, 1 and 2.
				System.out.print( SetupMessages.format( SetupMessages.STATIC_COMPLETE, war.getCanonicalPath(), contextPath, location) );
			} 
			finally 
			{
				// Both streams are closed even when building, writing or printing fails.
				Closeables.close( zipped, out );
			}
		}

	  /**
	   * Drops the leading slash that normalizeContextPath adds to non-empty paths, then
	   * URL-encodes the rest. An empty path, which normalising makes from input such as /, falls
	   * back to /i here and yields i.war, while the templates were rendered with the empty path.
	   */
	  private String warName( String contextPath )
	  {
		  if( contextPath.isEmpty() )
		  {
			  contextPath = DEFAULT_CONTEXT_PATH;
		  }
		  contextPath = contextPath.substring( 1 );
		  return URLEncoding.encode( contextPath ) + ".war";
	  }

	  /**
	   * Strips every trailing slash, then ensures one leading slash: apex/ becomes /apex, /apex//
	   * becomes /apex, and / or // becomes the empty string, returned without a slash.
	   */
	  private String normalizeContextPath( String basePath )
	  {
		  while( basePath.endsWith( "/" ) )
		  {
			  basePath = basePath.substring( 0, basePath.length() - 1 );
		  }
		  if( basePath.isEmpty() )
		  {
			  return basePath;
		  }
		  if( !basePath.startsWith( "/" ) )
		  {
			  basePath = "/" + basePath;
		  }
		  return basePath;
	  }

	  private String parse( String path, Map<String, String> params ) throws IOException
	  {
		  InputStream in = null;
		  
		  try 
		  {
			  in = StaticResources.class.getResourceAsStream( path );
			  String template = StreamCopy.string( in );
			  Template t = new Template( template );
			  return t.encode( params );
		  } 
		  finally 
		  {
			  Closeables.close( in );
		  }
	  }
				
	  /**
	   * Each path is both the classpath template name and the entry name inside the WAR.
	   */
	  private static final String[] RESOURCE_PATHS = new String[] 
			  	{ "WEB-INF/web.xml",
	  				"WEB-INF/weblogic.xml",
	  				"WEB-INF/sun-web.xml"
	  			};
	  private static final String DEFAULT_CONTEXT_PATH = "/i";
	  /**
	   * Declares the static command with the optional context-path, short form cp, and the
	   * location argument; execute reads their values by these names.
	   */
	  private static final Command COMMAND = Command.builder( "static", 
			  													new TranslatableMessage( 
			  															SetupMessages.class, 
			  															SetupMessages.STATIC_DESCRIPTION, 
			  															"Generate a Web Application Archive (WAR) to serve Oracle Application Express static resources" 
			  																										  	  ), 
			  												  false )
	    .option( "context-path", "cp", String.class, new TranslatableMessage( SetupMessages.class, SetupMessages.STATIC_CONTEXT_PATH, "The context path at which the WAR will be deployed, defaults to: " + DEFAULT_CONTEXT_PATH ) ) 
	    .argument( "location", String.class, new TranslatableMessage( SetupMessages.class, SetupMessages.STATIC_LOCATION, "The location where the Oracle Application Express static resources are stored" ) )
	    .build();
}
