// Stand-in for Minecraft 1.20.1 (the host): where a block is being placed (BlockPlaceContext): the clicked block when it can be replaced,
// else the one beside the clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.m_43718_());
        this.replaceClicked = m_43725_().m_8055_(super.m_8083_()).m_60629_(this);
    }

    @Override
    public BlockPos m_8083_() { return replaceClicked ? super.m_8083_() : super.m_8083_().m_121945_(m_43719_()); }

    /** Whether the block where it goes can be replaced. */
    public boolean m_7059_() { return replaceClicked || m_43725_().m_8055_(m_8083_()).m_60629_(this); }
}
