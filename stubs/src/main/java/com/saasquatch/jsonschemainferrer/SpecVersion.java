// Stand-in for the JSON schema inferrer library (not served): the JSON schema versions.
package com.saasquatch.jsonschemainferrer;

public enum SpecVersion {
    /**
     * Only draft 7 is defined in this stub; the library's enum also has other drafts, such as
     * draft 6.
     */
    DRAFT_07("http://json-schema.org/draft-07/schema#");

    private final String metaSchemaUrl;

    SpecVersion(String metaSchemaUrl) {
        this.metaSchemaUrl = metaSchemaUrl;
    }

    public String getMetaSchemaUrl() {
        return metaSchemaUrl;
    }
}
