// Stand-in for the JSON schema inferrer library (not served): the policy that adds nothing.
package com.saasquatch.jsonschemainferrer;

public class AdditionalPropertiesPolicies {
    public static AdditionalPropertiesPolicy noOp() {
        return schema -> {
        };
    }
}
