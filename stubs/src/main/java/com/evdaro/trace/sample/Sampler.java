// Small working replacement for the maker's trace library; a closed span goes to the log, as the trace collector is not rebuilt.
package com.evdaro.trace.sample;

public interface Sampler {

    /**
     * Sample types as bits of a trace's flags.
     */
    enum Type {
        /** always kept */
        must(1);

        private final int flag;

        Type(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }

        public boolean match(int flags) {
            return (flags & flag) == flag;
        }
    }
}
