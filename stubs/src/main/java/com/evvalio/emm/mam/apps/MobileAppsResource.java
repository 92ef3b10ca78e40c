// Stand-in for the platform: the mobile app resources (MAM); no app here has a mobile profile.
package com.evvalio.emm.mam.apps;

public class MobileAppsResource {

    public static boolean isSSO(MobileAppProfile profile) {
        return profile != null && profile.isSSO();
    }

    /** an app's mobile entry: its type (h5url, common) and address */
    public static class MobileAppProfile {
        private final String resourceType;
        private final String resourceURI;
        private final boolean sso;

        public MobileAppProfile(String resourceType, String resourceURI, boolean sso) {
            this.resourceType = resourceType;
            this.resourceURI = resourceURI;
            this.sso = sso;
        }

        public String getResourceType() {
            return resourceType;
        }

        public String getResourceURI() {
            return resourceURI;
        }

        public boolean isSSO() {
            return sso;
        }
    }
}
