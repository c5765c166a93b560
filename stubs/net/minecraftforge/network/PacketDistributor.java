// Stand-in for Forge 1.20.1 (networking): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.network;

import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Picks which players a message to clients reaches; here the one logged-in player, when the target covers it. */
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT,
            (target, player) -> target == player);
    /**
     * Unlike Forge, which picks the players tracking the entity by chunk, this stub picks every
     * player in the same level as the entity, plus the entity itself when it is that player.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT,
            (entity, player) -> entity == player || entity.m_9236_() == player.m_9236_());
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT,
            (dimension, player) -> player.m_9236_().m_46472_().equals(dimension));
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT,
            (point, player) -> player != point.excluded && player.m_9236_().m_46472_().equals(point.dim)
                    && player.m_20275_(point.x, point.y, point.z) < point.r2 * point.r2);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, (none, player) -> true);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER, (none, player) -> true);

    private final NetworkDirection direction;
    private final BiPredicate<T, ServerPlayer> reaches;

    private PacketDistributor(NetworkDirection direction, BiPredicate<T, ServerPlayer> reaches) {
        this.direction = direction;
        this.reaches = reaches;
    }

    public PacketTarget with(Supplier<T> input) {
        T value = input.get();
        return new PacketTarget(direction, player -> reaches.test(value, player));
    }

    public PacketTarget noArg() {
        return new PacketTarget(direction, player -> reaches.test(null, player));
    }

    /** A resolved target: the direction and whether a given player receives the message. */
    public static class PacketTarget {
        private final NetworkDirection direction;
        private final java.util.function.Predicate<ServerPlayer> reaches;

        PacketTarget(NetworkDirection direction, java.util.function.Predicate<ServerPlayer> reaches) {
            this.direction = direction;
            this.reaches = reaches;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** Whether this player receives a message sent to the target. */
        public boolean reaches(ServerPlayer player) {
            return reaches.test(player);
        }
    }

    public static final class TargetPoint {
        private final ServerPlayer excluded;
        private final double x;
        private final double y;
        private final double z;
        private final double r2;
        private final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        public static Supplier<TargetPoint> p(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            TargetPoint point = new TargetPoint(null, x, y, z, r2, dim);
            return () -> point;
        }
    }
}
