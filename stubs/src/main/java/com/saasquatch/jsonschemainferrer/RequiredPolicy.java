// Stand-in for the JSON schema inferrer library (not served): which properties an object schema requires.
package com.saasquatch.jsonschemainferrer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

public interface RequiredPolicy {
    void apply(ObjectNode objectSchema, List<JsonNode> samples);
}
