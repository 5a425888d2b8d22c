package com.peldalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The blocks and items of the mod, used with the player's hands and their screens. */
class ContentTest {

    @BeforeAll
    static void boot() throws Exception { Game.boot(); }

    // An empty inventory, so "useitem" holds what the test gives first and slot numbers are known.
    @BeforeEach
    void emptyHands() {
        ClientHudTest.inGame();
        Game.player().getInventory().clearContent();
    }

    @AfterEach
    void backToTitle() { Game.run("open title"); }

    @Test
    void viewerCountBlockCyclesItsModeAndKeepsIt() {
        List<String> out = Game.run("place peldalin:viewer_count_block 2 64 5", "use 2 64 5", "use 2 64 5");
        assertTrue(Game.has(out, "Modalità → §6👁 Viewer"));
        var be = (ViewerCountBlockEntity) Game.player().serverLevel().getBlockEntity(new BlockPos(2, 64, 5));
        // Saved with the world and read back as the same mode.
        var copy = new ViewerCountBlockEntity(be.getBlockPos(), be.getBlockState());
        copy.loadWithComponents(be.saveWithoutMetadata(Game.player().registryAccess()), Game.player().registryAccess());
        assertEquals(2, copy.getDisplayMode());
        Game.run("break 2 64 5");
    }

    @Test
    void gemAppliedAtTheForge() {
        // Hotbar 0..2 are menu slots 32..34; shift-click sends the sword and the gem to their forge slots.
        Game.run("give minecraft:diamond_sword", "give peldalin:gem_rame 2", "place peldalin:gem_forge_block 2 64 6", "use 2 64 6",
                "click shift slot 32", "click shift slot 33");
        List<String> out = Game.run("screen");
        assertTrue(Game.has(out, "[slot 4] minecraft:diamond_sword x1") && Game.has(out, "Gemma applicata: Rame"));
        Game.run("click shift slot 4", "key ESCAPE");
        ItemStack sword = Game.player().getInventory().items.stream().filter(s -> s.is(Items.DIAMOND_SWORD)).findFirst().orElseThrow();
        assertEquals(GemType.RAME, GemType.fromStack(sword));
        // The sword and one of the two gems went into it: only the other gem is left in the forge.
        var forge = (GemForgeBlockEntity) Game.player().serverLevel().getBlockEntity(new BlockPos(2, 64, 6));
        for (int i = 0; i < 5; i++) assertEquals(i == 3 ? 1 : 0, forge.getItem(i).getCount(), "forge slot " + i);
        Game.run("break 2 64 6");
    }

    @Test
    void shiftClickWithTheForgeSlotTakenMovesTheStack() {
        // Coal takes the mineral slot, so the iron (hotbar 1, menu slot 33) goes up to the main inventory.
        Game.run("give minecraft:coal 64", "give minecraft:iron_ingot 16", "place peldalin:gem_forge_block 2 64 8", "use 2 64 8",
                "click shift slot 32", "click shift slot 33", "key ESCAPE", "break 2 64 8");
        var items = Game.player().getInventory().items;
        assertEquals(16, items.stream().filter(s -> s.is(Items.IRON_INGOT)).mapToInt(ItemStack::getCount).sum());
        assertTrue(items.get(9).is(Items.IRON_INGOT));
    }

    @Test
    void forgeOffersTheNextGemAfterEveryChange() {
        // 64 coal make two gems (32 each): the shift-click on the output repeats while a gem is offered.
        Game.run("give minecraft:coal 64", "place peldalin:gem_forge_block 2 64 9", "use 2 64 9", "click shift slot 32", "click shift slot 1");
        assertEquals(2, Game.player().getInventory().items.stream().filter(s -> s.is(PeldaLin.GEM_NERA.get()))
                .mapToInt(ItemStack::getCount).sum());
        // 3 gold offer nothing; a fourth merged by shift-click makes the 4 a gem needs.
        Game.run("give minecraft:gold_ingot 3", "click shift slot 32", "give minecraft:gold_ingot", "click shift slot 32");
        assertTrue(Game.has(Game.run("screen"), "[slot 1] peldalin:gem_dorata x1"));
        Game.run("key ESCAPE", "break 2 64 9");
    }

    @Test
    void backpackKeepsItsItems() {
        // Backpack slots are 0..26, hotbar slot 1 is menu slot 55.
        Game.run("give peldalin:backpack", "give minecraft:diamond 5", "useitem", "click shift slot 55", "key ESCAPE");
        assertTrue(Game.player().getInventory().items.stream().noneMatch(s -> s.is(Items.DIAMOND)));
        List<String> out = Game.run("useitem", "screen");
        assertTrue(Game.has(out, "[slot 0] minecraft:diamond x5"));
    }

    @Test
    void forgeBookOpensItsScreen() {
        assertTrue(Game.has(Game.run("give peldalin:gem_forge_book", "useitem"), "[screen] Ricettario GemForge"));
        assertEquals(GemForgeBookScreen.class, Minecraft.getInstance().screen.getClass());
    }

    @Test
    void martyBlockOpensNoemiPage() {
        List<String> out = Game.run("place peldalin:marty_block 2 64 7", "use 2 64 7");
        assertTrue(Game.has(out, "[sound] peldalin:marty_block") && Game.has(out, "[screen] Noemi ♥"));
        Game.run("break 2 64 7");
    }
}
