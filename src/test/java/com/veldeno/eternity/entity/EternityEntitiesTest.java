/*
 * Checks that each of the seventeen entity names resolves to a registered type in the "eternity"
 * namespace, then builds one entity of each type in the server's level. It compares the game's
 * default attributes for that type with those that the entity class's own static createAttributes
 * builds. Non-living types must have no default attributes. Living ones must agree on max health
 * and attack damage and must start at that health. Game.player() runs first so that a server and
 * level exist before the level is fetched.
 */
package com.veldeno.eternity.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.veldeno.eternity.Game;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.host.HostExample;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** The 17 entity types, under the names saved worlds keep, each living one with its own class's attributes. */
class EternityEntitiesTest {

	/**
	 * Each name is looked up on its own, so the order here does not matter, and a name that is not
	 * registered fails at its null check with the name as the message.
	 */
	private static final List<String> NAMES = List.of("eternity", "astral_regulator", "cosmic_comet", "living_tribunal",
			"inbetweener", "order_and_chaos", "adam_warlock", "champion", "einherjar", "destroyer", "destroyer_armor",
			"grandmaster", "norse", "draugr", "magus", "odin", "synthezoid");

	@Test
	void everyTypeIsRegisteredAndEveryLivingOneHasItsClassesAttributes() throws ReflectiveOperationException {
		Game.player();
		ServerLevel level = HostExample.server().m_129783_();
		for (String name : NAMES) {
			EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("eternity", name));
			assertNotNull(type, name);
			Entity entity = type.m_20615_(level);
			AttributeSupplier had = DefaultAttributes.m_22297_(type);
			if (!(entity instanceof LivingEntity living)) {
				assertNull(had, name + " is not living and has no attributes");
				continue;
			}
			// The method is looked up on the entity's runtime class and invoked with a null
			// receiver, so each living entity class must have a public static createAttributes
			// returning an AttributeSupplier.Builder, or the test fails with
			// NoSuchMethodException; getMethod would also find a public static one inherited from
			// a parent class.
			AttributeSupplier own = ((AttributeSupplier.Builder) entity.getClass().getMethod("createAttributes").invoke(null)).m_22265_();
			assertEquals(own.createInstance(Attributes.f_22276_).m_22115_(), had.createInstance(Attributes.f_22276_).m_22115_(),
					name + "'s max health");
			assertEquals(own.m_22245_(Attributes.f_22281_), had.m_22245_(Attributes.f_22281_), name + "'s attack damage");
			// The spawned entity's own max health must equal the value its class builds, not only
			// the registered default.
			assertEquals(own.createInstance(Attributes.f_22276_).m_22115_(), living.m_21233_(), name + " starts with it");
		}
		// The SYNTHEZOID holder must give the very instance the registry holds, not an equal copy.
		assertSame(EternityEntities.SYNTHEZOID.get(), ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("eternity", "synthezoid")));
	}
}
