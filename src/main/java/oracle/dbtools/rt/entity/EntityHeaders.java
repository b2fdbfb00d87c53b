package oracle.dbtools.rt.entity;

/**
 * The headers of an entity; iterates the header names, each once, in order of first appearance.
 */
public interface EntityHeaders extends Iterable<String>, Comparable<EntityHeaders>
{
  /**
   * The header of that name, whatever its case; null when absent.
   */
  EntityHeader header( CharSequence name );
}
