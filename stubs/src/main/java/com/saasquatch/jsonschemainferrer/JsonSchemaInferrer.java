// Stand-in for the JSON schema inferrer library (not served): infers a JSON schema from sample documents.
// Each value gets its type (object, array, string, integer, number, boolean, null); an object its
// properties in the order first seen, an array the schema of all its items; values of several types
// under one key give anyOf (integer with number gives number).
package com.saasquatch.jsonschemainferrer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonSchemaInferrer {
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private final SpecVersion specVersion;
    private final AdditionalPropertiesPolicy additionalPropertiesPolicy;
    private final RequiredPolicy requiredPolicy;

    private JsonSchemaInferrer(Builder b) {
        this.specVersion = b.specVersion;
        this.additionalPropertiesPolicy = b.additionalPropertiesPolicy;
        this.requiredPolicy = b.requiredPolicy;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public ObjectNode inferForSamples(Collection<? extends JsonNode> samples) {
        ObjectNode schema = NODES.objectNode();
        schema.put("$schema", specVersion.getMetaSchemaUrl());
        schema.setAll(infer(new ArrayList<>(samples)));
        return schema;
    }

    private ObjectNode infer(List<JsonNode> samples) {
        Map<String, List<JsonNode>> byType = new LinkedHashMap<>();
        for (JsonNode s : samples) {
            byType.computeIfAbsent(typeOf(s), k -> new ArrayList<>()).add(s);
        }
        if (byType.containsKey("integer") && byType.containsKey("number")) {
            byType.get("number").addAll(byType.remove("integer"));
        }
        List<ObjectNode> schemas = new ArrayList<>();
        for (Map.Entry<String, List<JsonNode>> e : byType.entrySet()) {
            ObjectNode s = NODES.objectNode();
            s.put("type", e.getKey());
            if ("object".equals(e.getKey())) {
                Map<String, List<JsonNode>> props = new LinkedHashMap<>();
                for (JsonNode o : e.getValue()) {
                    for (Iterator<Map.Entry<String, JsonNode>> it = o.fields(); it.hasNext(); ) {
                        Map.Entry<String, JsonNode> f = it.next();
                        props.computeIfAbsent(f.getKey(), k -> new ArrayList<>()).add(f.getValue());
                    }
                }
                ObjectNode properties = s.putObject("properties");
                props.forEach((k, v) -> properties.set(k, infer(v)));
                additionalPropertiesPolicy.apply(s);
                requiredPolicy.apply(s, e.getValue());
            } else if ("array".equals(e.getKey())) {
                List<JsonNode> items = new ArrayList<>();
                e.getValue().forEach(a -> a.forEach(items::add));
                if (!items.isEmpty()) {
                    s.set("items", infer(items));
                }
            }
            schemas.add(s);
        }
        if (schemas.size() == 1) {
            return schemas.get(0);
        }
        ObjectNode anyOf = NODES.objectNode();
        ArrayNode l = anyOf.putArray("anyOf");
        schemas.forEach(l::add);
        return anyOf;
    }

    private static String typeOf(JsonNode n) {
        if (n.isObject()) {
            return "object";
        }
        if (n.isArray()) {
            return "array";
        }
        if (n.isIntegralNumber()) {
            return "integer";
        }
        if (n.isNumber()) {
            return "number";
        }
        if (n.isBoolean()) {
            return "boolean";
        }
        return n.isNull() || n.isMissingNode() ? "null" : "string";
    }

    public static class Builder {
        private SpecVersion specVersion = SpecVersion.DRAFT_07;
        private AdditionalPropertiesPolicy additionalPropertiesPolicy = AdditionalPropertiesPolicies.noOp();
        private RequiredPolicy requiredPolicy = RequiredPolicies.noOp();

        public Builder setSpecVersion(SpecVersion specVersion) {
            this.specVersion = specVersion;
            return this;
        }

        public Builder setAdditionalPropertiesPolicy(AdditionalPropertiesPolicy policy) {
            this.additionalPropertiesPolicy = policy;
            return this;
        }

        public Builder setRequiredPolicy(RequiredPolicy policy) {
            this.requiredPolicy = policy;
            return this;
        }

        public JsonSchemaInferrer build() {
            return new JsonSchemaInferrer(this);
        }
    }
}
