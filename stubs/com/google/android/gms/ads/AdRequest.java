// Stand-in for the ad SDK's AdRequest (stubs/): an empty request, no network.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
