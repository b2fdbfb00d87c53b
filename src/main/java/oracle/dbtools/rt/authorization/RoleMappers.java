/*
 * Answers role checks. It gathers the Role principals of a principal, then asks the file mappings,
 * joined with the additional ones on each call, whether the mapped set holds the role. activate
 * must run first, since it loads the file and sets fileMappings.
 */
package oracle.dbtools.rt.authorization;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authentication.Principals;

/**
 * Whether a principal is in a role: its own roles, and the roles they map to through the role
 * mapping file of the configuration folder and the additional mappings, closed over.
 */
@Service
public class RoleMappers
	{
		public boolean isPrincipalInRole(final Principal principal, final String role)
			{
				final List<String> roles = new ArrayList<String>();
				// Only Role members count; a User principal is ignored even when its name equals
				// the role.
				if (principal instanceof CompoundPrincipal)
					{
						for (final Principal member : (CompoundPrincipal) principal)
							{
								if (member instanceof Principals.Role)
									{
										roles.add(member.getName());
									}
							}
					}
				else if (principal instanceof Principals.Role)
					{
						roles.add(principal.getName());
					}
				// With no roles there is nothing to map, so the mappings are never consulted.
				if (roles.isEmpty())
					{
						return false;
					}
				// The additional mappings are read on every call, so roles added through map take
				// effect at once.
				return fileMappings.add(additional.mappings()).map(roles).contains(role);
			}

		protected void activate(final ServiceProperties props) throws IOException
			{
				// Loaded from role-mapping.xml in the configuration folder; an IOException here
				// propagates out of activate.
				fileMappings = new RoleMappings(new File(ConfigurationFolder.INSTANCE.getFolder(), ROLE_MAPPING_FILE));
			}

		/**
		 * No code in this class assigns it; it is set through its Reference annotation.
		 */
		@Reference
		private AdditionalRolesMapper additional;

		private RoleMappings fileMappings;

		private static final String ROLE_MAPPING_FILE = "role-mapping.xml";
	}
