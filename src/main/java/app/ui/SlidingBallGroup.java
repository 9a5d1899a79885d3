/*
 * On/off slider built from scene2d actors: a ball Image slides along a track while a fill Image
 * grows behind it up to the ball's centre. An enlarged invisible hit area takes all touches. A
 * quick tap flips the ToggleAction; a drag makes the ball follow the finger, and on release the
 * state follows which half the ball's centre is in. draw moves the ball each frame, but only
 * within a second of the last touch.
 */
package app.ui;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.Gdx;
import app.core.JigsawGame;
import app.slider.OptionSlider;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;


public class SlidingBallGroup extends Group {
    private final JigsawGame assets;
    private final float width;
    private final float height;
    private final ToggleAction ballState;

    private Image trackImage;

    private final Image ball;
    private final Actor hitArea;

    private float dragOffset;
    private boolean dragging;

    /**
     * While dragging, the target is the drag position clamped to 15% to 80% of the width.
     * Otherwise it is 15% when off and 15% + 65% = 80% when on; with width 200, that gives 30 or
     * 160.
     */
    private float getTargetX() {
        if (dragging) {
            float minPos = getWidth() * 0.15f;
            float maxPos = getWidth() * 0.80f;
            return MathUtils.clamp(dragOffset, minPos, maxPos);
        }
        boolean on = this.ballState.isActive();
        return getWidth() * (0.15f + (on ? 1f : 0f) * 0.65f);
    }

    protected void onDragged(float x) {
        dragging = true;
        dragOffset = x;
    }

    protected void stopDragging() {
        dragging = false;
    }

    /**
     * With width 200, a ball at x 90 of width 30 has its centre at 105, which is at least 100, so
     * the slider counts as on.
     */
    private boolean isBallNearPosition() {
        float trigger = getWidth() * 0.5f;
        return ball.getX() + ball.getWidth() * 0.5f >= trigger;
    }
    public SlidingBallGroup(JigsawGame assets, float width, float height, ToggleAction ballState) {
        this.assets = assets;
        this.width = width;
        this.height = height;
        this.ballState = ballState;

        setSize(width, height);
        setTouchable(Touchable.childrenOnly);

        hitArea = new Actor();
        // The hit area is 40% larger than the group and centred on it, so touches slightly outside
        // the track still register.
        hitArea.setSize(width * 1.40f, height * 1.40f);
        hitArea.setPosition(width * 0.5f - hitArea.getWidth() * 0.5f, height * 0.5f - hitArea.getHeight() * 0.5f);
        hitArea.setTouchable(Touchable.enabled);
        hitArea.addListener(new ClickListener() {
            private long pressTime;
            private float pressX;

            @Override
            public void clicked(InputEvent event, float x, float y) {
                OptionSlider.lastTouchTime = System.currentTimeMillis();
                // A tap counts only if it comes within 500 ms of touchDown and within 10% of the
                // width of the press point.
                if (pressTime + 500 < System.currentTimeMillis()) return;
                if (Math.abs(pressX - x) > getWidth() * 0.1f) return;

                ballState.setActive(!ballState.isActive());
                // Zeroing pressTime stops touchUp from also calling onBallReleased and overriding
                // this flip.
                pressTime = 0;
                pressX = 0;

                stopDragging();
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                OptionSlider.lastTouchTime = System.currentTimeMillis();
                pressTime = System.currentTimeMillis();
                pressX = x;
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                OptionSlider.lastTouchTime = System.currentTimeMillis();
                // Dragging starts once the finger moves more than 10% of the width. After that,
                // every move updates the position, taken from the hit area into the group's
                // coordinates.
                if (dragging || Math.abs(pressX - x) > getWidth() * 0.1f)
                    onDragged(x + hitArea.getX());

                super.touchDragged(event, x, y, pointer);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                OptionSlider.lastTouchTime = System.currentTimeMillis();
                stopDragging();
                super.touchUp(event, x, y, pointer, button);

                // super.touchUp has already run clicked, which clears pressTime for a tap, so only
                // drags and slow presses get here.
                if (pressTime > 0)
                    onBallReleased();
            }
        });
        addActor(hitArea);

        Image track = new Image(assets.board.puzzleRotationBarBkg);
        track.setSize(getWidth(), getHeight());
        track.setX(getWidth() / 2f - track.getWidth() / 2f);
        track.setY(getHeight() / 2f - track.getHeight() / 2f);
        track.setTouchable(Touchable.disabled);
        addActor(track);

        this.trackImage = new Image(assets.board.rotationBarFill);
        trackImage.setSize(0f, track.getHeight());
        trackImage.setX(track.getX() + track.getWidth() * 0.1981132f);
        trackImage.setY(track.getY());
        trackImage.setTouchable(Touchable.disabled);
        addActor(trackImage);

        float ballSize = getHeight() * 1.16f;
        this.ball = new Image(assets.board.sliderBall);
        ball.setSize(ballSize, ballSize);
        ball.setY(getHeight() * 0.44f - ball.getHeight() / 2f);
        ball.setTouchable(Touchable.disabled);
        // Hidden until the first move; that move uses dt 10, so the ball jumps straight to its
        // target.
        ball.setVisible(false);
        addActor(ball);
    }

    protected void onBallReleased() {
        boolean turnedOn = isBallNearPosition();
        Gdx.app.debug(getClass().getSimpleName(), "handleReleasedBall: ballNearOnPosition = " + turnedOn);
        ballState.setActive(turnedOn);

        // Forcing dragging makes this single move use dt 10 and the clamped last drag position, so
        // the ball snaps to the finger; later frames then slide it to the on or off spot.
        this.dragging = true;
        moveBallTowardTarget();
        this.dragging = false;
    }

    private void moveBallTowardTarget() {
        // Within this 1000 ms window, 3 widths per second covers the full 65% travel in about 0.22
        // s.
        if (OptionSlider.lastTouchTime + 1000 < System.currentTimeMillis())
            return;

        boolean switchAnimation = !ball.isVisible();
        ball.setVisible(true);

        float dt = Gdx.graphics.getDeltaTime();
        if (dragging || switchAnimation)
            dt = 10f;
        float targetX = getTargetX();
        float ballX = ball.getX() + ball.getWidth() / 2f;

        if (targetX == ballX) return;
        float speed = getWidth() * 3f * dt; if (targetX - ballX < 0) speed *= -1f;
        // The step is signed toward the target and cut to the remaining distance, so the ball
        // never overshoots; with width 200 and dt 0.016, it moves 9.6 per frame.
        float step = (Math.abs(speed) > Math.abs(targetX - ballX)) ? (targetX - ballX) : speed;

        ball.setX(ball.getX() + step);
        trackImage.setWidth(ball.getX() + ball.getWidth() / 2f - trackImage.getX());
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
        moveBallTowardTarget();
    }
}
