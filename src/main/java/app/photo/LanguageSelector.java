/*
 * Builds a language picker panel sized like the other menu rows. A centred label shows the current
 * language name between two arrow buttons that share one texture, with the right arrow mirrored.
 * Each arrow plays the click sound and calls changeLanguage on the layout, passing false for the
 * left arrow and true for the right. The label must exist before the arrows because their
 * positions are taken from its edges. refreshLabel runs at the end of construction and replaces
 * the placeholder text with the game's current language name.
 */
package app.photo;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.core.JigsawGame;
import app.jigsaw.screen.ThemeSelectScreen;
import app.util.ActorUtils;
import app.util.AdConfig;

public class LanguageSelector extends Group {
    private final JigsawGame game;
    private final ThemeSelectScreen layout;

    private final Label label;
    private final Button previousButton;
    private final Button nextButton;

    public LanguageSelector(JigsawGame game, ThemeSelectScreen layout) {
        this.game = game;
        this.layout = layout;

        if (AdConfig.isDebugMode()) debug();

        final float panelW = layout.getContentWidth() * 0.97f;
        final float panelH = panelW * ActorUtils.aspectRatio(game.board.themeSlot.get(0));
        setSize(panelW, panelH);
        setTouchable(Touchable.childrenOnly);

        label = new Label("English",
                new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));
        label.setSize(getWidth() * 0.65f, getHeight() * 0.5f);
        label.setFontScale(layout.scale * 1.1f);
        label.setAlignment(Align.center);
        // The label is 65% of the panel width and half its height, centred on both axes.
        label.setPosition(getWidth() * 0.5f - label.getWidth() * 0.5f,
                getHeight() * 0.5f - label.getHeight() * 0.5f);
        label.setTouchable(Touchable.disabled);
        addActor(label);

        previousButton = new Button(new TextureRegionDrawable(game.board.nextPageButton.get(0)),
                new TextureRegionDrawable(game.board.nextPageButton.get(1)));
        // Each arrow is 40% of the panel height wide, and its height comes from the texture's
        // aspect ratio.
        previousButton.setSize(getHeight() * 0.4f,
                getHeight() * 0.4f * ActorUtils.aspectRatio(game.board.nextPageButton.get(0)));
        // Placed 1.6 of its widths left of the label, this arrow's right edge ends 0.6 widths
        // before the label. The next arrow mirrors this with a 0.6-width gap after
        // label.getRight().
        previousButton.setPosition(label.getX() - previousButton.getWidth() * 1.6f,
                getHeight() * 0.5f - previousButton.getHeight() * 0.5f);
        previousButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                getGame(LanguageSelector.this).ui.playButtonPress();
                getLayout(LanguageSelector.this).changeLanguage(false);
            }
        });
        addActor(previousButton);

        nextButton = new Button(new TextureRegionDrawable(game.board.nextPageButton.get(0)),
                new TextureRegionDrawable(game.board.nextPageButton.get(1)));
        nextButton.setSize(getHeight() * 0.4f,
                getHeight() * 0.4f * ActorUtils.aspectRatio(game.board.nextPageButton.get(0)));
        nextButton.setPosition(label.getRight() + nextButton.getWidth() * 0.6f,
                getHeight() * 0.5f - nextButton.getHeight() * 0.5f);
        // mirror the arrow so it points the other way
        nextButton.setTransform(true);
        // The centred origin flips the arrow in place rather than about its lower-left corner. The
        // transform enabled above is what makes a group's scale affect drawing.
        nextButton.setOrigin(Align.center);
        nextButton.setScaleX(-1f);
        nextButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                getGame(LanguageSelector.this).ui.playButtonPress();
                getLayout(LanguageSelector.this).changeLanguage(true);
            }
        });
        addActor(nextButton);

        refreshLabel();
    }

    static JigsawGame getGame(LanguageSelector selector) {
        return selector.game;
    }

    static ThemeSelectScreen getLayout(LanguageSelector selector) {
        return selector.layout;
    }

    public void refreshLabel() {
        final BitmapFont font = game.board.boldBigFont;
        if (font == null) {
            final String txt = "";
            label.setText(txt);
            return;
        }
        label.setStyle(new Label.LabelStyle(font, Color.WHITE));
        label.setText(game.language.displayName);
        // The scale is reset to the layout's base before each fit, so a smaller scale left by an
        // earlier, longer name does not carry over.
        label.setFontScale(layout.scale * 1.1f);

        // fit the label, but never scale it up
        float widthFontScale = label.getFontScaleX();
        // With layout.scale 1 the base is 1.1. If fitting yields 1.3 for a short name it is set
        // back to 1.1, while a result of 0.9 is kept.
        ActorUtils.fitText(label, layout.glyphLayout);
        if ( label.getFontScaleX() > widthFontScale) {
            label.setFontScale(widthFontScale);
        }
    }
}
