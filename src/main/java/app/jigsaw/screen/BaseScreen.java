package app.jigsaw.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import app.core.JigsawGame;
import app.dialog.HelpDialog;
import app.model.ScreenId;
import app.util.ActorUtils;

/**
 * Base of every screen: its stage, its open dialog, its toast and the hooks the game calls.
 */
public abstract class BaseScreen implements Screen {

    public final JigsawGame game;
    public final ScreenId screenId;
    public final Stage stage;
    /** Measures texts for {@link ActorUtils#fitText}. */
    public final GlyphLayout glyphLayout = new GlyphLayout();
    /** Size of the layout against a 480 pixels wide screen. */
    public final float scale;
    public HelpDialog dialog;
    /** The toast shown last; while it shows, the game carries it on to the next screen. */
    public Label toast;

    public BaseScreen(JigsawGame game, ScreenId screenId) {
        this.game = game;
        this.screenId = screenId;
        // A ScreenViewport maps one world unit to one pixel, so all sizes here are in pixels.
        this.stage = new Stage(new ScreenViewport());
        // Taken once from the width at construction: a 1080 pixel wide screen gives 2.25.
        this.scale = screenWidth() / 480f;
    }

    public float screenWidth() {
        return Gdx.graphics.getWidth();
    }

    public float screenHeight() {
        return Gdx.graphics.getHeight();
    }

    /** Width of the bottom bar. */
    public float getPanelWidth() {
        return screenWidth();
    }

    /** Height of the bottom bar, from its picture's shape. */
    public float getPanelHeight() {
        // A 480x96 bar picture on a 1080 pixel wide screen gives a height of 216.
        return getPanelWidth() * ActorUtils.aspectRatio(game.board.bottomBar);
    }

    /** Height of the screen's bar at the bottom; 0 when it has none. */
    protected float getHeaderHeight() {
        return 0;
    }

    /** Shows a text at the bottom of the screen for a few seconds. */
    public void showToast(String text) {
        BitmapFont font = game.board.regularSmallFont;
        // Until the font is loaded no toast is shown.
        if (font == null) {
            return;
        }
        // toast always refers to the newest; an older one still fading stays on the stage.
        toast = new Label(text, new Label.LabelStyle(font, Color.WHITE));
        toast.setWrap(true);
        toast.setAlignment(Align.center);
        toast.setWidth(screenWidth() * 0.9f);
        // The wrapped height depends on the width, so the width is set first.
        toast.setHeight(toast.getPrefHeight());
        toast.setPosition(screenWidth() * 0.05f, screenHeight() * 0.15f);
        // Shown for 2.5 s, faded over 0.5 s, then taken off the stage; toast still refers to it
        // afterwards.
        toast.addAction(Actions.sequence(Actions.delay(2.5f), Actions.fadeOut(0.5f), Actions.removeActor()));
        stage.addActor(toast);
    }

    public void closeDialog() {
        if (dialog != null) {
            // hide() also calls this screen's onDialogHidden.
            dialog.hide();
            dialog = null;
        }
    }

    /** A dialog of this screen was shown or hidden. */
    public void onDialogShown() {
    }

    public void onDialogHidden() {
    }

    /** The piece count shown while the player drags it on the bottom bar. */
    public void setPieceCount(int pieceCount) {
    }

    /** The player chose more pieces than this device handles well: warns once. */
    public void onPieceCountRaised() {
        // The flag is set before the dialog shows, so the warning comes once even if OK is never
        // tapped.
        if (game.settingsStore.isWarnedTooManyPieces()) {
            return;
        }
        game.settingsStore.setWarnedTooManyPieces();
        // Only one dialog is kept, so any open one is closed first.
        closeDialog();
        dialog = new HelpDialog(game, game.strings.getTooManyPiecesTitle(), game.strings.getTooManyPiecesBody(false))
                .addButton(game.strings.getMorePiecesSuggestOk(), new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.ui.playButtonPress();
                        closeDialog();
                    }
                }).show(stage);
    }

    /** The piece count or the rotation changed. */
    public void onSettingsChanged() {
    }

    /** Returns whether the press was used; the game leaves otherwise. */
    public boolean onBackPressed() {
        return false;
    }

    public void onAppResumed() {
    }

    /** Called once the screen is shown, after show(). */
    public void onEnter() {
    }

    /** Called when the game leaves the screen, before it is disposed. */
    public void onLeave() {
    }

    @Override
    public void show() {
    }

    @Override
    public void render(float delta) {
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // true centres the camera, so (0, 0) stays the bottom-left corner.
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
        // The stage is disposed; the screen cannot be shown again after this.
        stage.dispose();
    }
}
