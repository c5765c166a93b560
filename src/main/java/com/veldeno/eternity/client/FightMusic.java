package com.veldeno.eternity.client;

import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.client.render.GrandmasterBoard;
import com.veldeno.eternity.client.sound.LoopSound;
import com.veldeno.eternity.entity.EntityChampion;
import com.veldeno.eternity.entity.EntityEternity;
import com.veldeno.eternity.entity.EntityLivingTribunal;
import com.veldeno.eternity.entity.EntityMagus;
import com.veldeno.eternity.entity.EntityOrderChaos;
import com.veldeno.eternity.world.LoadedEntities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Picks the fight music for whatever is happening around the player each client tick.
 *
 * <p>While music is held (a fight track is playing, or Eternity or the Nexus holds the music) and
 * for a while afterwards, other music is blocked when it starts; music that started before is
 * faded out and stopped.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class FightMusic {

  public static final FightMusic INSTANCE = new FightMusic();

  private static final class Track extends LoopSound {
    final SoundEvent event;

    Track(SoundEvent event) {
      // Track keeps the event it was made for so play() can compare it with the wanted one.
      super(event, SoundSource.MUSIC, true, 0.02F);
      this.event = event;
    }
  }

  private final Minecraft mc = Minecraft.m_91087_();
  private Track track;
  /**
   * Starts far in the past so the 40-tick start grace never covers a track that was never started.
   */
  private int startedAt = -1000;
  private int tick;

  /** Ticks other music stays quiet after the music was last held. */
  private static final int QUIET_AFTER = 900;

  /** Length of the fade, in ticks. */
  private static final int FADE_TICKS = 50;

  /**
   * With -1 the first counted tick is already past it, so nothing is hushed until music has been
   * held.
   */
  private int quietUntil = -1;
  /** Other music heard while nothing was held. */
  private final List<Held> heard = new ArrayList<>();
  /** Set once changing a channel's volume has failed; no further attempts are made. */
  private boolean fadeBroken;

  /**
   * A music sound that started while nothing was held. While the quiet lasts its {@code gain}
   * drops by 0.02 a tick and its volume follows the square of it.
   */
  private static final class Held {
    final SoundInstance sound;
    final int since;
    float gain = 1.0F;

    Held(SoundInstance sound, int since) {
      this.sound = sound;
      this.since = since;
    }
  }

  private FightMusic() {
  }

  /** Whether the sound is one of this class's own tracks. */
  public static boolean isFightMusic(SoundInstance sound) {
    return sound instanceof Track;
  }

  public boolean playing() {
    return track != null && !track.isStopping();
  }

  /** Whether other music is held down: by our own track, or by Eternity or the Nexus. */
  private boolean holding() {
    return track != null
        || EternityClient.INSTANCE.holdsMusic()
        || NexusClient.INSTANCE.holdsMusic();
  }

  @SubscribeEvent
  public void onClientTick(TickEvent.ClientTickEvent event) {
    // Only END-phase ticks are counted, and tick does not advance when this returns early, so
    // every window below is measured in counted ticks.
    if (event.phase != TickEvent.Phase.END || mc.m_91104_()) return;
    tick++;
    if (mc.f_91073_ == null || mc.f_91074_ == null) {
      // With no level or player, the track is stopped outright and all remembered music is
      // forgotten.
      stop();
      return;
    }

    SoundEvent want = null;
    float volume = 1.0F;

    EntityEternity eternity = EternityClient.INSTANCE.foe();
    EntityLivingTribunal tribunal = findTribunal();

    // The branch order is the priority: the first that matches wins, and a near Magus only counts
    // when nothing above applies.
    if (TitleCard.INSTANCE.wantsMusic()) {
      want = EternitySounds.MUSIC_UPRISING.get();
    } else if (OdinClient.INSTANCE.wantsMusic() != null) {
      want = OdinClient.INSTANCE.wantsMusic();
    } else if (EternityClient.INSTANCE.inVoid()) {
      want = EternitySounds.MUSIC_VOID.get();
      volume = 0.7F;
    } else if (eternity != null) {
      // Under half of m_21233_ picks the wounded theme, e.g. 400 of 1000.
      want = eternity.m_21223_() < eternity.m_21233_() * 0.5F
          ? EternitySounds.MUSIC_ETERNITY_WOUNDED.get()
          : EternitySounds.MUSIC_ETERNITY.get();
    } else if (tribunal != null && tribunal.getState() != EntityLivingTribunal.State.ABSORBING) {
      want = tribunal.getAscension() >= 2
          ? EternitySounds.MUSIC_TRIBUNAL_ASCENDED.get()
          : EternitySounds.MUSIC_TRIBUNAL.get();
      volume = tribunal.isDown() ? 0.35F : 1.0F;
    } else if (tribunal == null && TribunalClient.INSTANCE.onTrial()) {
      // the trial is on but the Tribunal isn't here: the trial theme, quieter
      want = EternitySounds.MUSIC_TRIBUNAL_TRIAL.get();
      volume = 0.6F;
    } else if (mastersFighting()) {
      want = EternitySounds.MUSIC_MASTERS.get();
    } else if (championFighting()) {
      want = EternitySounds.MUSIC_CHAMPION.get();
    } else if (VaultClient.INSTANCE.destroyerFighting()) {
      want = EternitySounds.MUSIC_DESTROYER.get();
    } else if (GrandmasterBoard.INSTANCE.music(mc.f_91074_.m_20182_()) != null) {
      want = GrandmasterBoard.INSTANCE.music(mc.f_91074_.m_20182_());
    } else if (magusNear()) {
      want = EternitySounds.MUSIC_SOVEREIGN.get();
    }

    // Playing before quieting lets a track started this tick already count as holding.
    play(want, volume);
    quiet();
  }

  private void play(SoundEvent want, float volume) {
    SoundManager handler = mc.m_91106_();

    if (want == null) {
      if (track != null) {
        // The reference is kept while the track is still fading, so holding() stays true and the
        // quiet keeps being extended.
        track.fadeOut();
        if (track.m_7801_() || !handler.m_120403_(track)) track = null;
      }
      return;
    }

    // A freshly started track may not be reported as active yet; give it 40 ticks.
    boolean alive = track != null && !track.m_7801_()
        && (handler.m_120403_(track) || tick - startedAt < 40);
    // A different wanted event or a dead track fades the old one out while the new one starts in
    // the same tick.
    if (track != null && (track.event != want || !alive)) {
      track.fadeOut();
      track = null;
    }
    if (track == null) {
      track = new Track(want);
      handler.m_120367_(track);
      startedAt = tick;
    }
    // Set every tick so volume changes, such as a downed Tribunal's 0.35, reach the running track
    // without restarting it.
    track.setTarget(volume);
  }

  /**
   * While music is held, and for {@link #QUIET_AFTER} ticks after, fades the heard music out
   * and stops it. Sounds that have ended on their own are dropped from the list.
   */
  private void quiet() {
    // Every held tick moves the end of the quiet 900 ticks ahead of the current tick.
    if (holding()) quietUntil = tick + QUIET_AFTER;

    SoundManager handler = mc.m_91106_();
    boolean hush = tick < quietUntil;

    for (Iterator<Held> it = heard.iterator(); it.hasNext(); ) {
      Held held = it.next();
      // The same 40-tick grace as in play(): a sound that just started may not be reported as
      // active yet.
      if (tick - held.since > 40 && !handler.m_120403_(held.sound)) {
        it.remove(); // no longer playing
        continue;
      }
      if (hush) {
        // 50 ticks from full gain to silence
        held.gain -= 0.02F;
        // When gain has reached zero, setVolume is not called.
        if (held.gain <= 0.0F || !setVolume(held)) {
          handler.m_120399_(held.sound); // faded out, or its volume can't be set: stop it
          it.remove();
        }
      }
    }
  }

  /** Sets the held sound's channel to its own volume times the category slider, scaled by the squared gain. */
  private boolean setVolume(Held held) {
    // After one failure every held sound is stopped at once instead of faded.
    if (fadeBroken) return false;
    try {
      var channel = channels().get(held.sound);
      if (channel == null) return false;
      float level = held.sound.m_7769_()
          * mc.f_91066_.m_92147_(held.sound.m_8070_());
      // For example, own volume 0.8 with a slider of 0.5 gives 0.4; at gain 0.5 the channel gets
      // 0.4 × 0.25 = 0.1.
      float gain = Mth.m_14036_(level, 0.0F, 1.0F) * held.gain * held.gain;
      channel.m_120154_(c -> c.m_83666_(gain));
      return true;
    } catch (ReflectiveOperationException | RuntimeException e) {
      fadeBroken = true;
      return false;
    }
  }

  /** The sound engine's map of playing sounds to their channels, found by reflection. */
  private java.util.Map<SoundInstance, ChannelAccess.ChannelHandle> channels()
      throws ReflectiveOperationException {
    SoundEngine engine = null;
    // Found by type, not name; if several fields match, the last one wins.
    for (var field : SoundManager.class.getDeclaredFields()) {
      if (field.getType() == SoundEngine.class) {
        field.setAccessible(true);
        engine = (SoundEngine) field.get(mc.m_91106_());
      }
    }
    // If no engine was found nothing matches, the NoSuchFieldException below is thrown, and
    // setVolume marks the fade as broken.
    for (var field : SoundEngine.class.getDeclaredFields()) {
      if (engine != null && field.getType() == java.util.Map.class
          && field.getGenericType() instanceof java.lang.reflect.ParameterizedType type
          && type.getActualTypeArguments()[1] == ChannelAccess.ChannelHandle.class) {
        field.setAccessible(true);
        return (java.util.Map<SoundInstance, ChannelAccess.ChannelHandle>) field.get(engine);
      }
    }
    throw new NoSuchFieldException("instanceToChannel");
  }

  private EntityLivingTribunal findTribunal() {
    // Only looks for a Tribunal while in the chamber, and takes the first one loaded.
    if (!TribunalClient.INSTANCE.inChamber()) return null;
    for (Entity e : LoadedEntities.of(mc.f_91073_)) {
      if (e instanceof EntityLivingTribunal tribunal) return tribunal;
    }
    return null;
  }

  /** A Magus within 160 blocks that is present and neither asleep nor stirring. */
  private boolean magusNear() {
    for (Entity e : LoadedEntities.of(mc.f_91073_)) {
      if (e instanceof EntityMagus magus && !magus.isAway()
          && magus.pose() != EntityMagus.Pose.SLEEP && magus.pose() != EntityMagus.Pose.STIR
          && e.m_20270_(mc.f_91074_) < 160) {
        return true;
      }
    }
    return false;
  }

  private boolean mastersFighting() {
    for (Entity e : LoadedEntities.of(mc.f_91073_)) {
      // Masks and anything 200 blocks or more away are skipped.
      if (!(e instanceof EntityOrderChaos mask) || mask.isMask()
          || e.m_20270_(mc.f_91074_) >= 200) {
        continue;
      }
      // arriving, talking, withdrawing and absorbing are not fighting
      switch (mask.getState()) {
        case ARRIVE, TALK, WITHDRAW, ABSORBING -> {
        }
        default -> {
          return true;
        }
      }
    }
    return false;
  }

  /** A Champion within 110 blocks that is not drifting, boarding or in impact. */
  private boolean championFighting() {
    for (Entity e : LoadedEntities.of(mc.f_91073_)) {
      if (!(e instanceof EntityChampion bee) || e.m_20270_(mc.f_91074_) >= 110) continue;
      switch (bee.getState()) {
        case DRIFT, BOARD, IMPACT -> {
        }
        default -> {
          return true;
        }
      }
    }
    return false;
  }

  private void stop() {
    if (track != null) {
      mc.m_91106_().m_120399_(track);
      track = null;
    }
    heard.clear();
    quietUntil = -1;
  }

  @SubscribeEvent
  public void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
    // Queued onto the client thread, where the tick handler also works on these fields.
    mc.execute(this::stop);
  }

  /**
   * Other music starting while music is held or still quiet is cancelled; otherwise it is
   * remembered so it can be faded out later.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public void onPlaySound(PlaySoundEvent event) {
    SoundInstance sound = event.getSound();
    // Non-music sounds, this class's own tracks and sounds with no level loaded are left alone.
    if (sound == null || sound.m_8070_() != SoundSource.MUSIC
        || isFightMusic(sound) || mc.f_91073_ == null) {
      return;
    }
    if (!holding() && tick >= quietUntil) {
      // Remembered with the start tick, so a quiet that begins later can fade it out.
      heard.add(new Held(sound, tick));
    } else {
      // Cancels the sound before it plays.
      event.setSound(null);
    }
  }
}
