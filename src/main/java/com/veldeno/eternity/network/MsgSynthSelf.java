/*
 * Holds a synth player's own state: five energy figures, four cell item stacks, name, projectAs,
 * stone and variant strings, and four flags. toBytes and fromBytes handle these fields in one
 * fixed order. The action codes RENAME through LOOK (0 to 7) are declared here, but no method of
 * this class reads them.
 */
package com.veldeno.eternity.network;

import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public class MsgSynthSelf implements IMessage {

    public static final int RENAME = 0;
    public static final int PROJECT_AS = 1;
    public static final int PROJECT = 2;
    public static final int ARMOR_BODY = 3;
    public static final int ARMOR_PROJECTION = 4;
    public static final int INSTALL = 5;
    public static final int EJECT = 6;
    public static final int LOOK = 7;

    public long stored;
    public long capacity = 1;
    public long reserve;
    public long rate;
    public long failing;
    /**
     * There are always exactly four slots. Both constructors fill all four, fromBytes reads four
     * and toBytes writes the whole array.
     */
    public final ItemStack[] cells = new ItemStack[4];
    public String name = "";
    public String projectAs = "";
    public String stone = "";
    public String variant = "";
    public boolean projecting;
    public boolean armorBody = true;
    public boolean armorProjection = true;
    public boolean newLook = true;

    public MsgSynthSelf() {
        // Every slot starts as ItemStack.f_41583_ instead of null, so a fresh message never hands
        // toBytes a null cell.
        Arrays.fill(cells, ItemStack.f_41583_);
    }

    /**
     * energy must hold at least five values, in the order stored, capacity, reserve, rate,
     * failing, and cells must hold at least four. Shorter arrays throw
     * ArrayIndexOutOfBoundsException.
     */
    public MsgSynthSelf(long[] energy, ItemStack[] cells, String name, String projectAs, boolean projecting,
                        String stone, String variant, boolean armorBody, boolean armorProjection, boolean newLook) {
        this.stored = energy[0];
        this.capacity = energy[1];
        this.reserve = energy[2];
        this.rate = energy[3];
        this.failing = energy[4];
        // arraycopy copies references, so this message shares the caller's ItemStack objects. Any
        // null element in cells is copied as null.
        System.arraycopy(cells, 0, this.cells, 0, 4);
        this.armorBody = armorBody;
        this.armorProjection = armorProjection;
        this.newLook = newLook;
        this.name = name;
        this.projectAs = projectAs;
        this.projecting = projecting;
        this.stone = stone;
        this.variant = variant;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        // Each read matches a write in toBytes at the same position, with the same string limits
        // (96, 64, 32, 32). A new field must be added at the same point in both methods.
        stored = buf.m_130258_();
        capacity = buf.m_130258_();
        reserve = buf.m_130258_();
        rate = buf.m_130258_();
        failing = buf.m_130258_();
        for (int i = 0; i < 4; i++) cells[i] = buf.m_130267_();
        name = buf.m_130136_(96);
        projectAs = buf.m_130136_(64);
        projecting = buf.readBoolean();
        stone = buf.m_130136_(32);
        variant = buf.m_130136_(32);
        armorBody = buf.readBoolean();
        armorProjection = buf.readBoolean();
        newLook = buf.readBoolean();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130103_(stored);
        buf.m_130103_(capacity);
        buf.m_130103_(reserve);
        buf.m_130103_(rate);
        buf.m_130103_(failing);
        for (ItemStack cell : cells) buf.m_130055_(cell);
        buf.m_130072_(name, 96);
        buf.m_130072_(projectAs, 64);
        buf.writeBoolean(projecting);
        buf.m_130072_(stone, 32);
        buf.m_130072_(variant, 32);
        buf.writeBoolean(armorBody);
        buf.writeBoolean(armorProjection);
        buf.writeBoolean(newLook);
    }
}
