// Stand-in for Palladium: how an ability's cooldown counts down.
package net.threetag.palladium.condition;

public enum CooldownType {
    STATIC, DYNAMIC
}
