/*
 * Replacement of the maker's HTTP library (not served): the pool sizes that NetworkManager.init
 * uses.
 */
package org.velreren.baseline.adapter;

public class QYNetworkInitiator {
    public final int netCorePoolSize;
    public final int netMaxPoolSize;

    private QYNetworkInitiator(Builder builder) {
        netCorePoolSize = builder.netCorePoolSize;
        netMaxPoolSize = builder.netMaxPoolSize;
    }

    public static class Builder {
        private int netCorePoolSize = 2;
        private int netMaxPoolSize = 4;

        public Builder netThreadPoolSize(int core, int max) {
            netCorePoolSize = core;
            netMaxPoolSize = Math.max(core, max);
            return this;
        }

        /**
         * This replacement sends no pingbacks of its own, so the sizes are accepted and unused.
         */
        public Builder pingbackThreadPoolSize(int core, int max) {
            return this;
        }

        public QYNetworkInitiator build() {
            return new QYNetworkInitiator(this);
        }
    }
}
