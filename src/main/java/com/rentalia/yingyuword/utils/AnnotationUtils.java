/*
 * Looks up an annotation on a class, inherited ones included; null when absent.
 */
package com.rentalia.yingyuword.utils;

import java.lang.annotation.Annotation;

public class AnnotationUtils {

    public static <A extends Annotation> A getAnnotation(Class<?> type, Class<A> annotationType) {
        return type.getAnnotation(annotationType);
    }
}
