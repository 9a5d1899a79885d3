/*
 * Builds a modal dialog as a scene2d group. The constructor adds a full-screen shade, a brown
 * panel, a title and a wrapped body, and addButton appends orange buttons, each a group of a
 * background and a label. Nothing is sized until show, which lays everything out from the stage
 * size, scales the texts to fit, adds the group to the stage and calls the current screen's
 * onDialogShown. hide removes the group and calls onDialogHidden; both casts require the game's
 * screen to be a BaseScreen.
 */
package app.dialog;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.List;

import app.core.JigsawGame;
import app.jigsaw.screen.BaseScreen;
import app.util.ActorUtils;

/**
 * A modal panel over the screen: a title, a text and one or more buttons.
 */
public class HelpDialog extends Group {

    protected final JigsawGame game;
    private final Image panel;
    private final Label title;
    private final Label body;
    /**
     * Buttons in the order they were added; show places them left to right in equal slots.
     */
    private final List<Group> buttons = new ArrayList<>();

    public HelpDialog(JigsawGame game, String titleText, String bodyText) {
        this.game = game;
        BitmapFont font = game.board.regularBigFont;
        Image shade = new Image(game.board.whiteBkg);
        // The shade is child 0, and show sizes it by that index, so it must stay the first actor
        // added.
        shade.setColor(0f, 0f, 0f, 0.6f);
        addActor(shade);
        panel = new Image(game.board.whiteBkg);
        panel.setColor(0.24f, 0.14f, 0.08f, 1f);
        addActor(panel);
        title = new Label(titleText, new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));
        title.setAlignment(Align.center);
        addActor(title);
        body = new Label(bodyText, new Label.LabelStyle(font, Color.WHITE));
        body.setAlignment(Align.center);
        body.setWrap(true);
        addActor(body);
    }

    public HelpDialog addButton(String text, ClickListener listener) {
        Group button = new Group();
        Image background = new Image(game.board.whiteBkg);
        background.setColor(0.85f, 0.45f, 0.1f, 1f);
        button.addActor(background);
        Label label = new Label(text, new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));
        label.setAlignment(Align.center);
        // Touches pass through the label, land on the background and bubble up to the button
        // group's listener.
        label.setTouchable(Touchable.disabled);
        // The label is child 1 after the background at 0; show reads both by these indices.
        button.addActor(label);
        button.addListener(listener);
        buttons.add(button);
        addActor(button);
        // Returns this so calls chain, as addYesNoButtons and ConfirmDialog do.
        return this;
    }

    public HelpDialog addYesNoButtons(ClickListener yes, ClickListener no) {
        return addButton(game.strings.getYesButton(), yes).addButton(game.strings.getNoButton(), no);
    }

    /** Lays the dialog out over the whole stage and shows it. */
    public HelpDialog show(Stage stage) {
        // The panel is 86% by 42% of the stage and centred; on a 480x800 stage it is about 413 by
        // 336 at (34, 232).
        float w = stage.getWidth(), h = stage.getHeight();
        setSize(w, h);
        getChildren().get(0).setSize(w, h);
        panel.setSize(w * 0.86f, h * 0.42f);
        panel.setPosition((w - panel.getWidth()) / 2, (h - panel.getHeight()) / 2);
        title.setSize(panel.getWidth() * 0.9f, panel.getHeight() * 0.14f);
        // The title is placed at the top minus 20% with a height of 14%, so its top sits 6% below
        // the panel's top.
        title.setPosition(panel.getX() + panel.getWidth() * 0.05f, panel.getTop() - panel.getHeight() * 0.2f);
        body.setSize(panel.getWidth() * 0.9f, panel.getHeight() * 0.44f);
        body.setPosition(title.getX(), panel.getY() + panel.getHeight() * 0.3f);
        BaseScreen screen = (BaseScreen) game.getScreen();
        ActorUtils.fitText(title, screen.glyphLayout);
        // The body takes 70% of the title's fitted scale instead of a fit of its own.
        body.setFontScale(title.getFontScaleX() * 0.7f);
        // The panel's inner 90% is split into equal slots: with two buttons on a 412.8 wide panel,
        // each slot is about 185.8 and each button about 167.2. With no buttons the float division
        // gives infinity and the loop does nothing.
        float buttonWidth = panel.getWidth() * 0.9f / buttons.size();
        for (int i = 0; i < buttons.size(); i++) {
            Group button = buttons.get(i);
            button.setSize(buttonWidth * 0.9f, panel.getHeight() * 0.18f);
            // Each button starts 5% of its slot in, which leaves equal gaps on both sides.
            button.setPosition(panel.getX() + panel.getWidth() * 0.05f + i * buttonWidth + buttonWidth * 0.05f, panel.getY() + panel.getHeight() * 0.06f);
            button.getChildren().get(0).setSize(button.getWidth(), button.getHeight());
            Label label = (Label) button.getChildren().get(1);
            label.setSize(button.getWidth() * 0.9f, button.getHeight() * 0.7f);
            label.setPosition(button.getWidth() * 0.05f, button.getHeight() * 0.15f);
            ActorUtils.fitText(label, screen.glyphLayout);
        }
        // Added last, the dialog draws over the screen's other actors, and its full-size shade
        // takes any touch outside the buttons.
        stage.addActor(this);
        setVisible(true);
        screen.onDialogShown();
        return this;
    }

    public void fadeIn(float seconds) {
        // Alpha is set to 0 first, so the fade always starts from transparent.
        getColor().a = 0f;
        addAction(Actions.fadeIn(seconds));
    }

    /**
     * BaseScreen.closeDialog calls this and then clears its dialog field.
     */
    public void hide() {
        setVisible(false);
        remove();
        ((BaseScreen) game.getScreen()).onDialogHidden();
    }
}
