/*
 * Each constant holds the text of an anonymous PL/SQL block with positional ? markers, numbered as
 * the constant's comment lists them. The enum keeps nothing else; text() hands out the exact
 * string, so whoever binds parameters must follow that numbering.
 */
package oracle.dbtools.apex;

/**
 * The PL/SQL blocks that drive the PL/SQL Web Toolkit in the database session.
 */
enum OWAStatement {

    /**
     * 1 IN the CGI variable names, 2 IN their values (index-by tables), 3 IN their count, 4 OUT
     * the session's id. Sets the CGI environment and empties the page buffer.
     */
    INIT("begin\n  owa.init_cgi_env(param_name => ?, param_val => ?, num_params => ?);\n  htp.init;\n  ? := dbms_session.unique_session_id;\nend;"),

    /**
     * 1 OUT the page when short (never), 2 OUT the page, headers, a blank line and body, as a
     * CLOB, 3 OUT "true" for a file download, 4 OUT the kind of the file: B for a BLOB, F for a
     * BFILE.
     */
    GET_PAGE("begin\n  ? := null;\n  ? := htp.get_page;\n  ? := case when wpg_docload.is_file_download then 'true' else 'false' end;\n  wpg_docload.get_download_file(?);\nend;"),

    /**
     * 1 OUT the BLOB that the procedure gave wpg_docload.download_file.
     */
    DOWNLOAD_BLOB("begin\n  wpg_docload.get_download_blob(?);\nend;"),

    /**
     * 1 OUT the BFILE that the procedure gave wpg_docload.download_file.
     */
    DOWNLOAD_BFILE("begin\n  wpg_docload.get_download_bfile(?);\nend;");

    OWAStatement(String text) {
        this.text = text;
    }

    String text() {
        return text;
    }

    private final String text;
}
