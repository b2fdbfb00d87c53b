/*
 * Unchecked exception that keeps its message as a Translatable, giving plain text through
 * getMessage and the localizable form through getTranslatableMessage.
 */
package oracle.dbtools.common;

public class UnrecoverableException extends RuntimeException implements TranslatableException {
    public static UnrecoverableException unrecoverable(Translatable message) {
        return new UnrecoverableException(message);
    }
    
    public static UnrecoverableException unrecoverable(Throwable cause) {
        // Copies the cause's message text and attaches the cause, after which calling cause()
        // again makes initCause throw IllegalStateException.
        return new UnrecoverableException(new TranslatableMessage(cause.getMessage())).cause(cause);
    }
    
    public UnrecoverableException cause(Throwable cause) {
        super.initCause(cause);
        return this;
    }
    
    @Override
    public Translatable getTranslatableMessage() {
        return message;
    }
    
    private UnrecoverableException(Translatable message) {
        super(message.toString());
        this.message = message;
    }
    
    /**
     * Transient, so after deserialization this is null while getMessage keeps the text.
     */
    private transient Translatable message;
    
    private static final long serialVersionUID = -1283786549487052278L;
}
