package com.garmeria.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Enables SQL-level data scope injection for a mapper method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataScope {

    /**
     * Optional table alias used in generated SQL.
     */
    String tableAlias() default "";

    /**
     * Owner column used by self/org-creator filtering.
     */
    String ownerColumn() default "create_by";

    /**
     * Disable interception for this method when needed.
     */
    boolean enabled() default true;
}
