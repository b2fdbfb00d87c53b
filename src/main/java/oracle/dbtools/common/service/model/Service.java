/*
 * Runtime-retained type annotation that carries service settings: an immediate flag, Property
 * values, the provided classes and an integer priority, defaulting to false, empty, empty and
 * zero.
 */
package oracle.dbtools.common.service.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {

	boolean immediate() default false;
	
	Property[] properties() default {};
	
	Class<?>[] provides() default {};
	
	int priority() default 0;
	
}
