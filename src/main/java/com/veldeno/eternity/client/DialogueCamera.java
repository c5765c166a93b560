package com.veldeno.eternity.client;

import com.veldeno.eternity.client.gui.GuiStoryChoice;
import com.veldeno.eternity.client.gui.SpeakerPanel;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Turns the player toward whoever is speaking, so dialogue reads like a scene. */
@OnlyIn(Dist.CLIENT)
public final class DialogueCamera {

	public static final DialogueCamera INSTANCE = new DialogueCamera();

	/** Exponential turn rate per second toward the speaker. */
	private static final float TURN_RATE = 4.5F;

	private final Minecraft mc = Minecraft.m_91087_();
	private long lastFrame;
	/** Set when turning toward a scene focus, for a slower turn. */
	private boolean gentle;

	private DialogueCamera() {}

	@SubscribeEvent
	public void onRenderTick(TickEvent.RenderTickEvent event) {
		if (event.phase != TickEvent.Phase.START) return;

		long now = System.nanoTime();
		// The first frame doesn't turn; gaps are capped at 0.1 s so a hitch can't snap the view.
		float seconds = lastFrame == 0 ? 0 : Math.min(0.1F, (now - lastFrame) / 1_000_000_000F);
		lastFrame = now;

		LocalPlayer player = mc.f_91074_;
		if (player == null || mc.f_91073_ == null) return;

		Vec3 target = speaker(event.renderTickTime);
		if (target == null) return;
		Vec3 to = target.m_82546_(player.m_20299_(event.renderTickTime));
		double flat = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
		// A squared distance of 0.25 means within half a unit.
		if (to.m_82556_() < 0.25) return; // too close; the direction would be unstable

		float yaw = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
		float pitch = (float) -Math.toDegrees(Math.atan2(to.f_82480_, flat));
		// Independent of frame rate: at 60 fps, k = 1 - e^(-4.5/60) ≈ 0.072 of the gap per frame.
		float k = 1 - (float) Math.exp(-seconds * (gentle ? TURN_RATE * 0.35F : TURN_RATE));
		// Reset every frame; speaker sets it again only for a scene focus.
		gentle = false;

		// keep the render yaws' previous-frame trails consistent so nothing jitters
		float turnYaw = Mth.m_14177_(yaw - player.m_146908_()) * k;
		float turnPitch = (Mth.m_14036_(pitch, -90, 90) - player.m_146909_()) * k;
		player.m_146922_(player.m_146908_() + turnYaw);
		player.f_19859_ += turnYaw;
		player.m_146926_(player.m_146909_() + turnPitch);
		player.f_19860_ += turnPitch;
		player.f_20885_ += turnYaw;
		player.f_20886_ += turnYaw;
	}

	@Nullable
	private Vec3 speaker(float partialTicks) {
		// An open story screen takes priority over any scene focus.
		if (mc.f_91080_ instanceof GuiStoryChoice choice) return choice.speakerAt(partialTicks);
		if (mc.f_91080_ instanceof GuiInBetweener inbetween) return inbetween.speakerAt(partialTicks);
		if (mc.f_91080_ instanceof GuiTribunal) return TribunalClient.INSTANCE.speakerAt();
		int focus = SpeakerPanel.INSTANCE.sceneFocus();
		// only a nearby scene focus, with no screen open and no cutscene running
		if (mc.f_91080_ == null && focus >= 0 && !Cutscene.INSTANCE.isActive()) {
			Entity e = mc.f_91073_.m_6815_(focus);
			// The focus must be another entity under 24 units away.
			if (e != null && e != mc.f_91074_ && e.m_20270_(mc.f_91074_) < 24.0F) {
				gentle = true;
				return e.m_20299_(partialTicks);
			}
		}
		return null;
	}
}
