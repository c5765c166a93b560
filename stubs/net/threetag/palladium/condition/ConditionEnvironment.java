// Stand-in for Palladium: where a condition may be evaluated.
package net.threetag.palladium.condition;

public enum ConditionEnvironment {
    ALL, DATA, ASSETS
}
