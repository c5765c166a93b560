/*
 * Poses a player-shaped model each frame from an EntityInBetweener's state. The constructor hides
 * the outer wear layers and attaches a one-unit gem box to the head. setRotationAngles lets the
 * superclass compute its pose first, then overwrites limb, head and body angles for each state.
 * Most states start from the shared dangle leg sway and add arm and head angles on top. Continuous
 * motion is timed from ageInTicks, while motion that begins when the state changes is timed from
 * the entity's clientStateTicks; entities of any other type keep the superclass pose unchanged.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyModelPart;
import com.veldeno.eternity.client.gl.LegacyModelPlayer;
import com.veldeno.eternity.entity.EntityInBetweener;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Humanoid; same rig as the player with a gem set in the forehead.
 */
@OnlyIn(Dist.CLIENT)
public class ModelInBetweener extends LegacyModelPlayer {

    /** The gem embedded in the forehead, shown while the entity has its gem. */
    private final LegacyModelPart gem;

    public ModelInBetweener() {
        super(0.0F, false);
        // Only the base parts are drawn; the six wear overlays stay hidden, though the headwear's
        // angles are still copied from the head at the end of setRotationAngles.
        bipedHeadwear.showModel = false;
        bipedBodyWear.showModel = false;
        bipedLeftArmwear.showModel = false;
        bipedRightArmwear.showModel = false;
        bipedLeftLegwear.showModel = false;
        bipedRightLegwear.showModel = false;

        // A tiny stud in the centre of the brow.
        this.gem = new LegacyModelPart(this, 56, 16);
        // The box spans x -0.5 to 0.5, so it is centred left to right, with its height and depth
        // set by the other two offsets.
        this.gem.addBox(-0.5F, -6.5F, -4.6F, 1, 1, 1);
        // Parenting to the head makes the gem turn with every head angle set below, including the
        // FALLEN yaw and each state's pitch, without posing the gem itself.
        this.bipedHead.addChild(this.gem);
    }

    /**
     * Runs after the superclass pose, so every angle assigned here replaces the one it computed;
     * angles a state leaves alone, such as the legs in STEP or everything in the default branch,
     * keep the superclass values.
     */
    @Override
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks,
                                  float netHeadYaw, float headPitch, float scaleFactor, Entity entity) {
        super.setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor, entity);
        // Entities of other types return here before the gem flag is touched, so the gem keeps
        // whatever visibility the last InBetweener gave it.
        if (!(entity instanceof EntityInBetweener in)) return;

        this.gem.showModel = in.hasGem();

        float t = ageInTicks;
        // FREE and ASCEND ramp in from this value, TAP stops knocking once it reaches 30, and
        // BECKON and LAUGH time their cycles from it rather than from the entity's age.
        float since = in.clientStateTicks; // ticks since the last state flip

        // Only PRESS, BECKON and LAUGH set a body tilt, so without this reset a lean from one of
        // them could carry into later frames after the state changes.
        bipedBody.rotateAngleX = 0.0F; // reset the body tilt; individual states lean it

        switch (in.getState()) {
            case SPEAK -> {
                dangle(t);
                bipedRightArm.rotateAngleX = -0.8F + Mth.m_14031_(t * 0.11F) * 0.45F; // loose gesturing
                bipedRightArm.rotateAngleZ = 0.2F + Mth.m_14031_(t * 0.07F) * 0.15F;
                bipedLeftArm.rotateAngleX = -0.45F + Mth.m_14089_(t * 0.09F) * 0.35F;
                bipedLeftArm.rotateAngleZ = -0.25F - Mth.m_14089_(t * 0.06F) * 0.15F;
                bipedRightArm.rotateAngleY = 0.0F;
                bipedLeftArm.rotateAngleY = 0.0F;
            }
            case PRESS -> {
                // The same tremor value is added to both arms and the head, so all three shake
                // together.
                float trem = Mth.m_14031_(t * 2.3F) * 0.03F; // faint tremor
                dangle(t);
                bipedRightLeg.rotateAngleX = 0.25F;
                bipedLeftLeg.rotateAngleX = 0.25F;
                bipedBody.rotateAngleX = 0.12F; // slight curl forward
                bipedRightArm.rotateAngleX = -1.62F + trem;
                bipedLeftArm.rotateAngleX = -1.62F + trem;
                bipedRightArm.rotateAngleY = -0.22F;
                bipedLeftArm.rotateAngleY = 0.22F;
                bipedRightArm.rotateAngleZ = 0.0F;
                bipedLeftArm.rotateAngleZ = 0.0F;
                bipedHead.rotateAngleX = 0.15F + trem;
            }
            case STEP -> {
                bipedRightArm.rotateAngleZ = 0.9F; // arms held out wide
                bipedLeftArm.rotateAngleZ = -0.9F;
                bipedHead.rotateAngleX = -0.15F;
            }
            case FREE -> {
                // Example: at since = 5, o = 0.5, giving an arm roll of ±1.125 and a head pitch of
                // -0.20; from since = 10 onward o stays 1 and the pose holds at ±2.25 and -0.40.
                float o = Math.min(1.0F, since / 10.0F); // 0 -> 1 over the first ten ticks
                dangle(t);
                bipedRightArm.rotateAngleX = -0.20F * o;
                bipedLeftArm.rotateAngleX  = -0.20F * o;
                bipedRightArm.rotateAngleY = 0.0F;
                bipedLeftArm.rotateAngleY  = 0.0F;
                bipedRightArm.rotateAngleZ = 2.25F * o; // arms raised out to the sides
                bipedLeftArm.rotateAngleZ  = -2.25F * o;
                bipedHead.rotateAngleX = -0.40F * o; // chin up
            }
            case TAP -> {
                // Math.max drops negative values, so k is never below zero and the arm only moves
                // from -1.45 toward more negative angles; once since reaches 30 the multiplier
                // becomes 0 and the arm rests at exactly -1.45.
                float k = Math.max(0.0F, Mth.m_14031_(since * 0.9F)) * (since < 30.0F ? 1.0F : 0.0F);
                dangle(t);
                bipedRightArm.rotateAngleX = -1.45F - 0.25F * k; // knocking motion, only for the first 30 ticks
                bipedRightArm.rotateAngleY = -0.15F;             // set in front of the torso
                bipedRightArm.rotateAngleZ = 0.0F;
                bipedLeftArm.rotateAngleX = 0.45F;
                bipedLeftArm.rotateAngleY = 0.0F;
                bipedLeftArm.rotateAngleZ = 0.25F;
            }
            case BECKON -> {
                // Timed from since rather than ageInTicks, and scaled by 0.18 around the -1.20
                // base of the raised arm.
                float t2 = Mth.m_14031_(since * 0.25F);
                dangle(t);
                bipedRightArm.rotateAngleX = -1.20F + 0.18F * t2; // raised, curling hand
                bipedRightArm.rotateAngleY = 0.20F;
                bipedRightArm.rotateAngleZ = 0.0F;
                bipedLeftArm.rotateAngleX = 0.10F;
                bipedLeftArm.rotateAngleY = 0.0F;
                bipedLeftArm.rotateAngleZ = -0.10F;
                bipedHead.rotateAngleX = 0.10F;
                bipedBody.rotateAngleX = 0.08F;
            }
            case OFFER -> {
                dangle(t);
                bipedRightArm.rotateAngleX = -1.50F;
                bipedLeftArm.rotateAngleX = -1.50F;
                bipedRightArm.rotateAngleY = -0.35F;
                bipedLeftArm.rotateAngleY = 0.35F;
                bipedRightArm.rotateAngleZ = 0.0F;
                bipedLeftArm.rotateAngleZ = 0.0F;
                bipedHead.rotateAngleX = 0.20F;
            }
            case LAUGH -> {
                // One jhi value drives the head, both arms and the body, with the body taking
                // half, so each pulse moves the whole figure in step; the left arm roll subtracts
                // it to mirror the right.
                float jhi = Mth.m_14031_(since * 1.6F) * 0.08F;
                dangle(t);
                bipedHead.rotateAngleX = -0.45F + jhi; // head tips back on each guffaw
                bipedRightArm.rotateAngleX = 0.15F + jhi;
                bipedLeftArm.rotateAngleX = 0.15F + jhi;
                bipedRightArm.rotateAngleY = 0.0F;
                bipedLeftArm.rotateAngleY = 0.0F;
                bipedRightArm.rotateAngleZ = 0.35F + jhi;
                bipedLeftArm.rotateAngleZ = -0.35F - jhi;
                bipedBody.rotateAngleX = -0.06F + jhi * 0.5F;
            }

            case WARP -> {
                // This is the fastest rate in the switch, at ageInTicks times 3.1, paired with the
                // smallest amplitude, 0.02.
                float shk = Mth.m_14031_(t * 3.1F) * 0.02F; // faint shaking
                dangle(t);
                // Overrides only the X sway that dangle just set, leaving straight legs while
                // keeping dangle's Y and Z values.
                bipedRightLeg.rotateAngleX = 0.0F;
                bipedLeftLeg.rotateAngleX = 0.0F;
                bipedRightArm.rotateAngleX = -0.15F + shk; // arms lock outward
                bipedLeftArm.rotateAngleX = -0.15F + shk;
                bipedRightArm.rotateAngleY = 0.0F;
                bipedLeftArm.rotateAngleY = 0.0F;
                bipedRightArm.rotateAngleZ = 1.45F + shk;
                bipedLeftArm.rotateAngleZ = -1.45F - shk;
            }
            case ASCEND -> {
                // Example: at since = 6, chg = 0.5, so the arms roll to ±0.55 and the head pitches
                // to -0.125; past 12 ticks the pose holds at full spread.
                float chg = Math.min(1.0F, since / 12.0F); // 0 -> 1 over the charge
                dangle(t);
                bipedRightArm.rotateAngleX = -0.30F * chg; // arms swelling out to the spread
                bipedLeftArm.rotateAngleX = -0.30F * chg;
                bipedRightArm.rotateAngleY = 0.0F;
                bipedLeftArm.rotateAngleY = 0.0F;
                bipedRightArm.rotateAngleZ = 1.10F * chg;
                bipedLeftArm.rotateAngleZ = -1.10F * chg;
                bipedHead.rotateAngleX = -0.25F * chg;     // eyes to the sky
            }
            case ABSORBING -> {
                // ABSORBING, like STEP, skips dangle, so leg Y and Z keep their earlier values;
                // only leg pitch is zeroed here.
                bipedRightLeg.rotateAngleX = 0.0F;
                bipedLeftLeg.rotateAngleX = 0.0F;
                bipedRightArm.rotateAngleX = -2.4F; // right arm raised high
                bipedRightArm.rotateAngleZ = 0.2F;
                bipedLeftArm.rotateAngleX = 0.0F;
                bipedLeftArm.rotateAngleZ = -0.2F;
            }
            case RISE -> {
                dangle(t);
                bipedRightArm.rotateAngleX = 0.1F;
                bipedLeftArm.rotateAngleX = 0.1F;
                bipedRightArm.rotateAngleZ = 0.05F;
                bipedLeftArm.rotateAngleZ = -0.05F;
                bipedHead.rotateAngleX = 0.55F; // head bowed
            }
            case HOVER -> {
                // HOVER also skips dangle and sets all three leg axes itself; b shifts both arms
                // by the same slow bob.
                float b = Mth.m_14031_(t * 0.05F) * 0.04F;
                bipedRightLeg.rotateAngleX = -1.41F;     // legs raised forward, seated in the air
                bipedLeftLeg.rotateAngleX = -1.41F;
                bipedRightLeg.rotateAngleY = 0.31F;
                bipedLeftLeg.rotateAngleY = -0.31F;
                bipedRightLeg.rotateAngleZ = 0.0F;
                bipedLeftLeg.rotateAngleZ = 0.0F;
                bipedRightArm.rotateAngleX = -0.63F + b; // arms resting forward, bobbing slightly
                bipedLeftArm.rotateAngleX = -0.63F + b;
                bipedRightArm.rotateAngleY = 0.0F;
                bipedLeftArm.rotateAngleY = 0.0F;
                bipedRightArm.rotateAngleZ = 0.12F;
                bipedLeftArm.rotateAngleZ = -0.12F;
            }
            case FALLEN -> {
                // Lying at rest; the head follows the viewer within a small range.
                bipedRightLeg.rotateAngleX = 0.0F;
                bipedLeftLeg.rotateAngleX = 0.0F;
                bipedRightLeg.rotateAngleY = 0.0F;
                bipedLeftLeg.rotateAngleY = 0.0F;
                bipedRightLeg.rotateAngleZ = 0.08F;
                bipedLeftLeg.rotateAngleZ = -0.12F;
                bipedRightArm.rotateAngleX = 0.0F;
                bipedLeftArm.rotateAngleX = 0.0F;
                bipedRightArm.rotateAngleY = 0.0F;
                bipedLeftArm.rotateAngleY = 0.0F;
                bipedRightArm.rotateAngleZ = 0.45F;
                // Only the left arm carries a slow, 0.03-scaled motion, so the body is not
                // perfectly still.
                bipedLeftArm.rotateAngleZ = -0.20F + Mth.m_14031_(t * 0.03F) * 0.03F;
                bipedHead.rotateAngleX = 0.0F;
                // netHeadYaw is multiplied by 0.017453292 to turn degrees into radians, passed
                // with bounds -0.6 and 0.6, and halved; for example, a 20 degree yaw gives about
                // 0.349 going in, inside both bounds.
                bipedHead.rotateAngleY = Mth.m_14036_(netHeadYaw * 0.017453292F, -0.6F, 0.6F) * 0.5F;
            }
            case ADRIFT -> {
                // Slow, aimless drifting sway.
                float t1 = Mth.m_14031_(t * 0.021F);
                float t2 = Mth.m_14089_(t * 0.017F);
                
                bipedRightLeg.rotateAngleX = 0.25F + t1 * 0.08F;
                bipedLeftLeg.rotateAngleX = 0.15F - t2 * 0.08F;
                bipedRightLeg.rotateAngleY = 0.0F;
                bipedLeftLeg.rotateAngleY = 0.0F;
                bipedRightLeg.rotateAngleZ = 0.12F;
                bipedLeftLeg.rotateAngleZ = -0.16F;
                bipedRightArm.rotateAngleX = -0.5F + t2 * 0.12F;
                bipedLeftArm.rotateAngleX = -0.35F + t1 * 0.12F;
                
                bipedRightArm.rotateAngleY = 0.0F;
                bipedLeftArm.rotateAngleY = 0.0F;
                bipedRightArm.rotateAngleZ = 1.05F + t1 * 0.10F;
                bipedLeftArm.rotateAngleZ = -0.95F - t2 * 0.10F;
                bipedHead.rotateAngleX = 0.35F + t1 * 0.05F;
                bipedHead.rotateAngleY = 0.0F;
            }
            // Any other state keeps the superclass pose plus the body reset and gem flag set
            // above.
            default -> {
            }
        }

        // Hat follows the head.
        copyModelAngles(this.bipedHead, this.bipedHeadwear);
    }

    /** Loose, slowly swaying legs shared by most states. */
    private void dangle(float t) {
        // Both legs share the 0.04 rate, but the left one is shifted by 1.3 and starts from a
        // different base, so they are out of step. Y and Z are reset here because HOVER, FALLEN
        // and ADRIFT leave non-zero values on those axes.
        bipedRightLeg.rotateAngleX = -0.12F + Mth.m_14031_(t * 0.04F) * 0.06F;
        bipedLeftLeg.rotateAngleX = -0.05F + Mth.m_14031_(t * 0.04F + 1.3F) * 0.06F;
        bipedRightLeg.rotateAngleY = 0.0F;
        bipedLeftLeg.rotateAngleY = 0.0F;
        bipedRightLeg.rotateAngleZ = 0.04F;
        bipedLeftLeg.rotateAngleZ = -0.04F;
    }
}
