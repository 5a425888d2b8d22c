package com.peldalin;

import net.minecraft.world.item.Item;

/**
 * Gemma forgiata: porta il suo {@link GemType}, che la forgia applica agli oggetti.
 * Il tooltip con l'effetto lo aggiunge PeldaLinClient.
 */
public class GemItem extends Item {

    private final GemType gemType;

    public GemItem(GemType gemType) {
        super(new Item.Properties());
        this.gemType = gemType;
    }

    public GemType getGemType() {
        return gemType;
    }
}
