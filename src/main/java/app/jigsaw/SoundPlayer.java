package app.jigsaw;

import java.util.Random;

import app.core.JigsawGame;

import o0.i_2;

import p0.e_2;

import s0.b_2;

/**
 * Loads the sound effects and plays them when sound effects are enabled.
 */
public class SoundPlayer {
    /**
     * Seeded from the clock, so the lock sound order differs between runs.
     */
    private final Random random = new Random(System.currentTimeMillis());
    private final JigsawGame app;

    public final e_2 loader;
    /**
     * Holds 8 sounds, loaded from files numbered 01 to 08.
     */
    private b_2[] lockSounds = new b_2[8];
    private b_2 winSound;
    private b_2 saveSound;
    /**
     * The large negative start lets the first press play right away.
     */
    private long lastButtonPressTime = -99_999;
    private b_2 buttonPressSound;

    public SoundPlayer(JigsawGame app) {
        this.app = app;
        loader = new e_2();
    }

    public void load() {
        buttonPressSound = loader.H("sfx/button_press.mp3", b_2.class);
        saveSound = loader.H("sfx/save_photo.mp3", b_2.class);
        winSound = loader.H("sfx/win_game.mp3", b_2.class);
        for (int i = 0; i < lockSounds.length; i++) {
            // The zero is fixed in the format, so the count must stay at 9 or below to match the
            // file names.
            lockSounds[i] = loader.H(String.format("sfx/jig_lock_0%d.mp3", i + 1), b_2.class);
        }
    }

    public void unload() {
        loader.V("sfx/button_press.mp3", b_2.class);
        loader.V("sfx/save_photo.mp3", b_2.class);
        loader.V("sfx/win_game.mp3", b_2.class);
        for (int i = 0; i < lockSounds.length; i++) {
            // Releases the same paths that load requested.
            loader.V(String.format("sfx/jig_lock_0%d.mp3", i + 1), b_2.class);
        }
    }

    /**
     * plays the button sound, at most once every 200 ms
     */
    public void playButtonPress() {
        long pressTime = lastButtonPressTime + 200;
        // Presses within 200 ms of the last played one are dropped and do not reset the timer.
        if (pressTime > System.currentTimeMillis()) {
            return;
        }
        lastButtonPressTime = System.currentTimeMillis();
        b_2 sound = buttonPressSound;

        play(sound);
    }

    public void playWinSound() {
        play(winSound);
    }

    public void playSaveSound() {
        play(saveSound);
    }

    /**
     * plays one of the lock sounds at random
     */
    public void playLockSound() {
        b_2 sound = lockSounds[random.nextInt(lockSounds.length)];
        play(sound);
    }

    public void play(b_2 sound) {
        // Checked here and again in playWithVolume; callers of playWithVolume are still filtered.
        if (!app.settingsStore.isSoundEffectsEnabled()) {
            return;
        }
        playWithVolume(sound, 1f);
    }

    public void playWithVolume(b_2 sound, float volume) {
        if (sound == null) {
            i_2.a.b(getClass().getSimpleName(), "playSoundWithVolume: Sound null??");
            return;
        }
        if (!app.settingsStore.isSoundEffectsEnabled()) {
            return;
        }
        // Playback is passed to i_2.a.h as a lambda instead of being started on this thread.
        i_2.a.h(() -> setVolume(sound, volume));
    }

    public void release() {
        loader.e0();
    }

    /**
     * pass the volume to the sound
     *
     * @param volume volume
     */
    private static void setVolume(b_2 sound, float volume) {
        sound.m(volume);
    }
}
