/*
 * Supplies a set of Berkeley DB JE entity mutations, such as class renames.
 */
package oracle.dbtools.rt.home;

import com.sleepycat.persist.evolve.Mutation;

public interface MutationsProvider {
  
  Iterable<Mutation> mutations();

}
