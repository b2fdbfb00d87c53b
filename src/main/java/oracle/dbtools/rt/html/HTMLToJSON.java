/*
 * Turns an HTML body into JSON by extracting its microdata. apply wraps the body in a
 * MicrodataStream, a ChunkedInputStream whose chunker pulls parse events from an X3P reader into
 * the HtmlToMicrodata handler. The handler keeps a stack of MicrodataContext entries that mirrors
 * the open elements and feeds items and properties into a MicrodataBuilder. After the end of the
 * document has been seen, it renders the collected microdata to JSON bytes a single time. Parsing
 * is lazy and advances only as the consumer reads the stream, and the request's document base is
 * used to resolve relative URIs.
 */
package oracle.dbtools.rt.html;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.namespace.QName;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.ChunkedInputStream;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StringBuilders;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.x3p.X3PAttributes;
import oracle.dbtools.common.x3p.X3PFactory;
import oracle.dbtools.common.x3p.X3PHandlerAdaptor;
import oracle.dbtools.common.x3p.X3PReader;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.json.JSONBuilder;
import oracle.dbtools.rt.microdata.MicrodataBuilder;
import oracle.dbtools.rt.microdata.MicrodataToJson;
import oracle.dbtools.rt.transcode.Transcoder;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

@Service
public class HTMLToJSON implements Transcoder
{

  @Override
  public Entity apply(Entity entity)
  {
    try
    {
      // The document base may be null, in which case the builder is created with a null base URI.
      String documentBase = Requests.documentBase(entity);

      return Entities.entity(new MicrodataStream(entity.body(), documentBase), Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.JSON));
    }
    catch (IOException e)
    {
      throw WebException.internalError(e);
    }

  }

  @Override
  public boolean canTransform(ContentType from, ContentType... to)
  {
    // Accepts only APEX HTML as input, and only when a requested target matches one of the JSON
    // types.
    return from.matches(ContentTypes.APEX_HTML) && ContentType.matches(ContentTypes.JSON_TYPES, to);
  }

  private static final String CONTENT = "content";

  private static final String DATA = "data";
  private static final String DATETIME = "datetime";

  private static final List<String> HREF_TAGS = Arrays.asList("a", "area", "link");
  private static final String HREF = "href";

  private static final String ITEM_ID = "itemid";

  private static final String ITEM_PROP = "itemprop";

  private static final String ITEM_SCOPE = "itemscope";

  private static final String ITEM_TYPE = "itemtype";
  private static final String META_TAG = "meta";
  private static final String OBJECT_TAG = "object";

  private static final String SRC = "src";

  private static final List<String> SRC_TAGS = Arrays.asList("audio", "embed", "iframe", "img", "source", "video");
  
  /**
   * A zero-length array, which the chunker reads as "no output yet".
   */
  public static final byte[] NOT_FINISHED = new byte[] { };

  private static final String TIME_TAG = "time";
  private static class HtmlToMicrodata extends X3PHandlerAdaptor
  {

    public HtmlToMicrodata(String documentBase)
    {

      URI base = null;

      if (documentBase != null)
      {
        base = URIs.create(documentBase);
      }

      microdata = MicrodataBuilder.microdata(base);

    }

    /**
     * Yields the JSON only on the first call after endDocument. Before that, and on every later
     * call, it returns NOT_FINISHED, so the JSON reaches the stream exactly once.
     */
    public byte[] bytes()
    {
      if (read && !finished)
      {
        MicrodataToJson json = new MicrodataToJson();

        finished = true;
        return Text.getBytes(JSONBuilder.render(json.apply(microdata)));
      }
      else
        return NOT_FINISHED;
    }

    public void characters(char[] ch, int start, int length)
    {
      // The search walks the whole stack, so text inside child elements also joins the nearest
      // inner-text property above them.
      MicrodataContext element = findEnclosingItemProp();
 
      if (element != null)
      {
        element.value.append(ch, start, length);
      }
    }

    public void endDocument()
    {
      read = true;
    }

    @Override
    public void endElement(QName name)
    {
      // Each call pops the entry that the matching startElement pushed, which keeps the stack
      // aligned with the open elements. An inner-text property is emitted only now, with all of
      // its collected text, while a PROPERTY was already emitted at start.
      MicrodataContext element = context.pop();

      switch (element.kind)
      {
      case ITEM:
      case NESTED_ITEM:

        microdata.exit();
        break;

      case INNER_TEXT_PROPERTY:

        property(element);
        break;

      default:
        break;
      }

    }

    private void property(MicrodataContext element)
    {
      String value = element.value.toString();
      switch (element.microdataKind)
      {

      case URI:

        microdata.uri(value, element.propertyNames);
        break;
      case TEXT:

        microdata.text(value, element.propertyNames);
        break;

      case TIMESTAMP:

        microdata.timestamp(value, element.propertyNames);
        break;

      default:
        break;
      }

    }

    public void reset()
    {
      StringBuilders.reset(bytes);
    }

    @Override
    public void startElement(QName name, X3PAttributes atts)
    {

      // Only the presence of itemscope matters, not its value.
      boolean itemscope = atts.get(ITEM_SCOPE) != null;
      String itemprop = atts.get(ITEM_PROP);
      String type = atts.get(ITEM_TYPE);
      String id = atts.get(ITEM_ID);
      String value = null;

      Kind kind = Kind.NOT_ITEM;
      MicrodataBuilder.Kind microdataKind = null;

      String[] names = names(itemprop);
      
      // For example, <span itemprop="name"> has no attribute value, so it becomes
      // INNER_TEXT_PROPERTY and collects text until its end tag. <a itemprop="url" href="x">
      // becomes a PROPERTY of URI kind and is emitted at once.
      if (itemscope && itemprop == null)
      {
        kind = Kind.ITEM;
      }
      else if (itemscope && itemprop != null)
      {
        kind = Kind.NESTED_ITEM;
      }
      else if (!itemscope && itemprop != null)
      {
        value = value(name.getLocalPart(), atts);
        microdataKind = microdataKind(name.getLocalPart());

        if (value == null)
        {
          kind = Kind.INNER_TEXT_PROPERTY;
        }
        else
        {
          kind = Kind.PROPERTY;
        }

      }

      // An entry is pushed for every element, including NOT_ITEM, so that the pops in endElement
      // stay matched.
      MicrodataContext element = new MicrodataContext(kind, microdataKind, value, names);

      context.push(element);

      switch (kind)
      {
      case ITEM:
      case NESTED_ITEM:

        microdata.enter(type, id, names);
        break;

      case PROPERTY:

        property(element);
        break;

      default:
        break;

      }

    }

    private MicrodataContext findEnclosingItemProp()
    {
      for (int i = context.size() - 1; i >= 0; i--)
      {
        MicrodataContext element = context.get(i);

        if (element.kind == Kind.INNER_TEXT_PROPERTY && element.propertyNames.length != 0)
        {
          return element;
        }
      }
      return null;

    }

    private String hyperlink(String attributeName, X3PAttributes atts)
    {
      // A missing attribute yields an empty string, so the element still counts as a value-bearing
      // property rather than inner text.
      String value = atts.get(attributeName);

      if (value == null)
      {
        value = "";
      }

      return value;
    }

    private String value(String tag, X3PAttributes atts)
    {
      // A null result means the value comes from the element's text. A time element without
      // datetime therefore falls back to inner text, while its kind stays TIMESTAMP, and a meta
      // without content gives an empty string.
      String value = null;

      tag = tag.toLowerCase();

      if (SRC_TAGS.contains(tag))
      {
        value = hyperlink(SRC, atts);
      }
      else if (HREF_TAGS.contains(tag))
      {
        value = hyperlink(HREF, atts);
      }
      else if (META_TAG.equals(tag))
      {
        value = atts.get(CONTENT);

        if (value == null)
        {
          value = "";
        }

      }
      else if (OBJECT_TAG.equals(tag))
      {
        value = hyperlink(DATA, atts);
      }
      else if (TIME_TAG.equals(tag))
      {
        value = atts.get(DATETIME);
      }
      return value;
    }

    private MicrodataBuilder.Kind microdataKind(String tag)
    {
      MicrodataBuilder.Kind kind;

      tag = tag.toLowerCase();
      // Tags are lowercased so that the case of tag names does not matter. Everything not listed
      // below, meta included, is TEXT.
      kind = MicrodataBuilder.Kind.TEXT;

      if (SRC_TAGS.contains(tag))
      {
        kind = MicrodataBuilder.Kind.URI;
      }
      else if (HREF_TAGS.contains(tag))
      {
        kind = MicrodataBuilder.Kind.URI;
      }
      else if (OBJECT_TAG.equals(tag))
      {
        kind = MicrodataBuilder.Kind.URI;
      }
      else if (TIME_TAG.equals(tag))
      {
        kind = MicrodataBuilder.Kind.TIMESTAMP;
      }
      return kind;
    }

    private final StringBuilder bytes = new StringBuilder();

    private final MicrodataBuilder microdata;

    private final Stack<MicrodataContext> context = new Stack<MicrodataContext>();

    private boolean read = false;
    private boolean finished = false;
  }

  private static class MicrodataChunker extends AbstractIterator<byte[]> implements ChunkedInputStream.Chunker
  {

    public MicrodataChunker(InputStream html, String documentBase)
    {

      try
      {
        reader = X3PFactory.newReader(html);
        writer = new HtmlToMicrodata(documentBase);

        reader.setHandler(writer);

      }
      catch (IOException e)
      {
        throw WebException.internalError(e);
      }
    }

    public void close() throws IOException
    {
      Closeables.close(reader);
    }

    @Override
    protected byte[] advance()
    {

      try
      {
        // Pulls reader events until the handler produces a non-empty chunk or the reader reports
        // no more input. It returns null if the input ends before any bytes appear.
        boolean empty = true;
        boolean more = true;
        byte[] chunk = null;

        while (empty && more)
        {
          more = reader.next();

          byte[] written = writer.bytes();

          empty = written.length == 0;

          if (!empty)
          {
            chunk = written;
            // The handler is reset right after its output is taken as a chunk.
            writer.reset();
          }
        }
        return chunk;
      }
      catch (IOException e)
      {
        throw WebException.internalError(e);
      }
    }

    private final X3PReader reader;

    private final HtmlToMicrodata writer;
  }

  private static class MicrodataContext
  {

    private MicrodataContext(Kind kind, MicrodataBuilder.Kind microdataKind, String value, String[] names)
    {
      this.kind = kind;
      this.microdataKind = microdataKind;

      if (value != null)
      {
        this.value.append(value);
      }

      // The names are null for elements that have no itemprop.
      if (names == null)
      {
        propertyNames = null;
      }
      else
      {
        // A LinkedHashSet drops duplicates and keeps the order of first occurrence, so "name name
        // title" becomes [name, title].
        Set<String> unique = new LinkedHashSet<String>();
        for (String propertyName : names)
        {
          unique.add(propertyName);
        }

        propertyNames = unique.toArray(new String[unique.size()]);
      }

    }

    final MicrodataBuilder.Kind microdataKind;
    final Kind kind;
    final String[] propertyNames;

    final StringBuilder value = new StringBuilder();
  }

  private static class MicrodataStream extends ChunkedInputStream
  {

    private MicrodataStream(InputStream html, String documentBase)
    {
      // The chunker, and with it the reader over the HTML, is created when the stream is
      // constructed.
      super(new MicrodataChunker(html, documentBase));
    }
  }

  private static enum Kind
  {
    INNER_TEXT_PROPERTY, ITEM, NESTED_ITEM, NOT_ITEM, PROPERTY;
  }

  private static String[] names(String itemprop)
  {
    if (itemprop == null)
    {
      return null;
    }

    // Trims the value and splits it on runs of whitespace, so " a  b " gives [a, b]; a null
    // itemprop gives null.
    return itemprop.trim().split("\\s+");
  }
}
