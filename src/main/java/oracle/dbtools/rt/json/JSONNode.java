package oracle.dbtools.rt.json;

/**
 * A JSON object or array.
 */
public interface JSONNode
{
}
