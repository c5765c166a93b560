// Stand-in for Ad Astra: the launch pad block, one block per part of the pad.
package earth.terrarium.adastra.common.blocks;

import earth.terrarium.adastra.common.blocks.properties.LaunchPadPartProperty;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class LaunchPadBlock extends Block {
    public static final EnumProperty<LaunchPadPartProperty> PART = EnumProperty.m_61587_("part", LaunchPadPartProperty.class);

    public LaunchPadBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
