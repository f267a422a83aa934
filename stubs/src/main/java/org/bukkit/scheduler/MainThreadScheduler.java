/*
 * Runs sync tasks on each tick() call and async tasks on a daemon thread pool.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for a server's scheduler: sync tasks run on the thread that calls tick(), which the stand-in server
 * does 20 times a second; async tasks run on daemon threads, which shutdown() waits for.
 */
public final class MainThreadScheduler implements BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async task");
        thread.setDaemon(true);
        return thread;
    });
    private int nextId = 1;
    private long currentTick;

    @Override
    public synchronized int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period)).getTaskId();
    }

    @Override
    public synchronized BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(task);
        // Unlike Bukkit, this async task is not kept in the task list, so cancelTask and
        // getPendingTasks never see it.
        return new BukkitTask(nextId++, plugin, task, currentTick, 0);
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(nextId++, plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        tasks.removeIf(task -> task.taskId == taskId);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.owner == plugin);
    }

    @Override
    public synchronized List<BukkitTask> getPendingTasks() {
        return new ArrayList<>(tasks);
    }

    /**
     * Advances one tick and runs the sync tasks that are due; a repeating task is due again a period later.
     */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (BukkitTask task : tasks) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                    task.nextRun += task.period;
                }
            }
            tasks.removeIf(task -> task.period == 0 && due.contains(task));
        }
        for (BukkitTask task : due) {
            try {
                task.task.run();
            } catch (Throwable throwable) {
                task.owner.getLogger().log(Level.WARNING, "Task #" + task.taskId + " for " + task.owner.getName() + " generated an exception", throwable);
            }
        }
    }

    public void shutdown() {
        async.shutdown();
        try {
            async.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
