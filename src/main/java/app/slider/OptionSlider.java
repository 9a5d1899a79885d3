package app.slider;

import com.badlogic.gdx.Gdx;
import app.core.JigsawGame;
import app.model.PieceCount;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import app.ui.ToggleAction;
import app.ui.SlidingBallGroup;
import app.util.ActorUtils;
import app.util.AdConfig;

/**
 * One row in an options list: an icon, a title with an optional subtitle,
 * a control on the right and, optionally, a draggable track under them
 * for choosing a {@link PieceCount}.
 */
public class OptionSlider extends Group {

    /** Time in milliseconds of the last touch on any row's track. */
    public static long lastTouchTime;

    // The three slices a row is split into.
    final Group iconArea;
    final Group textArea;
    public final Group controlArea;

    /** The small symbol on the left. */
    public Image icon;
    /** The large title line. */
    public Label titleLabel;
    /** The small line under the title. */
    public Label subtitleLabel;

    /** What sits in the control area: either a toggle switch or the actor passed in. */
    private Actor content;

    /** The track with its touch area, background, knob and fill.
     * Only built when the row has a track. */
    private Group touchArea;
    private Group track;
    private Image trackImage;
    private Image knob;
    private Image fill;
    private float dragFraction = -1;
    public final GlyphLayout layout = new GlyphLayout();
    public boolean interactive = true;
    private final JigsawGame context;
    private final ZoomControl owner;

    /** Builds a row. {@code useToggle} puts a toggle switch in the control area
     *  instead of {@code content}; {@code withTrack} adds the track. */
    public OptionSlider(JigsawGame context, ZoomControl owner, TextureAtlas.AtlasRegion iconRegion, Actor content,
                        boolean useToggle, boolean withTrack, ToggleAction toggleAction) {
        this.context = context;
        this.owner = owner;
        setSize(owner.getSliderWidth(), owner.getSliderHeight());
        setX(owner.getSliderX());

        // The row is split into icon, text and control areas.
        iconArea = new Group();
        textArea = new Group();
        controlArea = new Group();
        if (useToggle) {
            // The toggle is 55% of the row height, and its width follows the toggle texture's
            // aspect ratio.
            float toggleH = getHeight() * 0.55f;
            float toggleW = toggleH / ActorUtils.aspectRatio(context.board.puzzleRotationBarBkg);
            this.content = new SlidingBallGroup(context, toggleW, toggleH, toggleAction);
        } else {
            this.content = content;
        }
        // The track is built before the areas are sized; buildTrack only depends on the row's own
        // size.
        if (withTrack) buildTrack();
        // The icon takes 10%, the control its own width, the text the rest.
        iconArea.setSize(getWidth() * 0.10f, getHeight());
        // The control area takes its width from the content, so the content must be sized before
        // this.
        controlArea.setSize(this.content.getWidth(), getHeight());
        textArea.setSize(getWidth() - iconArea.getWidth() - controlArea.getWidth(), getHeight());
        addActor(iconArea);
        addActor(textArea);
        addActor(controlArea);
        textArea.setX(iconArea.getRight());
        controlArea.setX(textArea.getRight());
        icon = new Image(iconRegion);
        icon.setSize(iconArea.getWidth() * 0.5f / ActorUtils.aspectRatio(iconRegion),
                iconArea.getWidth() * 0.5f);
        icon.setPosition(iconArea.getWidth() / 2f - icon.getWidth() / 2f,
                iconArea.getHeight() / 2f - icon.getHeight() / 2f);
        this.content.setPosition(controlArea.getWidth() / 2f - this.content.getWidth() / 2f,
                controlArea.getHeight() / 2f - this.content.getHeight() / 2f);
        iconArea.addActor(icon);
        controlArea.addActor(this.content);
    }

    /** Builds the track: background, fill, knob and a wider touch area
     *  that picks a value by dragging or tapping. */
    private void buildTrack() {
        track = new Group();
        track.setSize(getWidth() * 0.90f, owner.getSliderHeight() * 0.35f);
        track.setX(getWidth() * 0.5f - track.getWidth() / 2f);
        addActor(track);
        trackImage = new Image(context.board.puzzleSizeBarBkg);
        trackImage.setSize(track.getWidth(), track.getHeight());
        trackImage.setTouchable(Touchable.disabled);
        track.addActor(trackImage);
        fill = new Image(context.board.sizeBarFill);
        fill.setSize(0, trackImage.getHeight());
        fill.setX(trackImage.getX() + trackImage.getWidth() * 0.03797468f);
        fill.setY(trackImage.getY());
        fill.setTouchable(Touchable.disabled);
        track.addActor(fill);
        touchArea = new Group();
        touchArea.setTouchable(Touchable.enabled);
        // The touch area is 20% wider and 2.2 times taller than the track and centred on it, so
        // touches a bit off the thin bar still count.
        touchArea.setSize(trackImage.getWidth() * 1.20f, track.getHeight() * 2.2f);
        touchArea.setX(trackImage.getX() + trackImage.getWidth() / 2 - touchArea.getWidth() / 2);
        touchArea.setY(trackImage.getY() + trackImage.getHeight() / 2 - touchArea.getHeight() / 2);
        touchArea.addListener(new ClickListener() {
            private boolean moved = false;
            private float startX;

            @Override public boolean touchDown(InputEvent e, float x, float y, int p, int b) {
                OptionSlider.lastTouchTime = System.currentTimeMillis();
                moved = false;
                startX = x;
                return super.touchDown(e, x, y, p, b);
            }

            @Override public void touchDragged(InputEvent e, float x, float y, int p) {
                super.touchDragged(e, x, y, p);
                OptionSlider.lastTouchTime = System.currentTimeMillis();
                // A drag only takes over once it passes 4% of the row width from the touch-down
                // point; smaller wobbles stay a tap, so touchUp uses the release point instead.
                if (moved || Math.abs(x - startX) > getWidth() * 0.04f) {
                    float trackLeft = trackImage.getX() - touchArea.getX();
                    float trackRight = trackImage.getRight() - touchArea.getX();
                    // The knob is kept between 0.4 and 0.1 of its width inside the track ends
                    // before the fraction is taken, and the fraction is then clamped to 0..1 as
                    // well.
                    if (x < trackLeft + knob.getWidth() * 0.4f) x = trackLeft + knob.getWidth() * 0.4f;
                    if (x > trackRight + knob.getWidth() * 0.1f) x = trackRight + knob.getWidth() * 0.1f;
                    // The fraction is measured from the track's left edge in touch-area
                    // coordinates, since x arrives relative to the touch area, which is wider than
                    // the track.
                    dragFraction = (x - (trackImage.getX() - touchArea.getX())) / trackImage.getWidth();
                    if (dragFraction < 0) dragFraction = 0;
                    if (dragFraction > 1) dragFraction = 1;
                    moved = true;
                }
            }

            @Override public void touchUp(InputEvent e, float x, float y, int p, int b) {
                super.touchUp(e, x, y, p, b);
                OptionSlider.lastTouchTime = System.currentTimeMillis();
                float fraction = (x - (trackImage.getX() - touchArea.getX())) / trackImage.getWidth();
                if (fraction < 0) fraction = 0;
                if (fraction > 1) fraction = 1;
                // A finished drag wins over the release point; resetting dragFraction to -1
                // afterwards marks "no drag in progress" for animateKnob and commitValue.
                applyValue(dragFraction >= 0 ? dragFraction : fraction);
                dragFraction = -1;
                moved = false;
            }
        });
        track.addActor(touchArea);

        float knobSize = track.getHeight() * 1.6f;
        knob = new Image(context.board.sliderBall);
        knob.setSize(knobSize, knobSize);
        knob.setY(track.getHeight() * 0.44f - knob.getHeight() / 2);
        // The knob stays hidden until the first animateKnob call places it.
        knob.setVisible(false);
        knob.setTouchable(Touchable.disabled);
        track.addActor(knob);
    }

    /** Builds the title label once, the first time its text is set. */
    private void createTitleLabel() {
        if (titleLabel != null) return;
        titleLabel = new Label("", new Label.LabelStyle(context.board.boldBigFont, Color.WHITE));
        titleLabel.setAlignment(Align.left);
        textArea.addActor(titleLabel);
    }

    /** Builds the subtitle label once, the first time it is needed. */
    private void createSubtitleLabel() {
        if (subtitleLabel != null) return;
        subtitleLabel = new Label("", new Label.LabelStyle(context.board.boldBigFont, Color.WHITE));
        subtitleLabel.setAlignment(Align.left);
        textArea.addActor(subtitleLabel);
    }

    /** Maps a 0..1 fraction onto a piece count option. */
    private PieceCount optionAt(float fraction) {
        PieceCount[] values = PieceCount.values();
        float width = 1f / values.length;
        // Each option owns an equal slice of 0..1 and rounding picks the nearest slice; with 4
        // options, width 0.25 and fraction 0.6 give round(1.9) = 2.
        int index = Math.round((fraction - width / 2) / width);
        if (index < 0) index = 0;
        if (index >= values.length) index = values.length - 1;
        return values[index];
    }

    /** The X the knob should be at for the current value. */
    private float knobTargetX() {
        // Options are spread evenly over 98% of the track, shifted 3% left; with 4 options the
        // spacing is about 0.327, so ordinal 2 lands at 0.623 of the track width.
        float spacing = 0.97999996f / (PieceCount.values().length - 1);
        float x = context.pictureSize.ordinal() * spacing - 0.03f;
        return track.getX() + track.getWidth() * x;
    }

    /** Applies a committed track value: stores the chosen piece count and
     *  notifies the owner when needed. */
    private void applyValue(float fraction) {
        PieceCount option = optionAt(fraction);
        // Choosing the option already in use does nothing, so the UI is not hidden and nothing is
        // saved.
        if (context.settingsStore.getNumberOfPieces() == option) return;
        context.ui.playButtonPress();
        context.settingsStore.setNumberOfPieces(option);
        // The owner is only told when the new count is above the currently loaded piece's count,
        // or is 1000 or more while ads are enabled.
        boolean localLevel = option.pieceCount > context.matchController.getDefaultPieceCount().pieceCount;
        if (option.pieceCount >= 1000 && AdConfig.isDemoMode()) {
            localLevel = true;
        }
        if (localLevel) {
            owner.onChanged();
        }
    }

    public float getContentHeight() {
        return content.getHeight();
    }

    /** Where the control content is drawn on screen. */
    public float getContentX() {
        return this.getX() + controlArea.getX() + content.getX();
    }

    public float getContentY() {
        return this.getY() + controlArea.getY() + content.getY();
    }

    /** Passes a piece count to the owner: the dragged one if {@code apply},
     *  otherwise the current one. */
    public void commitValue(boolean apply) {
        int pieceCount = this.context.pictureSize.pieceCount;
        // dragFraction is -1 when no drag is active, which optionAt clamps to the first option;
        // callers pass true only while a drag is running.
        if (apply) pieceCount = optionAt(dragFraction).pieceCount;
        owner.setIndex(pieceCount);
    }

    /** Narrows the text area to 70% of the space left by icon and control. */
    public void resizeTextArea() {
        // This only changes the width; the labels keep their fitted size until setLabelTexts is
        // called again.
        textArea.setWidth((getWidth() - iconArea.getWidth() - controlArea.getWidth()) * 0.70f);
    }

    /** Sets the row's height and places it as row {@code rowIndex} below
     *  {@code firstY}, leaving room for the track if there is one, and
     *  re-centres icon and content.
     */
    public void layoutRow(float rowH, float firstY, int rowIndex) {
        float generosity = 0;
        if (track != null) {
            // A row with a track gives 35% of its height to the bottom strip for the track, and
            // the three areas are raised above it.
            generosity = rowH * 0.35f;
            rowH *= (1 - 0.35f);
        }
        setHeight(rowH + generosity);
        // Rows stack downward from firstY, so row 0 ends at firstY minus one row height.
        setY(firstY - getHeight() * (rowIndex + 1));
        iconArea.setY(generosity);
        textArea.setY(generosity);
        controlArea.setY(generosity);
        iconArea.setHeight(rowH);
        textArea.setHeight(rowH);
        controlArea.setHeight(rowH);
        icon.setY(iconArea.getHeight() / 2f - icon.getHeight() / 2f);
        content.setY(controlArea.getHeight() / 2f - content.getHeight() / 2f);
    }

    /** Sets the row's title and (optional) subtitle, fitting each to the text area (using the layout). */
    public void setLabelTexts(String title, String subtitle) {
        createTitleLabel();
        boolean hasSubtitle = subtitle != null;
        if (hasSubtitle) createSubtitleLabel();
        else if (subtitleLabel != null) subtitleLabel.setVisible(false);

        float titleH = textArea.getHeight() * 0.40f;
        float subH = 0;
        if (hasSubtitle) {
            titleH = textArea.getHeight() * 0.40f;
            subH = textArea.getHeight() * 0.30f;
        }

        titleLabel.setWidth(textArea.getWidth());
        titleLabel.setHeight(titleH);
        titleLabel.setY(textArea.getHeight() * 0.52f - titleH / 2);
        titleLabel.setText(title);
        ActorUtils.fitText(titleLabel, layout);

        if (hasSubtitle) {
            subtitleLabel.setVisible(true);
            subtitleLabel.setWidth(textArea.getWidth());
            subtitleLabel.setHeight(subH);
            // The subtitle is centred halfway between the bottom of the text area and the title's
            // bottom edge.
            subtitleLabel.setY(titleLabel.getY() / 2 - subH / 2);
            subtitleLabel.setText(subtitle);
            ActorUtils.fitText(subtitleLabel, layout);

			// the subtitle is never larger than 85% of the title
            if (subtitleLabel.getFontScaleX() > titleLabel.getFontScaleX() * 0.85f) {
                subtitleLabel.setFontScale(titleLabel.getFontScaleX() * 0.85f);
            }
        }
    }

    /** Runs one frame of the knob moving towards its target, with the fill
     *  following it; while dragging, also passes the dragged value on. */
    public void animateKnob() {
        if (track == null) return;
        // A knob that was hidden jumps straight to its target on its first frame, and so does a
        // dragged knob, so it follows the finger without lag.
        boolean settle = !knob.isVisible(); // the knob was hidden and becomes visible now
        if (dragFraction >= 0) {
            commitValue(true);
            settle = true;
        }
        knob.setVisible(true);

        float step = Gdx.graphics.getDeltaTime();
        // A step of 10 makes the move larger than any gap, so the knob snaps to the target in one
        // frame.
        if (settle) step = 10;
        float target = knobTargetX() - knob.getWidth() / 2;
        // While dragging, the target comes from the dragged fraction, not from the stored piece
        // count.
        if (dragFraction >= 0) target = dragFraction * trackImage.getWidth() - knob.getWidth() / 2;
        if (target == knob.getX()) return;

        // Speed is 1.3 row widths per second of frame time, capped so the knob never overshoots
        // the target.
        float change = getWidth() * 1.3f * step;
        change = target - knob.getX() < 0 ? -change : change;
        if (Math.abs(change) > Math.abs(target - knob.getX())) change = target - knob.getX();
        knob.setX(knob.getX() + change);
        // The fill runs from its fixed left start to the knob's centre.
        fill.setWidth(knob.getX() + knob.getWidth() / 2 - fill.getX());
    }
}
