// Stand-in for Minecraft 1.20.1's OptionInstance: one game option holding its value.
package net.minecraft.client;

public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    /** get */
    public T m_231551_() {
        return value;
    }

    /** set */
    public void m_231514_(T value) {
        // Any value is stored, with no check or change callback, unlike Minecraft.
        this.value = value;
    }
}
