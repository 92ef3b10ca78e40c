// Stand-in for the JSON schema inferrer library (not served): what an object schema says of other properties.
package com.saasquatch.jsonschemainferrer;

import com.fasterxml.jackson.databind.node.ObjectNode;

public interface AdditionalPropertiesPolicy {
    void apply(ObjectNode objectSchema);
}
