/*
 * Runtime-retained field annotation that describes a reference: its cardinality (one-to-one unless
 * set), attached Property values, and a target type that defaults to Void.class.
 */
package oracle.dbtools.common.service.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Reference {
	
	Cardinality cardinality() default Cardinality.OneToOne;
	
	Property[] properties() default {
	};
	
	Class<?> type() default Void.class;
	
}
