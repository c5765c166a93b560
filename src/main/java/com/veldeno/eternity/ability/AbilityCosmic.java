package com.veldeno.eternity.ability;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityAction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

// Shared base for Eternity's power abilities: activation runs server-side for players only.
public abstract class AbilityCosmic extends AbilityAction {

    /**
     * Texture drawn by drawIcon, fixed when the ability is built.
     */
    private final ResourceLocation icon;

    // looks up textures/abilities/<name>.png
    protected AbilityCosmic(LivingEntity entity, String name) {
        // The name becomes the file name, so "shatter" gives
        // eternity:textures/abilities/shatter.png. The name must match a texture file.
        this(entity, new ResourceLocation("eternity",
            "textures/abilities/" + name + ".png"));
    }

    // explicit icon location
    protected AbilityCosmic(LivingEntity entity, ResourceLocation icon) {
        super(entity);
        this.icon = icon;
    }

    @Override
    public boolean action() {
        // When this guard fails, use() is never called. Subclasses can therefore treat the entity
        // as a Player.
        if (entity.m_9236_().f_46443_ || !(entity instanceof Player)) return false;
        return use();                   // the subclass reports the result
    }

    // Performed on the server for players; the result is returned from action().
    protected abstract boolean use();

    @Override
    @OnlyIn(Dist.CLIENT)
    public void drawIcon(Minecraft mc, GuiGraphics gui, int x, int y) {
        // The push and the blend enable are undone below in reverse order. Keep them paired so
        // state doesn't leak into later drawing.
        LegacyGL.pushMatrix();
        LegacyGL.enableBlend();
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        gui.m_280163_(icon, x, y, 0.0F, 0.0F, 16, 16, 16, 16);
        LegacyGL.disableBlend();
        LegacyGL.popMatrix();
    }
}
