/*
 * Builds a bottom-bar panel with two controls, a slider that picks a PieceCount and a two-state
 * toggle for piece rotation, plus a button that opens a rotation help dialog. Touch listeners only
 * record pointer state in the shared fields dragValue, dragX and the two dragging flags. On
 * release, commitValue and commitToggle write the result to context.settingsStore and notify the
 * BaseScreen. animateValue and animateToggle read that state, context.pictureSize and
 * context.rotated, and move each knob one step toward its target per call, so they must be called
 * repeatedly for the knobs to settle. Knobs start hidden so the first call snaps them into place.
 */
package app.photo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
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
import app.dialog.HelpDialog;
import app.model.PieceCount;
import app.jigsaw.screen.BaseScreen;
import app.util.ActorUtils;
import app.util.AdConfig;

public class LevelSelector extends Group {

    private final JigsawGame context;
    private final BaseScreen callbacks;

    public final Image background;

    private Image valueTrack;
    private Image valueFill;
    private Image toggleTrack;
    private Image toggleFill;
    private Group toggleTouchArea;
    private Group valueTouchArea;

    private Image valueIcon;
    private Image toggleIcon;
    private Label valueLabel;
    private Image valueKnob;
    private Image toggleKnob;

    /**
     * Slider position from 0 to 1 while a drag is in progress, and -1 otherwise; animateValue and
     * touchUp both test it against zero to tell the two cases apart.
     */
    protected float dragValue = -1f;
    /**
     * Target centre of the toggle knob in this group's coordinates during a drag, and 0 otherwise;
     * animateToggle treats any positive value as an active drag.
     */
    protected float dragX;

    /**
     * Set once a drag passes its movement threshold; cleared on touchDown and again after the
     * value is committed in touchUp.
     */
    protected boolean valueDragging;
    protected float valueDownX;
    protected float valueDownY;

    public final Button startButton;

    /**
     * Stays true after touchUp until the next touchDown, so the click that ClickListener reports
     * from inside super.touchUp is ignored after a drag.
     */
    protected boolean toggleDragging;

    public LevelSelector(final JigsawGame context, BaseScreen callbacks) {
        this.context = context;
        this.callbacks = callbacks;

        this.setSize(callbacks.getPanelWidth(), callbacks.getPanelHeight());
        this.setTouchable(Touchable.childrenOnly);

        background = new Image(context.board.bottomBar);
        // Height follows the texture's aspect ratio so the bar scales with the panel width; most
        // sizes and positions below are fractions of this background.
        background.setSize(this.getWidth(), this.getWidth() * ActorUtils.aspectRatio(context.board.bottomBar));
        background.setPosition(getWidth() / 2 - background.getWidth() / 2, 0);
        this.addActor(background);

        startButton = new Button(new TextureRegionDrawable(context.board.sliderHelpButton.get(0)),
                new TextureRegionDrawable(context.board.sliderHelpButton.get(1)));
        startButton.setSize(background.getHeight() * 0.55f, background.getHeight() * 0.55f);
        // Placed near the right edge and raised so the button sticks out above the bar's top by
        // 60% of its own height.
        startButton.setPosition(getWidth() - startButton.getWidth() * 0.8f, background.getTop() - startButton.getHeight() * 0.4f);
        startButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                startLevel();
            }
        });
        this.addActor(startButton);

        // Both controls must exist before the animate calls, which read their knobs; since the
        // knobs are still hidden those calls snap them straight to the stored settings.
        buildValueSlider();
        buildToggle();
        animateValue();
        animateToggle();
        updateLabel(false);
    }

    private void buildToggle() {
        toggleTrack = new Image(context.board.puzzleRotationBarBkg);
        toggleTrack.setSize(background.getWidth() * 0.14133333f, background.getHeight() * 0.44347826f);
        toggleTrack.setX(background.getWidth() * 0.736f);
        toggleTrack.setY(background.getHeight() / 2 - toggleTrack.getHeight() / 2);
        toggleTrack.setTouchable(Touchable.disabled);
        addActor(toggleTrack);

        toggleFill = new Image(context.board.rotationBarFill);
        // Starts with zero width; animateToggle later stretches it to the knob centre.
        toggleFill.setSize(0, toggleTrack.getHeight());
        toggleFill.setX(toggleTrack.getX() + toggleTrack.getWidth() * 0.1981132f);
        toggleFill.setY(toggleTrack.getY());
        toggleFill.setTouchable(Touchable.disabled);
        addActor(toggleFill);

        toggleTouchArea = new Group();
        toggleTouchArea.setTouchable(Touchable.enabled);
        toggleTouchArea.setSize(toggleTrack.getWidth() * 1.4f, background.getHeight() * 0.75f);
        // The touch area is 1.4 times the track width and three quarters of the bar height,
        // centred on the track, so touches just outside the track still reach the listener.
        toggleTouchArea.setX(toggleTrack.getX() + toggleTrack.getWidth() / 2 - toggleTouchArea.getWidth() / 2);
        toggleTouchArea.setY(toggleTrack.getY() + toggleTrack.getHeight() / 2 - toggleTouchArea.getHeight() / 2);

        toggleTouchArea.addListener(new ClickListener() {
            // Where the current press began, in touch-area coordinates, used to measure the drag
            // threshold.
            private float touchStartX;

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // A tap flips the stored rotation; after a drag the release was already handled in
                // touchUp.
                if (toggleDragging) return;
                context.ui.playButtonPress();
                applyToggle(!context.rotated);
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Clearing dragX and toggleDragging ends any earlier drag state, so every new
                // press starts as a tap.
                dragX = 0;
                toggleDragging = false;
                touchStartX = x;
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                super.touchDragged(event, x, y, pointer);
                // Dragging only starts once the pointer has moved a tenth of the touch area's width.
                if (toggleDragging || Math.abs(x - touchStartX) > toggleTouchArea.getWidth() * 0.1f) {
                    // Bounds are the track edges converted to touch-area coordinates; the right
                    // bound is pulled in by 0.8 knob widths.
                    float minX = toggleTrack.getX() - toggleTouchArea.getX();
                    float maxX = toggleTrack.getRight() - toggleTouchArea.getX();
                    if (x < minX) x = minX;
                    if (x > maxX - toggleKnob.getWidth() * 0.8f)
                        x = maxX - toggleKnob.getWidth() * 0.8f;
                    // Stored in group coordinates so animateToggle can use it directly as the
                    // knob's target centre.
                    dragX = toggleTouchArea.getX() + x;
                    toggleDragging = true;
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // super.touchUp runs first and may call clicked, which still sees toggleDragging
                // set and returns without toggling.
                super.touchUp(event, x, y, pointer, button);
                if (!toggleDragging) return;
                // The track-relative release position decides on or off through isToggleOn;
                // resetting dragX afterwards lets animateToggle move the knob to the side matching
                // the stored setting.
                commitToggle(dragX > 0 ? dragX - toggleTrack.getX() : x);
                dragX = 0;
            }
        });
        addActor(toggleTouchArea);

        float tIconSize = background.getWidth() * 0.06666667f;
        toggleIcon = new Image(context.board.bottomBarIconRotation);
        toggleIcon.setSize(tIconSize, tIconSize);
        toggleIcon.setPosition(
                toggleTrack.getX() + toggleTrack.getWidth() * 1.2f,
                toggleTrack.getY() + toggleTrack.getHeight() / 2 - toggleIcon.getHeight() / 2);
        toggleIcon.setTouchable(Touchable.disabled);
        addActor(toggleIcon);

        float tKnobSize = background.getHeight() * 0.5f;
        toggleKnob = new Image(context.board.sliderBall);
        toggleKnob.setSize(tKnobSize, tKnobSize);
        toggleKnob.setVisible(false);
        toggleKnob.setTouchable(Touchable.disabled);
        addActor(toggleKnob);
    }

    private void buildValueSlider() {
        valueTrack = new Image(context.board.puzzleSizeBarBkg);
        valueTrack.setSize(background.getWidth() * 0.42666668f, background.getHeight() * 0.19130434f);
        valueTrack.setX(background.getWidth() * 0.04f);
        valueTrack.setY(background.getHeight() / 2 - valueTrack.getHeight() / 2);
        valueTrack.setTouchable(Touchable.disabled);
        addActor(valueTrack);

        valueFill = new Image(context.board.sizeBarFill);
        // Starts with zero width; animateValue later stretches it to the knob centre.
        valueFill.setSize(0, valueTrack.getHeight());
        valueFill.setX(valueTrack.getX() + valueTrack.getWidth() * 0.03797468f);
        valueFill.setY(valueTrack.getY());
        valueFill.setTouchable(Touchable.disabled);
        addActor(valueFill);

        valueTouchArea = new Group();
        valueTouchArea.setTouchable(Touchable.enabled);
        valueTouchArea.setSize(valueTrack.getWidth() * 1.15f, background.getHeight() * 0.75f);
        valueTouchArea.setX(valueTrack.getX() + valueTrack.getWidth() / 2 - valueTouchArea.getWidth() / 2);
        valueTouchArea.setY(valueTrack.getY() + valueTrack.getHeight() / 2 - valueTouchArea.getHeight() / 2);

        valueTouchArea.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Records the press point; the drag threshold below is measured from it on both
                // axes.
                valueDragging = false;
                valueDownX = x;
                valueDownY = y;
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                super.touchDragged(event, x, y, pointer);
                // getWidth here is this LevelSelector's width, so a drag starts once the pointer
                // moves more than 4% of the panel width horizontally or vertically.
                if (valueDragging
                        || Math.abs(x - valueDownX) > getWidth() * 0.04f
                        || Math.abs(y - valueDownY) > getWidth() * 0.04f) {
                    float minX = valueTrack.getX() - valueTouchArea.getX();
                    float maxX = valueTrack.getRight() - valueTouchArea.getX();
                    // The clamp keeps x 0.26 knob widths inside the track's left end and 0.08 knob
                    // widths inside its right end.
                    if (x < minX + valueKnob.getWidth() * 0.26f)
                        x = minX + valueKnob.getWidth() * 0.26f;
                    if (x > maxX - valueKnob.getWidth() * 0.08f)
                        x = maxX - valueKnob.getWidth() * 0.08f;
                    // Distance from the track's left edge as a fraction of the track width; e.g.
                    // with a track 320 wide and x 160 past its left edge, dragValue is 0.5.
                    dragValue = (x - (valueTrack.getX() - valueTouchArea.getX())) / valueTrack.getWidth();
                    if (dragValue < 0) dragValue = 0;
                    if (dragValue > 1) dragValue = 1;
                    valueDragging = true;
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);
                // The release point is only used when no drag happened, so a plain tap commits the
                // tapped position.
                float value = (x - (valueTrack.getX() - valueTouchArea.getX())) / valueTrack.getWidth();
                if (value < 0) value = 0;
                if (value > 1) value = 1;
                commitValue(dragValue >= 0 ? dragValue : value);
                // Resetting to -1 lets animateValue send the knob back to the stored size instead
                // of the drag position.
                dragValue = -1;
                valueDragging = false;
            }
        });
        addActor(valueTouchArea);

        float fontHeight = background.getWidth() * 0.12f;
        // The label is given the text "1024" while ActorUtils.fitText runs with the screen's glyph
        // layout, then emptied; updateLabel fills in the real count.
        valueLabel = new Label("1024", new Label.LabelStyle(context.board.boldBigFont, Color.WHITE));
        valueLabel.setSize(fontHeight, fontHeight * 0.5f);
        valueLabel.setX(background.getX() + background.getWidth() * 0.56f);
        valueLabel.setY(background.getY() + background.getHeight() * 0.5f - valueLabel.getHeight() / 2);
        valueLabel.setColor(Color.WHITE);
        valueLabel.setAlignment(Align.left);
        valueLabel.setTouchable(Touchable.disabled);
        ActorUtils.fitText(valueLabel, callbacks.glyphLayout);
        valueLabel.setText("");
        addActor(valueLabel);

        float vIconSize = background.getWidth() * 0.049333334f;
        valueIcon = new Image(context.board.bottomBarIconSize);
        valueIcon.setSize(vIconSize, vIconSize);
        valueIcon.setPosition(
                valueLabel.getX() - vIconSize * 1.2f,
                valueLabel.getY() + valueLabel.getHeight() / 2 - valueIcon.getHeight() / 2);
        valueIcon.setTouchable(Touchable.disabled);
        addActor(valueIcon);

        // Hidden until the first animateValue call, which treats a hidden knob as a reason to jump
        // to its target in one step.
        float knobSize = background.getHeight() * 0.5f;
        valueKnob = new Image(context.board.sliderBall);
        valueKnob.setSize(knobSize, knobSize);
        valueKnob.setVisible(false);
        valueKnob.setTouchable(Touchable.disabled);
        addActor(valueKnob);
    }

    protected void startLevel() {
        // Ignored while the platform reports busy, so neither the sound nor the dialog appears.
        if (context.platform.isBusy()) return;
        context.ui.playButtonPress();
        // Any open dialog is closed first because callbacks.dialog holds a single reference, which
        // is replaced just below.
        callbacks.closeDialog();
        // The dialog's single button plays the click sound and closes it again.
        callbacks.dialog = new HelpDialog(context, context.strings.getHelpRotationTitle(), context.strings.getHelpRotationBody())
                .addButton(context.strings.getMorePiecesSuggestOk(), new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        context.ui.playButtonPress();
                        callbacks.closeDialog();
                    }
                })
                .show(callbacks.stage);
        callbacks.dialog.fadeIn(0.5f);
    }

    public void updateLabel(boolean temporary) {
        // Without the font the label is cleared and the screen is not given a piece count.
        if (context.board.boldBigFont == null) {
            valueLabel.setText("");
            return;
        }
        // During a drag the count comes from the drag position, so the label previews a size
        // before it is committed.
        int pieceCount = temporary
                ? pieceCountAt(dragValue).pieceCount
                : context.pictureSize.pieceCount;
        valueLabel.setStyle(new Label.LabelStyle(context.board.boldBigFont, Color.WHITE));
        valueLabel.setText(pieceCount + "");
        // The screen receives the same count the label shows, whether previewed or stored.
        callbacks.setPieceCount(pieceCount);
    }

    protected void applyToggle(boolean rotated) {
        // Only the store and the screen are updated here; animateToggle reads context.rotated to
        // pick the knob's resting side.
        context.settingsStore.setPieceRotation(rotated);
        callbacks.onSettingsChanged();
    }

    public void animateToggle() {
        // A hidden knob, as on the first call, or an active drag makes the knob jump: speed 10
        // gives a step of 2.5 panel widths, which is then capped at the remaining distance.
        boolean fast = !toggleKnob.isVisible();
        boolean even = dragX > 0;
        if (even) fast = true;

        toggleKnob.setVisible(true);

        // Otherwise the step depends on frame time: a quarter of the panel width per second, e.g.
        // 187.5 units per second for a 750-wide panel, about 3.1 per frame at 60 frames per
        // second.
        float speed = Gdx.graphics.getDeltaTime();
        if (fast) speed = 10;

        float x = toggleX();
        if (dragX > 0) x = dragX;

        // Positions are compared at the knob centre; exact equality stops the movement once a
        // capped step has landed on the target.
        if (x == toggleKnob.getX() + toggleKnob.getWidth() / 2) return;

        float moveDist = getWidth() / 4 * speed;
        float remaining = x - (toggleKnob.getX() + toggleKnob.getWidth() / 2);
        if (remaining < 0) moveDist *= -1;
        float cap = remaining;
        // The step never exceeds the remaining distance and keeps its sign, so the knob cannot
        // overshoot the target.
        float actualMove = (Math.abs(moveDist) > Math.abs(cap)) ? cap : moveDist;

        float knobY = background.getY() + background.getHeight() * 0.47f;

        toggleKnob.setX(toggleKnob.getX() + actualMove);
        toggleKnob.setY(knobY - toggleKnob.getHeight() / 2);
        // The fill grows from its fixed left edge to the knob centre.
        toggleFill.setWidth(toggleKnob.getX() + toggleKnob.getWidth() / 2 - toggleFill.getX());
    }

    public void animateValue() {
        boolean fast = !valueKnob.isVisible();
        // While dragging, the label previews the dragged count and the knob jumps straight to the
        // pointer.
        if (dragValue >= 0) {
            updateLabel(true);
            fast = true;
        }

        valueKnob.setVisible(true);

        float speed = Gdx.graphics.getDeltaTime();
        if (fast) speed = 10;

        // Targets here are the knob's left edge, unlike animateToggle which works with the centre;
        // the drag target places dragValue along the track, offset by the track and background
        // positions.
        float x = valueX() - valueKnob.getWidth() / 2;
        if (dragValue >= 0)
            x = valueTrack.getX() + background.getX() + dragValue * valueTrack.getWidth() - valueKnob.getWidth() / 2;

        if (x == valueKnob.getX()) return;

        // Moves at 0.7 panel widths per second, e.g. 525 units per second for a 750-wide panel.
        float moveDist = getWidth() * 0.7f * speed;
        float remaining = x - valueKnob.getX();
        if (remaining < 0) moveDist *= -1;
        float cap = remaining;
        float actualMove = (Math.abs(moveDist) > Math.abs(cap)) ? cap : moveDist;

        float knobY = background.getY() + background.getHeight() * 0.47f;

        valueKnob.setX(valueKnob.getX() + actualMove);
        valueKnob.setY(knobY - valueKnob.getHeight() / 2);
        valueFill.setWidth(valueKnob.getX() + valueKnob.getWidth() / 2 - valueFill.getX());
    }

    protected void commitValue(float normalizedX) {
        PieceCount newPieceCount = pieceCountAt(normalizedX);
        // Nothing happens when the position maps to the current size, so releasing on the current
        // size plays no sound.
        if (context.pictureSize == newPieceCount) return;
        context.ui.playButtonPress();
        context.settingsStore.setNumberOfPieces(newPieceCount);
        // Raising the count above the match controller's default, or choosing 1000 or more pieces
        // in demo mode, triggers onPieceCountRaised.
        boolean newRecord = newPieceCount.pieceCount > context.matchController.getDefaultPieceCount().pieceCount;
        if (newPieceCount.pieceCount >= 1000 && AdConfig.isDemoMode()) newRecord = true;
        if (newRecord) callbacks.onPieceCountRaised();
    }

    protected void commitToggle(float x) {
        boolean on = isToggleOn(x);
        // No sound and no write when the released side already matches the current rotation.
        if (context.rotated == on) return;
        context.ui.playButtonPress();
        applyToggle(on);
    }

    private boolean isToggleOn(float x) {
        // x is measured from the track's left edge; any point in the right half means on.
        return x > toggleTrack.getWidth() / 2;
    }

    // Maps a 0..1 slider position to the nearest piece count.
    private PieceCount pieceCountAt(float normalizedX) {
        // Each of the values owns an equal segment, and subtracting half a segment before rounding
        // yields the segment index; with five values, 0.5 gives round((0.5 - 0.1) / 0.2) = 2, and
        // 1.0 gives 5, clamped to 4.
        int variants = PieceCount.values().length;
        float segment = 1f / variants;
        int index = Math.round((normalizedX - segment / 2) / segment);
        if (index < 0) index = 0;
        if (index >= variants) index = variants - 1;
        return PieceCount.values()[index];
    }

    private float toggleX() {
        int rot = context.rotated ? 1 : 0;
        // Off rests at 76.1% of the bar width and on 8.7% further right, at 84.8%.
        return background.getX() + background.getWidth() * (0.76133335f + rot * 0.08666664f);
    }

    private float valueX() {
        // With no stored size the target falls back to the background's left edge.
        if (context.pictureSize == null) return background.getX();
        float sliderLeft = 0.053333335f;
        // Sizes are spread evenly from 5.3% to 45.3% of the bar width; e.g. with five values the
        // step is 0.1 and the third value sits at 25.3%.
        float step = 0.4f / (PieceCount.values().length - 1);
        return background.getX() + background.getWidth() * (sliderLeft + context.pictureSize.ordinal() * step);
    }
}
