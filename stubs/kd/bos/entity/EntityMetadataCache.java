/*
 * Stand-in for the platform class kd.bos.entity.EntityMetadataCache: hands out entity metadata by name; here
 * every entity is described by a QueryEntityType carrying just that name.
 */
package kd.bos.entity;

public final class EntityMetadataCache {

	private EntityMetadataCache() {
	}

	public static MainEntityType getDataEntityType(String entityName) {
		return new QueryEntityType(entityName);
	}
}
