// Stand-in for Minecraft 1.20.1 (the host): a plain, data-driven DamageType (message id and exhaustion).
package net.minecraft.world.damagesource;

public class DamageType {
    private final String msgId;
    private final float exhaustion;

    public DamageType(String msgId, float exhaustion) {
        this.msgId = msgId;
        this.exhaustion = exhaustion;
    }

    public String msgId() { return msgId; }

    public float exhaustion() { return exhaustion; }
}
