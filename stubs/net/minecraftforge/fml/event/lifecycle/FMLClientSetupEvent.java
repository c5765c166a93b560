// Stand-in for Forge 1.20.1 (FML): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

/** Client setup; work queued here runs when the host calls runQueuedWork after posting. */
public class FMLClientSetupEvent extends Event {
    private final List<Runnable> queued = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // A throwing task leaves done incomplete and stops the rest; Forge completes it
        // exceptionally.
        queued.add(() -> {
            work.run();
            done.complete(null);
        });
        return done;
    }

    public void runQueuedWork() {
        List<Runnable> work = new ArrayList<>(queued);
        queued.clear();
        work.forEach(Runnable::run);
    }
}
