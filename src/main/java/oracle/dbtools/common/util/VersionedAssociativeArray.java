/*
 * Exposes versionBuilder, whose builder's build is narrowed to return a VersionedAssociativeArray,
 * so each new version keeps this interface.
 */
package oracle.dbtools.common.util;

/**
 * An AssociativeArray whose content is replaced as a whole, one version at a time.
 */
public interface VersionedAssociativeArray<K, V> extends AssociativeArray<K, V> {

	VersionedBuilder<K, V> versionBuilder();

	interface VersionedBuilder<K, V> extends AssociativeArrayBuilder<VersionedBuilder<K, V>, K, V> {
		@Override
		VersionedAssociativeArray<K, V> build();
	}
}
