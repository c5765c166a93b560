// Stand-in for Palladium: the sides of the power screen a tab can sit on, and how many tabs each holds; a tab is 28 by
// 32 on the window's edge, its tabs side by side from the corner.
package net.threetag.palladium.client.screen.power;

public enum PowerTabType {
    ABOVE(8), BELOW(8), LEFT(5), RIGHT(5);

    private final int max;

    PowerTabType(int max) {
        this.max = max;
    }

    public int getMax() {
        return this.max;
    }

    /** Whether the mouse is over the tab of that index, the window's corner at offsetX, offsetY (252 by 196). */
    public boolean isMouseOver(int offsetX, int offsetY, int index, double mouseX, double mouseY) {
        boolean across = this == ABOVE || this == BELOW;
        int x = offsetX + (across ? 32 * index : this == LEFT ? -28 : 252);
        int y = offsetY + (across ? (this == ABOVE ? -28 : 196) : 32 * index);
        int width = across ? 28 : 32, height = across ? 32 : 28;
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
