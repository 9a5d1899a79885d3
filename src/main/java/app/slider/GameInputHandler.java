/*
 * Turns raw pointer and scroll events into zooming, panning and piece handling on a match board.
 * The pinch detector and the scroll handler both change the board camera's zoom, and both are
 * blocked and counted while the game's zoom lock is set. The touch listener converts every touch
 * into stage and board coordinates for the board. The handler's own drag and release callbacks
 * drive a small mode machine (NONE, PANNING_SCREEN, ZOOMING_SCREEN, DRAGGING_PIECE) that decides
 * whether a drag moves the camera or a piece, and a release returns the handler to NONE.
 */
package app.slider;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.input.GestureDetector;
import app.core.JigsawGame;
import app.jigsaw.screen.MatchScreen2;
import app.model.InputState;
import app.model.TouchAction;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;

import com.badlogic.gdx.graphics.OrthographicCamera;

/**
 * Handles touch input, gestures, and panning for the game.
 */
public class GameInputHandler implements InputProcessor {
    
    // Mode tracking
    private InputState mode = InputState.NONE;
    
    // Counts input that was blocked while the zoom is locked
    public int blockedInputCount = 0;
    
    // Gesture state
    private final Vector3 touchPoint = new Vector3();
    /**
     * Screen position of the previous pan event, used to turn each drag into a delta; a pan start
     * overwrites it before it is read, so a stale value from an earlier gesture never moves the
     * camera.
     */
    private int lastTouchX, lastTouchY;
    
    // External references
    private final JigsawGame game;
    private final MatchScreen2 board;
    
    // Gesture detector
    public final InputProcessor gestureDetector;
    
    // Touch listener that forwards touches to the board
    public final InputAdapter touchListener;
    
    public GameInputHandler(JigsawGame game, MatchScreen2 screen) {
        this.game = game;
        this.board = screen;
        
        // Setup gesture detector for pinch zoom
        this.gestureDetector = new GestureDetector(new GestureDetector.GestureListener() {
            // Camera zoom and finger distance captured when a pinch begins; a change in
            // initialDistance is what marks a new pinch, so the zoom is always scaled from the
            // pinch's starting state rather than compounded per event.
            private float startZoom;
            private float startDistance;
            
            @Override
            public boolean pinch(Vector2 p11, Vector2 p12, Vector2 p21, Vector2 p22) {
                return false;
            }
            
            @Override
            public boolean fling(float x, float y, int button) {
                return false;
            }
            
            @Override
            public boolean longPress(float x, float y) {
                return false;
            }
            
            @Override
            public boolean pan(float x, float y, float deltaX, float deltaY) {
                return false;
            }
            
            @Override
            public boolean touchDown(float x, float y, int pointer, int button) {
                return false;
            }
            
            @Override
            public void pinchStop() {}
            
            @Override
            public boolean tap(float x, float y, int pointer, int button) {
                return false;
            }
            
            @Override
            public boolean panStop(float x, float y, int pointer, int button) {
                return false;
            }
            
            // Pinch zoom
            @Override
            public boolean zoom(float initialDistance, float distance) {
                if (GameInputHandler.this.game.settings == null || GameInputHandler.this.game.settings.started || GameInputHandler.this.game.settings.paused)
                    return false;
                
                // Block zoom while it is locked
                if (GameInputHandler.this.game.zoomLocked) {
                    blockedInputCount++;
                    return false;
                }
                
                // Setting this mode makes the drag handler ignore the fingers while pinching, and
                // the next release resets it to NONE.
                setMode(InputState.ZOOMING_SCREEN);
                if (startDistance != initialDistance) {
                    startZoom = GameInputHandler.this.board.view.zoom;
                    startDistance = initialDistance;
                }
                // Spreading the fingers from 200 to 400 pixels with a starting zoom of 1 gives 1 *
                // (200 / 400) = 0.5, a smaller orthographic zoom that shows less of the board, so
                // the view magnifies.
                GameInputHandler.this.board.setZoom(startZoom * (startDistance / distance), true);
                return true;
            }
        });
        
        // Setup touch adapter for stage
        this.touchListener = new InputAdapter() {
            // Each callback returns false so the touch is not marked handled and stays available
            // to any other processor it is passed to.
            @Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                forwardTouch(screenX, screenY, TouchAction.TOUCH_DOWN);
                return false;
            }
            
            @Override
            public boolean touchDragged(int screenX, int screenY, int pointer) {
                forwardTouch(screenX, screenY, TouchAction.TOUCH_MOVE);
                return false;
            }
            
            @Override
            public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                forwardTouch(screenX, screenY, TouchAction.TOUCH_UP);
                return false;
            }
        };
    }
    
    /**
     * Moves the board camera by the pointer's movement since the last call; a touch-down call
     * starts a pan, and later calls do nothing unless the mode is still PANNING_SCREEN.
     */
    private void panBoard(int x, int y, boolean isTouchDown) {
        if (!isTouchDown && mode != InputState.PANNING_SCREEN) return;
        
        int deltaX = x - lastTouchX;
        int deltaY = y - lastTouchY;
        
        if (isTouchDown) {
            setMode(InputState.PANNING_SCREEN);
            // The first event of a pan has no previous position from this gesture, so it only
            // records the point instead of jumping by the distance from an old one.
            deltaX = deltaY = 0;
        }
        
        board.requestRedraw();
        
        lastTouchX = x;
        lastTouchY = y;
        
        OrthographicCamera dv = board.view;
        // A drag from x = 100 to x = 130 gives deltaX = 30, so the camera x drops by 30 *
        // originOffsetX; update() then rebuilds the camera matrices so the new position takes
        // effect when drawn.
        dv.position.x -= deltaX * board.originOffsetX;
        dv.position.y -= deltaY * board.originOffsetY;
        
        dv.update();
        
        // The stored flag is written only once; later pans skip the store call.
        if (!game.settingsStore.hasUsedZoomOnMatch()) {
            game.settingsStore.setUsedZoomOnMatch();
        }
        
        board.requestRedraw();
    }
    
    public InputState getMode() {
        return mode;
    }
    
    public void setMode(InputState mode) {
        this.mode = mode;
    }
    
    /**
     * Reuses the single touchPoint vector to get two positions for the same screen point, one in
     * stage space for the UI and one in board-camera space, and hands both to the board with the
     * action.
     */
    public void forwardTouch(float x, float y, TouchAction action) {
        // First convert screen coords to stage coords for scene2d actors/UI
        touchPoint.x = x;
        touchPoint.y = y;
        board.stage.getViewport().unproject(touchPoint);
        float stageX = touchPoint.x;
        float stageY = touchPoint.y;
        
        // Then convert the same screen coords through the board view
        touchPoint.x = x;
        touchPoint.y = y;
        // unproject overwrites touchPoint in place, so x and y were reset to the raw screen values
        // above before this second conversion.
        board.view.unproject(touchPoint);
        
        // Pass both coordinate sets to the board
        board.onTouch(touchPoint.x, touchPoint.y, stageX, stageY, action);
    }
    
    // ==================== Input processor implementation ====================
    
    @Override
    public boolean keyDown(int index) {
        return false;
    }
    
    @Override
    public boolean keyTyped(char character) {
        return false;
    }
    
    @Override
    public boolean keyUp(int keycode) {
        return false;
    }
    
    @Override
    public boolean mouseMoved(int x, int y) {
        return false;
    }
    
    @Override
    public boolean scrolled(float amountX, float amountY) {
        // Block zoom while it is locked
        if (game.zoomLocked) {
            blockedInputCount++;
            // A blocked scroll still returns true, so it counts as handled even though the zoom
            // does not change.
            return true;
        }
        
        // The factor is amountY * 0.2 + 1: one notch of amountY = 1 multiplies the zoom by 1.2 and
        // shows more of the board, while amountY = -1 multiplies it by 0.8.
        board.setZoom(board.view.zoom * (((amountY * 2) / 10) + 1), true);
        return true;
    }
    
    @Override
    public boolean touchCancelled(int x, int y, int pointer, int button) {
        // A cancelled touch ends exactly like a release, so a pan, zoom or held piece is not left
        // active.
        return touchUp(x, y, pointer, button);
    }
    
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }
    
    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        if (board.isLocked()) return false;
        
        if (game.settings == null || game.settings.started || game.settings.paused) return false;
        
        // A dragged piece follows the pointer; from NONE the drag pans the camera when the board
        // is idle and otherwise picks up a piece; PANNING_SCREEN continues the pan; ZOOMING_SCREEN
        // falls through and the event is still consumed.
        if (mode == InputState.DRAGGING_PIECE) {
            board.dragPiece();
        } else if (mode == InputState.NONE) {
            if (board.isIdle()) {
                panBoard(x, y, true);
            } else {
                board.pickUpPiece();
            }
        } else if (mode == InputState.PANNING_SCREEN) {
            panBoard(x, y, false);
        }
        return true;
    }
    
    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        if (game.settings == null)
            return false;
        
        if (game.settings.started) {
            // While settings.started is set a release only raises the board's pendingFlag and is
            // not handled here.
            board.pendingFlag = true;
            return false;
        }
        
        if (game.settings.paused)
            return false;
        
        // Ending a pan or pinch just returns to NONE, and no piece release is attempted.
        if (mode != InputState.DRAGGING_PIECE && mode != InputState.NONE) {
            setMode(InputState.NONE);
            return true;
        }
        // When the board refuses the release of a piece being dragged, resetBoard is called on it;
        // a release in NONE only calls releasePiece.
        if (!board.releasePiece() && mode == InputState.DRAGGING_PIECE) {
            board.resetBoard();
        }
        return true;
    }
}
