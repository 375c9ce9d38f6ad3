// Stand-in for the host server's job description annotation: only the members this library uses.
package org.talleto.schedule;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JobCommand {

    JobName jobName();

    String description() default "";

    /**
     * At most one run at a time on a node.
     */
    boolean singleton() default false;

    /**
     * At most one run at a time across the cluster.
     */
    boolean clusterSingleton() default false;

    TaskUser schedulerUser() default TaskUser.SYSTEM;

    TaskUser manualUser() default TaskUser.SYSTEM;

    boolean allowedAffinity() default true;
}
