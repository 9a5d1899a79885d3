/*
 * A row of four paging buttons sized and positioned from the photo selection screen's header
 * height. Each click asks screen.changePage(forward, jump) and plays the button sound only when
 * that returns true. updateButtons reads the screen's pageIndex and the custom photo count at call
 * time and makes the buttons past either end fully transparent. The bar therefore reflects a page
 * change only after updateButtons is called again.
 */
package app.jigsaw.screen;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import app.core.JigsawGame;
import app.model.PhotoCategory;

public class PhotoControlBar extends Group {

    private final JigsawGame game;
    private final Table table;

    private final Button nextButton, nextJumpButton, prevButton, prevJumpButton;
    private final PhotoSelectScreen screen;

    public PhotoControlBar(final JigsawGame g, PhotoSelectScreen screen) {
        this.game = g;
        this.screen = screen;

        // Only the buttons take touches; the bar's empty area does not claim them.
        setTouchable(Touchable. childrenOnly);

        setY(screen.getHeaderHeight());
        setWidth(screen.screenWidth());
        // The bar is 60% of the header height and each button 90% of the bar.
        setHeight(screen.getHeaderHeight() * 0.6f);
        table = new Table();
        table.setSize(getWidth(), getHeight());
        table.center();
        addActor(table);

        float h = getHeight() * 0.9f;

        prevJumpButton = new Button(new TextureRegionDrawable(g.board.prevPageFastButton.get(0)),
                new TextureRegionDrawable(g.board.prevPageFastButton.get(1)));
        prevJumpButton.setSize(h, h);
        // Jump buttons pass jump=true and single-step buttons false; the boolean result decides
        // whether the sound plays.
        prevJumpButton.addListener(new ClickListener() {
            @Override
            public void  clicked (InputEvent e, float x, float y) {
                if (screen.changePage(false, true))
                    g.ui.playButtonPress();
            }
        });
        prevButton = new Button(new TextureRegionDrawable(g.board.backButton.get(0)),
                new TextureRegionDrawable(g.board.backButton.get(1)));
        prevButton.setSize(h, h);
        prevButton.addListener(new ClickListener() {
            @Override
            public void  clicked (InputEvent e, float x, float y) {
                if (screen.changePage(false, false))
                    g.ui.playButtonPress();
            }
        });

        nextButton = new Button(new TextureRegionDrawable(g.board.nextPageButton.get(0)),
                new TextureRegionDrawable(g.board.nextPageButton.get(1)));
        nextButton.setSize(h, h);
        nextButton.addListener(new ClickListener() {
            @Override
            public void  clicked (InputEvent e, float x, float y) {
                if (screen.changePage(true, false))
                    g.ui.playButtonPress();
            }
        });

        nextJumpButton = new Button(new TextureRegionDrawable(g.board.nextPageFastButton.get(0)),
                new TextureRegionDrawable(g.board.nextPageFastButton.get(1)));
        nextJumpButton.setSize(h, h);
        nextJumpButton.addListener(new ClickListener() {
            @Override
            public void  clicked (InputEvent e, float x, float y) {
                if (screen.changePage(true, true))
                    g.ui.playButtonPress();
            }
        });

        // Each cell expands so the four buttons spread across the bar, with a 5% margin at the
        // outer ends.
        table.add(prevJumpButton).size(prevJumpButton.getWidth(), prevJumpButton.getHeight()).padLeft(getWidth() * 0.05f).expand();
        table.add(prevButton).size(prevButton.getWidth(), prevButton.getHeight()).expand();
        table.add(nextButton).size(nextButton.getWidth(), nextButton.getHeight()).expand();
        table.add(nextJumpButton).size(nextJumpButton.getWidth(), nextJumpButton.getHeight()).padRight(getWidth() * 0.05f).expand();

        updateButtons();
    }


    public void  updateButtons () {
        // Buttons at a boundary are faded to alpha 0 rather than removed, so the table layout
        // stays fixed.
        if (screen.pageIndex <= 0) {
            prevJumpButton.getColor().a = 0;
            prevButton.getColor().a = 0;
        } else {
            prevJumpButton.getColor().a = 1;
            prevButton.getColor().a = 1;
        }

        // last page index, with 50 photos per page
        int max = (game.photoManager.getPhotoCount(PhotoCategory. USER_CUSTOM) - 1)/50;
        // Example: 120 photos give max 119/50 = 2, so pages 0 to 2; with no photos -1/50 truncates
        // to 0, hiding the forward buttons on page 0.
        if (screen.pageIndex >= max) {
            nextButton.getColor().a = 0;
            nextJumpButton.getColor().a = 0;
        } else {
            nextButton.getColor().a = 1;
            nextJumpButton.getColor().a = 1;
        }
    }
}
