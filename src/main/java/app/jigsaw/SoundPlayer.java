package app.jigsaw;

import java.util.Random;

import app.core.JigsawGame;

import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.assets.AssetManager;

import com.badlogic.gdx.audio.Sound;

/**
 * Loads the sound effects and plays them when sound effects are enabled.
 */
public class SoundPlayer {
    /**
     * Seeded from the clock, so the lock sound order differs between runs.
     */
    private final Random random = new Random(System.currentTimeMillis());
    private final JigsawGame app;

    public final AssetManager loader;
    /**
     * Holds 8 sounds, loaded from files numbered 01 to 08.
     */
    private Sound[] lockSounds = new Sound[8];
    private Sound winSound;
    private Sound saveSound;
    /**
     * The large negative start lets the first press play right away.
     */
    private long lastButtonPressTime = -99_999;
    private Sound buttonPressSound;

    public SoundPlayer(JigsawGame app) {
        this.app = app;
        loader = new AssetManager();
    }

    public void fetchSounds() {
        buttonPressSound = loader.get("sfx/button_press.mp3", Sound.class);
        saveSound = loader.get("sfx/save_photo.mp3", Sound.class);
        winSound = loader.get("sfx/win_game.mp3", Sound.class);
        for (int i = 0; i < lockSounds.length; i++) {
            // The zero is fixed in the format, so the count must stay at 9 or below to match the
            // file names.
            lockSounds[i] = loader.get(String.format("sfx/jig_lock_0%d.mp3", i + 1), Sound.class);
        }
    }

    public void queueSounds() {
        loader.load("sfx/button_press.mp3", Sound.class);
        loader.load("sfx/save_photo.mp3", Sound.class);
        loader.load("sfx/win_game.mp3", Sound.class);
        for (int i = 0; i < lockSounds.length; i++) {
            // Queues the same paths that fetchSounds reads.
            loader.load(String.format("sfx/jig_lock_0%d.mp3", i + 1), Sound.class);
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
        Sound sound = buttonPressSound;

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
        Sound sound = lockSounds[random.nextInt(lockSounds.length)];
        play(sound);
    }

    public void play(Sound sound) {
        // Checked here and again in playWithVolume; callers of playWithVolume are still filtered.
        if (!app.settingsStore.isSoundEffectsEnabled()) {
            return;
        }
        playWithVolume(sound, 1f);
    }

    public void playWithVolume(Sound sound, float volume) {
        if (sound == null) {
            Gdx.app.log(getClass().getSimpleName(), "playSoundWithVolume: Sound null??");
            return;
        }
        if (!app.settingsStore.isSoundEffectsEnabled()) {
            return;
        }
        // Playback is passed to Gdx.app.postRunnable as a lambda instead of being started on this thread.
        Gdx.app.postRunnable(() -> playAtVolume(sound, volume));
    }

    public void update() {
        loader.update();
    }

    /**
     * plays the sound at the volume
     *
     * @param volume volume
     */
    private static void playAtVolume(Sound sound, float volume) {
        sound.play(volume);
    }
}
