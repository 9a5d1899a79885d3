/*
 * Builds a full-screen modal group that starts hidden, claims every touch, dims everything behind
 * it, and stacks a wooden frame, a panel, a shadowed title and a cancel button on top. Every size
 * and position comes from the screen size MatchScreen reports when the overlay is built. act
 * counts down from four seconds and then reveals the cancel button. A click on that button returns
 * to the photo picker unless the platform reports it is busy.
 */
package app.photo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import app.core.JigsawGame;
import app.jigsaw.screen.MatchScreen;
import app.util.ActorUtils;

public class DownloadOverlay extends Group {

    private final JigsawGame context;
    public final Image panel;
    private final Label titleLabel;
    private final Label titleShadow;
    private final Button cancelButton;
    private final Image dimBackground;
    /**
     * Seconds left before the cancel button appears. act lowers it by each frame's delta, and it
     * only counts down in this class.
     */
    private float countdown = 4.0f;
    public final MatchScreen info;

    public DownloadOverlay(JigsawGame context, MatchScreen info) {
        this.context = context;
        this.info = info;
        setVisible(false);
        setSize(info.screenWidth(), info.screenHeight());
        // Swallows touches so nothing behind the overlay reacts
        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Returning true makes this group the handler of the touch, so the rest of that
                // pointer's gesture is routed here as well.
                return true;
            }
        });
        dimBackground = new Image(context.board.whiteBkg);
        dimBackground.setColor(0.0f, 0.0f, 0.0f, 0.7f);
        // The dim image is 1.1 times the screen and centred, so it overshoots each edge by 5% and
        // leaves no unshaded strip. For example, a 1000 by 2000 group gets an 1100 by 2200 image
        // at (-50, -100).
        dimBackground.setSize(getWidth() * 1.1f, getHeight() * 1.1f);
        dimBackground.setPosition(
            getWidth() / 2.0f - dimBackground.getWidth() / 2.0f,
            getHeight() / 2.0f - dimBackground.getHeight() / 2.0f
        );
        addActor(dimBackground);
        float frameY = getHeight() * 0.65f;
        Image woodFrame = new Image(context.board.shelfWithShadow);
        // Width is 95% of the screen, and height scales that width by ActorUtils.aspectRatio of
        // the shelf region. The frame hangs down from 65% of the screen height.
        woodFrame.setSize(getWidth() * 0.95f, getWidth() * 0.95f * ActorUtils.aspectRatio(context.board.shelfWithShadow));
        woodFrame.setX(getWidth() / 2.0f - woodFrame.getWidth() / 2.0f);
        woodFrame.setY(frameY - woodFrame.getHeight());
        addActor(woodFrame);
        float panelHeight = getHeight() * 0.4f;
        float panelWidth = woodFrame.getWidth() * 0.9f;
        panel = new Image(context.board.pausePanelBkg);
        panel.setSize(panelWidth, panelHeight);
        panel.setX(woodFrame.getX() + woodFrame.getWidth() * 0.5f - panel.getWidth() / 2.0f);
        // The panel is 90% of the frame's width, centred on it, and its top edge meets the frame's
        // top edge.
        panel.setY(woodFrame.getTop() - panel.getHeight());
        addActor(panel);
        titleLabel = new Label(context.strings.getDownloadingBatchTitle(), new Label.LabelStyle(context.board.boldBigFont, Color.WHITE));
        titleLabel.setSize(panel.getWidth() * 0.75f, panel.getHeight() * 0.11f);
        titleLabel.setX(panel.getX() + panel.getWidth() * 0.5f - titleLabel.getWidth() * 0.5f);
        // Centres the title horizontally on the panel and vertically at 60% of the panel's height.
        titleLabel.setY(panel.getY() + panel.getHeight() * 0.6f - titleLabel.getHeight() * 0.5f);
        titleLabel.setAlignment(1);
        titleLabel.setTouchable(Touchable.disabled);
        // The text is fitted before the shadow is built, because the shadow copies the resulting
        // font scale.
        ActorUtils.fitText(titleLabel, info.glyphLayout);
        // Both shadow offsets scale with the label height: the shadow sits 3% of it to the right
        // and 7% of it lower.
        float shadowOffsetX = titleLabel.getHeight() * 0.03f;
        float shadowOffsetY = -titleLabel.getHeight() * 0.07f;
        titleShadow = new Label(titleLabel.getText(), new Label.LabelStyle(context.board.boldBigFont, Color.WHITE));
        titleShadow.setSize(titleLabel.getWidth(), titleLabel.getHeight());
        titleShadow.setPosition(titleLabel.getX() + shadowOffsetX, titleLabel.getY() + shadowOffsetY);
        titleShadow.setAlignment(1);
        titleShadow.setFontScale(titleLabel.getFontScaleX());
        titleShadow.setColor(Color.BLACK);
        titleShadow.getColor().a = 0.6f;
        titleShadow.setTouchable(Touchable.disabled);
        // The shadow is added before the title, so it draws underneath it.
        addActor(titleShadow);
        addActor(titleLabel);
        cancelButton = new Button(
            new TextureRegionDrawable(context.board.dialogNoButton.get(0)),
            new TextureRegionDrawable(context.board.dialogNoButton.get(1))
        );
        float buttonSize = panelWidth * 0.5f;
        cancelButton.setSize(buttonSize, 0.2f * buttonSize);
        // The button is half the panel wide, so this puts its centre at panel x plus buttonSize,
        // the middle of the panel. For example, a 600 wide panel gives a 300 by 60 button that
        // starts 150 in from the panel's left edge.
        cancelButton.setX(panel.getX() + buttonSize - cancelButton.getWidth() * 0.5f);
        cancelButton.setY(panel.getY() + 0.25f * panelHeight - cancelButton.getHeight() * 0.5f);
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // While the platform is busy the click is ignored completely, and no press sound
                // plays.
                if (context.platform.isBusy()) return;
                context.ui.playButtonPress();
                Gdx.app.log(getClass().getSimpleName(), "CANCEL DOWNLOAD, EXIT SCREEN");
                info.goToPhotoPicker();
            }
        });
        cancelButton.setVisible(false);
        addActor(cancelButton);
        Label buttonText = new Label(context.strings.getCancelLoadMatch(), new Label.LabelStyle(context.board.boldBigFont, Color.WHITE));
        buttonText.setSize(cancelButton.getWidth() * 0.75f, cancelButton.getHeight() * 0.47f);
        // These coordinates are relative to the button, because the label is added as the button's
        // child rather than the overlay's.
        buttonText.setPosition(
            cancelButton.getWidth() / 2.0f - buttonText.getWidth() / 2.0f,
            cancelButton.getHeight() * 0.55f - buttonText.getHeight() / 2.0f
        );
        buttonText.setAlignment(1);
        ActorUtils.fitText(buttonText, info.glyphLayout);
        float btnShadowX = buttonText.getHeight() * 0.04f;
        float btnShadowY = -buttonText.getHeight() * 0.08f;
        Label buttonTextShadow = new Label(buttonText.getText(), new Label.LabelStyle(context.board.boldBigFont, Color.WHITE));
        buttonTextShadow.setSize(buttonText.getWidth(), buttonText.getHeight());
        buttonTextShadow.setPosition(buttonText.getX() + btnShadowX, buttonText.getY() + btnShadowY);
        buttonTextShadow.setAlignment(1);
        buttonTextShadow.setFontScale(buttonText.getFontScaleX());
        buttonTextShadow.setColor(Color.BLACK);
        buttonTextShadow.getColor().a = 0.6f;
        buttonTextShadow.setTouchable(Touchable.disabled);
        cancelButton.addActor(buttonTextShadow);
        cancelButton.addActor(buttonText);
        float previewHeight = panelHeight * 0.14f;
        // Shrinks the frame to a strip 14% of the panel height. Adding the lost height to y keeps
        // its top edge and width unchanged, so the panel aligned to them earlier stays aligned.
        float losingHeight = woodFrame.getHeight() - previewHeight;
        woodFrame.setHeight(previewHeight);
        woodFrame.setY(woodFrame.getY() + losingHeight);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // The cancel button appears once the countdown has run out
        countdown -= delta;
        // Visibility is set every frame, so the button stays hidden until more than four seconds
        // of deltas have passed.
        cancelButton.setVisible(countdown < 0.0f);
    }
}
