// Stand-in for the host server's work queue annotation: only the members this library uses.
package org.talleto.async;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface WorkQueueConfig {

    String name();

    boolean blockUntilFinished() default false;
}
