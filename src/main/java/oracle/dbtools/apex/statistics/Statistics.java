/*
 * One shared instance whose four atomic counters are updated by concurrent requests without locks.
 * addRequest counts a start; finishRequest counts a finish, adds the request's database time, and
 * counts a failure when the request is flagged as an error.
 */
package oracle.dbtools.apex.statistics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the gateway's requests: started, finished, failed, and their time in the database.
 */
public class Statistics {

    public static Statistics getInstance() {
        return INSTANCE;
    }

    public void addRequest(Request request) {
        started.incrementAndGet();
    }

    public void finishRequest(Request request) {
        finished.incrementAndGet();
        // Read once, at finish, so setDBTime must come before finishRequest for the time to count.
        dbTime.addAndGet(request.dbTime());
        if (request.isError()) {
            errors.incrementAndGet();
        }
    }

    @Override
    public String toString() {
        // The counters are read one after another, so under load the four numbers may not come
        // from the same instant.
        return "requests: " + started + ", finished: " + finished + ", errors: " + errors + ", db time: " + dbTime + " ms";
    }

    private final AtomicLong started = new AtomicLong();
    private final AtomicLong finished = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    private final AtomicLong dbTime = new AtomicLong();

    private static final Statistics INSTANCE = new Statistics();
}
