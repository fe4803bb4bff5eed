// Small working replacement for the maker's trace library; a closed span goes to the log, as the trace collector is not rebuilt.
package com.evdaro.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Span {

    private final String id;
    private final String parentId;
    private final String name;
    private final long start = System.currentTimeMillis();
    private volatile long stop;
    final Map<String, String> records = new LinkedHashMap<>();
    final List<String> timeline = new ArrayList<>();

    Span(String id, String parentId, String name) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public long getStart() {
        return start;
    }

    public long getStop() {
        return stop;
    }

    void stop() {
        stop = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "span " + name + " id=" + id + " parent=" + parentId + " start=" + start + " stop=" + stop
                + " records=" + records + " timeline=" + timeline;
    }
}
