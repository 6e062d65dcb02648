package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A String field read from the controller's config entry at path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigString {
    String path();

    boolean isOptional() default false;

    /**
     * Applies only when optional and absent; an empty default sets nothing.
     */
    String defaultValue() default "";
}
