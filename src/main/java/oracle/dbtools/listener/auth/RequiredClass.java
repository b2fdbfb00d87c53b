/*
 * Wraps a class name as a Required check. Availability is asked afresh of Reflections on each call
 * and is never cached, and toString shows the name as given.
 */
package oracle.dbtools.listener.auth;

import oracle.dbtools.common.util.Reflections;

/**
 * A class that must be loadable.
 */
class RequiredClass implements Required
{
    RequiredClass(final String name)
    {
        this.name = name;
    }

    String name()
    {
        return name;
    }

    @Override
    public boolean available()
    {
        return Reflections.available(name);
    }

    @Override
    public String toString()
    {
        return "RequiredClass [name=" + name + "]";
    }

    private final String name;
}
