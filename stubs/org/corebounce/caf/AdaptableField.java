// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the getter (and setter) of a field, or a public field itself; fields are ordered by prefix, then by name. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface AdaptableField {
	String name();

	String prefix() default "";

	Flags.Flag[] flags() default {};

	String tooltip() default "";

	/** The range of a number field. */
	double min() default Double.NEGATIVE_INFINITY;

	double max() default Double.POSITIVE_INFINITY;

	Class<? extends ISelectionHandler> link() default ISelectionHandler.class;

	Class<? extends ISelectionHandler> button() default ISelectionHandler.class;
}
