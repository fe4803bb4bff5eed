// Small working replacement for the maker's trace library; a closed span goes to the log, as the trace collector is not rebuilt.
package com.evdaro.trace;

public class Trace {

    private final String id;
    private final int flags;

    public Trace(String id, int flags) {
        this.id = id;
        this.flags = flags;
    }

    public String getId() {
        return id;
    }

    public int getFlags() {
        return flags;
    }
}
