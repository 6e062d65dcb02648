package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A list field with one classType instance per element of the config array at path, each made
 * through its (JSONObject) constructor.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigArray {
    String path();

    Class<?> classType();

    /**
     * When optional and absent, the field keeps its initial value.
     */
    boolean isOptional() default false;
}
