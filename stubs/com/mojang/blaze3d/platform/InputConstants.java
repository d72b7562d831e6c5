// Stand-in of the host (Minecraft 1.21.1): keys as the input layer names them (GLFW codes), only what the mod and the host call.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        /** The one Key object of this type for the code. */
        public Key getOrCreate(int code) {
            synchronized (keys) {
                return keys.computeIfAbsent(code, c -> new Key(prefix + "." + nameOf(c), this, c));
            }
        }

        private String nameOf(int code) {
            if (this == KEYSYM) {
                if (code == GLFW.GLFW_KEY_UNKNOWN) {
                    return "unknown";
                }
                if (code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z) {
                    return String.valueOf((char) ('a' + code - GLFW.GLFW_KEY_A));
                }
                if (code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9) {
                    return String.valueOf((char) ('0' + code - GLFW.GLFW_KEY_0));
                }
                if (code >= GLFW.GLFW_KEY_F1 && code <= GLFW.GLFW_KEY_F25) {
                    return "f" + (code - GLFW.GLFW_KEY_F1 + 1);
                }
            }
            if (this == MOUSE) {
                return switch (code) {
                    case GLFW.GLFW_MOUSE_BUTTON_LEFT -> "left";
                    case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> "right";
                    case GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> "middle";
                    default -> Integer.toString(code + 1);
                };
            }
            // Keyboard keys outside the letters, digits and F1 to F25 are named by their GLFW code
            // here, so space becomes key.keyboard.32. The game registers names such as
            // key.keyboard.space for many more keys.
            return Integer.toString(code);
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.type == type && key.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
