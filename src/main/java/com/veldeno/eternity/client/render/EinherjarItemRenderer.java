/*
 * Draws the Einherjar's shield, spear and armour items by reusing parts of one shared model under
 * the legacy GL matrix calls. renderByItem binds the skin, applies a per-item transform, and draws
 * one part through alone, which zeroes that part's rotation point, and hiding, which hides other
 * parts during the draw. Both helpers change the shared model and restore it afterwards, but the
 * restore runs only if the draw returns normally.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyItemRenderer;
import com.veldeno.eternity.client.gl.LegacyModelPart;
import com.veldeno.eternity.item.EternityItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders the Einherjar's shield, spear and armour items with parts of the soldier's model.
 */
@OnlyIn(Dist.CLIENT)
public class EinherjarItemRenderer extends LegacyItemRenderer {

  private static final ResourceLocation SKIN = new ResourceLocation("eternity", "textures/entity/einherjar.png");

  /** One model pixel. */
  private static final float S = 0.0625F;

  /**
   * One model instance serves every item render, so any part state changed for a draw must be put
   * back before returning.
   */
  private final ModelEinherjar model = new ModelEinherjar();

  @Override
  public void renderByItem(final ItemStack stack, final float partialTicks) {
    final Item item = stack.m_41720_();
    LegacyGL.bindTexture(SKIN);

    // Paired with the pop at the end, so each item's translate, scale and rotate calls do not leak
    // into later rendering.
    LegacyGL.pushMatrix();
    LegacyGL.enableRescaleNormal();

    if (item == EternityItems.EINHERJAR_SHIELD.get()) {
      LegacyGL.scale(1, -1, -1);
      LegacyGL.rotate(90, 0, 1, 0);
      LegacyGL.translate(-S, 0, 0);

      alone(model.shield, () -> model.shield.render(S));
    }
    else if (item == EternityItems.EINHERJAR_SPEAR.get()) {
      LegacyGL.translate(0.5F, 0.5F, 0.5F);
      LegacyGL.scale(-1, -1, 1);

      alone(model.spear, () -> model.spear.render(S));
    }
    else {
      // Armour pieces
      LegacyGL.translate(0.5F, 0.5F, 0.5F);
      LegacyGL.scale(-1, -1, 1);

      armour(item);
    }

    LegacyGL.disableRescaleNormal();
    LegacyGL.popMatrix();
  }

  private void armour(final Item item) {
    if (item == EternityItems.EINHERJAR_HELM.get()) {
      // 0.875 * 0.5 lifts the helm by 0.4375 before the 0.62 scale.
      LegacyGL.translate(0, 0.875F * 0.5F, 0);
      LegacyGL.scale(0.62F, 0.62F, 0.62F);

      alone(model.head, () -> model.head.render(S));
    }
    else if (item == EternityItems.EINHERJAR_CUIRASS.get()) {
      LegacyGL.translate(0, 0.25F, 0);
      LegacyGL.scale(0.62F, 0.62F, 0.62F);
      LegacyGL.translate(0, 2 * S, 0);

      // The hides nest, so head, spear and shield stay hidden for the whole abdomen draw and are
      // restored in reverse order as the lambdas return.
      hiding(model.head, () -> hiding(model.spear, () -> hiding(model.shield, () -> alone(model.abdomen, () -> model.abdomen.render(S)))));
    }
    else if (item == EternityItems.EINHERJAR_GREAVES.get()) {
      LegacyGL.translate(0, -6 * S, 0);
      LegacyGL.scale(0.75F, 0.75F, 0.75F);

      hiding(model.abdomen, () -> hiding(model.rShin, () -> hiding(model.lShin, () -> alone(model.root, () -> model.root.render(S)))));
    }
    else {
      // Any item not matched above lands here and draws both shins, so this is also the fallback
      // for unknown items. After the 0.8 scale, the -0.15 shift and the later +0.3 shift put the
      // shins at -0.15 and +0.15.
      LegacyGL.translate(0, -0.5F * 0.5F, 0);
      LegacyGL.scale(0.8F, 0.8F, 0.8F);
      LegacyGL.translate(-0.15F, 0, 0);

      alone(model.rShin, () -> model.rShin.render(S));

      LegacyGL.translate(0.3F, 0, 0);

      alone(model.lShin, () -> model.lShin.render(S));
    }
  }

  /** Draws a part with its rotation point moved to the origin, then restores it. */
  private static void alone(final LegacyModelPart part, final Runnable draw) {
    final float x = part.rotationPointX;
    final float y = part.rotationPointY;
    final float z = part.rotationPointZ;

    part.setRotationPoint(0, 0, 0);

    draw.run();

    part.setRotationPoint(x, y, z);
  }

  /** Draws with the given part hidden, then restores its visibility. */
  private static void hiding(final LegacyModelPart part, final Runnable draw) {
    // Restoring the saved value rather than false keeps a part that was already hidden hidden.
    final boolean was = part.isHidden;

    part.isHidden = true;

    draw.run();

    part.isHidden = was;
  }
}
