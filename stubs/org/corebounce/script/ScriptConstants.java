// Stand-in for the host framework's scripting interface, written from the plug-in's calls: marks an enum whose
// constants scripts may use, under a name with a help text.
package org.corebounce.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ScriptConstants {
	String name() default "";
	String description() default "";
}
