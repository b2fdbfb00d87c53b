/*
 * A mutable record of one request, filled in by setters as the request goes on and read back by
 * Statistics through the package-private isError and dbTime. toString gives a one-line summary led
 * by the context's procedure name.
 */
package oracle.dbtools.apex.statistics;

import java.util.Date;

import oracle.dbtools.apex.ModApexContext;

/**
 * What is known of one gateway request.
 */
public class Request {

    public Request(ModApexContext ctx) {
        this.ctx = ctx;
    }

    public void setMonitorInfo(String info) {
        this.monitorInfo = info;
    }

    public void setError(boolean error, String message, Date when) {
        this.error = error;
        this.errorMessage = message;
    }

    public void setDBTime(long millis) {
        this.dbTime = millis;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    boolean isError() {
        return error;
    }

    long dbTime() {
        return dbTime;
    }

    @Override
    public String toString() {
        // The procedure name is fetched at call time; p with error x, a file and 12 ms gives p
        // error: x file db: 12 ms, with monitor info appended after a space when set.
        return ctx.getProcedureName() + (error ? " error: " + errorMessage : "") + (file ? " file" : "") + " db: " + dbTime + " ms" + (monitorInfo == null ? "" : " " + monitorInfo);
    }

    private final ModApexContext ctx;
    private String monitorInfo;
    private boolean error;
    private String errorMessage;
    private long dbTime;
    private boolean file;
}
