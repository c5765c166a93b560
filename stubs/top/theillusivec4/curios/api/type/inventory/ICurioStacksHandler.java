// Stand-in for the Curios mod: a plain type written from the mod's callers, not the real one.
package top.theillusivec4.curios.api.type.inventory;

public class ICurioStacksHandler {
}
