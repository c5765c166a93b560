/*
 * Describes one visual effect as a byte type code, a position (x, y, z), three more doubles (a, b,
 * c) and two ints (id, time). The body is always 57 bytes: 1 for type, 6 × 8 for the doubles and 2
 * × 4 for the ints, written and read in the same order. The class attaches no per-type meaning to
 * a, b, c, id or time, and it has no handler.
 */
package com.veldeno.eternity.network;

import net.minecraft.network.FriendlyByteBuf;

public class MsgTribunalFx implements IMessage {

    /**
     * The type codes run without gaps from 0 through 110. Because they are byte constants they
     * must stay between -128 and 127, which leaves room for 17 more codes above SYNTH_PORTAL.
     */
    public static final byte SIGIL = 0;
    public static final byte GAVEL = 1;
    public static final byte GAZE = 2;
    public static final byte BOLT = 3;
    public static final byte ABSORB = 4;
    public static final byte FALL = 5;
    public static final byte RISE = 6;
    public static final byte PAN = 7;
    public static final byte CAGE = 8;
    public static final byte VOID = 9;
    public static final byte BLADES = 10;
    public static final byte PILLAR = 11;
    public static final byte NOVA = 12;
    public static final byte SWEEP = 13;
    public static final byte ECHO = 14;
    public static final byte GRAVITY = 15;
    public static final byte CHAOS_BURST = 16;
    public static final byte CHAOS_MAW = 17;
    public static final byte CHAOS_SCATTER = 18;
    public static final byte ORDER_EDICT = 19;
    public static final byte ORDER_BOLT = 20;
    public static final byte ORDER_TILES = 21;
    public static final byte ORDER_ERUPT = 22;
    public static final byte ORDER_LINE = 23;
    public static final byte ORDER_BEAM = 24;
    public static final byte CHAOS_DICE = 25;
    public static final byte CHAOS_STAR = 26;
    public static final byte CHAOS_WANDER = 27;
    public static final byte CHAOS_BEAM = 28;
    public static final byte PARADOX = 29;
    public static final byte WARLOCK_BOOM = 30;
    public static final byte WARLOCK_IMPACT = 31;
    public static final byte WARLOCK_LAND = 32;
    public static final byte WARLOCK_CHARGE = 33;
    public static final byte WARLOCK_BOLT = 34;
    public static final byte WARLOCK_BURST = 35;
    public static final byte WARLOCK_BEAM = 36;
    public static final byte WARLOCK_MARK = 37;
    public static final byte WARLOCK_SLAM = 38;
    public static final byte WARLOCK_BLINK = 39;
    public static final byte WARLOCK_EMERGE = 40;
    public static final byte WARLOCK_SHATTER = 41;
    /**
     * PLAIN is declared as an int rather than a byte and has the same value 10 as BLADES. Nothing
     * in this class reads it.
     */
    public static final int PLAIN = 10;

    /**
     * Numbering picks up at 42 after WARLOCK_SHATTER (41), so the int PLAIN between them takes no
     * part in the sequence.
     */
    public static final byte CHAMPION_IMPACT = 42;
    public static final byte CHAMPION_GUARD = 43;
    public static final byte CHAMPION_QUAKE = 44;
    public static final byte CHAMPION_CRACK = 45;
    public static final byte CHAMPION_ROAR = 46;
    public static final byte CHAMPION_LEAP = 47;
    public static final byte CHAMPION_ARCS = 48;
    public static final byte CHAMPION_BREAK = 49;
    public static final byte CHAMPION_MARK = 50;
    public static final byte CHAMPION_STONE = 51;
    public static final byte CHAMPION_EXHAUST = 52;
    public static final byte CHAMPION_RUSH = 53;
    public static final byte CHAMPION_WORLD = 54;
    public static final byte VAULT_STATE = 55;
    public static final byte DESTROYER_WAKE = 56;
    public static final byte DESTROYER_STEP = 57;
    public static final byte DESTROYER_IMPACT = 58;
    public static final byte DESTROYER_QUAKE = 59;
    public static final byte DESTROYER_CHARGE = 60;
    public static final byte DESTROYER_RAY = 61;
    public static final byte DESTROYER_FALL = 62;
    public static final byte EINHERJAR_BLOCK = 63;
    public static final byte EINHERJAR_HIT = 64;
    public static final byte CASKET_WINTER = 65;
    public static final byte CASKET_FREEZE = 66;
    public static final byte DESTROYER_STONE = 67;
    public static final byte DESTROYER_WOUND = 68;
    public static final byte DESTROYER_IMPLODE = 69;
    public static final byte MAGUS_IMPACT = 70;
    public static final byte MAGUS_GRASP = 71;
    public static final byte MAGUS_SOUL = 72;
    public static final byte MAGUS_BREACH = 73;
    public static final byte MAGUS_SHARD = 74;
    public static final byte MAGUS_SHATTER = 75;
    public static final byte MAGUS_GATHER = 76;
    public static final byte MAGUS_ORB = 77;
    public static final byte MAGUS_NOVA = 78;
    public static final byte MAGUS_MARK = 79;
    public static final byte MAGUS_SLAM = 80;
    public static final byte ODIN_BIFROST = 81;
    public static final byte ODIN_SEAL = 82;
    public static final byte ODIN_DARK = 83;
    public static final byte ODIN_SPEAR = 84;
    public static final byte ODIN_SPEAR_HIT = 85;
    public static final byte ODIN_RING = 86;
    public static final byte ODIN_MARK = 87;
    public static final byte ODIN_STRIKE = 88;
    public static final byte ODIN_RAVEN = 89;
    public static final byte ODIN_STOMP = 90;
    public static final byte ODIN_GATHER = 91;
    public static final byte ODIN_FLARE = 92;
    public static final byte ODIN_VORTEX = 93;
    public static final byte ODIN_PULL = 94;
    public static final byte ODIN_DUST = 95;
    public static final byte SYNTH_CHARGE = 96;
    public static final byte SYNTH_BEAM = 97;
    public static final byte SYNTH_IMPACT = 98;
    public static final byte SYNTH_PHASE = 99;
    public static final byte SYNTH_SOLID = 100;
    public static final byte SYNTH_MARK = 101;
    public static final byte SYNTH_SLAM = 102;
    public static final byte SYNTH_BOLT = 103;
    public static final byte SYNTH_BURST = 104;
    public static final byte SYNTH_BOOM = 105;
    public static final byte SYNTH_DENSITY = 106;
    public static final byte SYNTH_PROJECT = 107;
    public static final byte SYNTH_GRIP = 108;
    public static final byte SYNTH_NOVA = 109;
    public static final byte SYNTH_PORTAL = 110;
    /**
     * UNSTABLE is the int 4096, which is outside the byte range of type, so it cannot be stored
     * there. Nothing in this class reads it.
     */
    public static final int UNSTABLE = 0x1000;

    /**
     * Written with writeByte and read with readByte, so any value from -128 to 127 comes back
     * exactly.
     */
    public byte type;
    public double x;
    public double y;
    public double z;
    /**
     * a, b and c travel as full 8-byte doubles with no rounding, so every value, NaN and
     * infinities included, comes back unchanged.
     */
    public double a;
    public double b;
    public double c;
    /**
     * id and time are plain 4-byte ints, so negative values such as -1 survive the round trip.
     */
    public int id;
    public int time;

    public MsgTribunalFx() {
    }

    public MsgTribunalFx(byte type, double x, double y, double z,
                         double a, double b, double c, int id, int time) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
        this.a = a;
        this.b = b;
        this.c = c;
        this.id = id;
        this.time = time;
    }

    /**
     * Reads follow the exact order toBytes writes in. Swapping two reads would shift the fields
     * between them; for example, reading y before x would swap those two coordinates.
     */
    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        type = buf.readByte();
        x = buf.readDouble();
        y = buf.readDouble();
        z = buf.readDouble();
        a = buf.readDouble();
        b = buf.readDouble();
        c = buf.readDouble();
        id = buf.readInt();
        time = buf.readInt();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeDouble(a);
        buf.writeDouble(b);
        buf.writeDouble(c);
        buf.writeInt(id);
        buf.writeInt(time);
    }
}
