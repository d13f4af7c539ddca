/*
 * Keeps at most one Player at a time. play releases the previous one, then builds a new one from
 * the named resource and its content type; stop, isPlaying and release all act on that current
 * player.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays one of the game's music files at a time; without a sound device the game runs silent.
public final class SoundPlayer {

    public int currentIndex = 0;

    private String[] names;
    private String[] types;
    private Player player;

    public final void setSources(String[] names, String[] types) {
        this.names = names;
        this.types = types;
    }

    public final void play(int index, boolean loop) {
        release();
        currentIndex = index;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.loadResource("/" + names[index])), types[index]);
            // A loop count of -1 repeats indefinitely. Any failure while creating or starting
            // leaves player null, so isPlaying then reports false.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public final void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    public final boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    public final void release() {
        if (player != null) {
            // The field is cleared after close so that play and isPlaying see no player.
            player.close();
            player = null;
        }
    }
}
