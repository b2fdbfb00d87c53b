/*
 * Serializes query rows as a JSON response entity. toRepresentation ensures the row iterator is
 * closed, and render chooses between a single object and an items list. object maps each column of
 * a row to a property, and JSONBuilder renders the result with the formatting parameters taken
 * from the request.
 */
package oracle.dbtools.rt.json.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.query.Paginated;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.json.JSONBuilder;
import oracle.dbtools.rt.json.JSONOptions;
import oracle.dbtools.rt.json.JSONValue;
import oracle.dbtools.rt.web.AcceptFormatting;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * Rows as JSON: one row as an object, or rows as the "items" array of an object, with the links
 * "prev" and "next" (the page parameter) when the rows are a page. Each column is a property named
 * after it.
 */
public class JSONRepresentation
{
  public JSONRepresentation( boolean single )
  {
    this.single = single;
  }

  /**
   * @param pageOffset the page of the rows, -1 when they are not paged.
   * @param rows closed when written.
   */
  public Entity toRepresentation( RequestEntity request, long pageOffset, Iterator<ResultRow> rows ) throws IOException
  {
    try
    {
      return render( request, pageOffset, rows );
    }
    finally
    {
      // Runs whether render returns or throws, so the rows are closed in every case.
      Closeables.close( rows );
    }
  }

  private Entity render( RequestEntity request, long pageOffset, Iterator<ResultRow> rows ) throws IOException
  {
    JSONOptions options = JSONOptions.configure( AcceptFormatting.contentFormatting( request ).parameters() );
    JSONBuilder json;
    if ( single )
    {
      // With no row, a single representation is the empty object {}, not null.
      json = rows.hasNext() ? object( options, rows.next() ) : JSONBuilder.o( options );
    }
    else
    {
      List<JSONValue<?>> items = new ArrayList<JSONValue<?>>();
      while ( rows.hasNext() )
      {
        items.add( JSONBuilder.v( object( options, rows.next() ) ) );
      }
      json = JSONBuilder.o( options ).p( "items", JSONBuilder.a( options, items ) );
      // Only a Paginated iterator knows its page size; otherwise the size is 0 and no links are
      // written.
      long pageSize = rows instanceof Paginated ? ( (Paginated) rows ).pageSize() : 0;
      if ( pageOffset >= 0 && pageSize > 0 )
      {
        // links to the pages around this one; a full page may have a next one
        if ( pageOffset > 0 )
        {
          json.p( "prev", request.base() + request.path() + "?page=" + ( pageOffset - 1 ) );
        }
        // For example, pageOffset 2, pageSize 25 and 25 items give prev ?page=1 and next ?page=3;
        // 24 items give only prev, and pageOffset 0 never gives prev.
        if ( items.size() == pageSize )
        {
          json.p( "next", request.base() + request.path() + "?page=" + ( pageOffset + 1 ) );
        }
      }
    }
    return Entities.entity( StreamCopy.toInputStream( JSONBuilder.render( json.build() ) ),
        Entities.headers( HttpHeader.CONTENT_TYPE, ContentTypes.JSON ) );
  }

  private static JSONBuilder object( JSONOptions options, ResultRow row )
  {
    JSONBuilder object = JSONBuilder.o( options );
    // Columns are numbered from 1; a repeated column name keeps its first position and its last
    // value, because p() replaces in place.
    for ( int i = 1; i <= row.size(); i++ )
    {
      object.p( row.name( i ), row.get( i ) );
    }
    return object;
  }

  private final boolean single;
}
