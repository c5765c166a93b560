/*
 * Pairs a synth program, saved to a CompoundTag, with a block position. On the server the handler
 * loads the program and writes it into the TileSynthTerminal at that position. Nothing is written
 * unless the position passes both of the handler's checks and actually holds such a terminal.
 */
package com.veldeno.eternity.network;

import com.veldeno.eternity.block.TileSynthTerminal;
import com.veldeno.eternity.entity.SynthProgram;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public class MsgSynthProgram implements IMessage {

    public BlockPos pos = BlockPos.f_121853_;
    public CompoundTag program = new CompoundTag();

    public MsgSynthProgram() {
    }

    public MsgSynthProgram(BlockPos pos, SynthProgram program) {
        this.pos = pos;
        // The program is saved when the message is built, so later changes to the SynthProgram
        // object are not part of this message.
        this.program = program.save();
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        pos = buf.m_130135_();
        CompoundTag tag = buf.m_130260_();
        // A null tag read from the buffer is replaced with an empty CompoundTag, so program is
        // never null after fromBytes.
        program = tag == null ? new CompoundTag() : tag;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.m_130079_(program);
    }

    public static class Handler implements IMessageHandler<MsgSynthProgram> {

        @Override
        public void onMessage(MsgSynthProgram message, MessageContext ctx) {
            ServerPlayer player = ctx.getServerPlayer();
            // Returns without effect when m_20238_ of message.pos.m_252807_() is above 64.0, or
            // when m_46749_ rejects the position. Both checks run before any block entity is
            // looked up.
            if (player.m_20238_(message.pos.m_252807_()) > 64.0 || !player.m_9236_().m_46749_(message.pos)) return;
            if (player.m_9236_().m_7702_(message.pos) instanceof TileSynthTerminal terminal)
                terminal.write(player, SynthProgram.load(message.program));
        }
    }
}
