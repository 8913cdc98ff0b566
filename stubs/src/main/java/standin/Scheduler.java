/* Stand-in for the Paper server API: tasks run when the server is ticked. */
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks run only when tick() is called, never on a clock as on a running server.
 */
final class Scheduler implements BukkitScheduler {
    private static final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable body;
        final long dueTick;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long dueTick) {
            this.plugin = plugin;
            this.body = body;
            this.dueTick = dueTick;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final StandInServer server;
    private final List<Task> pending = new ArrayList<>();
    private long currentTick;

    Scheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    @Override
    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        Task scheduled = new Task(plugin, task, currentTick + Math.max(1, delayTicks));
        pending.add(scheduled);
        return scheduled;
    }

    /** Advances one tick and runs the tasks due by then, in the order they were scheduled. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            pending.removeIf(task -> {
                if (task.cancelled || task.dueTick > currentTick) {
                    return task.cancelled;
                }
                due.add(task);
                return true;
            });
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.body.run();
            } catch (RuntimeException e) {
                server.printError("Task of " + task.plugin.getName() + " threw", e);
            }
        }
    }

    synchronized void cancelAll() {
        pending.forEach(Task::cancel);
        pending.clear();
    }
}
