/*
 * Tracks creation time, last modification time and a version counter for a stored template. Every
 * call to modified records the time and raises the version by one, and ordering compares versions
 * alone.
 */
package oracle.dbtools.rt.resource.templates;

import com.sleepycat.persist.model.Persistent;

/**
 * @deprecated Version 1 of resource templates are deprecated. The database entities is no longer required.
 */
@Deprecated
@Persistent
public class ResourceMetaData implements Comparable<ResourceMetaData> {  
  public ResourceMetaData (long created) {
    this.created = created;
    // Counting creation as the first modification starts the version at 1, so new
    // ResourceMetaData(100) gives created 100, modified 100, version 1, and a later modified(250)
    // gives version 2.
    modified (created);
  }

  private ResourceMetaData () {}
  
  public int compareTo (ResourceMetaData o) {
    if (this.version > o.version) return 1;
    if (this.version < o.version) return -1;
    return 0;
  }

  public long created () {
    return created;
  }

  public long modified () {
    return modified;
  }
  
  public void modified (long when) {
    this.modified = when;
    this.version += 1;
  }
  
  @Override
  public String toString () {
    StringBuilder builder = new StringBuilder ();
    builder.append ("ResourceMetaData [created=");
    builder.append (created);
    builder.append (", modified=");
    builder.append (modified);
    builder.append (", version=");
    builder.append (version);
    builder.append ("]");
    return builder.toString ();
  }

  public long version () {
    return version;
  }

  private long created;

  private long modified;
  
  private long version = 0;
}
