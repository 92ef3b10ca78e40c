// Stand-in for the JSON schema inferrer library (not served): the policy that requires nothing.
package com.saasquatch.jsonschemainferrer;

public class RequiredPolicies {
    public static RequiredPolicy noOp() {
        return (schema, samples) -> {
        };
    }
}
