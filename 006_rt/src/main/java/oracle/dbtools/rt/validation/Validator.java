package oracle.dbtools.rt.validation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.service.model.Service;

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
      for ( Class<?> type = object.getClass(); type != null; type = type.getSuperclass() )
      {
        for ( Field field : type.getDeclaredFields() )
        {
          if ( field.isAnnotationPresent( NotNull.class ) && value( field, object ) == null )
          {
            violations.add( new ConstraintViolation<T>( object, field.getName() ) );
          }
        }
      }
    }
    return violations;
  }

  private static Object value( Field field, Object object )
  {
    try
    {
      field.setAccessible( true );
      return field.get( object );
    }
    catch ( IllegalAccessException e )
    {
      throw new IllegalStateException( e );
    }
  }
}
