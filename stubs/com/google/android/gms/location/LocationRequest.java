// Stand-in for the Play services class of this name, written for this project (no Play services on
// this machine). Update interval and maximum number of updates.
package com.google.android.gms.location;

public final class LocationRequest {
    private final long intervalMillis;
    private final int maxUpdates;

    private LocationRequest(long intervalMillis, int maxUpdates) {
        this.intervalMillis = intervalMillis;
        this.maxUpdates = maxUpdates;
    }

    public long getIntervalMillis() { return intervalMillis; }
    public int getMaxUpdates() { return maxUpdates; }

    public static final class Builder {
        private long intervalMillis;
        private int maxUpdates = Integer.MAX_VALUE;

        public Builder(long intervalMillis) { this.intervalMillis = intervalMillis; }

        public Builder setIntervalMillis(long millis) { intervalMillis = millis; return this; }
        public Builder setMaxUpdates(int max) { maxUpdates = max; return this; }
        public LocationRequest build() { return new LocationRequest(intervalMillis, maxUpdates); }
    }
}
