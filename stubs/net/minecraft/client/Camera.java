// Stand-in for Minecraft 1.20.1's Camera: keeps its position, rotation and entity; set up from the entity it follows.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;
    private Entity entity;
    private boolean detached;
    private final Quaternionf rotation = new Quaternionf();

    /** setup: at the entity's eyes, or 4 blocks behind them when detached (mirrored: facing them) */
    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        // Takes the entity's current rotation, not one interpolated by partialTick as Minecraft's
        // view rotation is.
        m_90572_(entity.m_146908_(), entity.m_146909_());
        m_90581_(entity.m_20299_(partialTick));
        if (detached) {
            if (mirrored) m_90572_(yRot + 180.0F, -xRot);
            // Always the full 4 blocks; Minecraft shortens this distance so the camera stays in
            // front of any blocks in the way.
            m_90568_(-4.0, 0.0, 0.0);
        }
    }

    /** setRotation */
    protected void m_90572_(float yaw, float pitch) {
        this.xRot = pitch;
        this.yRot = yaw;
        rotation.rotationYXZ(-yaw * ((float) Math.PI / 180F), pitch * ((float) Math.PI / 180F), 0.0F);
    }

    /** setPosition */
    protected void m_90581_(Vec3 pos) {
        this.position = pos;
    }

    /** move: along the camera's own axes (forward, up, left) */
    public void m_90568_(double forward, double up, double left) {
        Vector3f offset = new Vector3f((float) left, (float) up, (float) forward).rotate(rotation);
        m_90581_(new Vec3(position.f_82479_ + offset.x(), position.f_82480_ + offset.y(), position.f_82481_ + offset.z()));
    }

    /** Forge: the block the camera is in */
    public BlockState getBlockAtCamera() {
        return entity == null ? Blocks.f_50016_.m_49966_() : entity.m_9236_().m_8055_(BlockPos.m_274446_(position));
    }

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** getXRot */
    public float m_90589_() {
        return xRot;
    }

    /** getYRot */
    public float m_90590_() {
        return yRot;
    }

    /** isDetached */
    public boolean m_90594_() {
        return detached;
    }

    /** getEntity */
    public Entity m_90592_() {
        return entity;
    }
}
