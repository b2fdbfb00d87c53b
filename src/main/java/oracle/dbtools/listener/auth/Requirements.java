/*
 * Holds every condition a candidate class needs, plus the name of that class, and creates the
 * class only when all conditions hold. A Builder collects class and method conditions in call
 * order. Each method condition attaches to the class condition added just before it. build hands
 * the collected list to a new Requirements.
 */
package oracle.dbtools.listener.auth;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.util.Collections;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Reflections;

class Requirements implements Required
{
    @Override
    public String toString()
    {
        return Iterables.join(requirements,", ");
    }

    @Override
    public boolean available()
    {
        // Checks run in the order added and stop at the first that fails; an empty list counts as
        // available.
        for( Required required : requirements )
        {
            if( !required.available() )
            {
                return false;
            }
        }

        return true;
    }

    static Builder forClass(final String name)
    {
        return new Builder(name);
    }

    static class Builder
    {
        private Builder(final String name)
        {
            this.name = name;
        }

        Builder clazz(final String name)
        {
            requirements.add(new RequiredClass(name));
            return this;
        }

        /**
         * Adds a method requirement on the most recently added class.
         */
        Builder method(final String name, final String... parameterTypeNames)
        {
            RequiredClass clazz = null;

            // Walking backwards finds the latest class: for example, in WLS_REQUIREMENTS login
            // binds to Authentication, since WLSGroup and WLSUser are added only after it.
            for( Iterator<Required> iter = Collections.reverseIterator(requirements); iter.hasNext(); )
            {
                Required required = iter.next();

                if( required instanceof RequiredClass )
                {
                    clazz = (RequiredClass)required;
                    break;
                }
            }

            if( clazz == null )
            {
                // Calling method before any clazz is a usage error.
                throw new IllegalStateException();
            }

            requirements.add(new RequiredMethod(clazz, name, parameterTypeNames));
            return this;
        }

        Requirements build()
        {
            return new Requirements(name, requirements);
        }

        private final List<Required> requirements = new ArrayList<>();

        private final String name;
    }

    private Requirements(final String targetClass, final Iterable<Required> requirements)
    {
        this.targetClass    = targetClass;
        this.requirements   = requirements;
    }

    public Object instantiate()
    {
        // Re-checking here keeps instantiate from loading a class whose dependencies are absent.
        if( available() )
        {
            return Reflections.newInstance(Reflections.clazz(targetClass));
        }

        throw new IllegalStateException();
    }

    private final String            targetClass;
    private final Iterable<Required> requirements;
}
