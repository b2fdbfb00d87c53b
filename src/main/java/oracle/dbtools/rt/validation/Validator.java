/*
 * Finds fields marked NotNull that hold null by reading them reflectively. validate returns the
 * violations, and check turns them into a single bad-request exception.
 */
package oracle.dbtools.rt.validation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.WebException;

/**
 * Checks the constraints declared on the fields of objects (NotNull).
 */
@Service
public class Validator
{
  @SafeVarargs
  public final <T> Iterable<ConstraintViolation<T>> validate( T... objects )
  {
    List<ConstraintViolation<T>> violations = new ArrayList<ConstraintViolation<T>>();
    for ( T object : objects )
    {
      // Walks up the superclasses, so fields declared in base classes are checked as well.
      for ( Class<?> type = object.getClass(); type != null; type = type.getSuperclass() )
      {
        for ( Field field : type.getDeclaredFields() )
        {
          // The field value is read through Reflections, so private fields can be checked too.
          if ( field.isAnnotationPresent( NotNull.class ) && Reflections.fieldValue( object, field ) == null )
          {
            violations.add( new ConstraintViolation<T>( object, field.getName() ) );
          }
        }
      }
    }
    return violations;
  }

  /**
   * A bad request that names each field of the objects whose value breaks a constraint; none when
   * they keep them all.
   */
  @SafeVarargs
  public final <T> void check( T... objects )
  {
    List<Reason> reasons = new ArrayList<Reason>();
    for ( ConstraintViolation<T> violation : validate( objects ) )
    {
      // Each reason is keyed by the field name and carries the violation as its translatable
      // message.
      reasons.add( Reason.reason( violation.getPropertyPath().toString(), violation ) );
    }
    if ( !reasons.isEmpty() )
    {
      // One 400 reports every violation found across all the objects.
      throw WebException.badRequest( reasons );
    }
  }
}
