// Stand-in for Minecraft 1.20.1 (the host): a boss bar (id, name, progress, colour, overlay and flags).
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private Component name;
    private float progress;
    private BossBarColor color;
    private final BossBarOverlay overlay;
    private boolean darkenScreen;
    private boolean playBossMusic;

    /**
     * The game's constructor also takes a UUID, kept as the bar's id; this one has none.
     */
    public BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
        this.progress = 1.0F;
    }

    public void m_6456_(Component name) { this.name = name; }

    public void m_142711_(float progress) { this.progress = progress; }

    public void m_6451_(BossBarColor color) { this.color = color; }

    public BossEvent m_7003_(boolean darkenScreen) {
        this.darkenScreen = darkenScreen;
        return this;
    }

    public BossEvent m_7006_(boolean playMusic) {
        this.playBossMusic = playMusic;
        return this;
    }

    public enum BossBarColor {
        PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
    }

    public enum BossBarOverlay {
        PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20
    }
}
