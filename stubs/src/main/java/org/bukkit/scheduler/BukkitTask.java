package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Bukkit API: a task that a plugin scheduled. A period of 0 runs it once.
 */
public final class BukkitTask {
    final int taskId;
    final Plugin owner;
    final Runnable task;
    final long period;
    long nextRun;

    BukkitTask(int taskId, Plugin owner, Runnable task, long nextRun, long period) {
        this.taskId = taskId;
        this.owner = owner;
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }

    public Plugin getOwner() {
        return owner;
    }
}
