// Stand-in for NeoForge: which side a class belongs to (the client or a dedicated server).
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
