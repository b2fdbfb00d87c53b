/*
 * An empty @Target allows it only as a member of other annotations, and runtime retention keeps it
 * readable by reflection.
 */
package oracle.dbtools.common.service.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A name and value given to a service; used only inside Service and Reference.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Property {

	String name();

	String value();
}
