package app.jigsaw.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import app.core.JigsawGame;
import app.model.ScreenId;

/**
 * The first screen: shows the splash picture, runs the game's start sequence while the assets
 * load, then opens the theme menu.
 */
public class SplashScreen extends BaseScreen {

    private boolean started;

    public SplashScreen(JigsawGame game) {
        super(game, ScreenId.SPLASH);
    }

    @Override
    public void show() {
        // initialize() disposes this picture, so it is loaded before and shown for the first frame
        game.board.loadSplashTemp();
        Image background = new Image(game.board.tempBkg);
        background.setSize(screenWidth(), screenHeight());
        stage.addActor(background);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0.33f, 0.11f, 0.04f, 1f);
        Gdx.gl.glClear(16384);
        super.render(delta);
        // The first frame draws the splash, then runs the start sequence once.
        if (!started) {
            started = true;
            game.board.queueSplashAtlas();
            game.initialize();
            // the consent state is kept in the preferences, which exist from here on
            game.platform.getConsentPolicy().requestConsentInfo();
            // The picture must not be drawn again once initialize() has disposed it.
            stage.clear();
            return;
        }
        // The game's render pumps both managers each frame; here it is only asked whether all is in
        if (game.board.internalAssets.update() && game.board.localAssets.update() && game.ui.loader.update()) {
            // Sounds are fetched only once every loader has finished.
            game.ui.fetchSounds();
            game.setScreen(ScreenId.SELECT_THEME);
        }
    }
}
