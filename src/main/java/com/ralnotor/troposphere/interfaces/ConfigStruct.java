package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field filled with a new instance (no-argument constructor) of its type, made from the
 * config entry at path ("" is the controller's entry itself) when that path is present.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigStruct {
    /**
     * Paths of the nested fields are not relative to this path.
     */
    String path();

    boolean isOptional() default false;
}
