package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A boolean field read from the controller's config entry at path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigBoolean {
    String path();

    /**
     * Used only when isOptional is true; a required boolean ignores it.
     */
    boolean defaultValue() default false;

    boolean isOptional() default false;
}
