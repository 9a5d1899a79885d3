/*
 * Builds the image for each jigsaw piece and packs it into a texture atlas. For each piece,
 * loadPiece cuts a square from the board photo around the piece's cell and gives each pixel the
 * lowest alpha of the four edge masks made by createEdgeMask. It then scales the result into a
 * scratch pixmap, adjusts alpha with fixAlphaBits and packs it under the piece's sprite key.
 * Edge-mask pixmaps and the interlock images they come from are cached by edge value and by image
 * index, and pieces share them. After the pieces are loaded, buildAtlas turns the packer's pages
 * into the TextureAtlas that getRegion reads, and dispose releases the atlas, packer and working
 * pixmaps.
 */
package app.jigsaw;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.PixmapPacker;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import java.util.HashMap;
import java.util.Map;

import app.core.JigsawGame;
import app.data.Piece;
import app.data.PieceSprite;
import app.data.RotatedBoard;
import app.model.Edge;
import app.model.PieceCount;
import app.util.ActorUtils;

public class PieceRenderer {

    /**
     * Created on first use by getPacker, which the first loadPiece triggers; buildAtlas and
     * dispose read this field directly.
     */
    private PixmapPacker packer;
    /**
     * Replaced by each buildAtlas call and null before the first one, so getRegion works only
     * after buildAtlas has run.
     */
    private TextureAtlas atlas;
    /**
     * 120 by 120 pixmap where each piece is composed; it is created together with scratchPixmap on
     * the first loadPiece and reused for every later piece.
     */
    private Pixmap workPixmap;
    /**
     * Receives the scaled piece that gets packed: 120 square when hints are enabled and 60 square
     * otherwise, with the size fixed at the first loadPiece.
     */
    private Pixmap scratchPixmap;
    /**
     * Finished edge masks keyed by edge value, so every piece with the same value shares one
     * pixmap.
     */
    private final Map<Integer, Pixmap> borderPixmaps = new HashMap<>();
    /**
     * Decoded interlock images keyed by image index, which is 1 + edgeValue / 2.
     */
    private final Map<Integer, Pixmap> imagePixmaps = new HashMap<>();
    /**
     * Holds the four masks of the piece being loaded, in top, right, bottom, left order; each
     * loadPiece overwrites them.
     */
    private final RotatedBoard[] edgeMasks = new RotatedBoard[4];
    private final JigsawGame game;

    public PieceRenderer(JigsawGame game) {
        this.game = game;
    }

    /**
     * Reads alpha from the low byte of each RGBA8888 pixel. Pixels below 32 are left as they are.
     * From 32 to 127, the colour bits are masked by 0x22222200 and the alpha is raised by 95, so
     * 100 becomes 195. At 128 and above, the alpha becomes 255 and the colour is kept.
     */
    private void fixAlphaBits(Pixmap pixmap) {
        for (int y = 0; y < pixmap.getHeight(); y++) {
            for (int x = 0; x < pixmap.getWidth(); x++) {
                int pixel = pixmap.getPixel(x, y);
                int alpha = (pixel) & 0xFF;
                if (alpha < 32) {
                    continue;
                }

                if (alpha < 128) {
                    if (alpha < 32) {
                        continue;
                    }
                    pixel &= 0x22222200;
                    if (alpha < 160) {
                        alpha += 95;
                        pixel |= alpha;
                    } else {
                        pixel |= 0xFF;
                    }
                } else {
                    pixel |= 0xFF;
                }

                pixmap.drawPixel(x, y, pixel);
            }
        }
    }

    /**
     * Gives each of the 120 by 120 pixels an alpha equal to the lowest low byte among the masks'
     * pieceAt values, keeping its RGB. With mask alphas 255, 200, 255 and 80 the pixel gets 80;
     * the inner loop stops at the first 0 because nothing can go lower. The order of the masks
     * does not change the result.
     */
    private void blendNeighbors(Pixmap intoPixmap, RotatedBoard[] neighbors) {
        ActorUtils.prepare(intoPixmap);

        for (int y = 0; y < 120; ++y) {
            for (int x = 0; x < 120; ++x) {
                int alpha = 255;
                for (RotatedBoard neighbor : neighbors) {
                    int neighborAlpha = neighbor.pieceAt(x, y) & 0xFF;
                    if (neighborAlpha < alpha) {
                        alpha = neighborAlpha;
                    }
                    if (alpha == 0) {
                        break;
                    }
                }
                // Masking with 0xFFFFFF00 clears the old alpha before the new one is ORed in;
                // otherwise the old and new bits would mix.
                intoPixmap.drawPixel(x, y, intoPixmap.getPixel(x, y) & 0xFFFFFF00 | alpha);
            }
        }
    }

    /**
     * Builds a 120 by 120 mask whose alpha comes from the interlock image, once per edge value.
     * Later calls return the cached pixmap, so any change to it reaches every piece that uses that
     * value.
     */
    private Pixmap getEdgeMaskPixmap(int edgeValue) {
        Pixmap border = borderPixmaps.get(edgeValue);
        if (border != null) {
            return border;
        }

        Pixmap interlockImage = loadInterlockImage(edgeValue);
        final int places = 23;

        Pixmap borderPixmap = new Pixmap(120, 120, Pixmap.Format.RGBA8888);

        ActorUtils.prepare(borderPixmap);
        borderPixmap.setColor(0xFFFFFFFF); borderPixmap.fill();
        // With blending off, drawPixmap copies the image's alpha as it is instead of compositing
        // it over the white fill.
        borderPixmap.setBlending(Pixmap.Blending.None);

        // The image is drawn 23 rows down, with its top-left corner at (0, 23).
        borderPixmap.drawPixmap(interlockImage, 0, places);

        // reads every pixel; the values are not used
        for (int x = 0; x < borderPixmap.getWidth(); ++x) {
            for (int y = 0; y < borderPixmap.getHeight(); ++y) {
                borderPixmap.getPixel(x, y);
            }
        }

        int minX;
        int maxX;
        // Even values cut the left half, columns 0 to 59; odd values cut the right half, columns
        // 60 to 119. Columns outside the half are made opaque white.
        if (edgeValue % 2 == 0) {
            minX = 0;
            maxX = 59;
        } else {
            minX = 60;
            maxX = 119;
        }

        // Rows 0 to 22 and 97 to 119 lie outside the band; there, columns 24 to 96 keep what was
        // drawn and the rest become fully transparent. Inside the band, columns outside the chosen
        // half turn opaque white and the others take white with the drawn alpha. For edge value 3,
        // the half is columns 60 to 119.
        for (int y = 0; y < 120; ++y) {
            int realY = y - places;
            for (int x = 0; x < 120; ++x) {
                if (realY < 0 || realY >= 120 - places * 2) {
                    if (x > places && x < 120 - places) {
                        continue;
                    }

                    borderPixmap.drawPixel(x, y, 0x00000000);
                    continue;
                }

                int alpha = borderPixmap.getPixel(x, y) & 0xFF;

                if (x < minX || x > maxX) {
                    borderPixmap.drawPixel(x, y, 0xFFFFFFFF);
                } else {
                    borderPixmap.drawPixel(x, y, 0xFFFFFF00 | alpha);
                }
            }
        }

        borderPixmaps.put(edgeValue, borderPixmap);
        return borderPixmap;
    }

    /**
     * Caches by image index, so each interlock file is decoded only once however many edge values
     * or pieces use it.
     */
    private Pixmap loadInterlockImage(int edgeValue) {
        // Two edge values share one image: values 0 and 1 map to file 001, and values 2
        // and 3 map to 002.
        int imageIndex = 1 + (edgeValue / 2);
        Pixmap pixmap = imagePixmaps.get(imageIndex);
        if (pixmap != null) {
            return pixmap;
        }

        String imageId = ActorUtils.padNumber(3, imageIndex);
        pixmap = new Pixmap(Gdx.files.internal(String.format("gfx/interlocks/intnew_%s.png", imageId)));
        ActorUtils.prepare(pixmap);
        imagePixmaps.put(imageIndex, pixmap);
        return pixmap;
    }

    /**
     * Created on the first call with 2048 square RGBA8888 pages, 1 pixel of padding and no
     * duplicated border.
     */
    private PixmapPacker getPacker() {
        if (packer != null) {
            return packer;
        }

        int maxDim = 2048;
        packer = new PixmapPacker(maxDim, maxDim, Pixmap.Format.RGBA8888, 1, false) {
            @Override
            public synchronized TextureAtlas generateTextureAtlas(Texture.TextureFilter minFilter, Texture.TextureFilter magFilter, boolean onDemand) {
                TextureAtlas region = new TextureAtlas();
                updatePageTextures(minFilter, magFilter, onDemand);
                updateTextureAtlas(region, minFilter, magFilter, onDemand);
                return region;
            }
        };

        return packer;
    }

    /**
     * Copies a square of the board photo that is centred on the piece's cell and larger than it,
     * scaled into the 120 by 120 destination. With a 1000 pixel wide photo and side 10, a cell is
     * 100 pixels, the square is 162 pixels and the margin is about 31, so row 2, column 3 reads
     * from (268, 168).
     */
    private void drawPieceImage(Pixmap destPixmap, int row, int col) {
        Pixmap boardImage = game.board.bigPhoto;
        float imageScale = game.pictureSize.side;
        float pixelsPerPiece = ((float) boardImage.getWidth()) / imageScale;
        float l = 1.6216216f * pixelsPerPiece;
        float pixels = (l - pixelsPerPiece) / 2.0f;

        destPixmap.drawPixmap(boardImage,
                (int) (col * pixelsPerPiece - pixels), (int) (row * pixelsPerPiece - pixels),
                (int) l, (int) l, 0, 0, 120, 120);
    }

    /**
     * Nulls the field even when it is already null, so a second call does nothing.
     */
    private void disposeAtlas() {
        if (atlas != null) {
            atlas.dispose();
        }
        atlas = null;
    }

    /**
     * Needs loadPiece to have run at least once, because packer is created lazily there. The
     * previous region is disposed first.
     */
    public void buildAtlas() {
        disposeAtlas();
        atlas = packer.generateTextureAtlas(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear, false);
    }

    /**
     * Each call returns a new RotatedBoard built from the cached pixmap for that edge value,
     * together with the edge and the male flag.
     */
    public RotatedBoard createEdgeMask(Edge edge, int edgeValue, boolean isMale) {
        Pixmap pixmap = getEdgeMaskPixmap(edgeValue);
        RotatedBoard pieceGraphics = new RotatedBoard(pixmap, edgeValue, edge, isMale);
        return pieceGraphics;
    }

    /**
     * The key is the same one that loadPiece packed the piece under.
     */
    public Sprite getRegion(Piece piece) {
        // Returns null sprite data until buildAtlas has run after packing.
        return atlas.createSprite(piece.spriteKey());
    }

    /**
     * Renders one piece and packs it under its sprite key, returning true. The steps run in this
     * order: masks, photo square, alpha from the masks, downscale into scratchPixmap, alpha
     * snapping and packing. A piece must be loaded before buildAtlas runs to appear in the atlas.
     */
    public boolean loadPiece(int photoId, boolean userCustom, PieceCount pieceCount, Piece piece) {
        // A piece that already has a group is only logged; its group is replaced and the piece is
        // packed again.
        if (piece.group != null) {
            Gdx.app.log(getClass().getSimpleName(), "loadPiece: Piece image was already loaded?? Line/Col: " + piece.row + " / " + piece.column);
        }

        piece.group = new PieceSprite(game, photoId, userCustom, pieceCount, piece);
        // The masks go into the shared field array, so a piece's masks stay valid only until the
        // next loadPiece.
        final RotatedBoard[] edgeMasks = this.edgeMasks;
        edgeMasks[0] = createEdgeMask(Edge.TOP, piece.top, piece.hasMaleTop);
        edgeMasks[1] = createEdgeMask(Edge.RIGHT, piece.right, piece.hasMaleRight);
        edgeMasks[2] = createEdgeMask(Edge.BOTTOM, piece.bottom, piece.hasMaleBottom);
        edgeMasks[3] = createEdgeMask(Edge.LEFT, piece.left, piece.hasMaleLeft);

        if (workPixmap == null) {
            // The scratch size is chosen once, from hintsEnabled at the first call; later changes
            // to that flag do not resize it.
            int atlasDimension = game.hintsEnabled ? 120 : 60;
            workPixmap = new Pixmap(120, 120, Pixmap.Format.RGBA8888);
            scratchPixmap = new Pixmap(atlasDimension, atlasDimension, Pixmap.Format.RGBA8888);

            if (workPixmap == null) {
                throw new RuntimeException("workPixmapPiece NULL - not enough mem, pieceLine["+piece.row+"] pieceCol["+piece.column+"]  totalPieces["+pieceCount.pieceCount+"]");
            }
        }

        ActorUtils.prepare(workPixmap);
        ActorUtils.prepare(scratchPixmap);

        drawPieceImage(workPixmap, piece.group.piece.row, piece.group.piece.column);

        blendNeighbors(workPixmap, edgeMasks);

        // Scales the whole 120 square into the scratch pixmap, halving it (120 to 60) when hints
        // are off and copying it 1:1 when they are on.
        scratchPixmap.drawPixmap(workPixmap, 0, 0,
                workPixmap.getWidth(), workPixmap.getHeight(),
                0, 0, scratchPixmap.getWidth(), scratchPixmap.getHeight());

        if (scratchPixmap == null) {
            return false;
        }

        // Runs after scaling, so it acts on the alpha values that the downscale produced.
        fixAlphaBits(scratchPixmap);


        if (scratchPixmap == null) {
            return false;
        }

        // pack draws the image into a page at this point, which is why the same scratch pixmap can
        // be reused for the next piece.
        getPacker().pack(piece.spriteKey(), scratchPixmap);

        return true;
    }

    /**
     * Releases and nulls the atlas, the packer and both working pixmaps, so a later loadPiece
     * rebuilds them; the cached edge and interlock pixmaps stay in their maps.
     */
    public void dispose() {
        disposeAtlas();
        if (packer != null) {
            packer.dispose();
        }
        packer = null;

        if (workPixmap != null) {
            workPixmap.dispose();
        }

        if (scratchPixmap != null) {
            scratchPixmap.dispose();
        }

        workPixmap = null;
        scratchPixmap = null;
    }
}
