/*
 * Stand-in for Google Play services' CurrentLocationRequest: the priority, how old a cached fix may
 * be, and how long to wait for a fresh one.
 */
package com.google.android.gms.location;

public final class CurrentLocationRequest {

    final int priority;
    final long maxUpdateAgeMillis;
    final long durationMillis;

    private CurrentLocationRequest(Builder b) {
        priority = b.priority;
        maxUpdateAgeMillis = b.maxUpdateAgeMillis;
        durationMillis = b.durationMillis;
    }

    public static final class Builder {
        private int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        private long maxUpdateAgeMillis;
        private long durationMillis = Long.MAX_VALUE;

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setMaxUpdateAgeMillis(long millis) {
            maxUpdateAgeMillis = millis;
            return this;
        }

        public Builder setDurationMillis(long millis) {
            durationMillis = millis;
            return this;
        }

        public CurrentLocationRequest build() {
            return new CurrentLocationRequest(this);
        }
    }
}
