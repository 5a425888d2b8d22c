package com.peldalin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * BlockEntity del Spotify Jukebox.
 * Contiene il metodo {@link #getDisplayText()} che il BER legge in tempo reale.
 */
public class SpotifyJukeboxBlockEntity extends BlockEntity {

    public SpotifyJukeboxBlockEntity(BlockPos pos, BlockState state) {
        // The type is read from the registry holder, so the entity can only be built after
        // registration has completed.
        super(PeldaLin.SPOTIFY_JUKEBOX_BE_TYPE.get(), pos, state);
    }

    /**
     * Testo da mostrare sul display 3D.
     * - Audio non configurato → avviso in grigio
     * - Brano presente        → "♪ Nome Canzone"
     * - Nessun brano          → "♪ Nessuna canzone in riproduzione"
     */
    public String getDisplayText() {
        // The "not configured" notice takes precedence over any track name.
        if (!YouTubeAudioPlayer.isEnabled()) {
            return "§7[Jukebox] Configura yt-dlp e ffmpeg nelle opzioni";
        }
        String track = YouTubeAudioPlayer.getCurrentTrack();
        // An empty track name is treated the same as no track.
        if (track != null && !track.isEmpty()) {
            return "§d♪ §f" + track;
        }
        return "§8♪ Nessuna canzone in riproduzione";
    }
}
