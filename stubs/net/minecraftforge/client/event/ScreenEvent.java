// Stand-in for Forge 1.20.1: a plain type written from the mod's callers, not the real one.
package net.minecraftforge.client.event;

public class ScreenEvent {
    public static class CharacterTyped {
    }
    public static class Init {
    }
    public static class KeyPressed {
    }
    public static class MouseButtonReleased {
    }
    public static class MouseDragged {
    }
    public static class MouseScrolled {
    }
    public static class Opening {
    }
    public static class Render {
    }
}
