/*
 * Results are immutable and are built only through the static factories. Each factory fixes a
 * combination of challenge, principals and flag that status() maps to one state. notAuthorized and
 * invalid leave principals null, unknown uses an empty sequence, valid stores the caller's
 * principals unchanged, and publicResource returns a shared instance holding only ANONYMOUS.
 * isPublic and isValid are thin tests over status(), and iteration falls back to an empty sequence
 * whenever principals is null.
 */
package oracle.dbtools.common.authentication;

import java.security.Principal;
import java.util.Iterator;

import oracle.dbtools.common.util.AnonymousPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * Outcome of an authentication attempt: the principals found, or a challenge to send back.
 * status() derives the state from these fields.
 */
public class AuthenticationResult implements Iterable<Principal> {
    
    public boolean isPublic() {
        // status() is recomputed on every call, because nothing is cached.
        final AuthenticationStatus status = status();
        return (AuthenticationStatus.PUBLIC == status);
    }
    
    public boolean isValid() {
        final AuthenticationStatus status = status();
        return (AuthenticationStatus.VALID == status);
    }

    @Override
    public Iterator<Principal> iterator() {
        // An invalid or not authorized result has no principals.
        return principals == null ? Iterables.<Principal>empty().iterator() : principals.iterator();
    }
    
    /**
     * Order matters. notAuthorized overrides everything, then null principals mean INVALID, empty
     * means UNKNOWN, and ANONYMOUS as the first principal means PUBLIC.
     */
    public AuthenticationStatus status() {
        if (notAuthorized) {
            return AuthenticationStatus.NOT_AUTHORIZED;
        }
        
        if (null == principals) {
            return AuthenticationStatus.INVALID;
        }
        
        // This is reached only with non-null principals, so it acts as an emptiness test. For
        // example, unknown() stops here.
        if (NullOrEmpty.nullOrEmpty(principals)) {
            return AuthenticationStatus.UNKNOWN;
        }
        
        // Identity check: only the shared ANONYMOUS instance counts, not an equal copy.
        if (AnonymousPrincipal.ANONYMOUS == Iterables.first(principals)) {
            return AuthenticationStatus.PUBLIC;
        }
        // Any non-empty sequence whose first entry is not the shared ANONYMOUS is VALID, even when
        // ANONYMOUS appears later in it.
        return AuthenticationStatus.VALID;
    }
    
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("AuthenticationResult [principals=");
        builder.append(principals);
        builder.append(", challenge=");
        builder.append(challenge);
        builder.append("]");
        return builder.toString();
    }
    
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
        
        AuthenticationResult other = (AuthenticationResult) obj;
        // notAuthorized is compared here but left out of hashCode. Equal results still hash alike,
        // so the contract holds.
        if (notAuthorized != other.notAuthorized) {
            return false;
        }
        if (null == challenge) {
            if (null != other.challenge) {
                return false;
            }
        } else if (!challenge.equals(other.challenge)) {
            return false;
        }
        
        if (null == principals) {
            if (null != other.principals) {
                return false;
            }
        } else if (!Iterables.equals(principals, other.principals)) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + ((null == challenge) ? 0 : challenge.hashCode());
        result = (prime * result) + ((null == principals) ? 0 : principals.hashCode());
        return result;
    }
    
    public AuthenticationChallenge challenge() {
        return challenge;
    }
    
    private AuthenticationResult(AuthenticationChallenge challenge, Iterable<Principal> principals, boolean notAuthorized) {
        super();
        this.challenge = challenge;
        this.principals = principals;
        this.notAuthorized = notAuthorized;
    }
    
    public static AuthenticationResult notAuthorized(AuthenticationChallenge challenge) {
        // notAuthorized and invalid both store null principals and the caller's challenge. Only
        // the flag separates NOT_AUTHORIZED from INVALID.
        return new AuthenticationResult(challenge, null, true);
    }
    
    public static AuthenticationResult invalid(AuthenticationChallenge challenge) {
        return new AuthenticationResult(challenge, null, false);
    }
    
    public static AuthenticationResult publicResource() {
        return PUBLIC;
    }
    
    public static AuthenticationResult unknown() {
        return unknown(AuthenticationChallenge.noChallenge());
    }
    
    public static AuthenticationResult unknown(AuthenticationChallenge challenge) {
        return new AuthenticationResult(challenge, Iterables.<Principal>empty(), false);
    }
    
    /**
     * A null argument yields INVALID and an empty one yields UNKNOWN, not VALID.
     */
    public static AuthenticationResult valid(Iterable<Principal> principals) {
        // No challenge is stored, so challenge() returns null for results built here.
        return new AuthenticationResult(null, principals, false);
    }
    
    private final AuthenticationChallenge challenge;
    
    /**
     * The constructor assigns this as given, without copying. It is null for notAuthorized and
     * invalid, empty for unknown, and the caller's sequence for valid.
     */
    private final Iterable<Principal> principals;
    
    private final boolean notAuthorized;
    
    /**
     * Shared instance whose status is PUBLIC and which carries no challenge.
     */
    private static final AuthenticationResult PUBLIC = new AuthenticationResult(null, Iterables.iterable(new Principal[] { AnonymousPrincipal.ANONYMOUS }), false);
}
