/*
 * Registers a "colored_cloud" particle type whose options carry red, green and blue integers. The
 * options move as a codec, a command string or three network buffer values. The server side sends
 * one to each nearby player, and the client-side Provider builds a vanilla player-cloud particle
 * tinted by those values. register(modBus) must run before TYPE.get() is used, including in
 * Provider.register and Options.m_6012_.
 */
package com.veldeno.eternity.lib.lucraft.util.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.PlayerCloudParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ParticleColoredCloud
{
	public static final int ID = 2511;
	/**
	 * Entries added to TYPES are only created once the register is attached to the mod bus in
	 * register.
	 */
	private static final DeferredRegister<ParticleType<?>> TYPES = DeferredRegister.create(Registries.f_256890_, "eternity");
	public static final RegistryObject<ParticleType<ParticleColoredCloud.Options>> TYPE =
			ParticleColoredCloud.TYPES.register("colored_cloud", () -> new ParticleType<ParticleColoredCloud.Options>(false, Options.DESERIALIZER)
	{
		public Codec<Options> m_7652_()
		{
			return Options.CODEC;
		}
	});

	private ParticleColoredCloud() {}
	
	public static void register(IEventBus modBus)
	{
		ParticleColoredCloud.TYPES.register(modBus);
	}

	/**
	 * Does nothing on a non-server level. Nearness is a per-axis box, not a sphere: with range 16
	 * and x = 0, a player at x = 16 is included but not one at x = 16.1. A player 16 away on all
	 * three axes, about 27.7 blocks, still gets the particle.
	 */
	public static void spawnForAll(Level level, double range, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
			int red, int green, int blue)
	{
		if (level instanceof ServerLevel server)
		{
			// One options instance is built once and shared by every send in the loop.
			Options options = new Options(red, green, blue);
			
			for (ServerPlayer player : server.m_6907_())
			{
				if (Math.abs(player.m_20185_() - x) <= range
						&& Math.abs(player.m_20186_() - y) <= range
						&& Math.abs(player.m_20189_() - z) <= range)
				{
					server.m_8624_(player, options, true, x, y, z, 0, xSpeed, ySpeed, zSpeed, 1.0D);
				}
			}
		}
	}

	public record Options(int red, int green, int blue) implements ParticleOptions
	{
		public static final Codec<ParticleColoredCloud.Options> CODEC = RecordCodecBuilder.create((instance) ->
		{
			return instance.group(Codec.INT.fieldOf("red").forGetter(ParticleColoredCloud.Options::red),
					Codec.INT.fieldOf("green").forGetter(ParticleColoredCloud.Options::green),
					Codec.INT.fieldOf("blue").forGetter(ParticleColoredCloud.Options::blue)).apply(instance, ParticleColoredCloud.Options::new);
		});
		public static final ParticleOptions.Deserializer<ParticleColoredCloud.Options> DESERIALIZER =
				new ParticleOptions.Deserializer<ParticleColoredCloud.Options>()
		{
			@Override
			public ParticleColoredCloud.Options m_5739_(ParticleType<ParticleColoredCloud.Options> type, StringReader reader) throws CommandSyntaxException
			{
				// Expects each value preceded by one space, as in " 255 128 0"; a missing space or
				// non-integer makes the reader throw CommandSyntaxException.
				reader.expect(' ');
				int r = reader.readInt();
				reader.expect(' ');
				int g = reader.readInt();
				reader.expect(' ');
				int b = reader.readInt();
				return new ParticleColoredCloud.Options(r, g, b);
			}

			@Override
			public ParticleColoredCloud.Options m_6507_(ParticleType<ParticleColoredCloud.Options> type, FriendlyByteBuf buf)
			{
				// Reads red, green and blue in the same order m_7711_ writes them; changing either
				// side alone would swap channels.
				return new ParticleColoredCloud.Options(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
			}
		};

		public ParticleType<?> m_6012_()
		{
			return ParticleColoredCloud.TYPE.get();
		}

		public void m_7711_(FriendlyByteBuf buf)
		{
			buf.m_130130_(red);
			buf.m_130130_(green);
			buf.m_130130_(blue);
		}

		public String m_5942_()
		{
			// Produces the type id followed by the three values, for example
			// "eternity:colored_cloud 255 128 0", which matches the layout the string deserializer
			// reads back.
			return String.valueOf(ParticleColoredCloud.TYPE.getId()) + " " + red + " " + green + " " + blue;
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static final class Provider implements ParticleProvider<ParticleColoredCloud.Options>
	{
		private final PlayerCloudParticle.Provider cloud;

		public Provider(SpriteSet sprites)
		{
			this.cloud = new PlayerCloudParticle.Provider(sprites);
		}

		@Override
		public Particle m_6966_(ParticleColoredCloud.Options options, ClientLevel level, double x, double y, double z, double xSpeed,
								double ySpeed, double zSpeed)
		{
			// The vanilla cloud provider builds the particle from a fixed vanilla type, so the
			// options only affect color.
			Particle particle = cloud.m_6966_(ParticleTypes.f_123796_, level, x, y, z, xSpeed, ySpeed, zSpeed);
			
			if (particle != null)
				particle.m_107253_(options.red() / 255.0F, options.green() / 255.0F, options.blue() / 255.0F);
			
			return particle;
		}
	
		public static void register(RegisterParticleProvidersEvent event)
		{
			// The sprite set is bound to TYPE.get(), so this must run after the deferred register
			// has created the type.
			event.registerSpriteSet(ParticleColoredCloud.TYPE.get(), ParticleColoredCloud.Provider::new);
		}
	}
}
