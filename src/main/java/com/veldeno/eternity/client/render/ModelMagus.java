/*
 * Builds a jointed Magus model and poses it each frame from a 29-channel array. The constructor
 * assembles a tree of boxes under root. setLivingAnimations stores the partial tick, and
 * setRotationAngles then reads it. That method runs animate to get the target pose for the
 * entity's pose and clock, blends from m.poseFrom over blendTicks, and saves the result in
 * m.poseLast. It then adds the hurt flinch and head look on a copy, and apply writes the channels
 * onto the parts. The to* methods replay the parents' transforms in tree order so attached layers
 * land on the chest, an elbow or a hand.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyModel;
import com.veldeno.eternity.client.gl.LegacyModelPart;
import com.veldeno.eternity.entity.EntityMagus;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Model of the Magus. Each pose is authored as a set of 29 channels:
 *  0-2 root rotation, 3 root height offset, 4-5 abdomen, 6-8 chest, 9-11 head,
 *  12-15 right arm and forearm, 16-19 left arm and forearm, 20-23 right leg and
 *  shin, 24-27 left leg and shin, 28 how strongly the head follows the look. */
@OnlyIn(Dist.CLIENT)
public class ModelMagus extends LegacyModel {
  private static final float PI = (float)Math.PI;

  /**
   * The named parts are the ones apply rotates or the to* methods walk through; decorative
   * children stay local to the constructor and follow their parent's transform.
   */
  public final LegacyModelPart root, abdomen, chest, head;
  public final LegacyModelPart rArm, rFore, lArm, lFore;
  public final LegacyModelPart rLeg, rShin, lLeg, lShin;

  /**
   * Scratch target pose, refilled on every setRotationAngles call, so its contents only hold
   * between that call and the next.
   */
  private final float[] pose = new float[29];
  /**
   * Written by setLivingAnimations and read by setRotationAngles; if the first is skipped for a
   * frame, the second reuses the previous frame's partial tick.
   */
  private float partial;

  public ModelMagus() {
    textureWidth = 128;
    textureHeight = 128;

    this.root = new LegacyModelPart(this);
    // apply resets rotationPointY to 12 plus channel 3 each frame, so this 12 must match the base
    // used there.
    root.setRotationPoint(0.0F, 12.0F, 0.0F);

    // --- torso
    this.abdomen = box(root, 28, 16, -4.0F, -5.0F, -2.0F, 8, 5, 4);
    // The rim and the small box on it hang from the abdomen, so they follow channels 4-5 without
    // channels of their own.
    LegacyModelPart rim = box(abdomen, 52, 16, -4.5F, -1.5F, -2.5F, 9, 2, 5);
    box(rim, 80, 16, -1.5F, -2.2F, -3.1F, 3, 3, 1);
    this.chest = box(abdomen, 0, 16, -4.5F, -7.0F, -2.5F, 9, 7, 5);
    // The abdomen box spans y -5 to 0, so pivoting the chest at -5 hinges it on the abdomen's top
    // edge.
    chest.setRotationPoint(0.0F, -5.0F, 0.0F);

    // --- head
    this.head = box(chest, 0, 0, -4.0F, -8.0F, -4.0F, 8, 8, 8);
    // The chest box spans y -7 to 0, so the head pivots on the chest's top face.
    head.setRotationPoint(0.0F, -7.0F, -0.2F);
    box(head, 32, 0, -4.5F, -9.0F, -4.5F, 9, 2, 9);
    // The bun is tilted once here and never touched by apply, so it keeps this fixed angle
    // relative to the head.
    LegacyModelPart bun = box(head, 68, 0, -4.0F, -3.4F, -4.4F, 8, 4, 5);
    bun.setRotationPoint(0.0F, -8.4F, -0.2F);
    bun.rotateAngleX = -0.42F;
    box(head, 94, 0, -4.5F, -8.8F, 3.0F, 9, 6, 2);
    box(head, 94, 8, -4.6F, -8.4F, -2.0F, 1, 4, 6);
    box(head, 108, 8, 3.6F, -8.4F, -2.0F, 1, 4, 6);
    box(head, 122, 0, -0.5F, -6.6F, -4.45F, 1, 1, 1);

    // --- collar flares on the chest's flanks
    LegacyModelPart colR = box(chest, 0, 44, -4.0F, -1.0F, -3.0F, 4, 2, 6);
    // Each collar piece is pivoted near a top corner of the chest and tilted outward, and the
    // second flare on it turns a further 0.5 the same way. The left side mirrors the right by
    // sign.
    colR.setRotationPoint(-4.2F, -6.6F, 0.0F);
    colR.rotateAngleZ = 0.42F;
    LegacyModelPart tusR = box(colR, 112, 44, -2.0F, -1.4F, -2.0F, 2, 2, 4);
    tusR.setRotationPoint(-3.6F, -0.2F, 0.0F);
    tusR.rotateAngleZ = 0.5F;
    LegacyModelPart colL = box(chest, 20, 44, 0.0F, -1.0F, -3.0F, 4, 2, 6);
    colL.setRotationPoint(4.2F, -6.6F, 0.0F);
    colL.rotateAngleZ = -0.42F;
    LegacyModelPart tusL = box(colL, 112, 50, 0.0F, -1.4F, -2.0F, 2, 2, 4);
    tusL.setRotationPoint(3.6F, -0.2F, 0.0F);
    tusL.rotateAngleZ = -0.5F;

    // --- arms, attached to the chest
    this.rArm = box(chest, 0, 32, -3.0F, -1.5F, -2.0F, 4, 6, 4);
    // The upper-arm box spans y -1.5 to 4.5 from this pivot, and the forearm pivot below at 4.5
    // sits on its lower end.
    rArm.setRotationPoint(-5.5F, -5.5F, 0.0F);
    this.rFore = box(rArm, 32, 32, -2.0F, 0.0F, -2.0F, 4, 7, 4);
    rFore.setRotationPoint(-1.0F, 4.5F, 0.0F);
    // The wider box near the forearm's lower end rides with the forearm, so it bends with channels
    // 15 and 19.
    box(rFore, 64, 32, -2.5F, 3.4F, -2.5F, 5, 2, 5);
    this.lArm = box(chest, 16, 32, -1.0F, -1.5F, -2.0F, 4, 6, 4);
    lArm.setRotationPoint(5.5F, -5.5F, 0.0F);
    this.lFore = box(lArm, 48, 32, -2.0F, 0.0F, -2.0F, 4, 7, 4);
    lFore.setRotationPoint(1.0F, 4.5F, 0.0F);
    box(lFore, 84, 32, -2.5F, 3.4F, -2.5F, 5, 2, 5);

    // --- legs
    this.rLeg = box(root, 48, 44, -2.0F, 0.0F, -2.0F, 4, 6, 4);
    // Legs hang from root at its own pivot height. Each shin pivots at y 6, the bottom of its
    // 4x6x4 thigh box.
    rLeg.setRotationPoint(-2.0F, 0.0F, 0.0F);
    this.rShin = box(rLeg, 80, 44, -2.0F, 0.0F, -2.0F, 4, 6, 4);
    rShin.setRotationPoint(0.0F, 6.0F, 0.0F);
    // The boots and trims on each shin follow only the shin's bend, channels 23 and 27.
    box(rShin, 0, 56, -2.5F, 0.0F, -2.5F, 5, 6, 5);
    box(rShin, 40, 56, -3.0F, -1.0F, -3.0F, 6, 2, 6);
    box(rShin, 88, 56, -2.0F, -2.4F, -3.3F, 4, 3, 1);
    this.lLeg = box(root, 64, 44, -2.0F, 0.0F, -2.0F, 4, 6, 4);
    lLeg.setRotationPoint(2.0F, 0.0F, 0.0F);
    this.lShin = box(lLeg, 96, 44, -2.0F, 0.0F, -2.0F, 4, 6, 4);
    lShin.setRotationPoint(0.0F, 6.0F, 0.0F);
    box(lShin, 20, 56, -2.5F, 0.0F, -2.5F, 5, 6, 5);
    box(lShin, 64, 56, -3.0F, -1.0F, -3.0F, 6, 2, 6);
    box(lShin, 98, 56, -2.0F, -2.4F, -3.3F, 4, 3, 1);
  }

  /**
   * Makes a part with texture origin (u, v), gives it one box of size w by h by d at offset (x, y,
   * z), and attaches it under parent. The part is returned so callers can set a pivot or a fixed
   * angle or hang more boxes from it.
   */
  private LegacyModelPart box(LegacyModelPart parent, int u, int v, float x, float y, float z, int w, int h, int d) {
    LegacyModelPart part = new LegacyModelPart(this, u, v);
    part.addBox(x, y, z, w, h, d);
    parent.addChild(part);
    return part;
  }

  /**
   * Runs before setRotationAngles each frame and only records partialTicks, which is combined with
   * m.clientPoseTicks to give a fractional pose clock.
   */
  @Override
  public void setLivingAnimations(LivingEntity entity, float limbSwing, float limbSwingAmount, float partialTicks) {
    this.partial = partialTicks;
  }

  @Override
  public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scale) {
    // Posing happens inside render, so each call recomputes the pose from the entity before
    // drawing the tree from root.
    setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale, entity);
    root.render(scale);
  }

  /** Renders the model in its current pose without recomputing it. */
  public void renderPose(float scale) {
    // Draws whatever angles the last apply left on the parts. It is only meaningful after
    // setRotationAngles has run for this entity.
    root.render(scale);
  }

  /** Applies the part transforms down to the chosen hand, so layers can attach there. */
  public void toHand(boolean right, float scale) {
    // The transforms must be applied in parent-to-child order (root, abdomen, chest, arm, forearm)
    // to match the tree built in the constructor. Skipping one would place the attachment as if
    // that joint were unrotated.
    root.postRender(scale);
    abdomen.postRender(scale);
    chest.postRender(scale);
    (right ? rArm : lArm).postRender(scale);
    (right ? rFore : lFore).postRender(scale);
    // The forearm box spans y 0 to 7 from its pivot, so 7.2 units (scaled) puts the origin just
    // past the forearm's lower end.
    LegacyGL.translate(0.0F, 7.2F * scale, 0.0F);
  }

  /**
   * Stops after the chest's transform, leaving the origin at the chest pivot on top of the
   * abdomen.
   */
  public void toChest(float scale) {
    root.postRender(scale);
    abdomen.postRender(scale);
    chest.postRender(scale);
  }

  /**
   * Same chain as toHand without the final translate, so the origin stays at the forearm pivot,
   * the elbow.
   */
  public void toElbow(boolean right, float scale) {
    root.postRender(scale);
    abdomen.postRender(scale);
    chest.postRender(scale);
    (right ? rArm : lArm).postRender(scale);
    (right ? rFore : lFore).postRender(scale);
  }

  /**
   * Entities that are not EntityMagus return at once, leaving the parts with whatever angles they
   * last had.
   */
  @Override
  public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scale, Entity entity) {
    if (!(entity instanceof EntityMagus m))
      return;

    // The pose clock in ticks since the current pose began, with partial smoothing it between
    // ticks; every animation timing below is measured on this t.
    float t = m.clientPoseTicks + partial;
    // Converts degrees to radians. The pose functions that track the look get this value, and it
    // is added again below, scaled by channel 28.
    float pitch = headPitch * ((float)Math.PI / 180F);

    // Target pose for the current pose and its running clock.
    Arrays.fill(pose, 0.0F);
    // Zeroing first means any channel a pose function does not write stays at 0, the neutral
    // angle.
    animate(m.pose(), t, ageInTicks, pitch, pose);

    // Blend in from the pose captured at the transition (poseFrom).
    float bt = blendTicks(m.pose());
    // bt is the blend length for the new pose; for example, PALM gives bt 2, so at t = 1 the
    // weight is smooth(0.5).
    float bw = ModelAdamWarlock.smooth(t / bt);
    // While bw is below 1, each channel moves from poseFrom toward the target by fraction bw. For
    // example, poseFrom 0, target 1 and bw 0.25 give 0.25. Once bw reaches 1 the target is used
    // unchanged.
    if (bw < 1.0F) {
      for (int i = 0; i < 29; i++)
        pose[i] = m.poseFrom[i] + (pose[i] - m.poseFrom[i]) * bw;
    }
    // poseLast receives the blended pose before hurt and look are added, so it holds only the
    // authored motion.
    System.arraycopy(pose, 0, m.poseLast, 0, 29);

    // Hurt flinch and head look on a copy, so poseLast keeps the authored pose.
    float[] p = pose.clone();
    // When m.f_20916_ is positive, hurt is (m.f_20916_ - partial) / 10, then squared below. For
    // example, 5 with partial 0 gives 0.5, then 0.25, so the chest pitches back by 0.0375 and the
    // head by 0.05.
    float hurt = m.f_20916_ > 0 ? (m.f_20916_ - partial) / 10.0F : 0.0F;
    if (hurt > 0.0F) {
      hurt *= hurt;
      p[6] -= 0.15F * hurt;
      p[9] -= 0.2F * hurt;
    }
    // Channel 28 scales how much of the look reaches the head. At 1 the full yaw and pitch are
    // added, and at 0 (sleep) none.
    p[10] += netHeadYaw * ((float)Math.PI / 180F) * p[28];
    p[9] += pitch * p[28];
    // Angles go through the copy p, leaving the pose field equal to what was stored in poseLast.
    apply(p);
  }

  private void apply(float[] p) {
    // root
    root.rotationPointY = 12.0F + p[3];
    // Root rotation tilts the whole figure, legs included, because every part descends from root.
    root.rotateAngleX = p[0];
    root.rotateAngleY = p[1];
    root.rotateAngleZ = p[2];
    // trunk
    abdomen.rotateAngleX = p[4];
    abdomen.rotateAngleY = p[5];
    chest.rotateAngleX = p[6];
    chest.rotateAngleY = p[7];
    chest.rotateAngleZ = p[8];
    // head
    head.rotateAngleX = Mth.m_14036_(p[9], -1.4F, 1.1F);
    // Head yaw and pitch pass through Mth.m_14036_ with fixed bounds; roll goes straight through.
    head.rotateAngleY = Mth.m_14036_(p[10], -1.2F, 1.2F);
    head.rotateAngleZ = p[11];
    // arms - forearms only bend one way
    rArm.rotateAngleX = p[12];
    rArm.rotateAngleY = p[13];
    rArm.rotateAngleZ = p[14];
    // Math.min keeps forearm pitch at zero or below. A channel value of 0.3 becomes 0, so the
    // elbow never bends the other way even when blending overshoots.
    rFore.rotateAngleX = Math.min(0.0F, p[15]);
    lArm.rotateAngleX = p[16];
    lArm.rotateAngleY = p[17];
    lArm.rotateAngleZ = p[18];
    lFore.rotateAngleX = Math.min(0.0F, p[19]);
    // legs - shins only bend one way
    rLeg.rotateAngleX = p[20];
    rLeg.rotateAngleY = p[21];
    rLeg.rotateAngleZ = p[22];
    // Math.max mirrors the forearm rule for shins: a value of -0.2 becomes 0, so knees bend only
    // forward.
    rShin.rotateAngleX = Math.max(0.0F, p[23]);
    lLeg.rotateAngleX = p[24];
    lLeg.rotateAngleY = p[25];
    lLeg.rotateAngleZ = p[26];
    lShin.rotateAngleX = Math.max(0.0F, p[27]);
  }

  /** How many ticks each pose takes to blend in from the previous one. */
  private static float blendTicks(EntityMagus.Pose pose) {
    // Fast strikes and hits use 2 ticks, heavy attacks and blinks 3, the floating poses 10 and
    // sleep 14. Every other pose, VANISH and APPEAR included, uses 6. The result divides t in
    // setRotationAngles, so a zero here is never returned.
    switch (pose) {
      case PALM:
      case BACKHAND:
      case KNEE:
      case CATCH:
      case STAGGER:
      case FLUNG:
        return 2.0F;
      case HAMMER:
      case BLAST:
      case BLINK_OUT:
      case BLINK_IN:
        return 3.0F;
      case SLEEP:
      case STIR:
        return 14.0F;
      case FLOAT:
      case DESCEND:
      case REGARD:
        return 10.0F;
      default:
        return 6.0F;
    }
  }

  /**
   * Dispatches to one pose function, which writes into p. Most functions only set some channels
   * and rely on the caller having zeroed p. stagger instead overwrites all 29. A pose with no case
   * leaves p as given.
   */
  static void animate(EntityMagus.Pose pose, float t, float age, float pitch, float[] p) {
    switch (pose) {
      case PALM: palm(p, t, age); break;
      case BACKHAND: backhand(p, t, age); break;
      case KNEE: knee(p, t, age); break;
      case CATCH: caught(p, t, age); break;
      case STAGGER: stagger(p, t, age); break;
      case FLUNG: flung(p, age); break;
      case HAMMER: hammer(p, t, age); break;
      case BLAST: blast(p, t, age, pitch); break;
      case BLINK_OUT:
      case BLINK_IN:
      case VANISH:
      // All four pose values share fold, so they differ only in blend time.
      case APPEAR: fold(p, age); break;
      case SLEEP: sleep(p, age); break;
      case STIR: stir(p, t, age); break;
      case FLOAT: hang(p, age); break;
      case DESCEND: descend(p, age); break;
      case REGARD: regard(p, age); break;
      case STAND: stand(p, age); break;
      case POINT: point(p, t, age, pitch); break;
      case CRUSH: crush(p, t, age, pitch); break;
      case GUARD: guard(p, age); break;
      case BLOCK: block(p, t, age, pitch); break;
      case GRIP: grip(p, t, age); break;
      case TAKE: take(p, t, age); break;
      case CARRY: carry(p, age); break;
      case CRADLE: cradle(p, age); break;
      case SLOT: slot(p, t, age); break;
      case DON: don(p, t, age); break;
      case POWER: power(p, t, age); break;
      case SNAP: snap(p, t, age); break;
      case STRUGGLE: struggle(p, age); break;
      case SPENT: spent(p, t, age); break;
      default: break;
    }
  }

  /** Floating idle with a slow breathing bob. */
  private static void hang(float[] p, float age) {
    // breath drives the height offset and, in opposite signs, the two shoulder pitches, so the
    // arms sway against each other as the body bobs.
    float breath = Mth.m_14031_(age * 0.07F);
    p[3] = breath * 0.5F;
    p[6] = -0.08F + Mth.m_14031_(age * 0.07F + 0.6F) * 0.02F;
    p[9] = -0.1F;
    p[12] = 0.04F + breath * 0.02F;
    p[14] = 0.16F;
    p[15] = -0.18F;
    p[16] = 0.04F - breath * 0.02F;
    p[18] = -0.16F;
    p[19] = -0.18F;
    p[20] = 0.06F;
    p[23] = 0.1F;
    p[22] = 0.02F;
    p[24] = 0.16F;
    p[27] = 0.24F;
    p[26] = -0.02F;
    // Full look tracking; many poses build on hang and inherit this unless they set channel 28
    // again.
    p[28] = 1.0F;
  }

  /** Standing idle with hands at the hips. */
  private static void stand(float[] p, float age) {
    // Called first by the standing-based poses. They then overwrite parts of it, and planted
    // resets its leg splay and height.
    float breath = Mth.m_14031_(age * 0.06F);
    p[6] = -0.1F + breath * 0.02F;
    p[9] = -0.12F;
    hips(p);
    p[22] = 0.14F;
    p[26] = -0.14F;
    p[21] = 0.1F;
    p[25] = -0.1F;
    p[28] = 1.0F;
  }

  /** Both hands set at the hips. */
  private static void hips(float[] p) {
    // The large negative forearm values bend the elbows sharply, and apply lets them through
    // because they are below zero.
    p[12] = 0.2F;
    p[13] = 0.35F;
    p[14] = 0.85F;
    p[15] = -1.75F;
    p[16] = 0.2F;
    p[17] = -0.35F;
    p[18] = -0.85F;
    p[19] = -1.75F;
  }

  /**
   * Starts from hang for the body, height and legs, then replaces all eight arm channels and the
   * chest, head pitch and roll.
   */
  private static void regard(float[] p, float age) {
    hang(p, age);
    p[12] = 0.55F;
    p[13] = 0.5F;
    p[14] = 0.15F;
    p[15] = -0.9F;
    p[16] = 0.55F;
    p[17] = -0.5F;
    p[18] = -0.15F;
    p[19] = -0.9F;
    p[6] = -0.14F;
    p[9] = 0.12F;
    p[11] = 0.06F;
  }

  /** Right arm raised to point along the look pitch. */
  private static void point(float[] p, float t, float age, float pitch) {
    hang(p, age);
    // clamp(t / 6) reaches 1 at tick 6, so the arm finishes rising then. Its pitch target includes
    // pitch, so it follows the look.
    float out = ModelAdamWarlock.outCubic(ModelAdamWarlock.clamp(t / 6.0F));
    ModelAdamWarlock.set(p, 12, -1.57F + pitch, out);
    ModelAdamWarlock.set(p, 13, -0.08F, out);
    ModelAdamWarlock.set(p, 14, 0.0F, out);
    ModelAdamWarlock.set(p, 15, -0.04F, out);
    p[7] -= 0.25F * out;
    p[28] = 1.0F;
  }

  /** Right arm raised and slowly lifted, then closed with a fast snap and lowered. */
  private static void crush(float[] p, float t, float age, float pitch) {
    hang(p, age);
    // Timeline: raise over ticks 0-12, lift over 12-52, close from tick 56 with clamp((t-56)/4)
    // reaching 1 at tick 60, and after over ticks 70-90.
    float raise = ModelAdamWarlock.outCubic(ModelAdamWarlock.clamp(t / 12.0F));
    float lift = ModelAdamWarlock.smooth((t - 12.0F) / 40.0F);
    float close = ModelAdamWarlock.outBack(ModelAdamWarlock.clamp((t - 56.0F) / 4.0F));
    float after = ModelAdamWarlock.smooth((t - 56.0F - 14.0F) / 20.0F);
    // Multiplying by raise and (1 - close) keeps the tremor off until the arm is up and stops it
    // once the close completes.
    float tremor = Mth.m_14031_(age * 2.9F) * 0.03F * raise * (1.0F - close);
    // arm weights every arm and torso change below, so as after grows the whole gesture returns to
    // the hang pose.
    float arm = raise * (1.0F - after);
    ModelAdamWarlock.set(p, 12, -1.5F - 0.45F * lift + 0.55F * close + pitch * 0.5F + tremor, arm);
    ModelAdamWarlock.set(p, 13, -0.1F - 0.25F * close, arm);
    ModelAdamWarlock.set(p, 14, 0.05F, arm);
    ModelAdamWarlock.set(p, 15, -0.1F - 0.5F * close, arm);
    p[7] -= (0.3F + 0.25F * close) * arm;
    p[6] -= 0.08F * lift * arm;
    p[9] += 0.08F * close * arm;
    p[0] -= 0.05F * lift * arm;
    p[28] = 1.0F;
  }

  /** Combat stance: left hand up near the face, right hand in front of the body. */
  private static void guard(float[] p, float age) {
    // bob drives both the height offset and a small lift of the left arm, so the raised hand moves
    // with the body.
    float bob = Mth.m_14031_(age * 0.12F);
    p[3] = bob * 0.4F;
    p[7] = 0.3F;
    p[5] = 0.1F;
    p[6] = 0.04F;
    p[16] = -1.15F + bob * 0.03F;
    p[17] = 0.15F;
    p[18] = -0.05F;
    p[19] = -0.5F;
    p[12] = -0.55F;
    p[13] = -0.3F;
    p[14] = 0.2F;
    p[15] = -1.6F;
    p[20] = -0.35F;
    p[23] = 0.55F;
    p[24] = 0.15F;
    p[27] = 0.35F;
    p[9] = 0.08F;
    p[10] = -0.2F;
    // 0.85 leaves the head slightly damped relative to the look, on top of the fixed -0.2 yaw.
    p[28] = 0.85F;
  }

  /** Right arm raised toward the look pitch and shaking, easing off after the strain fades. */
  private static void block(float[] p, float t, float age, float pitch) {
    hang(p, age);
    // The arm is fully up by tick 4 (clamp(t / 4) equals 1).
    float up = ModelAdamWarlock.outCubic(ModelAdamWarlock.clamp(t / 4.0F));
    // The argument (t - 30) / 20 is 0 at tick 30 and 1 at tick 50, so strain starts falling at
    // tick 30.
    float strain = 1.0F - ModelAdamWarlock.smooth((t - 30.0F) / 20.0F);
    // The shake amplitude is 0.06 times strain, so it fades as the strain eases.
    float shake = Mth.m_14031_(age * 3.3F) * 0.06F * strain;
    ModelAdamWarlock.set(p, 12, -1.62F + pitch + shake, up);
    ModelAdamWarlock.set(p, 13, -0.05F, up);
    ModelAdamWarlock.set(p, 14, 0.0F, up);
    ModelAdamWarlock.set(p, 15, -0.25F - 0.25F * strain, up);
    ModelAdamWarlock.set(p, 16, 0.35F, up);
    ModelAdamWarlock.set(p, 18, -0.45F, up);
    ModelAdamWarlock.set(p, 19, -0.4F, up);
    ModelAdamWarlock.set(p, 20, -0.45F * strain, up);
    ModelAdamWarlock.set(p, 23, 0.4F + 0.3F * strain, up);
    ModelAdamWarlock.set(p, 24, 0.35F, up);
    ModelAdamWarlock.set(p, 27, 0.35F, up);
    // Root pitch goes from -0.1 under full strain to +0.06 once strain is 0, so the lean reverses
    // as the block relaxes.
    p[0] += (-0.1F * strain + 0.06F * (1.0F - strain)) * up;
    p[7] -= 0.2F * up;
    p[9] += (0.15F * strain - 0.05F) * up;
    p[28] = 1.0F;
  }

  /** Knocked back, then recovering into the guard stance. */
  private static void stagger(float[] p, float t, float age) {
    // hit builds over the first 2 ticks and fades over ticks 4-16, the same window in which
    // recover rises.
    float hit = ModelAdamWarlock.outCubic(ModelAdamWarlock.clamp(t / 2.0F))
        * (1.0F - ModelAdamWarlock.smooth((t - 4.0F) / 12.0F));
    // A separate array is needed because guard writes its channels outright, and here its result
    // is scaled by recover before the hit offsets are added.
    float[] back = new float[29];
    guard(back, age);
    float recover = ModelAdamWarlock.smooth((t - 4.0F) / 12.0F);
    for (int i = 0; i < 29; i++) p[i] = back[i] * recover;
    p[9] += -0.8F * hit;
    p[6] += -0.45F * hit;
    p[0] += -0.35F * hit;
    p[12] += -1.2F * hit;
    p[14] += 0.8F * hit;
    p[15] += -0.4F * hit;
    p[16] += -1.0F * hit;
    p[18] += -0.9F * hit;
    p[19] += -0.4F * hit;
    p[20] += -0.7F * hit;
    p[23] += 0.9F * hit;
    p[24] += -0.4F * hit;
    p[27] += 0.7F * hit;
    // Look tracking comes back only as the recovery completes.
    p[28] = recover;
  }

  /** Thrown through the air, arms flailing slightly. */
  private static void flung(float[] p, float age) {
    float flail = Mth.m_14031_(age * 0.9F) * 0.06F;
    p[6] = -0.5F;
    p[4] = -0.25F;
    p[9] = -0.9F;
    p[12] = 0.5F + flail;
    p[14] = 0.9F;
    p[15] = -0.3F;
    p[16] = 0.6F - flail;
    p[18] = -0.9F;
    p[19] = -0.35F;
    p[20] = 0.45F;
    p[23] = 0.7F;
    p[24] = 0.25F;
    p[27] = 0.9F;
  }

  /** Both hands snap forward from the guard, then the head tilts. */
  private static void caught(float[] p, float t, float age) {
    guard(p, age);
    // clamp(t / 3) reaches 1 at tick 3. outBack gives the snap its shape there.
    float snap = ModelAdamWarlock.outBack(ModelAdamWarlock.clamp(t / 3.0F));
    float tremor = Mth.m_14031_(age * 3.1F) * 0.02F * snap;
    ModelAdamWarlock.set(p, 12, -1.52F + tremor, snap);
    ModelAdamWarlock.set(p, 13, 0.05F, snap);
    ModelAdamWarlock.set(p, 14, 0.0F, snap);
    ModelAdamWarlock.set(p, 15, -0.30F, snap);
    ModelAdamWarlock.set(p, 16, 0.15F, snap);
    ModelAdamWarlock.set(p, 17, 0.0F, snap);
    ModelAdamWarlock.set(p, 18, -0.25F, snap);
    ModelAdamWarlock.set(p, 19, -0.30F, snap);
    ModelAdamWarlock.set(p, 7, -0.2F, snap);
    ModelAdamWarlock.set(p, 5, 0.0F, snap);
    p[0] += 0.1F * snap;
    // (t - 8) / 10 runs from 0 at tick 8 to 1 at tick 18, so the head roll and pitch come after
    // the hands have snapped.
    float tauten = ModelAdamWarlock.smooth((t - 8.0F) / 10.0F);
    p[11] += 0.22F * tauten;
    p[9] += 0.06F * tauten;
    p[28] = 1.0F;
  }

  /** Holds the finished catch pose while the left hand strikes forward across the body. */
  private static void palm(float[] p, float t, float age) {
    // Passing a fixed 20 instead of t makes clamp(20/3) equal 1 and the tauten argument 1.2, so
    // the base is the completed catch pose, unchanged for the whole strike.
    caught(p, 20.0F, age);
    // drive comes from ModelAdamWarlock.strike with ticks 2, 5 and 13, and weights the left-arm
    // strike and the body twist.
    float drive = ModelAdamWarlock.strike(t, 2.0F, 5.0F, 13.0F);
    ModelAdamWarlock.set(p, 16, -1.60F, drive);
    ModelAdamWarlock.set(p, 17, -0.15F, drive);
    ModelAdamWarlock.set(p, 18, 0.0F, drive);
    ModelAdamWarlock.set(p, 19, -0.03F, drive);
    p[7] += 0.55F * drive;
    p[0] += 0.15F * drive;
    p[20] += 0.25F * drive;
    ModelAdamWarlock.set(p, 12, 0.10F, drive);
    ModelAdamWarlock.set(p, 15, -0.60F, drive);
  }

  /** Right arm winds across the body, then sweeps out flat. */
  private static void backhand(float[] p, float t, float age) {
    guard(p, age);
    // (t - 7 + 2) / 2 is 0 at tick 5 and 1 at tick 7, so the wind-up starts fading at tick 5.
    float wind = ModelAdamWarlock.smooth(t / 5.0F)
        * (1.0F - ModelAdamWarlock.smooth((t - 7.0F + 2.0F) / 2.0F));
    ModelAdamWarlock.set(p, 12, -1.30F, wind);
    ModelAdamWarlock.set(p, 13, 1.15F, wind);
    ModelAdamWarlock.set(p, 14, -0.20F, wind);
    ModelAdamWarlock.set(p, 15, -1.40F, wind);
    p[7] += 0.5F * wind;
    // The sweep channels are written after the wind channels, so they act on the wound-up values.
    float sweep = ModelAdamWarlock.strike(t, 5.0F, 7.0F, 15.0F);
    ModelAdamWarlock.set(p, 12, -1.45F, sweep);
    ModelAdamWarlock.set(p, 13, -0.95F, sweep);
    ModelAdamWarlock.set(p, 14, 0.60F, sweep);
    ModelAdamWarlock.set(p, 15, -0.05F, sweep);
    ModelAdamWarlock.set(p, 7, -0.55F, sweep);
    p[5] -= 0.2F * sweep;
    p[10] -= 0.15F * sweep;
  }

  /** Both hands reach forward, then the right knee drives up while the body drops. */
  private static void knee(float[] p, float t, float age) {
    guard(p, age);
    // Both hands are out by tick 3 and start returning at tick 12 over 5 ticks.
    float reach = ModelAdamWarlock.outCubic(ModelAdamWarlock.clamp(t / 3.0F))
        * (1.0F - ModelAdamWarlock.smooth((t - 12.0F) / 5.0F));
    ModelAdamWarlock.set(p, 12, -1.35F, reach);
    ModelAdamWarlock.set(p, 13, 0.25F, reach);
    ModelAdamWarlock.set(p, 14, 0.0F, reach);
    ModelAdamWarlock.set(p, 15, -0.70F, reach);
    ModelAdamWarlock.set(p, 16, -1.35F, reach);
    ModelAdamWarlock.set(p, 17, -0.25F, reach);
    ModelAdamWarlock.set(p, 18, 0.0F, reach);
    ModelAdamWarlock.set(p, 19, -0.70F, reach);
    ModelAdamWarlock.set(p, 7, 0.0F, reach);
    // drive weights the knee strike. Writing the arm channels again here moves the reaching hands
    // lower while the knee comes up.
    float drive = ModelAdamWarlock.strike(t, 3.0F, 6.0F, 13.0F);
    ModelAdamWarlock.set(p, 20, -1.75F, drive);
    ModelAdamWarlock.set(p, 23, 2.00F, drive);
    ModelAdamWarlock.set(p, 12, -0.85F, drive);
    ModelAdamWarlock.set(p, 15, -1.10F, drive);
    ModelAdamWarlock.set(p, 16, -0.85F, drive);
    ModelAdamWarlock.set(p, 19, -1.10F, drive);
    p[0] += 0.30F * drive;
    p[4] += 0.20F * drive;
    // At full drive p[3] is -1.5, and apply turns that into a root rotationPointY of 10.5.
    p[3] -= 1.50F * drive;
    p[24] += 0.30F * drive;
  }

  /** Both arms raised overhead, then brought down together in front. */
  private static void hammer(float[] p, float t, float age) {
    guard(p, age);
    // The raise argument clamp(t / 6) is 1 from tick 6. The fade term (t - 8) / 2 runs 0-1 over
    // ticks 8-10.
    float raise = ModelAdamWarlock.outCubic(ModelAdamWarlock.clamp(t / 6.0F))
        * (1.0F - ModelAdamWarlock.smooth((t - 10.0F + 2.0F) / 2.0F));
    ModelAdamWarlock.set(p, 12, -2.95F, raise);
    ModelAdamWarlock.set(p, 13, -0.5F, raise);
    ModelAdamWarlock.set(p, 14, 0.1F, raise);
    ModelAdamWarlock.set(p, 15, -0.45F, raise);
    ModelAdamWarlock.set(p, 16, -2.95F, raise);
    ModelAdamWarlock.set(p, 17, 0.5F, raise);
    ModelAdamWarlock.set(p, 18, -0.1F, raise);
    ModelAdamWarlock.set(p, 19, -0.45F, raise);
    ModelAdamWarlock.set(p, 7, 0.0F, raise);
    p[0] -= 0.3F * raise;
    p[6] -= 0.2F * raise;
    p[9] += 0.2F * raise;
    // clamp((t - 8) / 2) starts at tick 8, exactly when raise begins to fade, and reaches 1 at
    // tick 10. The swing then fades over ticks 16-24.
    float down = ModelAdamWarlock.outCubic(ModelAdamWarlock.clamp((t - 10.0F + 2.0F) / 2.0F))
        * (1.0F - ModelAdamWarlock.smooth((t - 16.0F) / 8.0F));
    ModelAdamWarlock.set(p, 12, -0.6F, down);
    ModelAdamWarlock.set(p, 13, -0.45F, down);
    ModelAdamWarlock.set(p, 15, -0.1F, down);
    ModelAdamWarlock.set(p, 16, -0.6F, down);
    ModelAdamWarlock.set(p, 17, 0.45F, down);
    ModelAdamWarlock.set(p, 19, -0.1F, down);
    ModelAdamWarlock.set(p, 7, 0.0F, down);
    p[0] += 0.45F * down;
    p[4] += 0.3F * down;
    p[9] += 0.25F * down;
    ModelAdamWarlock.set(p, 20, 0.3F, down);
    ModelAdamWarlock.set(p, 24, -0.4F, down);
    ModelAdamWarlock.set(p, 27, 0.9F, down);
  }

  /** Both hands gathered low, then thrown forward along the look pitch. */
  private static void blast(float[] p, float t, float age, float pitch) {
    hang(p, age);
    // The gather fades over ticks 10-12, the same window in which thrown starts.
    float gather = ModelAdamWarlock.smooth(t / 8.0F) * (1.0F - ModelAdamWarlock.smooth((t - 12.0F + 2.0F) / 2.0F));
    ModelAdamWarlock.set(p, 12, 0.50F, gather);
    ModelAdamWarlock.set(p, 13, -0.30F, gather); ModelAdamWarlock.set(p, 14, 0.15F, gather);
    ModelAdamWarlock.set(p, 15, -1.40F, gather);
    ModelAdamWarlock.set(p, 16, 0.50F, gather);
    ModelAdamWarlock.set(p, 17, 0.30F, gather);
    ModelAdamWarlock.set(p, 18, -0.15F, gather);
    ModelAdamWarlock.set(p, 19, -1.40F, gather);
    p[7] -= 0.25F * gather;
    p[0] -= 0.10F * gather;
    // clamp((t - 10) / 3) reaches 1 at tick 13, and the throw fades over ticks 20-26.
    float thrown = ModelAdamWarlock.outBack(ModelAdamWarlock.clamp((t - 12.0F + 2.0F) / 3.0F)) * (1.0F - ModelAdamWarlock.smooth((t - 20.0F) / 6.0F));
    // Both shoulder pitches include pitch, so the throw aims along the look.
    ModelAdamWarlock.set(p, 12, -1.57F + pitch, thrown); ModelAdamWarlock.set(p, 13, -0.22F, thrown);
    ModelAdamWarlock.set(p, 14, 0.0F, thrown); ModelAdamWarlock.set(p, 15, -0.05F, thrown);
    ModelAdamWarlock.set(p, 16, -1.57F + pitch, thrown); ModelAdamWarlock.set(p, 17, 0.22F, thrown);
    ModelAdamWarlock.set(p, 18, 0.0F, thrown); ModelAdamWarlock.set(p, 19, -0.05F, thrown);
    p[0] += 0.15F * thrown;
    ModelAdamWarlock.set(p, 20, -0.40F, thrown);
    ModelAdamWarlock.set(p, 23, 0.50F, thrown);
    ModelAdamWarlock.set(p, 24, 0.40F, thrown);
    p[28] = 1.0F;
  }

  /** Right arm raised high overhead, head tipped back. */
  private static void grip(float[] p, float t, float age) {
    hang(p, age);
    // The arm is fully raised by tick 8.
    float up = ModelAdamWarlock.outCubic(ModelAdamWarlock.clamp(t / 8.0F));
    ModelAdamWarlock.set(p, 12, -2.35F, up); ModelAdamWarlock.set(p, 13, 0.08F, up);
    ModelAdamWarlock.set(p, 14, 0.10F, up);
    ModelAdamWarlock.set(p, 15, -0.30F, up);
    ModelAdamWarlock.set(p, 16, 0.08F, up);
    ModelAdamWarlock.set(p, 18, -0.20F, up); ModelAdamWarlock.set(p, 19, -0.25F, up);
    p[6] -= 0.12F * up;
    p[7] -= 0.10F * up;
    p[9] -= 0.25F * up;
    // Half look tracking, added on top of the head pitched back by up to 0.25.
    p[28] = 0.5F;
  }

  /** Holds the finished grip pose while the left hand reaches up, then moves toward the head. */
  private static void take(float[] p, float t, float age) {
    // t is fixed at 20 so clamp(20 / 8) is 1, giving the completed grip as the base throughout.
    grip(p, 20.0F, age);
    float reach = ModelAdamWarlock.outCubic(ModelAdamWarlock.clamp(t / 10.0F))
        * (1.0F - ModelAdamWarlock.smooth((t - 22.0F) / 8.0F));
    // The tremor is gated on from tick 10 over 4 ticks, and multiplying by reach removes it again
    // as the reach fades from tick 22.
    float tremor = Mth.m_14031_(age * 3.5F) * 0.04F * ModelAdamWarlock.smooth((t - 10.0F) / 4.0F) * reach;
    ModelAdamWarlock.set(p, 16, -1.85F + tremor, reach);
    ModelAdamWarlock.set(p, 17, -0.35F, reach); ModelAdamWarlock.set(p, 18, 0.0F, reach);
    ModelAdamWarlock.set(p, 19, -0.15F, reach);
    p[7] += 0.20F * reach;
    // brow runs over ticks 24-34 and is applied after the reach, so the left arm ends on its own
    // targets with the elbow bent hard.
    float brow = ModelAdamWarlock.smooth((t - 24.0F) / 10.0F);
    ModelAdamWarlock.set(p, 16, -2.50F, brow); ModelAdamWarlock.set(p, 17, -0.50F, brow);
    ModelAdamWarlock.set(p, 18, 0.10F, brow); ModelAdamWarlock.set(p, 19, -1.90F, brow);
    p[9] += 0.15F * brow;
  }

  /** Limbs drawn in close and head lowered, used for blinking and vanishing. */
  private static void fold(float[] p, float age) {
    // Age is ignored, so folded limbs stay still. With channel 28 at 0.3 the head follows only
    // part of the look.
    p[14] = 0.05F;
    p[18] = -0.05F;
    p[15] = -0.05F;
    p[19] = -0.05F;
    p[9] = -0.25F;
    p[6] = -0.10F;
    p[24] = 0.05F;
    p[20] = 0.05F;
    p[28] = 0.3F;
  }

  /** Floating with arms spread slightly outward and head lowered. */
  private static void descend(float[] p, float age) {
    // The legs take the same values on both sides here, unlike hang's uneven stance.
    hang(p, age);
    p[14] = 0.5F; p[18] = -0.5F;
    p[12] = -0.15F; p[16] = -0.15F;
    p[15] = -0.20F; p[19] = -0.20F;
    p[20] = 0.10F; p[24] = 0.10F;
    p[23] = 0.12F; p[27] = 0.12F;
    p[9] = 0.25F;
  }

  /** Leaning forward with both arms held low in front. */
  private static void carry(float[] p, float age) {
    // breath moves the chest pitch, the height offset and, in opposite signs, the two shoulders.
    float breath = Mth.m_14031_(age * 0.08F);
    p[0] = 0.38F;
    p[4] = 0.22F;
    p[6] = 0.06F + breath * 0.015F;
    p[3] = breath * 0.25F;
    p[12] = -0.50F + breath * 0.02F; p[13] = -0.15F; p[14] = 0.30F; p[15] = -0.15F;
    p[16] = -0.50F - breath * 0.02F; p[17] = 0.15F; p[18] = -0.30F; p[19] = -0.15F;
    p[9] = 0.5F;
    p[20] = 0.30F;
    p[23] = 0.35F;
    p[24] = 0.42F;
    p[27] = 0.55F;
    // Low look tracking keeps the head near its fixed downward 0.5 pitch.
    p[28] = 0.15F;
  }

  /** Straight legs with a slight outward splay and no height offset. */
  private static void planted(float[] p) {
    // Overwrites stand's leg yaw and splay values, and zeroing p[3] drops any height offset set
    // earlier.
    p[20] = 0.0F; p[23] = 0.04F;
    p[24] = 0.0F; p[27] = 0.04F;
    p[22] = 0.10F; p[26] = -0.10F;
    p[3] = 0.0F;
  }

  /** Leaning forward with both forearms folded in front of the chest. */
  private static void cradle(float[] p, float age) {
    // The breathing period here is faster than in carry or hang.
    float breath = Mth.m_14031_(age * 0.09F);
    p[0] = 0.32F;
    p[4] = 0.10F;
    p[6] = 0.16F + breath * 0.02F;
    p[3] = breath * 0.30F;
    p[12] = -0.62F;
    p[13] = -0.62F;
    p[14] = 0.08F;
    // -1.75 and -1.60 bend the forearms hard so they cross in front of the chest.
    p[15] = -1.75F;
    p[16] = -0.50F;
    p[17] = 0.70F;
    p[18] = -0.08F;
    p[19] = -1.60F;
    p[9] = 0.38F;
    p[20] = 0.32F;
    p[23] = 0.45F;
    p[24] = 0.46F;
    p[27] = 0.62F;
    p[28] = 0.25F;
  }

  /** Standing, right arm held forward while the left arm rises and then reaches over. */
  private static void slot(float[] p, float t, float age) {
    // The order matters: planted must follow stand, because stand sets leg channels that planted
    // replaces.
    stand(p, age);
    planted(p);

    // The right arm is set outright and does not move over the clip.
    p[12] = -1.05F; p[13] = -0.30F; p[14] = 0.0F; p[15] = -0.95F;
    // up is full by tick 10 and fades over ticks 12-20. over rises over ticks 10-18 and fades over
    // 32-42, so the two overlap and the left arm passes from raised to reaching over.
    float up = ModelAdamWarlock.outCubic(ModelAdamWarlock.clamp(t / 10.0F))
        * (1.0F - ModelAdamWarlock.smooth((t - 16.0F + 4.0F) / 8.0F));
    float over = ModelAdamWarlock.smooth((t - 16.0F + 6.0F) / 8.0F)
        * (1.0F - ModelAdamWarlock.smooth((t - 30.0F - 2.0F) / 10.0F));
    // Resets the left arm from stand's hips position to a hanging one before the weighted sets act
    // on it.
    p[16] = 0.04F; p[18] = -0.16F; p[19] = -0.18F;
    ModelAdamWarlock.set(p, 16, -2.15F, up);
    ModelAdamWarlock.set(p, 17, 0.20F, up);
    ModelAdamWarlock.set(p, 19, -1.30F, up);
    ModelAdamWarlock.set(p, 16, -1.30F, over); ModelAdamWarlock.set(p, 17, 0.62F, over); ModelAdamWarlock.set(p, 19, -0.75F, over);
    // pull adds extra shoulder pitch between ticks 16 and 36, rising over 16-22 and falling over
    // 30-36.
    float pull = ModelAdamWarlock.smooth((t - 16.0F) / 6.0F) * (1.0F - ModelAdamWarlock.smooth((t - 30.0F) / 6.0F));
    p[16] += 0.18F * pull;
    p[6] = 0.12F;
    // The head's fixed downward tilt lessens by up to 0.25 as the left arm rises.
    p[9] = 0.42F - 0.25F * up;
    p[28] = 0.2F;
  }

  /** Standing: the left hand holds up front while the right arm pulls back, drives forward, then rises. */
  private static void don(float[] p, float t, float age) {
    stand(p, age);
    planted(p);
    // hold is full from tick 6 and fades over ticks 22-30.
    float hold = ModelAdamWarlock.smooth(t / 6.0F)
        * (1.0F - ModelAdamWarlock.smooth((t - 18.0F - 4.0F) / 8.0F));
    p[16] = 0.04F; p[18] = -0.16F; p[19] = -0.18F;
    ModelAdamWarlock.set(p, 16, -1.20F, hold); ModelAdamWarlock.set(p, 17, 0.45F, hold); ModelAdamWarlock.set(p, 19, -0.70F, hold);
    // back peaks around tick 8 and fades by 14. drive reaches 1 at tick 18 as clamp((t - 10) / 8).
    // raise runs over ticks 22-32.
    float back = ModelAdamWarlock.smooth(t / 8.0F) * (1.0F - ModelAdamWarlock.smooth((t - 8.0F) / 6.0F));
    float drive = ModelAdamWarlock.outBack(ModelAdamWarlock.clamp((t - 10.0F) / 8.0F));
    float raise = ModelAdamWarlock.smooth((t - 18.0F - 4.0F) / 10.0F);
    // The right arm's rest values are set before the three weighted stages, which are written in
    // order back, drive, raise, so later stages act on earlier results.
    p[12] = 0.10F; p[14] = 0.16F; p[15] = -0.20F;
    ModelAdamWarlock.set(p, 12, -0.35F, back); ModelAdamWarlock.set(p, 15, -1.40F, back);
    ModelAdamWarlock.set(p, 12, -1.15F, drive); ModelAdamWarlock.set(p, 13, -0.45F, drive); ModelAdamWarlock.set(p, 15, -0.55F, drive);
    ModelAdamWarlock.set(p, 12, -1.55F, raise); ModelAdamWarlock.set(p, 13, -0.20F, raise); ModelAdamWarlock.set(p, 15, -1.65F, raise);
    // The chest lean goes to 0 and the head pitch drops from 0.35 to 0.05 as the arm rises.
    p[6] = 0.10F * (1.0F - raise);
    p[9] = 0.35F - 0.30F * raise;
    p[28] = 0.2F;
  }

  /** Long channel: both hands raised and trembling harder over time, with a surge
   *  from tick 105 that eases off from tick 330 while the head is freed to look. */
  private static void power(float[] p, float t, float age) {
    stand(p, age);
    planted(p);
    // k runs 0-1 over 400 ticks, so the shake grows from 0.015 to 0.065. At tick 200 it is 0.015 +
    // 0.05 * 0.25 = 0.0275, times in.
    float k = ModelAdamWarlock.clamp(t / 400.0F);
    float in = ModelAdamWarlock.smooth(t / 12.0F);
    float shake = (0.015F + 0.05F * k * k) * in;
    float tremor = Mth.m_14031_(age * 3.1F) * shake;
    // The two tremors use different rates and a phase offset so the arm channels they drive do not
    // move in step.
    float tremor2 = Mth.m_14031_(age * 2.3F + 1.0F) * shake;
    ModelAdamWarlock.set(p, 12, -1.28F + tremor, in);
    ModelAdamWarlock.set(p, 13, -0.58F, in);
    ModelAdamWarlock.set(p, 14, 0.05F, in);
    ModelAdamWarlock.set(p, 15, -1.35F + tremor2, in);
    ModelAdamWarlock.set(p, 16, -1.05F + tremor2, in);
    ModelAdamWarlock.set(p, 17, 0.78F, in);
    ModelAdamWarlock.set(p, 18, -0.05F, in);
    ModelAdamWarlock.set(p, 19, -1.25F, in);
    p[6] = 0.14F * in + tremor * 0.5F;
    p[4] = 0.06F * in;
    p[22] = 0.20F;
    p[26] = -0.20F;
    p[23] = 0.18F * in;
    p[27] = 0.18F * in;
    p[20] = -0.12F * in;
    p[24] = -0.12F * in;
    // surge is full at tick 127 (clamp((t - 105) / 22)) and fades over ticks 330-366.
    float surge = ModelAdamWarlock.outCubic(ModelAdamWarlock.clamp((t - 105.0F) / 22.0F))
        * (1.0F - ModelAdamWarlock.smooth((t - 330.0F) / 36.0F));
    // jolt exists only strictly between ticks 105 and 135, with amplitude falling linearly from
    // 0.06 to 0. At tick 120 the factor is 1 - 15/30 = 0.5, so the amplitude is 0.03.
    float jolt = (t > 105.0F && t < 135.0F) ? Mth.m_14031_((t - 105.0F) * 0.9F) * 0.06F * (1.0F - (t - 105.0F) / 30.0F) : 0.0F;
    // Head pitch moves from 0.38 to -0.85 as surge rises, plus the jolt, all scaled by in.
    p[9] = (0.38F * (1.0F - surge) - 0.85F * surge + jolt) * in;
    p[11] = 0.08F * surge * Mth.m_14031_(age * 0.4F);
    p[6] += -0.42F * surge + jolt;
    p[4] += -0.12F * surge;
    p[0] -= 0.08F * surge;
    p[12] -= 0.25F * surge;
    p[15] -= 0.25F * surge;
    p[16] -= 0.20F * surge;
    float lookDown = ModelAdamWarlock.smooth((t - 330.0F) / 36.0F);
    p[9] += 0.05F * lookDown;
    // Look tracking is 0.1 during the channel and rises to 0.85 once lookDown completes at tick
    // 366.
    p[28] = 0.1F + 0.75F * lookDown;
  }

  /** Right arm raised high, with a decaying jolt after tick 26. */
  private static void snap(float[] p, float t, float age) {
    stand(p, age);
    planted(p);
    // The arm is fully raised by tick 14.
    float up = ModelAdamWarlock.outCubic(ModelAdamWarlock.clamp(t / 14.0F));
    // jolt is 1 at tick 26 and decays by exp(-0.5) each tick: about 0.37 at tick 28 and 0.14 at
    // tick 30. It is zero at and before tick 26.
    float jolt = t > 26.0F ? (float)Math.exp(-(t - 26.0F) * 0.5F) : 0.0F;
    // Resets the left arm from hips to hanging; only the right arm is animated.
    p[16] = 0.06F; p[18] = -0.22F; p[19] = -0.20F;
    ModelAdamWarlock.set(p, 12, -2.85F + 0.12F * jolt, up); ModelAdamWarlock.set(p, 13, -0.10F, up); ModelAdamWarlock.set(p, 14, 0.12F, up);
    ModelAdamWarlock.set(p, 15, -0.35F - 0.25F * jolt, up);
    p[6] = -0.12F * up;
    p[9] = -0.32F * up;
    p[28] = 0.3F;
  }

  /** Exhausted slump with shaking arms; after tick 60 the head lifts and is freed to look. */
  private static void spent(float[] p, float t, float age) {
    stand(p, age);
    planted(p);
    // in brings the slump in over 14 ticks and scales every channel set below.
    float in = ModelAdamWarlock.smooth(t / 14.0F);
    float breath = Mth.m_14031_(age * 0.16F);
    // Two rates summed give an uneven shake of at most 0.04.
    float shake = Mth.m_14031_(age * 3.7F) * 0.025F + Mth.m_14031_(age * 5.9F + 1.0F) * 0.015F;
    ModelAdamWarlock.set(p, 12, -0.22F + shake, in);
    ModelAdamWarlock.set(p, 13, 0.05F, in);
    ModelAdamWarlock.set(p, 14, 0.20F + shake * 0.5F, in);
    ModelAdamWarlock.set(p, 15, -0.35F + shake, in);
    ModelAdamWarlock.set(p, 16, -0.60F, in);
    ModelAdamWarlock.set(p, 17, 0.45F, in);
    ModelAdamWarlock.set(p, 18, 0.10F, in);
    ModelAdamWarlock.set(p, 19, -0.95F, in);
    // lift runs over ticks 60-100. It halves the chest lean, returns head pitch to 0 and raises
    // look tracking from 0 to 0.85.
    float lift = ModelAdamWarlock.smooth((t - 60.0F) / 40.0F);
    p[6] = (0.32F + breath * 0.04F) * in * (1.0F - 0.5F * lift);
    p[4] = 0.10F * in;
    p[7] = 0.12F * in * (1.0F);
    p[9] = 0.45F * in * (1.0F - lift);
    p[11] = 0.05F * in;
    // The height offset here is positive, 0.6 plus breathing, with the opposite sign to the knee
    // strike's downward offset.
    p[3] = (0.6F + breath * 0.25F) * in;
    p[23] = 0.30F * in;
    p[27] = 0.22F * in;
    p[20] = -0.18F * in;
    p[24] = -0.10F * in;
    p[28] = 0.85F * lift;
  }

  /** Both arms held forward close together, shaking. */
  private static void struggle(float[] p, float age) {
    stand(p, age);
    planted(p);
    // shake and shake2 use different rates and phases. The left arm takes their negatives, so the
    // arms move in mirror.
    float shake = Mth.m_14031_(age * 2.6F) * 0.05F;
    float shake2 = Mth.m_14031_(age * 3.3F + 2.0F) * 0.04F;
    p[12] = -1.30F + shake; p[13] = -0.32F;
    p[15] = -0.45F + shake2;
    p[16] = -1.30F - shake; p[17] = 0.32F;
    p[19] = -0.45F - shake2;
    // shake2 also rocks the root pitch around -0.18.
    p[0] = -0.18F + shake2 * 0.5F;
    p[6] = 0.10F;
    p[20] = -0.35F; p[23] = 0.30F;
    p[24] = 0.30F;
    p[9] = 0.15F;
    p[28] = 0.6F;
  }

  /** Head dropped forward, arms hanging, no look tracking. */
  private static void sleep(float[] p, float age) {
    // The slowest breathing of the poses.
    float breath = Mth.m_14031_(age * 0.05F);
    p[9] = 0.55F + breath * 0.02F;
    p[6] = 0.06F + breath * 0.015F;
    p[14] = 0.04F; p[18] = -0.04F;
    p[15] = -0.08F; p[19] = -0.08F;
    // With zero look tracking, yaw and pitch add nothing, so the head stays dropped whatever the
    // look.
    p[28] = 0.0F;
  }

  /** Sleep pose whose head lifts for a while, then drops back. */
  private static void stir(float[] p, float t, float age) {
    sleep(p, age);
    // up rises over ticks 6-24 and falls over ticks 48-60.
    float up = ModelAdamWarlock.smooth((t - 6.0F) / 18.0F)
        * (1.0F - ModelAdamWarlock.smooth((t - 48.0F) / 12.0F));
    // Scales sleep's head drop toward 0 as up rises, so at up 1 the head is level.
    p[9] *= 1.0F - up;
    p[6] -= 0.05F * up;
    // Look tracking follows up, so the head only turns to look while it is lifted.
    p[28] = up;
  }
}
