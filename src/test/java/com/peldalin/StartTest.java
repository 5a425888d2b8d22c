package com.peldalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void bootsWithContentCommandsAndThePlayerInTheWorld() throws Exception {
        var server = Game.boot();
        assertNotNull(BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("peldalin", "viewer_count_block")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("peldalin", "backpack")));
        assertTrue(Game.has(Game.run("/peldalin backup save"), "[chat] §a[Backup]"));
        assertEquals("Dev", Game.player().getName().getString());
        // A fresh game directory has no Twitch settings: the setup wizard stands in for the title screen.
        assertTrue(PeldaLin.setupNeeded);
        assertEquals(SetupWizardScreen.class, Minecraft.getInstance().screen.getClass());
        // The bundled art is copied out for the screens, and labels read as words, not keys.
        assertTrue(Files.exists(Game.dir.resolve("config/PeldaLin/mei.png")));
        assertEquals("Cooldown comandi", Component.translatable("opt.peldalin.cooldown").getString());
    }
}
