package app.data;

import app.core.JigsawGame;
import app.model.PieceCount;
import com.badlogic.gdx.graphics.g2d.Sprite;

/**
 * Graphic for one {@link Piece}, looked up lazily through the game and cached.
 */
public class PieceSprite extends PieceBase {
    private Sprite sprite;
    public final PieceCount shape;
    public final int         frame;
    public final boolean     flipped;
    public final Piece piece;
    /**
     * Source of the piece's graphic via the piece renderer.
     */
    private final JigsawGame atlas;

    public PieceSprite(JigsawGame atlas, int frame, boolean flipped, PieceCount shape, Piece piece) {
        this.atlas = atlas;
        this.frame = frame;
        this.flipped = flipped;
        this.shape = shape;
        this.piece = piece;
    }

    public Sprite getSprite() {
        // The region is fetched once; a null result is fetched again on the next call.
        return sprite != null ? sprite : (sprite = atlas.renderer.getRegion(piece));
    }


}
