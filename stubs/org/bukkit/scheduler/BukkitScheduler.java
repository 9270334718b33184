// Stand-in for the Bukkit server API: runs a task later on the server's main thread, 20 ticks a second.
package org.bukkit.scheduler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final ScheduledExecutorService mainThread;

	public BukkitScheduler(ScheduledExecutorService mainThread) {
		this.mainThread = mainThread;
	}

	public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long ticks) {
		mainThread.schedule(() -> {
			try {
				if (plugin.isEnabled()) {
					task.run();
				}
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}, ticks * 50, TimeUnit.MILLISECONDS);
	}
}
