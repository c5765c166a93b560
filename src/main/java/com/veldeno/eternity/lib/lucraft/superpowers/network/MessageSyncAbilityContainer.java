package com.veldeno.eternity.lib.lucraft.superpowers.network;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.AbilityContainer;
import com.veldeno.eternity.network.IMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Sent to the client to sync an entity's {@link AbilityContainer}: the whole container, as plain
 * NBT, every time it is synced.
 *
 * <p>The receiving side looks the container back up by the same context; if the entity is missing
 * or has no container for that context, the sync is dropped.
 */
public class MessageSyncAbilityContainer implements IMessage {

    /** The id of the entity the container belongs to. */
    public int entityId;

    /** The context the sending container was registered under, used to find it on the client. */
    public Ability.EnumAbilityContext context;

    /** The container, as plain NBT - exactly what {@link AbilityContainer#serializeNBTSync} makes. */
    public CompoundTag nbt;

    /**
     * Left blank for the channel's decoder, which fills it through fromBytes.
     */
    public MessageSyncAbilityContainer() {}

    /**
     * @param entity The entity the container belongs to.
     * @param container The sending container, i.e. one just synced on the server.
     */
    public MessageSyncAbilityContainer(LivingEntity entity, AbilityContainer container) {
        this.entityId = entity.m_19879_();
        this.context = container.context;
        this.nbt = container.serializeNBTSync();
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        // Fields are read in the order toBytes writes them: entity id, context name, NBT.
        this.entityId = buf.m_130242_();
        // The context crosses as its string form, so toString and fromString must round-trip. A
        // name that does not parse leaves context null, and handleClient then drops the sync.
        this.context = Ability.EnumAbilityContext.fromString(buf.m_130277_());
        this.nbt = buf.m_130260_();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(this.entityId);
        buf.m_130070_(this.context.toString());
        buf.m_130079_(this.nbt);
    }

    public void handleClient() {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing can be applied without f_91073_, a context or the NBT.
        if (mc.f_91073_ == null || context == null || nbt == null)
            return;
        // The entity may not be loaded on this client. A null or non-living result fails the
        // instanceof below.
        Entity entity = mc.f_91073_.m_6815_(entityId);
        // Only apply the state if the entity exists here and has a container for the context
        if (entity instanceof LivingEntity living) {
            AbilityContainer container = Ability.getAbilityContainer(context, living);
            if (container != null) {
                container.deserializeNBTSync(nbt);
            }
        }
    }
}
