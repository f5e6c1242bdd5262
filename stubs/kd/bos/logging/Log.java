/*
 * Stand-in for the platform class kd.bos.logging.Log (an interface): a logger whose messages take their
 * arguments through {} placeholders.
 */
package kd.bos.logging;

public interface Log {

	void info(String msg, Object... args);

	void error(String msg, Object... args);
}
