/*
 * Builds a menu panel 97% as wide as the layout's content, with its height set by the aspect ratio
 * of the first theme-slot texture. A two-state button filling the panel is added first. Icon,
 * highlight and label are stacked on it with touch disabled, so every tap reaches the button. The
 * icon sits in a square as tall as the panel at the left, and the label begins to the right of it.
 */
package app.photo;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.core.JigsawGame;
import app.jigsaw.screen.ThemeSelectScreen;
import app.util.ActorUtils;
import app.util.AdConfig;

/**
 * Menu row with the privacy icon and title; tapping anywhere on the panel plays a click and asks
 * for the privacy consent again.
 */
public class ItemTile extends Group {
    private final JigsawGame game;
    private final ThemeSelectScreen layout;

    private final Label label;

    public ItemTile(JigsawGame game, ThemeSelectScreen layout) {
        this.game = game;
        this.layout = layout;

        if (AdConfig.isDebugMode()) debug();

        float panelW = layout.getContentWidth() * 0.97f;
        float panelH = panelW * ActorUtils.aspectRatio(game.board.themeSlot.get(0));
        setSize(panelW, panelH);
        // Only children can be hit, and the button is the only child left touchable.
        setTouchable(Touchable.childrenOnly);

        Button button = new Button(new TextureRegionDrawable(game.board.themeSlot.get(0)),
                new TextureRegionDrawable(game.board.themeSlot.get(1)));
        button.setSize(getWidth(), getHeight());
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                getGame(ItemTile.this).ui.playButtonPress();
                getGame(ItemTile.this).privacy.resetConsent();
            }
        });
        addActor(button);

        // For a panel 100 high the icon square is 92, the picture 73.6 and the margin 4, so the
        // square is centred vertically with an equal gap on the left.
        float iconSize = getHeight() * 0.92f;
        float iconImageSize = iconSize * 0.8f;

        float margin = getHeight() / 2f - iconSize / 2f;

        Image privacyImage = new Image(game.board.privacyIcon);
        privacyImage.setSize(iconImageSize, iconImageSize);
        privacyImage.setPosition(getHeight() * 0.5f, getHeight() * 0.5f, Align.center);
        privacyImage.setTouchable(Touchable.disabled);
        addActor(privacyImage);

        Image highlight = new Image(game.board.photoLightOverlay);
        // At two percent larger and shifted back one percent on each axis, the highlight stays
        // centred on the icon square. In the example that centre is 4 + 46 = 50, where the picture
        // was placed.
        highlight.setSize(iconSize * 1.02f, iconSize * 1.02f);
        highlight.setPosition(margin - iconSize * 0.01f, margin - iconSize * 0.01f);
        highlight.setTouchable(Touchable.disabled);
        addActor(highlight);

        label = new Label(game.strings.getPrivacyOptionButton(),
                new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));
        label.setSize(getWidth() * 0.6615384615384615f,
                getHeight() * 0.26666666666666666f);
        label.setFontScale(layout.scale * 1.1f);
        label.setAlignment(Align.left);
        // Starting at x equal to the panel height skips the icon square, and the width fraction
        // adds a gap before the text.
        label.setX(getHeight() + getWidth() * 0.05384615384615385f);
        label.setY(getHeight() * 0.5f, Align.center);
        label.setTouchable(Touchable.disabled);
        ActorUtils.fitText(label, layout.glyphLayout);
        addActor(label);
    }

    static JigsawGame getGame(ItemTile tile) {
        return tile.game;
    }

    /**
     * When the bold font is null the text is cleared and the style and fit steps are skipped.
     */
    public void refreshLabel() {
        final BitmapFont font = game.board.boldBigFont;
        if (font == null) {
            final String txt = "";
            label.setText(txt);
            return;
        }
        label.setStyle(new Label.LabelStyle(font, Color.WHITE));
        label.setText(game.strings.getPrivacyOptionButton());
        ActorUtils.fitText(label, layout.glyphLayout);
    }
}
