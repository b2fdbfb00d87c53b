/*
 * Singleton that reports product name, abbreviation and version from VersionNumber and writes the
 * Server response header.
 */
package oracle.dbtools.common.app;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.VersionNumber;

public class Version {

    private Version() {
        super();
    }
    
    /**
     * Must be called before isWeblogic, which reads serverInfo.
     */
    public void setup(String serverInfo){
        this.serverInfo = serverInfo;
    }

    public String getProductAbbreviation() {
        return VersionNumber.getString(VersionNumber.ProductAbbreviation);
    }

    public String getProductName() {
        return VersionNumber.getString(VersionNumber.ProductName);
    }

    public String getVersion() {
        return VersionNumber.getString(VersionNumber.VersionNumber);
    }
    
    private String serverInfo;

    public boolean isWeblogic(){
        
        // Case-insensitive substring test, so server info such as Oracle WebLogic Server matches.
        return serverInfo.toUpperCase().contains("WEBLOGIC");
    }

    public String serverHeader() {
        // The header prefix text is joined directly to the version, with no separator added here.
        return VersionNumber.getString(VersionNumber.ServerHeader) + getVersion();
    }

    public static void setServerHeader(HttpServletResponse response) {
        response.setHeader("Server", INSTANCE.serverHeader());
    }

    public static final Version INSTANCE = new Version();
}
