package oracle.dbtools.rt.web;

import oracle.dbtools.apex.ErrorResponses;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;

/**
 * Provides an enumeration of HTTP status codes.
 */
public enum HttpStatusCode implements CharSequence
{

    /**
     * The third argument false makes hasBody() false; here that covers the 3xx redirects 301, 302,
     * 303 and 307, plus 204 and 304. Number lookups scan all constants, so their order carries no
     * meaning.
     */
    ACCEPTED(202, "Accepted"),
    BAD_GATEWAY(502, "Bad Gateway"),
    BAD_REQUEST(400, "Bad Request"),
    CONFLICT(409, "Conflict"),
    CREATED(201, "Created"),
    EXPECTATION_FAILED(417, "Expectation Failed"),
    FORBIDDEN(403, "Forbidden"),
    FOUND(302, "Found", false),
    GATEWAY_TIMEOUT(504, "Gateway Timeout"),
    GONE(410, "Gone"),
    HTTP_VERSION_NOT_SUPPORTED(505, "HTTP Version Not Supported"),
    INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
    LENGTH_REQUIRED(411, "Length Required"),
    METHOD_NOT_ACCEPTABLE(406, "Not Acceptable"),
    METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
    MOVED_PERMANENTLY(301, "Moved Permanently", false),
    MULTIPLE_CHOICES(300, "Multiple Choices"),
    NO_CONTENT(204, "No Content", false),
    NON_AUTHORITATIVE(203, "Non-Authoritative Information"),
    NOT_FOUND(404, "Not Found"),
    NOT_IMPLEMENTED(501, "Not Implemented"),
    NOT_MODIFIED(304, "Not Modified", false),
    OK(200, "Ok"),
    PARTIAL_CONTENT(206, "Partial Content"),
    PAYMENT_REQUIRED(402, "Payment Required"),
    PRECONDITION_FAILED(412, "Precondition Failed"),
    PROXY_AUTHENTICATION_REQUIRED(407, "Proxy Authentication Required"),
    REQUEST_ENTITY_TOO_LARGE(413, "Request Entity Too Large"),
    REQUEST_TIMEOUT(408, "Request Timeout"),
    REQUESTED_RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satisfiable"),
    RESET_CONTENT(205, "Reset Content"),
    SEE_OTHER(303, "See Other", false),
    SERVICE_UNAVAILABLE(503, "Service Unavailable"),
    TEMPORARY_REDIRECT(307, "Temporary Redirect", false),
    UNAUTHORIZED(401, "Unauthorized"),
    UNSUPPORTED_MEDIA_TYPE(415, "Unsupported Media Type"),
    URI_TOO_LONG(414, "Request-URI Too Long"),
    USE_PROXY(305, "Use Proxy"),
    ;

    /**
     * {@inheritDoc}
     */
    @Override
    public char charAt(int index)
    {
        // The CharSequence view is the numeric code only, e.g. NOT_FOUND reads as "404"; the
        // reason phrase is held separately in message().
        return statusCodeText.charAt(index);
    }

    /**
     * @return <code>true</code> if the status code is permitted to return a message-body in the entity-body.
     */
    public boolean hasBody() {
        return hasBody;
    }

    /**
     * @return <code>true</code> if the status code denotes an error.
     */
    public boolean isError() {
        return ErrorResponses.isError(statusCode);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int length()
    {
        return statusCodeText.length();
    }

    /**
     * @return The status code.
     */
    public int statusCode()
    {
        return statusCode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CharSequence subSequence(int start, int end)
    {
        return statusCodeText.subSequence(start, end);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return statusCodeText;
    }
    
    String message() {
        return message;
    }

    /**
     * Interprets CharSequence as a status-code-text. This method accepts any text with integral status code as leading
     * characters, so a status code like 401 can be interpreted as a status code of 401 or status code text of
     * "401 Unauthorized".
     * @param text Supposedly either a status-code or a status-code-text.
     * @return OK if text is null, otherwise the HttpStatusCode for the leading status code, or null if no
     *         HttpStatusCode has that value
     */
    public static HttpStatusCode statusCode(CharSequence text)
    {
    	if(text == null)
    		return OK;
    	// Only the text before the first space counts, e.g. " 401 Unauthorized " gives
    	// UNAUTHORIZED and "499" gives null. Empty or non-numeric leading text throws
    	// NumberFormatException.
    	String value = text.toString().trim();
    	int space = value.indexOf(' ');
    	if(space != -1)
    		value = value.substring(0, space);
    	return valueOf(Integer.valueOf(value));
    }
    
    /**
     * Finds the HttpStatusCode with the given status code value.
     * @param statusCode
     * @return The HttpStatusCode with the given status code value or null if none found.
     */
    public static HttpStatusCode valueOf(int statusCode) {
		// Linear scan over all constants; returns null for a code not listed.
		for (HttpStatusCode status : HttpStatusCode.values()) {
			if(status.statusCode() == statusCode)
				return status;
		}
		return null;
	}
    
    static HttpStatusCode statusCode(Entity entity)
    {
    	// A missing header means 200, but a header carrying an unlisted code yields null.
    	EntityHeader status = entity.headers().header("X-APEX-STATUS-CODE"); 
        if (status==null) {
            return HttpStatusCode.OK;
        } else {
            return HttpStatusCode.statusCode(status.value());
        }

    }

    private final boolean hasBody;
    
    private final String message;

    /**
     * HttpStatusCode.
     * @param statusCode
     * @param message
     */
    private HttpStatusCode(int statusCode, String message)
    {
        this(statusCode, message, true);
    }

    /**
     * HttpStatusCode.
     * @param statusCode
     * @param message
     * @param hasBody Whether the status code is permitted to return a message-body in the entity-body.
     */
    private HttpStatusCode(int statusCode, String message, boolean hasBody)
    {
        this.statusCode = statusCode;
        statusCodeText = Integer.toString(statusCode);
        this.message = message;
        this.hasBody = hasBody;
    }

    private final int statusCode;
    private final String statusCodeText;
}
