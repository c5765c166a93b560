// Stand-in for the Pehkui mod: a plain type written from the mod's callers, not the real one.
package virtuoel.pehkui.api;

public class ScaleTypes {
}
