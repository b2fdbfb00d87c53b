/*
 * Builds a query or a PL/SQL call statement from a request's source text, declaring one parameter
 * for each distinct bind name. A parameter takes its type and access from the handler's declared
 * parameter when one matches. It also passes inbound and outbound values through to the request,
 * so a runner needs only this object.
 */
package oracle.dbtools.rt.resource.generator;

import java.util.LinkedHashSet;
import java.util.Map;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.SqlBinds;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.resource.templates.v2.ResourceParameter;

/**
 * The SQL of a resource request as a statement: each :name bind of its text (SqlBinds) is a
 * parameter, of the type and access of the handler's parameter of that name.
 */
public final class SQLResource
{
  public static SQLResource query( ResourceRequest request )
  {
    return new SQLResource( StatementBuilder.query(), request );
  }

  /**
   * A PL/SQL block.
   */
  public static SQLResource call( ResourceRequest request )
  {
    return new SQLResource( StatementBuilder.call(), request );
  }

  /**
   * Declares one more parameter of the statement.
   */
  public void parameter( String name, Class<?> type, ParameterAccess access )
  {
    statement.parameter( name, type, access );
  }

  public Statement statement()
  {
    return statement.build();
  }

  public Map<String, Object> inboundValues()
  {
    return request.inboundValues();
  }

  public Pair<EntityHeaders, Map<String, Object>> outboundValues( Map<String, Object> values )
  {
    return request.outboundValues( values );
  }

  private SQLResource( StatementBuilder statement, ResourceRequest request )
  {
    // The source is appended before any bind is declared.
    this.statement = statement.append( request.content() );
    this.request = request;
    // The LinkedHashSet keeps first-seen order while dropping repeats, so text using :id twice
    // declares id once.
    for ( String name : new LinkedHashSet<String>( SqlBinds.names( request.content() ) ) )
    {
      ResourceParameter declared = null;
      for ( ResourceParameter parameter : request.explicitParameters() )
      {
        // Names match case-insensitively, and when several declared parameters match, the last one
        // wins because the loop does not stop.
        if ( name.equalsIgnoreCase( parameter.bindName() ) )
        {
          declared = parameter;
        }
      }
      if ( declared == null )
      {
        // A bind with no declared parameter is added by name only, leaving its type and access to
        // the builder.
        statement.parameter( name );
      }
      else
      {
        statement.parameter( name, declared.primitiveType(), declared.access() );
      }
    }
  }

  private final StatementBuilder statement;
  private final ResourceRequest request;
}
