// Stand-in for Palladium: the sides of the power screen a tab can sit on, and how many tabs each holds.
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
}
