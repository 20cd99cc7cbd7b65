/*
 * Runtime-retained type annotation giving an API interface its default server root, read by
 * ApiClient.getService, which never reads name.
 */
package com.rentalia.yingyuword.net;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target(value = {ElementType.TYPE})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface BaseUrl {

    String url() default "";

    String name() default "";
}
