// Stand-in for the ad service's AdRequest: the app builds one; nothing is sent anywhere.
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";
    public static final int GENDER_MALE = 1;

    public static class Builder {
        public Builder addTestDevice(String device) {
            return this;
        }

        public Builder addKeyword(String keyword) {
            return this;
        }

        public Builder setGender(int gender) {
            return this;
        }

        /**
         * Holds none of the values set, unlike the real request.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
