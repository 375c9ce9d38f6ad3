// Stand-in for the host server's asynchronous-invocation annotation: only the members this library uses.
package org.talleto.async;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Async {

    /**
     * Run only after the enclosing transaction commits.
     */
    boolean delayUntilAfterCommit() default false;

    /**
     * The work queue the call goes to; an empty name means no work queue.
     */
    WorkQueueConfig workQueue() default @WorkQueueConfig(name = "");
}
