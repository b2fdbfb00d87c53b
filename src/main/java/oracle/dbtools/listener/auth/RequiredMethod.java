/*
 * Represents the condition that a method with the given name and parameter type names exists on a
 * required class. It is checked by class name through the reflection helper each time available is
 * called.
 */
package oracle.dbtools.listener.auth;

import java.util.Arrays;

import oracle.dbtools.common.util.Reflections;

class RequiredMethod implements Required
{
    RequiredMethod(final RequiredClass clazz, final String name, final String... parameterTypeNames)
    {
        this.clazz = clazz;
        this.name  = name;
        this.parameterTypeNames = parameterTypeNames;
    }

    @Override
    public boolean available()
    {
        return Reflections.available(clazz.name(), name, parameterTypeNames);
    }

    @Override
    public String toString()
    {
        // For example, login with two String parameters prints RequiredMethod [name=login,
        // parameterTypeNames=[java.lang.String, java.lang.String]].
        StringBuilder builder = new StringBuilder();
        builder.append("RequiredMethod [name=");
        builder.append(name);
        builder.append(", parameterTypeNames=");
        builder.append(Arrays.toString(parameterTypeNames));
        builder.append("]");
        return builder.toString();
    }

    private final RequiredClass clazz;
    private final String        name;
    private final String[]      parameterTypeNames;
}
