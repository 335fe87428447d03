// Stand-in for Google Mobile Ads (not served; an ad service): what an ad is asked for with.
package com.google.android.gms.ads;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdRequest {

    private final List<String> keywords;
    private final Location location;

    private AdRequest(Builder builder) {
        keywords = Collections.unmodifiableList(new ArrayList<>(builder.keywords));
        location = builder.location;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public Location getLocation() {
        return location;
    }

    public static class Builder {
        private final List<String> keywords = new ArrayList<>();
        private Location location;

        /**
         * Duplicates are kept here, in order added, while the SDK keeps keywords as a set.
         */
        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
