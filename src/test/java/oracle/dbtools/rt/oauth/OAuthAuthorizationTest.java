/*
 * Checks OAuthAuthorization.verifyApproval, which takes a scope, two timestamps, a user and the
 * approved scopes, and returns a verification carrying a status and the user.
 */
package oracle.dbtools.rt.oauth;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;

import oracle.dbtools.rt.home.tenants.BDBIdentifiers;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * Whether an approval grants a bearer token access to a scope.
 */
public class OAuthAuthorizationTest {

	@Test
	public void expiredOrOutOfScopeTokensAreRefused() {
		TenantIdentifier scope = BDBIdentifiers.key(-1, 7);
		Timestamp now = new Timestamp(1000000L);
		Iterable<TenantIdentifier> approved = Arrays.asList(BDBIdentifiers.key(-1, 3), scope);
		// A second timestamp one millisecond after now gives VALID with the user, and one
		// millisecond before gives EXPIRED. A scope not among the approved ones gives
		// INSUFFICENT_AUTHORITY even when unexpired.
		BearerTokenVerification valid = OAuthAuthorization.verifyApproval(scope, new Timestamp(1000001L), now, "ann", approved);
		assertEquals(BearerTokenVerification.Status.VALID, valid.status());
		assertEquals("ann", valid.user());
		assertEquals(BearerTokenVerification.Status.EXPIRED, OAuthAuthorization.verifyApproval(scope, new Timestamp(999999L), now, "ann", approved).status());
		assertEquals(BearerTokenVerification.Status.INSUFFICENT_AUTHORITY,
				OAuthAuthorization.verifyApproval(BDBIdentifiers.key(-1, 8), new Timestamp(1000001L), now, "ann", approved).status());
	}
}
