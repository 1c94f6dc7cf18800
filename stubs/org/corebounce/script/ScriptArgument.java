// Stand-in for the host framework's scripting interface, written from the plug-in's calls: names and describes a
// script method's parameter, with the default a script may leave out.
package org.corebounce.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ScriptArgument {
	/** A default value: none (the argument is required), null, true or false. */
	enum Value { NONE, NULL, TRUE, FALSE }

	String name() default "";
	String description() default "";
	Value defaultValue() default Value.NONE;
}
