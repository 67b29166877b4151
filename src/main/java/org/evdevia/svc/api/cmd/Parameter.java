package org.evdevia.svc.api.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a command option, given before the positional arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface Parameter {

    /**
     * The default of {@link #presentValue()}: the option takes the next word as its value.
     */
    String UNSPECIFIED = "\u0000";

    /**
     * The option's names, for example {"-l", "--length"}.
     */
    String[] names();

    /**
     * The value when the option is not given.
     */
    String absentValue();

    /**
     * The value when the option is given, which makes it a flag without a value of its own.
     */
    String presentValue() default UNSPECIFIED;
}
