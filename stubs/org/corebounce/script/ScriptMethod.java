// Stand-in for the host framework's scripting interface, written from the plug-in's calls: marks a method that
// scripts may call, with the help text shown to script authors.
package org.corebounce.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScriptMethod {
	String name() default "";
	String description() default "";
	String returnDescription() default "";
	/** Why, and what to use instead, when the method is only kept for old scripts; empty if it is current. */
	String deprecated() default "";
	/** Whether the method may run off the display thread. */
	boolean isThreadSave() default false;
}
