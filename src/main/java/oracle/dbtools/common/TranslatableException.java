package oracle.dbtools.common;

/**
 * An exception that can supply its message as a <code>Translatable</code>.
 */
public interface TranslatableException {

    /**
     * @return The <code>Translatable</code> that best describes the error
     */
    Translatable getTranslatableMessage();
}
