// Stand-in for Minecraft 1.20.1 (the host; not the real class): the players online.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** The player comes online and joins his level. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.m_284548_().addFreshEntity(player);
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }
}
