/*
 * Expands a set of role names by following mappings whose keys and targets are URI templates.
 * Mappings come from a properties file or from key-value pairs, where each value is a
 * comma-separated list of target templates. map walks them breadth first: each role taken from the
 * queue is recorded, matched against every key, and each matching key's targets are filled with
 * the parameters decoded from that role. A filled target is queued unless already recorded.
 * Instances do not change; add returns a new instance holding the merged mappings.
 */
package oracle.dbtools.rt.authorization;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.common.config.PropertiesConfiguration;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.uri.URITemplate;

/**
 * Maps roles to specified roles and, through recursing the mappings calculates
 * all distinct roles; mappings are specified as key-value pairs, keys and
 * mapping targets are URI templates and mappings may form graphs (chains or
 * cycles).
 * 
 * 
 * 
 */
class RoleMappings
	{
		RoleMappings(final AssociativeArray<String, String> roleMappings)
			{
				// The null marker selects the private constructor that takes built mappings.
				this(build(roleMappings), null);
			}

		RoleMappings(final File file) throws IOException
			{
				// A missing file yields no mappings.
				this(read(file));
			}

		RoleMappings add(final AssociativeArray<String, String> roleMappings)
			{
				// The new mappings are passed to merge before the existing ones.
				return new RoleMappings(AssociativeArrays.merge(build(roleMappings), mappings), null);
			}

		// the unused second parameter keeps this signature distinct from the public constructor after erasure
		private RoleMappings(final AssociativeArray<URITemplate, List<URITemplate>> mappings, final Void marker)
			{
				this.mappings = mappings;
			}

		Collection<String> map(final Iterable<String> roles)
			{
				final Deque<String> working = new ArrayDeque<String>();

				Iterables.add(working, roles, true);

				// Insertion order puts the input roles first, then derived roles in the order
				// found; duplicates collapse.
				final Set<String> all = new LinkedHashSet<String>();

				while (working.isEmpty() == false)
					{
						final String role = working.pop();

						all.add(role);

						for (Iterator<URITemplate> iterator = mappings.iterator(); iterator.hasNext();)
							{
								final URITemplate from = iterator.next();

								if (from.matches(role) == false)
									{
										continue;
									}

								final List<URITemplate> targets = mappings.get(from);

								for (final URITemplate target : targets)
									{
										// Parameters come from matching the role against the key,
										// so every target of that key is filled from the same
										// role.
										final Map<String, String> params = from.decode(role);
										final String encoded = target.encode(params);

										// This check stops cycles. With a mapped to b and b mapped
										// to a, role a is recorded and queues b; b is recorded and
										// a is not queued again. A target may still be queued
										// twice before it is popped, but adding it to the set
										// again changes nothing.
										if (all.contains(encoded) == false)
											{
												working.addLast(encoded);
											}
									}
							}
					}

				// The guard skips building the joined strings unless FINE logging is on.
				if (LOG.isLoggable(Level.FINE))
					{
						LOG.fine("Mapped: " + Iterables.join(roles, ", ") + " to: " + Iterables.join(all, ", "));
					}

				return all;
			}

		private static AssociativeArray<URITemplate, List<URITemplate>> build(
				final AssociativeArray<String, String> roleMappings)
			{
				final AssociativeArrays.Builder<URITemplate, List<URITemplate>> mappings = AssociativeArrays.builder();

				for (Iterator<String> iterator = roleMappings.iterator(); iterator.hasNext();)
					{
						final String fromPattern = iterator.next();

						final URITemplate from = new URITemplate(fromPattern);

						final List<URITemplate> targets = new ArrayList<URITemplate>();

						// A value such as "b,c" gives the key two targets.
						for (final String toPattern : Text.commaDelimited(roleMappings.get(fromPattern)))
							{
								final URITemplate to = new URITemplate(toPattern);

								targets.add(to);
							}

						mappings.add(from, targets);
					}

				return mappings.build();
			}

		private static AssociativeArray<String, String> read(final File file) throws IOException
			{
				if (file.exists())
					{
						InputStream in = null;

						try
							{
								in = Files.inputStream(file);

								// The properties are read while the stream is open; the finally
								// block closes it after the result is built.
								return new PropertiesConfiguration(in);
							}
						finally
							{
								Closeables.close(in);
							}
					}

				// No file means no mappings, so map returns only the roles it was given.
				return AssociativeArrays.empty();
			}

		//
		// FIELDS
		//

		private final AssociativeArray<URITemplate, List<URITemplate>> mappings;

		private static final Log LOG = Log.get(RoleMappings.class);

	}
