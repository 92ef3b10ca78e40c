/*
 * Infers one JSON Schema from one or more JSON sample strings. Each sample is parsed by a shared
 * Jackson ObjectMapper, and a draft-07 inferrer merges all samples into a single schema. The
 * $schema keyword is dropped and the result is returned as indented JSON. gen and genOrder differ
 * only in how failures surface, and main prints a sample row set and its schema.
 */
package com.evvalio.apps.cc.rds.schema;

import com.evvalio.messaging.RuntimeMessagingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.saasquatch.jsonschemainferrer.AdditionalPropertiesPolicies;
import com.saasquatch.jsonschemainferrer.JsonSchemaInferrer;
import com.saasquatch.jsonschemainferrer.RequiredPolicies;
import com.saasquatch.jsonschemainferrer.SpecVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SchemaInferrer {
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * The no-op policies keep required and additionalProperties out of the output, leaving only
     * types and properties.
     */
    private static final JsonSchemaInferrer inferrer = JsonSchemaInferrer.newBuilder()
            .setSpecVersion(SpecVersion.DRAFT_07)
            .setAdditionalPropertiesPolicy(AdditionalPropertiesPolicies.noOp())
            .setRequiredPolicy(RequiredPolicies.noOp())
            .build();

    private static String json1 = "{\"a\":0}";

    public static String gen(String... json) {
        try {
            // readTree's checked exception cannot leave a stream lambda, so it is wrapped here,
            // and the outer catch wraps it again: a bad sample surfaces as a
            // RuntimeMessagingException around another.
            ObjectNode inferForSamples = inferrer.inferForSamples(Stream.of(json).map(x -> {
                try {
                    return mapper.readTree(x);
                } catch (Exception e) {
                    throw new RuntimeMessagingException(e);
                }
            }).collect(Collectors.toList()));
            // Drops the draft URI keyword so the output starts with the schema's own keywords.
            inferForSamples.remove("$schema");
            return inferForSamples.toPrettyString();
        } catch (Exception e) {
            throw new RuntimeMessagingException(e);
        }
    }

    /**
     * Gives the same result as gen, but parse and inference exceptions escape unwrapped.
     */
    public static String genOrder(String ...json) throws Exception {
        List<String> collect = Stream.of(json).collect(Collectors.toList());
        ArrayList<JsonNode> jsonNodes = new ArrayList<>();
        for (String param : collect) {
            jsonNodes.add(mapper.readTree(param));
        }

        ObjectNode resultNode = inferrer.inferForSamples(jsonNodes);
        resultNode.remove("$schema");
        return resultNode.toPrettyString();
    }

    public static void main(String[] args) throws Exception {
        String result = "{\n" +
                "    \"rows\":[\n" +
                "        {\n" +
                "            \"ROLE_ID\":1,\n" +
                "            \"NAME\":\"abc\",\n" +
                "            \"TITLE\":\"abc\",\n" +
                "            \"DESCRIPTION\":\"abc\",\n" +
                "            \"CTIME\":\"2021-08-04 18:15:00\",\n" +
                "            \"ORDERS\":1\n" +
                "        }\n" +
                "    ]\n" +
                "}";
        System.out.println("执行前的JSON 顺序  ====="+result);
       String s= SchemaInferrer.genOrder(result);
        System.out.println("执行后的 JSON schema in fer rer 顺序=== "+s);

    }

}
