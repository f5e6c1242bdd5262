/*
 * Stand-in for the platform class kd.bos.threads.ThreadPools: runs background work. Here each task
 * gets a new thread of its own.
 */
package kd.bos.threads;

public class ThreadPools {

	public static void executeOnce(String name, Runnable task) {
		new Thread(task, name).start();
	}
}
