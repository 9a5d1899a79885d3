/*
 * Builds a bottom-bar panel with one horizontal slider between minus and plus zoom icons,
 * reporting the knob position as a fraction from 0 to 1. Touch down, drag and click on the touch
 * area each turn the touch into a fraction with positionToFraction and pass it to setFraction.
 * setFraction clamps the fraction, moves the knob and fill, and calls callbacks.onSliderChanged.
 * Both directions use the same inset range, so getFraction reads back what setFraction placed.
 */
package app.photo;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import app.core.JigsawGame;
import app.jigsaw.screen.CustomPhotoScreen;
import app.util.ActorUtils;

public class ProgressSlider extends Group {

    private final JigsawGame context;
    private final CustomPhotoScreen callbacks;

    public final Image background;

    private Image track;
    private Image fill;
    private Group touchArea;

    private Image minIcon;
    private Image maxIcon;
    private Image knob;

    public ProgressSlider(final JigsawGame context, CustomPhotoScreen callbacks) {
        this.context = context;
        this.callbacks = callbacks;

        this.setSize(callbacks.getPanelWidth(), callbacks.getPanelHeight());
        this.setTouchable(Touchable.childrenOnly);

        background = new Image(context.board.bottomBar);
        background.setSize(this.getWidth(), this.getWidth() * ActorUtils.aspectRatio(context.board.bottomBar));
        background.setPosition(getWidth() / 2 - background.getWidth() / 2, 0);
        this.addActor(background);

        buildTrack();
    }

    private void buildTrack() {
        track = new Image(context.board.puzzleSizeBarBkg);
        track.setSize(background.getWidth() * 0.53333336f, background.getHeight() * 0.19130434f);
        track.setX(background.getWidth() / 2 - track.getWidth() / 2);
        track.setY(background.getHeight() / 2 - track.getHeight() / 2);
        track.setTouchable(Touchable.disabled);
        addActor(track);

        fill = new Image(context.board.sizeBarFill);
        fill.setSize(0, track.getHeight());
        fill.setX(track.getX() + track.getWidth() * 0.03797468f);
        fill.setY(track.getY());
        fill.setTouchable(Touchable.disabled);
        addActor(fill);

        touchArea = new Group();
        touchArea.setTouchable(Touchable.enabled);
        // The touch area is 1.3 times the track width and centred on it, so presses slightly past
        // either end still land and clamp to 0 or 1.
        touchArea.setSize(track.getWidth() * 1.3f, background.getHeight() * 0.75f);
        touchArea.setX(track.getX() + track.getWidth() / 2 - touchArea.getWidth() / 2);
        touchArea.setY(track.getY() + track.getHeight() / 2 - touchArea.getHeight() / 2);

        touchArea.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Touch coordinates are local to the touch area, so its x is added to get this
                // group's coordinates, which positionToFraction expects.
                float frac = positionToFraction(touchArea.getX() + x);
                setFraction(frac);
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // A press moves the knob at once, but only when it lands inside the touch area.
                if (x >= 0 && x <= touchArea.getWidth() && y >= 0 && y <= touchArea.getHeight()) {
                    float frac = positionToFraction(touchArea.getX() + x);
                    setFraction(frac);
                }
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                super.touchDragged(event, x, y, pointer);
                // Drags beyond the area's left or right edge are ignored, leaving the knob at its
                // last position; the vertical position is not checked.
                if (x < 0 || x > touchArea.getWidth()) return;
                float frac = positionToFraction(touchArea.getX() + x);
                setFraction(frac);
            }
        });
        addActor(touchArea);

        float iconSize = background.getWidth() * 0.053333335f;

        minIcon = new Image(context.board.customPhotoZoomMinus);
        minIcon.setSize(iconSize, iconSize);
        minIcon.setPosition(
                track.getX() - iconSize * 1.4f,
                track.getY() + track.getHeight() / 2 - minIcon.getHeight() / 2);
        minIcon.setTouchable(Touchable.disabled);
        addActor(minIcon);

        maxIcon = new Image(context.board.customPhotoZoomPlus);
        maxIcon.setSize(iconSize, iconSize);
        maxIcon.setPosition(
                track.getRight() + iconSize * 0.5f,
                track.getY() + track.getHeight() / 2 - maxIcon.getHeight() / 2);
        maxIcon.setTouchable(Touchable.disabled);
        addActor(maxIcon);

        float knobSize = background.getHeight() * 0.4f;
        knob = new Image(context.board.sliderBall);
        knob.setSize(knobSize, knobSize);
        knob.setTouchable(Touchable.disabled);
        // The knob's height on the track is fixed here; setFraction only changes its x.
        knob.setY(track.getY() + track.getHeight() * 0.48f - knob.getHeight() / 2);
        addActor(knob);

        // Places the knob at the left end, which also calls callbacks.onSliderChanged(0) while the
        // slider is still being constructed.
        setFraction(0f);
    }

    // The usable range is inset by half the track height at both ends.
    private float positionToFraction(float worldX) {
        // E.g. a track at x 100, 400 wide and 20 high gives a usable range of 110 to 490, and
        // worldX 300 gives 190 / 380 = 0.5.
        float trackLeft = track.getX() + track.getHeight() / 2f;
        float trackRight = track.getRight() - track.getHeight() / 2f;
        if (worldX <= trackLeft) return 0f;
        if (worldX >= trackRight) return 1f;
        return (worldX - trackLeft) / (trackRight - trackLeft);
    }

    public float getFraction() {
        // Reads the knob centre back through the same inset range that setFraction used to place
        // it.
        return positionToFraction(knob.getX() + knob.getWidth() / 2);
    }

    public void setFraction(float fraction) {
        if (fraction < 0) fraction = 0;
        if (fraction > 1) fraction = 1;

        float trackLeft = track.getX() + track.getHeight() / 2f;
        float trackRight = track.getRight() - track.getHeight() / 2f;

        // Centres the knob on the fraction's point along the inset range.
        knob.setX(trackLeft + (trackRight - trackLeft) * fraction - knob.getWidth() / 2f);

        fill.setWidth(knob.getX() + knob.getWidth() / 2f - fill.getX());

        // Called on every set, even when the fraction is unchanged, e.g. from both touchDown and
        // clicked for a single tap.
        callbacks.onSliderChanged(fraction);
    }
}
