/*
 * Builds a selectable theme row for one PhotoCategory. A full-size button plays the click sound
 * and passes the category to the layout's selectTheme. A sample icon, highlight frame, name label
 * and progress label are laid over it, all untouchable. USER_CUSTOM rows get a smaller icon, no
 * highlight and a fixed name colour. refreshCount writes the progress text from the photo
 * manager's counts and, when the count is zero, hides that line and centres the name. refreshLabel
 * reloads the name and then calls refreshCount, so both labels follow a font or language change.
 */
package app.photo;

import com.badlogic.gdx.math.MathUtils;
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
import app.model.PhotoCategory;
import app.util.ActorUtils;
import app.util.AdConfig;

public class ModeRow extends Group {
    private final JigsawGame game;
    private final PhotoCategory mode;
    private final ThemeSelectScreen layout;

    private Button button;
    private final Image icon;
    private Image highlight;
    private final Label nameLabel;
    private Label countLabel;

    public ModeRow(JigsawGame game, ThemeSelectScreen layout, PhotoCategory mode) {
        this.game = game;
        this.mode = mode;
        this.layout = layout;

        if (AdConfig.isDebugMode()) debug();

        float panelW = layout.getContentWidth() * 0.97f;
        float panelH = panelW * ActorUtils.aspectRatio(game.board.themeSlot.get(0));
        setSize(panelW, panelH);
        setTouchable(Touchable.childrenOnly);

        button = new Button(new TextureRegionDrawable(game.board.themeSlot.get(0)),
                new TextureRegionDrawable(game.board.themeSlot.get(1)));
        button.setSize(getWidth(), getHeight());
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                getGame(ModeRow.this).ui.playButtonPress();
                getLayout(ModeRow.this).selectTheme(getMode(ModeRow.this));
            }
        });
        addActor(button);

        // The margin and highlight are computed from frameSize, so the frame is identical for
        // every category even when the icon shrinks.
        float frameSize = getHeight() * 0.92f;
        float iconSize = frameSize;

        if ( this.mode == PhotoCategory.USER_CUSTOM) {
            iconSize = 0.65f * getHeight();
        }

        float margin = getHeight() / 2f - frameSize / 2f;

        icon = new Image(game.board.getSampleThemeIcon(mode));
        icon.setSize(iconSize, iconSize);
        // center the icon inside the frame
        float iconPos = frameSize / 2f - iconSize / 2f + margin;
        // With a panel 100 high the frame is 92 and the margin 4, so a regular icon lands at 4. A
        // USER_CUSTOM icon of 65 lands at 46 - 32.5 + 4 = 17.5.
        icon.setPosition(iconPos, iconPos);
        icon.setTouchable(Touchable.disabled);
        addActor(icon);

        highlight = new Image(game.board.photoLightOverlay);
        highlight.setSize(frameSize * 1.02f, frameSize * 1.02f);
        highlight.setPosition(margin - frameSize * 0.01f, margin - frameSize * 0.01f);
        highlight.setTouchable(Touchable.disabled);
        highlight.setVisible(this.mode != PhotoCategory.USER_CUSTOM);
        addActor(highlight);

        nameLabel = new Label(getModeName(mode),
                new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));
        nameLabel.setSize(getWidth() * 0.6615384615384615f,
                getHeight() * 0.26666666666666666f);
        nameLabel.setFontScale(layout.scale * 1.1f);
        nameLabel.setAlignment(Align.left);
        // The name box starts right of the square icon area. refreshCount sets this same y again
        // whenever the progress line is shown.
        nameLabel.setPosition(getHeight() + getWidth() * 0.05384615384615385f,
                getHeight() * 0.43333333333333335f);
        nameLabel.setTouchable(Touchable.disabled);
        ActorUtils.fitText(nameLabel, layout.glyphLayout);
        addActor(nameLabel);

        if ( this.mode == PhotoCategory.USER_CUSTOM) {
            nameLabel.setColor(Color.valueOf("e99232"));
        }

        countLabel = new Label("",
                new Label.LabelStyle(game.board.regularSmallFont, Color.WHITE));
        countLabel.setSize(getWidth() * 0.6615384615384615f,
                getHeight() * 0.14666666666666667f);
        countLabel.setFontScale(layout.scale * 0.7f);
        countLabel.setAlignment(Align.left);
        // The progress line sits 1.5 of its own heights below the name's initial y. It is not
        // moved when refreshCount re-centres the name, which happens only while the line is
        // hidden.
        countLabel.setPosition(getHeight() + getWidth() * 0.05384615384615385f,
                nameLabel.getY() - countLabel.getHeight() * 1.5f);
        countLabel.setTouchable(Touchable.disabled);
        addActor(countLabel);

        refreshCount();
    }

    static JigsawGame getGame(ModeRow row) {
        return row.game;
    }

    static ThemeSelectScreen getLayout(ModeRow row) {
        return row.layout;
    }

    static PhotoCategory getMode(ModeRow row) {
        return row.mode;
    }

    /**
     * Returns the localized name, plus the number after the first underscore in the constant name
     * when that number exceeds 1. Every category except USER_CUSTOM needs an integer there, or
     * parsing throws. A constant whose second part is 3 yields the name followed by " 3", while 1
     * yields the name alone.
     */
    private String getModeName(PhotoCategory mode) {
        String txt = game.strings.getThemeName(mode);

        // add only index for themes (not user defined)
        if ( mode == PhotoCategory.USER_CUSTOM) {
            return txt;
        }

        // append the number from the constant name when it is above 1
        String[] parts = mode.name().split("_");
        int index = Integer.parseInt(parts[1]);
        if ( index <= 1) {
            return txt;
        }

        return String.format("%s %d", txt, index);
    }

    public void refreshLabel() {
        final BitmapFont font = game.board.boldBigFont;
        if (font == null) {
            final String txt = "";
            nameLabel.setText(txt);
        } else {
            nameLabel.setStyle(new Label.LabelStyle(font, Color.WHITE));
            nameLabel.setText( getModeName(mode));
            ActorUtils.fitText(nameLabel, layout.glyphLayout);
        }

        refreshCount();
    }

    public void refreshCount() {
        // The finished count depends on the game's picture size and rotation setting, so it can
        // differ between settings.
        final int baseRequired = game.photoManager.countFinished(mode, game.pictureSize, game.rotated);
        int available = game.photoManager.getPhotoCount(mode);
        int required = baseRequired;

        // In demo mode the real finished count is replaced. The available count is raised to at
        // least 17 and required is drawn at random from 5 to available - 5, so 10 photos become 17
        // and required falls in 5..12.
        if ( AdConfig.isDemoMode()) {
            if (available < 17) {
                available = 17;
            }
            required = MathUtils.random(5,  available - 5);
        }

        // never more than available
        if ( required > available) {
            // For example, 12 finished out of 10 available is shown as 10 of 10.
            required = available;
        }

        BitmapFont font = game.board.regularSmallFont;
        String text;
        // A null font clears the text, but the visibility and name position below are still
        // updated.
        if ( font  == null) {
            text = "";
            countLabel.setText(text);
        } else {
            countLabel.setStyle( new Label.LabelStyle( font, Color.WHITE));
            text = game.strings.getThemeSolvedPuzzles(required, available);
            countLabel.setText( text );
            ActorUtils.fitText(countLabel, layout.glyphLayout);
        }

        // A count of zero hides the progress line and moves the name to the vertical centre;
        // otherwise the name returns to 0.433 of the height.
        countLabel.setVisible( required > 0);

        if (required > 0) {
            nameLabel.setY(getHeight() * 0.43333333333333335f);
        } else {
            nameLabel.setY(getHeight() * 0.5f, Align.center);
        }
    }
}
