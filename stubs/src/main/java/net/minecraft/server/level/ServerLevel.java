// Stand-in for Minecraft 1.20.1 (the host; not the real class): the server's level.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public ServerLevel(long gameTime) {
        super(gameTime);
    }
}
