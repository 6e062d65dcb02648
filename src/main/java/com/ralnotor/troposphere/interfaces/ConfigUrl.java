package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A String field holding the URL at path, resolved like Config.getURL.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigUrl {
    String path();

    /**
     * When optional and absent, the field keeps its initial value.
     */
    boolean isOptional() default false;
}
