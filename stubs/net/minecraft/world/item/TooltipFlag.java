// Stand-in for Minecraft 1.20.1 (the host): whether tooltips show advanced information.
package net.minecraft.world.item;

public interface TooltipFlag {
    Default f_256752_ = new Default(false, false);

    boolean m_7050_();

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        @Override
        public boolean m_7050_() { return advanced; }
    }
}
