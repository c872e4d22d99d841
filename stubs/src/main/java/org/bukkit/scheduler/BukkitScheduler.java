package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Bukkit API: tasks run on the main thread at the tick they are due. Any thread
 * may hand tasks in.
 */
public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private static final class Task {
        private final Runnable runnable;
        private final long period;
        private long due;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        add(task, 1, 0);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        add(task, delay, 0);
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        add(task, delay, Math.max(1, period));
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.clear();
    }

    private synchronized void add(Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), period));
    }

    /** Advances one tick and runs, on the calling thread, every task then due. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks) {
                if (task.due <= currentTick) {
                    due.add(task);
                    task.due += task.period;
                }
            }
            tasks.removeIf(task -> task.period == 0 && due.contains(task));
        }
        for (Task task : due) {
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
