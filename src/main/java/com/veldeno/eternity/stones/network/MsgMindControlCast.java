package com.veldeno.eternity.stones.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** A mind control cast from a caster to a target or end point, with its outcome. */
public class MsgMindControlCast implements StoneMessage {

    /**
     * Outcomes are sent as one byte.
     */
    public static final int TAKEN = 0, RESISTING = 1, MISS = 2;

    /** Entity id of the caster. */
    public int caster;
    /** Entity id of the target, or -1 for none. */
    public int target = -1;
    /** End point of the cast. */
    public Vec3 end = Vec3.f_82478_;
    public int outcome;

    public MsgMindControlCast() {
    }

    public MsgMindControlCast(int caster, int target, Vec3 end, int outcome) {
        this.caster = caster;
        this.target = target;
        this.end = end;
        this.outcome = outcome;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(caster);
        // -1 is sent as is when there is no target.
        buf.writeInt(target);
        // The end point is always sent: 4 + 4 + 3 × 8 + 1 makes 33 bytes per message.
        buf.writeDouble(end.f_82479_);
        buf.writeDouble(end.f_82480_);
        buf.writeDouble(end.f_82481_);
        buf.writeByte(outcome);
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        caster = buf.readInt();
        target = buf.readInt();
        end = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        outcome = buf.readByte();
    }
}
