// Stand-in for Forge 1.20.1 (capabilities): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/** Base of game objects that hold capabilities (entities, block entities, stacks): asks the attached providers in turn. */
public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    /**
     * No capability data is saved or loaded here, unlike Forge's, which writes attached providers
     * to NBT and reads them back.
     */
    private final Class<B> baseClass;
    private final List<ICapabilityProvider> attached = new ArrayList<>();
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    protected final void gatherCapabilities() {
        gatherCapabilities(null);
    }

    /** Posts AttachCapabilitiesEvent for this object and keeps what listeners attach, after the parent (an item's provider for its stack). */
    @SuppressWarnings("unchecked")
    protected final void gatherCapabilities(@Nullable ICapabilityProvider parent) {
        if (parent != null) attached.add(parent);
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        attached.addAll(event.getCapabilities().values());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        if (!valid) return LazyOptional.empty();
        for (ICapabilityProvider provider : attached) {
            LazyOptional<T> ret = provider.getCapability(cap, side);
            if (ret.isPresent()) return ret;
        }
        return LazyOptional.empty();
    }

    /** The object is gone: it answers no capability any more. */
    public void invalidateCaps() {
        // Only flags the object; Forge's also runs the invalidation listeners attached through
        // AttachCapabilitiesEvent.
        valid = false;
    }

    /** The object is back (a player that respawns): it answers its capabilities again. */
    public void reviveCaps() {
        valid = true;
    }
}
