/*
 * Keeps the extra mappings as one array that RoleMappers reads through mappings(). Both methods
 * synchronize on the instance, so a reader sees each complete rebuild.
 */
package oracle.dbtools.rt.authorization;

import java.util.Arrays;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Iterables;

/**
 * Role mappings that the application adds to those of the role mapping file.
 */
@Service
public class AdditionalRolesMapper
	{
		/**
		 * A principal in the role is also in each of the mapped roles.
		 */
		public synchronized void map(final String role, final String... mappedRoles)
			{
				// Rebuilds the whole array from the old entries plus the new one, whose value is
				// the mapped roles joined by commas. map("admin", "a", "b") stores admin with a,b.
				mappings = AssociativeArrays.<String, String> builder().add(mappings)
						.add(role, Iterables.join(Arrays.asList(mappedRoles), ",")).build();
			}

		synchronized AssociativeArray<String, String> mappings()
			{
				return mappings;
			}

		private AssociativeArray<String, String> mappings = AssociativeArrays.empty();
	}
