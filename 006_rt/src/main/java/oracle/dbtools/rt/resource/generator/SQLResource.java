package oracle.dbtools.rt.resource.generator;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;

/**
 * The SQL of a resource request as a statement: each :name bind of its text outside quotes is a
 * parameter.
 */
public final class SQLResource
{
  public static SQLResource query( ResourceRequest request )
  {
    StatementBuilder statement = StatementBuilder.query().append( request.content() );
    for ( String name : binds( request.content() ) )
    {
      statement.parameter( name );
    }
    return new SQLResource( statement.build(), request.inboundValues() );
  }

  public Statement statement()
  {
    return statement;
  }

  public Map<String, ?> inboundValues()
  {
    return inboundValues;
  }

  private static Set<String> binds( String sql )
  {
    Set<String> names = new LinkedHashSet<String>();
    Matcher m = BIND.matcher( sql );
    while ( m.find() )
    {
      if ( m.group( 1 ) != null )
      {
        names.add( m.group( 1 ).toLowerCase() );
      }
    }
    return names;
  }

  private SQLResource( Statement statement, Map<String, ?> inboundValues )
  {
    this.statement = statement;
    this.inboundValues = inboundValues;
  }

  private final Statement statement;
  private final Map<String, ?> inboundValues;
  private static final Pattern BIND = Pattern.compile( "'(?:[^']|'')*'|(?<!:):([A-Za-z][A-Za-z0-9_$#]*)" );
}
