package com.ralnotor.troposphere.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a controller class and names the content types it shows; cacheEnabled keeps its view for
 * going back.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TroposphereController {
    /**
     * Both default to empty, so an annotated class that sets neither names no content type.
     */
    String mimeType() default "";

    String[] mimeTypes() default {};

    boolean cacheEnabled() default false;
}
