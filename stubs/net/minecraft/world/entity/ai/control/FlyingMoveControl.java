// Stand-in for Minecraft 1.20.1 (the host): the move control of flying mobs (max turn and hovering kept): as a walker's, and it
// rises or sinks toward the wanted height too, at the same speed, steering in the air.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/**
 * Ignores maxTurn and hoversInPlace. The game limits turning and switches gravity with them.
 */
public class FlyingMoveControl extends MoveControl {
    private final int maxTurn;
    private final boolean hoversInPlace;

    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob);
        this.maxTurn = maxTurn;
        this.hoversInPlace = hoversInPlace;
    }

    @Override
    protected boolean adrift() { return false; }

    @Override
    protected double climb(double dy, double speed, double motionY) { return Mth.m_14008_(dy, -speed, speed); }
}
