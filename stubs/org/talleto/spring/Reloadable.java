// Stand-in for the host server's annotation that registers a reloadable bean and its ordering.
package org.talleto.spring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talleto.config.CentralConfigKey;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Reloadable {

    /** The interface the bean is registered and initialized under. */
    Class<?> beanClass();

    /** Beans that must be initialized before this one. */
    Class<?>[] initAfter() default {};

    /** Configuration sections whose changes trigger a reload. */
    CentralConfigKey[] listenOn() default {};
}
