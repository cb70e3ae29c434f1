// Stand-in for Minecraft 1.20.1 (the host; not the real class): only what this mod calls.
package net.minecraft;

public enum ChatFormatting {
    AQUA, GRAY, YELLOW, RED
}
