// Stand-in for the Play services class of this name, written for this project (no Play services on
// this machine). An ad request without options.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() { }

    public static class Builder {
        public Builder() { }
        public AdRequest build() { return new AdRequest(); }
    }
}
