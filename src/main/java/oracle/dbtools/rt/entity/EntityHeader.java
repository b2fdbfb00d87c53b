package oracle.dbtools.rt.entity;

/**
 * A header name with its ordered values; iterating yields the values.
 */
public interface EntityHeader extends Comparable<EntityHeader>, Iterable<String>
{
  /**
   * @return the date represented by this header value
   */
  public long dateValue();

  /**
   * @return the integer represented by this header values
   */
  public int intValue();

  /**
   * True when name equals this header's name ignoring case.
   */
  boolean matches( CharSequence name );
  
  /**
   * @return the name of this header
   */
  public String name();

  /**
   * @return first value associated with this header
   */
  public String value();

  /**
   * @return the values associated with this header
   */
  public Iterable<String> values();
}
