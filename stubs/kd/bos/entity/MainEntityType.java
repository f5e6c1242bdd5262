/*
 * Stand-in for the platform class kd.bos.entity.MainEntityType: the metadata of an entity, here only its name.
 */
package kd.bos.entity;

public class MainEntityType {

	private final String name;

	public MainEntityType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
