// Stand-in for the platform: describes a service task's method and its parameters to the process designer.
package com.evvalio.bpms.bpmn.engine.servicetask;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface MappingField {
    String title();

    String desc() default "";

    boolean notNull() default false;
}
