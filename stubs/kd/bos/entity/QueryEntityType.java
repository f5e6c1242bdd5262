/*
 * Stand-in for the platform class kd.bos.entity.QueryEntityType: the metadata of a query entity, here only its
 * name, which names the rows of the stand-in database.
 */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {

	public QueryEntityType(String name) {
		super(name);
	}
}
