// Stand-in for Minecraft 1.20.1 (the host; not the real class): styled chat text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    /** The stand-in keeps no style: only the text is shown. */
    public MutableComponent m_130940_(ChatFormatting style) {
        return this;
    }

    @Override
    public String getString() {
        return text;
    }
}
