/*
 * Checks that every network message survives a round trip through a FriendlyByteBuf. filled makes
 * a message with its no-argument constructor, and fill and value give each instance field its own
 * value. roundTrip writes the message, reads it into a new instance, and requires the buffer to be
 * fully consumed. It then writes the copy again and compares the bytes and the plain field values.
 * shapes adds hand-built messages whose layout depends on a flag or a null. One test checks that
 * the synth menu cuts long targets.
 */
package com.veldeno.eternity.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldeno.eternity.lib.heroes.network.MessageSendInfoToServer;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.network.MessageSyncAbilityContainer;
import com.veldeno.eternity.lib.tickrate.TickrateMessage;
import com.veldeno.eternity.stones.network.MsgMindControlAct;
import com.veldeno.eternity.stones.network.MsgMindControlAura;
import com.veldeno.eternity.stones.network.MsgMindControlCast;
import com.veldeno.eternity.stones.network.MsgMindControlEntries;
import com.veldeno.eternity.stones.network.MsgMindControlLock;
import com.veldeno.eternity.stones.network.MsgMindControlMenu;
import com.veldeno.eternity.stones.network.MsgMindControlResistance;
import com.veldeno.eternity.stones.network.MsgMindControlResult;
import com.veldeno.eternity.stones.network.MsgPowerUp;
import com.veldeno.eternity.stones.network.MsgSnapEffect;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Every message the mod registers on its channels, each field given a value of its own, is written
 * into a FriendlyByteBuf and read back: the reader takes exactly what the writer wrote, and the
 * message read holds the same values (it writes the same bytes and its plain fields are equal).
 */
class MessagesTest {

	/**
	 * Counter behind value, raised on every call so values of the same type differ. JUnit makes a
	 * new test instance per test by default, so it starts at 0 in each test.
	 */
	private int next;

	@ParameterizedTest
	@ValueSource(classes = {MsgPresence.class, MsgOmen.class, MsgCue.class, MsgFinale.class,
			MsgRelicTarget.class, MsgOpenRiftGate.class, MsgTearRift.class, MsgComet.class, MsgStrikeComet.class,
			MsgTribunal.class, MsgTribunalAnswer.class, MsgTribunalFx.class, MsgStrikeTribunal.class,
			MsgInBetweener.class, MsgInBetweenerAct.class, MsgArmorCommand.class, MsgSpearStrike.class,
			MsgArmorButton.class, MsgGrandmaster.class, MsgGrandmasterAct.class, MsgStory.class, MsgStoryAct.class,
			MsgGauntletFight.class, MsgFellowship.class, MsgFellowshipAct.class, MsgSoul.class, MsgPossess.class,
			MsgSynthMenu.class, MsgSynthAct.class, MsgSynthProgram.class, MsgSynthSelf.class, MsgSynthSelfAct.class})
	void eternityNetworkMessagesReadBackEqual(Class<? extends IMessage> type) throws Exception {
		roundTrip(filled(type));
	}

	@ParameterizedTest
	@ValueSource(classes = {MsgPowerUp.class, MsgSnapEffect.class, MsgMindControlEntries.class,
			MsgMindControlLock.class, MsgMindControlMenu.class,
			MsgMindControlResistance.class, MsgMindControlResult.class, MsgMindControlCast.class,
			MsgMindControlAct.class})
	void stoneMessagesReadBackEqual(Class<? extends IMessage> type) throws Exception {
		roundTrip(filled(type));
	}

	@ParameterizedTest
	@ValueSource(classes = {TickrateMessage.class, TickrateMessage.Request.class, MessageSyncAbilityContainer.class,
			MessageSendInfoToServer.class})
	void theLibrariesChannelsMessagesReadBackEqual(Class<? extends IMessage> type) throws Exception {
		roundTrip(filled(type));
	}

	/** Messages whose layout hangs on a flag or a missing value, in each of their shapes. */
	static Stream<IMessage> shapes() {
		CompoundTag look = new CompoundTag();
		look.m_128359_("skin", "steve");
		MsgStory story = new MsgStory();
		story.type = 3;
		story.value = 7;
		story.a = new Vec3(1, 2, 3);
		return Stream.of(MsgRift.open(4, 1.5, 64, -2.5, 30F, 99L, MsgRift.FLAG_SKY_FRACTURE), MsgRift.close(4),
				MsgMindControlAura.held(new UUID(1, 2), new UUID(3, 4), 2, new Vec3(5, 6, 7)),
				MsgMindControlAura.held(new UUID(1, 2), new UUID(3, 4), 1, null),
				MsgMindControlAura.freed(new UUID(1, 2), MsgMindControlAura.BROKEN),
				new MsgSoul(new UUID(8, 9), true, true, new ResourceLocation("minecraft", "zombie"), look, 3, 10,
						true, new BlockPos(1, 70, -4), (byte) 2),
				new MsgSoul(new UUID(8, 9), false, true, null, new CompoundTag(), 0, 10, false, null, (byte) 0),
				story, new MsgFinale(2, Level.f_46429_, 1, 2, 3, 0.5F));
	}

	@ParameterizedTest
	@MethodSource("shapes")
	void messagesOfEveryShapeReadBackEqual(IMessage sent) throws Exception {
		roundTrip(sent);
	}

	@Test
	void aSynthsOverlongTargetIsCutAndNoFocusTravels() {
		MsgSynthMenu.Entry entry = new MsgSynthMenu.Entry();
		entry.id = new UUID(1, 2);
		// A 130-character target must read back as its first 128 characters. A menu built with
		// only a flag and entries must read its focus back as -1.
		entry.target = "t".repeat(130);
		FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
		new MsgSynthMenu(true, List.of(entry)).toBytes(buf);
		MsgSynthMenu read = new MsgSynthMenu();
		read.fromBytes(buf);
		assertEquals(-1, read.focus, "no focus reads back as none");
		assertEquals("t".repeat(128), read.entries.get(0).target);
	}

	private IMessage filled(Class<? extends IMessage> type) throws Exception {
		// Each message class needs a no-argument constructor that reflection can call without
		// changing access.
		IMessage sent = type.getDeclaredConstructor().newInstance();
		fill(sent);
		return sent;
	}

	private void roundTrip(IMessage sent) throws Exception {
		Class<? extends IMessage> type = sent.getClass();
		FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
		sent.toBytes(buf);
		// bytes copies without moving the reader index, so the same buffer can still be read by
		// fromBytes.
		byte[] written = bytes(buf);
		IMessage read = type.getDeclaredConstructor().newInstance();
		read.fromBytes(buf);
		// Any byte left over means fromBytes reads less than toBytes writes.
		assertEquals(0, buf.readableBytes(), type.getSimpleName() + " left bytes unread");
		FriendlyByteBuf again = new FriendlyByteBuf(Unpooled.buffer());
		read.toBytes(again);
		assertArrayEquals(written, bytes(again), type.getSimpleName() + " read back other values");
		// Only plain values and nulls are compared with equals. Lists, arrays, item stacks and
		// nested objects are covered by the byte comparison above.
		for (Field field : fields(type)) {
			Object value = field.get(sent);
			if (plain(value) || value == null) assertEquals(value, field.get(read), type.getSimpleName() + "." + field.getName());
		}
	}

	/**
	 * Copies the readable bytes from the reader index on; getBytes does not move the index.
	 */
	private static byte[] bytes(FriendlyByteBuf buf) {
		byte[] out = new byte[buf.readableBytes()];
		buf.getBytes(buf.readerIndex(), out);
		return out;
	}

	/**
	 * Types whose equals compares contents; ItemStack is left out because it does not override
	 * equals.
	 */
	private static boolean plain(Object value) {
		return value instanceof Number || value instanceof Boolean || value instanceof String || value instanceof UUID
				|| value instanceof ResourceLocation || value instanceof Vec3 || value instanceof BlockPos
				|| value instanceof CompoundTag;
	}

	/**
	 * Only the class's own non-static fields are returned, not inherited ones, and each is made
	 * accessible for get and set.
	 */
	private static List<Field> fields(Class<?> type) {
		List<Field> out = new ArrayList<>();
		for (Field field : type.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) continue;
			field.setAccessible(true);
			out.add(field);
		}
		return out;
	}

	/** Gives every field of the object a value no other field has. */
	private void fill(Object target) throws Exception {
		for (Field field : fields(target.getClass())) {
			Object current = field.get(target);
			if (current instanceof List<?> list) {
				@SuppressWarnings("unchecked")
				List<Object> values = (List<Object>) list;
				Type element = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
				values.clear();
				values.add(value((Class<?>) element));
				values.add(value((Class<?>) element));
				if (!Modifier.isFinal(field.getModifiers())) field.set(target, values);
			} else if (field.getType().isArray()) {
				for (int i = 0; i < Array.getLength(current); i++)
					Array.set(current, i, value(field.getType().getComponentType()));
			} else if (!Modifier.isFinal(field.getModifiers())) {
				field.set(target, value(field.getType()));
			}
		}
	}

	private Object value(Class<?> type) throws Exception {
		// Tracing n = 1: an int is 1, a long 1000, a float 1.5, a double 1.25, a string "v1".
		// Bytes cycle through 1 to 3, booleans alternate, enums cycle through their constants, and
		// every ResourceKey is Level.f_46430_. Values of those types can therefore repeat across
		// fields.
		int n = ++next;
		if (type == int.class) return n;
		if (type == byte.class) return (byte) (n % 3 + 1);
		if (type == long.class) return n * 1000L;
		if (type == float.class) return n + 0.5F;
		if (type == double.class) return n + 0.25;
		if (type == boolean.class) return n % 2 == 0;
		if (type == String.class) return "v" + n;
		if (type == UUID.class) return new UUID(n, -n);
		if (type == ResourceLocation.class) return new ResourceLocation("eternity", "v" + n);
		if (type == ResourceKey.class) return Level.f_46430_;
		if (type == Vec3.class) return new Vec3(n, n + 1, n + 2);
		if (type == BlockPos.class) return new BlockPos(n, n + 1, n + 2);
		// n % 60 + 1 keeps the stack count between 1 and 60.
		if (type == ItemStack.class) return new ItemStack(Items.f_42351_, n % 60 + 1);
		if (type.isEnum()) return type.getEnumConstants()[n % type.getEnumConstants().length];
		if (type == Ability.EnumAbilityContext.class) return Ability.EnumAbilityContext.values()[n % 2];
		if (type == CompoundTag.class) {
			CompoundTag tag = new CompoundTag();
			tag.m_128405_("v", n);
			return tag;
		}
		// Any other type is built with the first public constructor getConstructors returns, each
		// argument made by value in turn. A no-argument result then has its own fields filled.
		for (Constructor<?> made : type.getConstructors()) {
			Object[] args = new Object[made.getParameterCount()];
			for (int i = 0; i < args.length; i++) args[i] = value(made.getParameterTypes()[i]);
			Object object = made.newInstance(args);
			if (args.length == 0) fill(object);
			return object;
		}
		// Reached only for a type with no case above and no public constructor.
		throw new IllegalArgumentException("No value for " + type);
	}
}
