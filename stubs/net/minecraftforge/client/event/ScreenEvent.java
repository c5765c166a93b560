// Stand-in for Forge 1.20.1 (client events): an event type with its fields and getters, written from the mod's callers.
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** An event about a screen. */
public class ScreenEvent extends Event {
    private final Screen screen;

    public ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** Around a screen's init, with the widgets and children it holds (its GuiEventListeners). */
    public static class Init extends ScreenEvent {
        private final List<?> listeners;

        public Init(Screen screen, List<?> listeners) {
            super(screen);
            this.listeners = Collections.unmodifiableList(listeners);
        }

        public List<?> getListenersList() {
            return listeners;
        }

        public static class Post extends Init {
            public Post(Screen screen, List<?> listeners) {
                super(screen, listeners);
            }
        }
    }

    /** Around drawing a screen. */
    public static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;

        public Render(Screen screen, GuiGraphics guiGraphics) {
            super(screen);
            this.guiGraphics = guiGraphics;
        }

        public GuiGraphics getGuiGraphics() {
            return guiGraphics;
        }

        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics guiGraphics) {
                super(screen, guiGraphics);
            }
        }
    }

    /** Before a screen opens; getScreen is the one opening. Canceled, it does not open. */
    @Cancelable
    public static class Opening extends ScreenEvent {
        public Opening(Screen screen) {
            super(screen);
        }
    }

    public static class MouseButtonReleased extends ScreenEvent {
        private final int button;

        public MouseButtonReleased(Screen screen, int button) {
            super(screen);
            this.button = button;
        }

        public int getButton() {
            return button;
        }

        /** Before the screen sees the release; canceled, it does not. */
        @Cancelable
        public static class Pre extends MouseButtonReleased {
            public Pre(Screen screen, int button) {
                super(screen, button);
            }
        }
    }

    public static class MouseDragged extends ScreenEvent {
        private final int mouseButton;
        private final double dragX;
        private final double dragY;

        public MouseDragged(Screen screen, int mouseButton, double dragX, double dragY) {
            super(screen);
            this.mouseButton = mouseButton;
            this.dragX = dragX;
            this.dragY = dragY;
        }

        public int getMouseButton() {
            return mouseButton;
        }

        public double getDragX() {
            return dragX;
        }

        public double getDragY() {
            return dragY;
        }

        /** Before the screen sees the drag; canceled, it does not. */
        @Cancelable
        public static class Pre extends MouseDragged {
            public Pre(Screen screen, int mouseButton, double dragX, double dragY) {
                super(screen, mouseButton, dragX, dragY);
            }
        }
    }

    public static class MouseScrolled extends ScreenEvent {
        private final double scrollDelta;

        public MouseScrolled(Screen screen, double scrollDelta) {
            super(screen);
            this.scrollDelta = scrollDelta;
        }

        public double getScrollDelta() {
            return scrollDelta;
        }

        /** Before the screen sees the scroll; canceled, it does not. */
        @Cancelable
        public static class Pre extends MouseScrolled {
            public Pre(Screen screen, double scrollDelta) {
                super(screen, scrollDelta);
            }
        }
    }

    /** A key pressed on a screen. */
    public static class KeyPressed extends ScreenEvent {
        private final int keyCode;
        private final int scanCode;
        private final int modifiers;

        public KeyPressed(Screen screen, int keyCode, int scanCode, int modifiers) {
            super(screen);
            this.keyCode = keyCode;
            this.scanCode = scanCode;
            this.modifiers = modifiers;
        }

        public int getKeyCode() {
            return keyCode;
        }

        public int getScanCode() {
            return scanCode;
        }

        public int getModifiers() {
            return modifiers;
        }

        /** Before the screen sees the key; canceled, it does not. */
        @Cancelable
        public static class Pre extends KeyPressed {
            public Pre(Screen screen, int keyCode, int scanCode, int modifiers) {
                super(screen, keyCode, scanCode, modifiers);
            }
        }
    }

    public static class CharacterTyped extends ScreenEvent {
        private final char codePoint;
        private final int modifiers;

        public CharacterTyped(Screen screen, char codePoint, int modifiers) {
            super(screen);
            this.codePoint = codePoint;
            this.modifiers = modifiers;
        }

        public char getCodePoint() {
            return codePoint;
        }

        public int getModifiers() {
            return modifiers;
        }

        /** Before the screen sees the character; canceled, it does not. */
        @Cancelable
        public static class Pre extends CharacterTyped {
            public Pre(Screen screen, char codePoint, int modifiers) {
                super(screen, codePoint, modifiers);
            }
        }
    }
}
