// Stand-in for Forge 1.20.1 (capabilities): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

/** Base of game objects that hold capabilities (entities, block entities, stacks): asks the attached providers in turn. */
public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private final List<ICapabilityProvider> attached = new ArrayList<>();

    protected CapabilityProvider(Class<B> baseClass) {
    }

    /** Attaches a provider, such as the one an item's initCapabilities gives for its stack. */
    protected final void gatherCapabilities(ICapabilityProvider parent) {
        if (parent != null) attached.add(parent);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        for (ICapabilityProvider provider : attached) {
            LazyOptional<T> ret = provider.getCapability(cap, side);
            if (ret.isPresent()) return ret;
        }
        return LazyOptional.empty();
    }
}
