package oracle.dbtools.standalone;

import java.nio.charset.Charset;

import oracle.dbtools.common.util.Text;

/**
 * The character set of the standalone server's credentials and pages. The salted hashes of the
 * credentials file are those of the runtime's FileUser.
 */
abstract class SSHA {

    static final Charset UTF8 = Text.defaultCharset();

    private SSHA() {
    }
}
