// Stand-in for Curios: one slot type of an entity (its regular and cosmetic stacks).
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {
    int getSlots();

    IDynamicStackHandler getStacks();

    IDynamicStackHandler getCosmeticStacks();
}
