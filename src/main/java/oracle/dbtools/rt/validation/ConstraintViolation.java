/*
 * Records an object and the name of one of its fields whose value broke a constraint. As a
 * translatable message it reports that value as missing.
 */
package oracle.dbtools.rt.validation;

import java.util.Collections;
import java.util.Locale;

import oracle.dbtools.common.Translatable;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.rt.ResourceTemplateMessages;

/**
 * A field of an object whose value breaks a constraint.
 */
public final class ConstraintViolation<T> implements Translatable
{
  /**
   * Package-private, so only classes in this package, such as Validator, create violations.
   */
  ConstraintViolation( T object, String propertyPath )
  {
    this.object = object;
    this.propertyPath = propertyPath;
  }

  public T getRootBean()
  {
    return object;
  }

  public Object getPropertyPath()
  {
    return propertyPath;
  }

  @Override
  public String toString( Iterable<Locale> preference )
  {
    // The text always says the value is missing, with the field name as its argument.
    return new TranslatableMessage( ResourceTemplateMessages.class, "Validator.0", "The value of {0} is missing", propertyPath ).toString( preference );
  }

  @Override
  public String toString()
  {
    // An empty preference list means no locale is preferred.
    return toString( Collections.<Locale> emptyList() );
  }

  private final T object;
  private final String propertyPath;
}
