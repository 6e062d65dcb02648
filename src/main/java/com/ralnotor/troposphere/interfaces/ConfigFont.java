package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A Font field made with new Font(json, false) from the config object at path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigFont {
    String path();

    /**
     * When optional and absent, the field keeps its initial value.
     */
    boolean isOptional() default false;
}
