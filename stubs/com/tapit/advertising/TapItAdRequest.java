// Stand-in for TapIt's ad SDK, which no registry here serves; nothing leaves the machine.
package com.tapit.advertising;

public class TapItAdRequest {
    final String zoneId;

    TapItAdRequest(String zone) {
        zoneId = zone;
    }

    public static class Builder {
        private String zoneId;

        Builder(String zone) {
            zoneId = zone;
        }

        public TapItAdRequest getTapItAdRequest() {
            return new TapItAdRequest(zoneId);
        }
    }
}
