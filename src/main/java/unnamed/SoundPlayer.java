/*
 * Wraps one looping MediaPlayer for a raw resource named "a" plus an index. load creates the
 * player, play starts it looping, and release or onCompletion stop and free it. GameView calls
 * release before each load, so a SoundPlayer holds one player at a time when used that way.
 */
package unnamed;

import android.media.MediaPlayer;

import g.Gamelet;

public final class SoundPlayer implements MediaPlayer.OnCompletionListener {
    private int resourceId;
    private MediaPlayer player;

    public SoundPlayer(int index) {
        // getIdentifier returns 0 when no such resource exists.
        this.resourceId = Gamelet.instance.getResources().getIdentifier("ww.mmoxy_:raw/a" + index, (String) null, (String) null);
        this.player = null;
    }

    public boolean load() {
        boolean loaded = false;

        try {
            // load reports true whenever create returns without throwing; if the player is null,
            // play catches that and returns false.
            this.player = MediaPlayer.create(Gamelet.instance, this.resourceId);
            loaded = true;
        } catch (Exception e) {
        }

        return loaded;
    }

    public void release() {
        if (this.player != null) {
            this.player.stop();
            this.player.release();
        }

        this.player = null;
    }

    public boolean play() {
        boolean started;
        if (this.player == null) {
            started = false;
        } else {
            this.player.setLooping(true);
            this.player.start();
            started = true;
        }

        return started;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (this.player != null) {
            this.player.stop();
            this.player.release();
            this.player = null;
        }

    }
}
