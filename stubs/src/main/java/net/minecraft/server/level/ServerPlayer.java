// Stand-in for Minecraft 1.20.1 (the host; not the real class): a player on the server, who keeps
// what he is told.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private static final EntityType PLAYER = new EntityType();
    public final List<String> chat = new ArrayList<>();
    public final List<String> actionBar = new ArrayList<>();

    public ServerPlayer(ServerLevel level) {
        super(PLAYER, level);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public void m_5661_(Component message, boolean overlay) {
        (overlay ? actionBar : chat).add(message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, 0);
    }
}
