/*
 * Models an HTTP authentication challenge: a scheme plus named parameters with Translatable
 * values, rendered for a locale preference as the scheme, a space, and name=value pairs joined by
 * comma and space. Challenges are built through Builder, which drops null names or values and
 * skips an empty realm or error code; noChallenge supplies a shared instance with null scheme and
 * no parameters that renders as empty text.
 */
package oracle.dbtools.common.authentication;

import java.util.Iterator;
import java.util.Locale;

import oracle.dbtools.common.Translatable;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;

public class AuthenticationChallenge implements Translatable {
    public static class Builder {
        public AuthenticationChallenge build() {
            return new AuthenticationChallenge(scheme, parameters.build());
        }
        
        /**
         * Plain text values are wrapped as non-translated Translatables so both overloads share
         * one parameter store.
         */
        public Builder parameter(CharSequence name, CharSequence value) {
            return parameter(name, Translatables.notTranslatable(value));
        }
        
        public Builder parameter(CharSequence name, Translatable value) {
            if ((null != name) && (null != value)) {
                parameters.add(name.toString(), value);
            }
            return this;
        }
        
        /**
         * The description is only added alongside a non-empty code; with a null or empty code
         * neither parameter is set.
         */
        public Builder error(CharSequence errorCode, Translatable errorDescription) {
            if (!NullOrEmpty.nullOrEmpty(errorCode)) {
                parameter(ERROR, errorCode);
                if (null != errorDescription) {
                    parameter(ERROR_DESCRIPTION, errorDescription);
                }
            }
            return this;
        }
        
        public Builder realm(CharSequence realm) {
            if (!NullOrEmpty.nullOrEmpty(realm)) {
                return parameter(REALM, realm);
            }
            return this;
        }
        
        public String toString() {
            return build().toString();
        }
        
        /**
         * Calls toString on the scheme, so a null scheme throws NullPointerException here.
         */
        private Builder(CharSequence scheme) {
            super();
            this.scheme = scheme.toString();
        }
        
        private final AssociativeArrays.Builder<String, Translatable> parameters = AssociativeArrays.builder();
        private final String scheme;
    }
    
    /**
     * Compares parameters through AssociativeArrays.equals and the scheme by value; the null
     * checks let the null-scheme NO_CHALLENGE equal only another null-scheme challenge with equal
     * parameters.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        AuthenticationChallenge other = (AuthenticationChallenge) obj;
        if (null == parameters) {
            if (null != other.parameters) {
                return false;
            }
        } else if (!AssociativeArrays.equals(parameters, other.parameters)) {
            return false;
        }
        
        if (null == scheme) {
            if (null != other.scheme) {
                return false;
            }
        } else if (!scheme.equals(other.scheme)) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + ((null == parameters) ? 0 : parameters.hashCode());
        result = (prime * result) + ((null == scheme) ? 0 : scheme.hashCode());
        return result;
    }
    
    @Override
    public String toString() {
        return toString(Iterables.empty());
    }
    
    @Override
    public String toString(Iterable<Locale> localePreference) {        
       StringBuilder b = new StringBuilder();
       if (!NullOrEmpty.nullOrEmpty(scheme)) {
           b.append(scheme);
           b.append(' ');
           
           final Iterator<String> params = parameters.iterator();
           while (params.hasNext()) {
               final String name = params.next();
               final Translatable value = parameters.get(name);
               
               b.append(name);
               b.append("=");
               b.append(Text.quote(value.toString(localePreference)));
               
               if (params.hasNext()) {
                   b.append(", ");
               }
           }
       }
        return b.toString();
    }
    
    /**
     * Package-level read access; the returned array is this challenge's own instance.
     */
    AssociativeArray<String, Translatable> parameters() {
        return parameters;
    }
    
    String scheme() {
        return scheme;
    }
    
    private AuthenticationChallenge(String scheme, AssociativeArray<String, Translatable> parameters) {
        super();
        this.scheme = scheme;
        this.parameters = parameters;
    }
    
    private final AssociativeArray<String, Translatable> parameters;
    private final String scheme; 
    
    public static Builder builder(CharSequence scheme) {
        return new Builder(scheme);
    }
    
    public static AuthenticationChallenge noChallenge() {
        return NO_CHALLENGE;
    }
    
    /**
     * Shared empty challenge; its null scheme makes toString return an empty string.
     */
    private static final AuthenticationChallenge NO_CHALLENGE = new AuthenticationChallenge(null, AssociativeArrays.<String, Translatable>empty());
    
    /**
     * Parameter names set by the realm and error builder methods.
     */
    public final static String REALM = "realm";
    
    public final static String ERROR = "error";
    
    public final static String ERROR_DESCRIPTION = "error_description";
}
