// Stand-in for the platform: names the command that a controller method answers.
package com.evvalio.bpms.server.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Mapping {
    String value();

    /** false: the command answers without a session */
    boolean session() default true;

    String noSessionEvaluate() default "";

    String noSessionReason() default "";
}
