// The host's part, played on the stand-in in stubs/: a server with one level, the mod built from
// its @Mod class as Forge does, a player holding the Anomaly Probe among watched mods' entities.
// Not part of the mod's jar.

import com.solrebex.entityanomalymonitor.EntityAnomalyMonitorMod;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;

public class AnomalyMonitorExample {
    public static void main(String[] args) throws ReflectiveOperationException {
        MinecraftServer server = new MinecraftServer(72_000L);
        ServerLevel level = server.overworld();
        ModLoader.load(EntityAnomalyMonitorMod.class);
        server.start();

        ServerPlayer player = new ServerPlayer(level);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(EntityAnomalyMonitorMod.ANOMALY_PROBE.get()));
        server.m_6846_().placeNewPlayer(player);

        EntityType deepling = ForgeRegistries.ENTITY_TYPES.register("cataclysm:deepling", new EntityType());
        for (int i = 0; i < 10; i++) {
            Monster monster = new Monster(deepling, level);
            monster.setPos(4.0D + i, 0.0D, 6.0D);
            level.addFreshEntity(monster);
        }
        // A broken mod keeps this one alive at 0 health.
        Monster lich = new Monster(ForgeRegistries.ENTITY_TYPES.register("goety:lich", new EntityType()), level) {
            @Override
            public boolean m_6084_() {
                return !m_213877_();
            }
        };
        lich.setHealth(0.0F);
        lich.setPos(-5.0D, 0.0D, 3.0D);
        level.addFreshEntity(lich);

        int findings = server.getCommands().execute("scananomalies", player.createCommandSourceStack());
        System.out.println("/scananomalies answered " + findings);
        player.m_21120_(InteractionHand.MAIN_HAND).getItem().m_7203_(level, player, InteractionHand.MAIN_HAND);
        player.chat.forEach(line -> System.out.println("told: " + line));
    }
}
