// Stand-in for the platform: describes the parameters of an ASLP's call method.
package com.evvalio.apps.resource.interop.aslp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Meta {
    String[] parameter() default {};
}
