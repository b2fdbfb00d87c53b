/*
 * Sends a fixed HTML 404 page for a Grizzly adapter; subclasses supply the request handling and
 * inherit the page. customizedErrorPage sets the status, length, type and encoding, flushes the
 * headers, and then writes the page bytes. The bytes go straight to the response channel when one
 * exists, or through the response's own write call otherwise.
 */
package oracle.dbtools.standalone;

import com.sun.grizzly.tcp.Request;
import com.sun.grizzly.tcp.Response;
import com.sun.grizzly.tcp.http11.GrizzlyAdapter;
import com.sun.grizzly.util.buf.ByteChunk;

import java.nio.ByteBuffer;

import javax.servlet.http.HttpServletResponse;

/**
 * An {@link GrizzlyAdapter} that provides a customized 404 page.
 */
abstract class StandaloneGrizzlyAdapter extends GrizzlyAdapter {

    /**
     * Uses "." as the public directory.
     */
    StandaloneGrizzlyAdapter() {
        this(".");
    }

    /**
     * commitErrorResponse is an inherited flag, set to true for every instance of this class and
     * its subclasses.
     */
    StandaloneGrizzlyAdapter(String publicDirectory) {
        super(publicDirectory, null);
        commitErrorResponse = true;
    }

    /**
     * The content length is the UTF-8 byte count of CONTENT, not its character count, so it
     * matches the bytes written in either branch. The headers are flushed before the body in both
     * branches.
     */
    @Override
    protected void customizedErrorPage(Request req, Response res)
            throws Exception {

        ByteBuffer content
                = ByteBuffer.wrap(CONTENT.getBytes(SSHA.UTF8));

        res.setMessage("Not Found");
        res.setStatus(HttpServletResponse.SC_NOT_FOUND);
        res.setContentLength(content.limit());
        res.setContentType("text/html");
        res.setCharacterEncoding(SSHA.UTF8.name());
        res.flushHeaders();
        // With a channel the whole buffer is written to it directly, and the request also gets
        // note 14 set to "SkipAfterService".
        if (res.getChannel() != null) {
            res.getChannel().write(content);
            req.setNote(14, "SkipAfterService");
        } else {
            // no channel: write the page through the response buffer
            byte[] b = new byte[content.limit()];
            // The page is copied out of the buffer into a byte array and passed to doWrite as a
            // ByteChunk that spans the whole array.
            content.get(b);
            ByteChunk chunk = new ByteChunk();
            chunk.setBytes(b, 0, b.length);
            res.doWrite(chunk);
        }
    }
    /**
     * Fixed page sent by customizedErrorPage, built once. Its links point to fixed paths and do
     * not follow the configured context path.
     */
    private static final String CONTENT = "<!DOCTYPE html><html><head><title>Page Not Found | Oracle REST Data Services"
            + "</title><style type=\"text/css\" media=\"screen\">html,body,div{font-family:Arial, sans-serif;"
            + "font-size:12px;vertical-align:baseline;margin:0;padding:0;}a{text-decoration:none;color:inherit;}"
            + "div{font:inherit;}h1{color:#FFF;font:bold 30px/30px Arial, sans-serif;text-shadow:0 1px 2px rgba"
            + "(0,0,0,0.25);margin:0;padding:1px;}.banner{background:none repeat scroll 0 0 #000;border-bottom"
            + ":1px solid #8FA4C0;position:relative;z-index:10;display:block;}.banner a{color:#AAA;display:"
            + "inline-block;font:bold 14px/20px Arial, sans-serif;margin:8px 0;}.banner-text{background:none repeat"
            + " scroll 0 0 #000;height:36px;position:relative;width:974px;margin:0 auto;}.logo{color:red;}"
            + ".header-container{background:none repeat scroll 0 0 #6A9CDA;box-shadow:0 -1px 0 rgba(0,0,0,0.15) "
            + "inset;}.header{position:relative;width:974px;margin:0 auto;padding:30px 0 32px;}.content-container"
            + "{background:none repeat scroll 0 0 #FFF;margin-bottom:0;}.content{min-height:500px;width:974px;"
            + "margin:0 auto;padding:0 0 20px;}.footer-container{background:none repeat scroll 0 0 #6A9CDA;"
            + "border-top:1px solid rgba(0,0,0,0.15);min-height:200px;}</style></head><body><div class=\"banner\">"
            + "<div class=\"banner-text\"><a href=\"/apex/\"><span class=\"logo\">ORACLE</span> REST DATA SERVICES</a>"
            + "</div></div><div class=\"header-container\"><div class=\"header\"><h1><span id=\"status-code\">404</span>"
            + " - <span id=\"status-message\">Not Found</span></h1></div></div><div class=\"content-container\">"
            + "<div class=\"content\"><h2>We're sorry, the page you requested was not found.</h2>"
            + "<p>You may wish to try again using one of the links below:</p><ul>"
            + "<li><a href=\"javascript:history.back(-1);\">Back to Previous Page</a></li>"
            + "<li><a href=\"/apex/\">Go to the Oracle Application Express Homepage</a></li></ul></div></div>"
            + "<div class=\"footer-container\"></div></body></html>";
}
