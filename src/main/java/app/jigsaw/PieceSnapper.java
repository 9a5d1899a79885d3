/*
 * Builds the square grid of jigsaw pieces with interlocking edge values, hit-tests screen points
 * against pieces, and joins adjacent pieces once they are dropped close enough in the same
 * rotation. A join is recorded as a pair of flags on the two pieces: hovered/snapped for a row
 * bond, selected/moving for a column bond. propagateAdjacency then spreads lock, flagged, stacking
 * order, rotation and position across each bonded group until nothing changes. snapAllPieces
 * drives trySnap and snapToBorder over the board, propagating after each success, and
 * arrangeSolvedPieces places locked pieces on their cells. stepTowardTarget animates a piece's
 * posX/posY and angle toward the gridX/gridY and startRotation that setTargetPosition records.
 */
package app.jigsaw;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Gdx;
import java.util.Random;

import app.util.AdConfig;

import app.core.JigsawGame;

import app.data.Board;
import app.data.Piece;


import app.model.Edge;
import app.model.PieceCount;
import app.model.Rotation;
import app.model.ScreenId;


/**
 * Handles snapping mechanics and board building.
 */
public class PieceSnapper {

    // MEMBERS
    private int minCol, maxCol, minRow, maxRow;
    /**
     * Set by expandBounds whenever propagateAdjacency changes a piece. Together with the row and
     * column bounds above, where -1 means none yet, it tells propagateAdjacency whether to run
     * another pass and which grid window to rescan.
     */
    private boolean updated;
    private final JigsawGame game;
    /**
     * Set by stepTowardTarget to 100 ms after a piece comes fully to rest, and reset to 0 at the
     * start of snapAllPieces.
     */
    public long quietUntil = 0;

    public PieceSnapper(JigsawGame game) {
        this.game = game;
    }
    
    /**
     * Tests whether a point lies in an axis-aligned box around the piece centre. The box reaches
     * snapDistance on each side where the piece has a male tab and HALF of it elsewhere, so a
     * protruding tab widens the hit area on that side only. With snapDistance 48, a piece at x 500
     * whose only male side is the right one accepts x from about 470.4 to 548.
     */
    private boolean isPointOnPiece(float screenX, float screenY, Piece p, float snapDistance) {
        float HALF = 0.6166667f;
        float leftSnapDistance = p.isMaleToward(Edge.LEFT) ? snapDistance : snapDistance * HALF;
        float rightSnapDistance = p.isMaleToward(Edge.RIGHT) ? snapDistance : snapDistance * HALF;
        float topSnapDistance = p.isMaleToward(Edge.TOP) ? snapDistance : snapDistance * HALF;
        float bottomSnapDistance = (p.isMaleToward(Edge.BOTTOM) ? snapDistance : (snapDistance * HALF));
        // Y grows toward the top edge: the bottom reach is subtracted from posY and the top reach
        // added, matching getEdgeDirection, where TOP with no rotation is +y.
        if (screenX < p.posX - leftSnapDistance || screenX > p.posX + rightSnapDistance
                || screenY < p.posY - bottomSnapDistance || screenY > p.posY + topSnapDistance)
            return false;
        // MUST BE ON PIECE
        return true;
    }

    /**
     * Creates the piece at (row, col) so that each inner edge fits a neighbour that already
     * exists, and gets a fresh random tab where the neighbour is still null. Edge values come back
     * signed, with negative meaning male, and the sign is split off into the male flags before the
     * Piece is constructed.
     */
    private Piece buildPiece(Piece[][] pieces, int row, int col, Random rand, int randLimit) {
        // randLimit values 8 through 16 are raised to 32; 12 becomes 32, while 6 or 40 pass
        // through unchanged.
        if (randLimit >= 8 && randLimit <= 16) randLimit = 32;
        boolean atTop = row == 0, atLeft = col == 0, atBottom = row == pieces.length - 1, atRight = col == pieces[0].length - 1;
        // A border edge keeps its Edge's index value; only inner edges are overwritten below.
        int top = Edge.TOP.index, bottom = Edge.BOTTOM.index, left = Edge.LEFT.index, right = Edge.RIGHT.index;
        Piece pcTop = null;
        if (!atTop) {
            pcTop = pieces[row - 1][col];
            // A null neighbour has not been built yet. This edge is matched later from that
            // neighbour's side, when its own buildPiece finds this piece in the grid.
            if (pcTop == null) top = randomTab(rand, randLimit);
            else top = matchingEdgeValue(pcTop.bottom, pcTop.hasMaleBottom);
        }
        Piece pcBottom = null;
        if (!atBottom) {
            pcBottom = pieces[row + 1][col];
            if (pcBottom == null) bottom = randomTab(rand, randLimit);
            else bottom = matchingEdgeValue(pcBottom.top, pcBottom.hasMaleTop);
        }
        Piece pcLeft = null;
        if (!atLeft) {
            pcLeft = pieces[row][col - 1];
            if (pcLeft == null) left = randomTab(rand, randLimit);
            else left = matchingEdgeValue(pcLeft.right, pcLeft.hasMaleRight);
        }
        Piece pcRight = null;
        if (!atRight) {
            pcRight = pieces[row][col + 1];
            if (pcRight == null) right = randomTab(rand, randLimit);
            else right = matchingEdgeValue(pcRight.left, pcRight.hasMaleLeft);
        }
        // A top value of -7 gives topMale true and top 7; a border value is taken as it stands.
        boolean topMale = top < 0, bottomMale = bottom < 0, leftMale = left < 0, rightMale = right < 0;
        top = Math.abs(top);
        bottom = Math.abs(bottom);
        left = Math.abs(left);
        right = Math.abs(right);
        Piece pc = new Piece(top, bottom, left, right, topMale, bottomMale, leftMale, rightMale, row, col);
        return pc;
    }

    /**
     * Returns a signed random tab value with a magnitude from 4 to 2*randLimit-1 and a random
     * sign; buildPiece reads a negative value as male. With randLimit 32, nextInt(60)+4 gives
     * 4..63. In no-pieces mode every inner edge gets the fixed positive value 10.
     */
    private int randomTab(Random rand, int randLimit) {
        if (AdConfig.isNoPieces()) return 10;
        boolean male;
        // randLimit must be above 2. At 2 or below, the bound (randLimit-2)*2 is not positive and
        // Random.nextInt throws IllegalArgumentException.
        int value = rand.nextInt((randLimit - 2) * 2) + 4;
        male = rand.nextBoolean();
        return (male ? (value * -1) : value);
    }

    /**
     * Returns the x component (isX) or the y component of the unit step from a piece to its
     * neighbour across fromEdge. It uses the committed rotation, or the startRotation being turned
     * toward when getStartRotation is set. Each clockwise quarter turn turns the step a quarter
     * clockwise: the TOP step is (0, 1) unrotated, (1, 0) at CLOCK_90, (0, -1) at CLOCK_180 and
     * (-1, 0) at CLOCK_270. Callers multiply it by the piece width to get the neighbour's centre.
     */
    private float getEdgeDirection(Piece source, Edge fromEdge, boolean isX, boolean getStartRotation) {
        Rotation rotation = (getStartRotation ? source.startRotation : source.rotation);
        switch (fromEdge) {
            case TOP:
                switch (rotation) {
                    case NO_ROTATION:
                        return (isX ? 0f : 1f);
                    case CLOCK_90:
                        return (isX ? 1f : 0f);
                    case CLOCK_180:
                        return (isX ? 0f : -1f);
                    case CLOCK_270:
                        return (isX ? -1f : 0f);
                    default:
                        return 0;
                }
            case BOTTOM:
                switch (rotation) {
                    case NO_ROTATION:
                        return (isX ? 0f : -1f);
                    case CLOCK_90:
                        return (isX ? -1f : 0f);
                    case CLOCK_180:
                        return (isX ? 0f : 1f);
                    case CLOCK_270:
                        return (isX ? 1f : 0f);
                    default:
                        return 0;
                }
            case LEFT:
                switch (rotation) {
                    case NO_ROTATION:
                        return (isX ? -1f : 0);
                    case CLOCK_90:
                        return (isX ? 0f : 1f);
                    case CLOCK_180:
                        return (isX ? 1f : 0f);
                    case CLOCK_270:
                        return (isX ? 0f : -1f);
                    default:
                        return 0;
                }
            case RIGHT:
                switch (rotation) {
                    case NO_ROTATION:
                        return (isX ? 1f : 0);
                    case CLOCK_90:
                        return (isX ? 0f : -1f);
                    case CLOCK_180:
                        return (isX ? -1f : 0);
                    case CLOCK_270:
                        return (isX ? 0f : 1f);
                    default:
                        return 0;
                }
        }
        // Reached only if fromEdge matches none of the four cases; a zero component leaves the
        // target on the source centre.
        return 0;
    }

    /**
     * Produces the partner value for an edge: 4k or 4k+2 becomes one higher and 4k+1 or 4k+3
     * becomes one lower, so 6 pairs with 7 and 7 pairs with 6. The parity gives the gender (even is
     * male, see Piece.isMaleToward), so the partner takes the other one. The sign, which buildPiece
     * reads as the hasMale flag and the renderer as the mask's mirroring, is kept, so both sides
     * of the edge are mirrored alike and their masks fit.
     */
    private int matchingEdgeValue(int val, boolean isMale) {
        boolean even = val % 4 == 0 || val % 4 == 2;
        // For example, val 6 from a male neighbour returns -7, which buildPiece splits back into 7
        // plus the male flag.
        return isMale ? ((even ? val + 1 : val - 1) * -1) : (even ? val + 1 : val - 1);
    }
    
    /**
     * Chebyshev distance, the larger of the x and y gaps, truncated toward zero: gaps of 3.7 and
     * 10.2 give 10.
     */
    private int maxDistanceTo(Piece source, float x, float y) {
        float distX = Math.abs(source.posX - x);
        float distY = Math.abs(source.posY - y);
        return (int) Math.max(distX, distY);
    }
    
    /**
     * Reports whether the bond between pA and an adjacent pB is already recorded from pB's side.
     * It reads the flag that trySnap sets on pB for a bond toward pA: snapped on the piece above,
     * hovered on the piece below, moving on the piece to the left and selected on the piece to the
     * right. Rows are compared before columns, so only direct neighbours give a meaningful answer.
     */
    private boolean isAlreadySnapped(Piece pA, Piece pB) {
        /* CHECK IF STATE OF BOARD DOES NOT ALLOW SNAPPING BECAUSE PIECES CLOSE, BUT ALREADY SNAPPED ELSEWHERE */
        if (pB.row < pA.row) {
            return pB.snapped;
        }
        if (pB.row > pA.row) {
            return pB.hovered;
        }
        if (pB.column < pA.column) {
            return pB.moving;
        }
        if (pB.column > pA.column) {
            return pB.selected;
        }
        // ERROR
        Gdx.app.log(getClass().getSimpleName(), "isAlreadySnapped: ??? Comparing same piece? ");
        // Same row and same column means the same piece; that case is logged and treated as not
        // yet bonded.
        return false;
    }

    /**
     * Returns true when something other than the two pieces covers either centre. Each centre is
     * hit-tested with the other piece excluded. The snap is blocked if no piece is found at all,
     * or if the piece found sits higher in zOrder than the piece tested and does not share the
     * partner's zOrder, which bonded members share after propagateAdjacency. A lower or equal
     * covering piece does not block.
     */
    private boolean isSnapBlocked(Piece pA, Piece pB) {
        // DO NOT ALLOW A SNAP IF ANOTHER, HIGHER PIECE IS LYING ON EITHER OF THE TWO PIECES
        Piece check = findPieceAt(pA.posX, pA.posY, true, false, pB);
        if (check != pA) {
            if (check != null && check.zOrder > pA.zOrder && check.zOrder != pB.zOrder) return true;
            else if (check == null) return true;
        }
        check = findPieceAt(pB.posX, pB.posY, true, false, pA);
        if (check != pB) {
            if (check != null && check.zOrder > pB.zOrder && check.zOrder != pA.zOrder) return true;
            else if (check == null) return true;
        }
        return false;
    }
    
    /**
     * Marks a change for propagateAdjacency and widens the changed-area bounds to include p; a
     * bound of -1 is always replaced by the first piece seen.
     */
    private void expandBounds(Piece p) {
        updated = true;
        if (minRow < 0 || p.row < minRow) minRow = p.row;
        if (minCol < 0 || p.column < minCol) minCol = p.column;
        if (maxRow < 0 || p.row > maxRow) maxRow = p.row;
        if (maxCol < 0 || p.column > maxCol) maxCol = p.column;
    }

    /**
     * Tries to bond the piece at (row, column) with one orthogonal neighbour. Both pieces must be
     * unflagged and not already bonded, and must share one settled rotation. The neighbour's
     * centre must also lie within the snap reach of the spot one piece width from the source
     * across the shared edge. On success the neighbour is moved onto that spot at once and the
     * pair of bond flags is set. Returns true only when a new bond was made.
     */
    private boolean trySnap(int row, int column, int neighborRow, int neighborColumn) {
        Board board = game.settings.board;
        // Neighbours off the board, including row or column -1 passed from snapAllPieces, never
        // bond.
        if (neighborRow < 0 || neighborRow >= board.texture.side || neighborColumn < 0 || neighborColumn >= board.texture.side) return false;
        Piece source = board.grid[row][column];
        Piece neighbor = board.grid[neighborRow][neighborColumn];
        if (source.flagged || neighbor.flagged) return false;
        // Continues only when at least one of the two pieces has a lockedAtMillis no more than 100
        // ms old; if both are older, no bond is made.
        if (source.lockedAtMillis + 100 < System.currentTimeMillis() && neighbor.lockedAtMillis + 100 < System.currentTimeMillis()) return false;
        if (isAlreadySnapped(source, neighbor)) return false;
        Rotation rotation = source.rotation;
        // All four rotations must match, so a piece still turning toward a new startRotation
        // cannot bond.
        if (neighbor.rotation != rotation || source.startRotation != rotation || neighbor.startRotation != rotation) return false;
        // The reach is 80% of the piece width, capped at 60 units: width 100 gives 60 and width 50
        // gives 40. Very easy mode multiplies the integer reach by ten.
        float snapDistance = Math.min(60f, board.pieceWidth * 0.80f);
        int maxDistance = (int) snapDistance;
        if (AdConfig.isVeryEasy()) maxDistance *= 10;
        /* PIECE ABOVE */
        float targetX, targetY;
        // The neighbour is one row up. If source.hovered is already set, the source already has an
        // upward bond and nothing is done. Otherwise the source records hovered and the neighbour
        // snapped, the pair that isAlreadySnapped and propagateAdjacency read for a vertical bond.
        if (neighborRow < row) {
            if (source.hovered) return false;
            targetX = source.posX + board.pieceWidth * getEdgeDirection(source, Edge.TOP, true, false);
            targetY = source.posY + board.pieceWidth * getEdgeDirection(source, Edge.TOP, false, false);
            // too far away?
            if (maxDistanceTo(neighbor, targetX, targetY) > maxDistance) return false;
            if (isSnapBlocked(source, neighbor)) return false;
            // Places the neighbour exactly on the computed spot and commits its rotation, since
            // setNow is true and keepSpin false. The bond flags are set only after the attachPiece
            // calls, so the new bond is spread by the propagateAdjacency call that snapAllPieces
            // makes once this returns true.
            setTargetPosition(neighbor, targetX, targetY, true, false);
            attachPiece(source);
            attachPiece(neighbor);
            source.hovered = true;
            neighbor.snapped = true;
            return true;
        }
        /* PIECE BELOW */
        else if (neighborRow > row) {
            // The neighbour is one row down: the mirror case, with source.snapped and
            // neighbour.hovered.
            if (source.snapped) return false;
            targetX = source.posX + board.pieceWidth * getEdgeDirection(source, Edge.BOTTOM, true, false);
            targetY = source.posY + board.pieceWidth * getEdgeDirection(source, Edge.BOTTOM, false, false);
            if (maxDistanceTo(neighbor, targetX, targetY) > maxDistance) return false;
            if (isSnapBlocked(source, neighbor)) return false;
            setTargetPosition(neighbor, targetX, targetY, true, false);
            attachPiece(source);
            attachPiece(neighbor);
            source.snapped = true;
            neighbor.hovered = true;
            return true;
        }
        /* PIECE LEFT */
        else if (neighborColumn < column) {
            // The neighbour is one column left: source.selected and neighbour.moving record the
            // bond.
            if (source.selected) return false;
            targetX = source.posX + board.pieceWidth * getEdgeDirection(source, Edge.LEFT, true, false);
            targetY = source.posY + board.pieceWidth * getEdgeDirection(source, Edge.LEFT, false, false);
            if (maxDistanceTo(neighbor, targetX, targetY) > maxDistance) return false;
            if (isSnapBlocked(source, neighbor)) return false;
            setTargetPosition(neighbor, targetX, targetY, true, false);
            attachPiece(source);
            attachPiece(neighbor);
            source.selected = true;
            neighbor.moving = true;
            return true;
        }
        /* PIECE RIGHT */
        else if (neighborColumn > column) {
            // The neighbour is one column right: source.moving and neighbour.selected record the
            // bond.
            if (source.moving) return false;
            targetX = source.posX + board.pieceWidth * getEdgeDirection(source, Edge.RIGHT, true, false);
            targetY = source.posY + board.pieceWidth * getEdgeDirection(source, Edge.RIGHT, false, false);
            if (maxDistanceTo(neighbor, targetX, targetY) > maxDistance) return false;
            if (isSnapBlocked(source, neighbor)) return false;
            setTargetPosition(neighbor, targetX, targetY, true, false);
            attachPiece(source);
            attachPiece(neighbor);
            source.moving = true;
            neighbor.selected = true;
            return true;
        }
        // NO MATCHES FOUND
        return false;
    }

    /**
     * A "cheat" feature that locks up to about twenty unlocked pieces in place, ring by ring from the outside in.
     */
    public void autoAssemble() {
        // Does nothing outside test mode.
        if (!AdConfig.isTestMode()) return;
        Board board = game.settings.board;
        board.invalidate();
        // Local ring bounds, shrunk by one after each ring; they hide the fields of the same name.
        // Each ring locks its top row starting at column row, then its right column, then its
        // bottom row right to left, then its left column bottom to top.
        int maxRow = board.texture.side, maxCol = board.texture.side;
        int assembleCount = 0;
        outer_loop:
        for (int row = 0; row < maxRow; ++row) {
            for (int col = row; col < maxCol; ++col) {
                Piece source = board.grid[row][col];
                if (source.locked) continue;
                source.rotation = Rotation.NO_ROTATION;
                // Locking only sets flags; arrangeSolvedPieces at the end moves the locked pieces
                // onto their cells.
                source.locked = true;
                source.markTouched();
                game.settings.invalidateCount();
                ++assembleCount;
                // The count passes 20 on the 21st newly locked piece, which ends every loop.
                // Pieces that are already locked are skipped without counting.
                if (assembleCount > 20) break outer_loop;
            }
            // RIGHT SIDE
            if (assembleCount > 20) break outer_loop;
            for (int r = row + 1; r < maxRow; ++r) {
                Piece source = board.grid[r][maxCol - 1];
                // Row 2 of the right column is skipped in every ring.
                if (source.locked || r == 2) continue;
                source.rotation = Rotation.NO_ROTATION;
                source.locked = true;
                source.markTouched();
                game.settings.invalidateCount();
                ++assembleCount;
                if (assembleCount > 20) break outer_loop;
            }
            // BOTTOM
            if (assembleCount > 20) break outer_loop;
            for (int c = maxCol - 2; c >= row; --c) {
                Piece source = board.grid[maxRow - 1][c];
                if (source.locked) continue;
                source.rotation = Rotation.NO_ROTATION;
                source.locked = true;
                source.markTouched();
                game.settings.invalidateCount();
                ++assembleCount;
                if (assembleCount > 20) break outer_loop;
            }
            // LEFT SIDE
            if (assembleCount > 20) break outer_loop;
            for (int r = maxRow - 2; r > row; --r) {
                Piece source = board.grid[r][row];
                if (source.locked) continue;
                source.rotation = Rotation.NO_ROTATION;
                source.locked = true;
                source.markTouched();
                game.settings.invalidateCount();
                ++assembleCount;
                if (assembleCount > 20) break outer_loop;
            }
            // reduce board piece bounds after each top edge completed
            --maxRow;
            --maxCol;
        }
        Random rand = new Random(System.currentTimeMillis());
        // add random extra seconds and moves
        game.settings.elapsedSeconds += 30 + rand.nextInt(60);
        game.settings.moves += 30 + rand.nextInt(60);
        // Locked pieces are placed on their cells first. snapAllPieces then looks for new bonds,
        // and snapEligiblePieces re-propagates every busy piece.
        arrangeSolvedPieces();
        snapAllPieces(false);
        snapEligiblePieces(false);
    }

    /**
     * Creates the grid of pieces for a board.
     *
     * @param count    # pieces on top and bottom
     * @param rand     Random generator
     * @param randBond Tab bond values generated
     * @return the grid of pieces
     */
    public Piece[][] createBoard(PieceCount count, Random rand, int randBond) {
        // Fills the grid row by row, left to right, so buildPiece always finds the pieces above
        // and to the left already built and matches its top and left edges to them.
        Piece[][] pieces = new Piece[count.side][count.side];
        for (int r = 0; r < count.side; ++r) {
            for (int c = 0; c < count.side; ++c) {
                pieces[r][c] = buildPiece(pieces, r, c, rand, randBond);
            }
        }
        return pieces;
    }

    /**
     * Tries to find Piece that is located at screen point of finger touch.
     *
     * @param screenX    x pos
     * @param screenY    y pos
     * @param findNarrow true=hovered piece only, false=could be upper/outer edge piece
     * @param notLocked  filters whether locked pieces can be a match
     * @param exclude    a piece that is excluded from matching
     * @return target match
     */
    public Piece findPieceAt(float screenX, float screenY, boolean findNarrow, boolean notLocked, Piece exclude) {
        // Picks the piece under a point using two ranges. The narrow reach is half of 96% of the
        // piece height. The wide reach is half of the larger of that value plus 20 and that value
        // times 1.04. isPointOnPiece then shortens the non-male sides of each. With pieceHeight
        // 100 the reach is 48 narrow and 58 wide. Returns null while no settings exist.
        if (game.settings == null) return null;
        Board board = game.settings.board;
        final float snapDistance = board.pieceHeight * 0.96f;
        float minDistance = 999999f;
        Piece best = null, fallback = null;
        float halfSnapDistance = (snapDistance * 0.5f), largerHalfSnapDistance = 0.5f * Math.max(snapDistance + 20f, snapDistance * 1.04f);
        // Scans from the last row and column back. On an equal zOrder in the fallback, or an exact
        // tie in the narrow match, the first piece met in this order is kept.
        for (int row = board.texture.side - 1; row >= 0; --row) {
            for (int col = board.texture.side - 1; col >= 0; --col) {
                Piece source = board.grid[row][col];
                if (exclude == source) continue;
                if (notLocked && source.locked) continue;
                float distance = Math.max(Math.abs(screenX - source.posX), Math.abs(screenY - source.posY));
                boolean narrow = isPointOnPiece(screenX, screenY, source, halfSnapDistance);
                boolean narrowEnough = true;
                boolean largeEnough = isPointOnPiece(screenX, screenY, source, largerHalfSnapDistance);
                if (narrow) {
                    // The first narrow hit is always taken. A later hit replaces it only if it is
                    // higher, or equal in height and strictly closer by Chebyshev distance.
                    if (best != null) narrowEnough = source.zOrder > best.zOrder || (source.zOrder == best.zOrder && distance < minDistance);
                    if (narrowEnough) {
                        minDistance = distance;
                        best = source;
                    }
                }
                if (largeEnough) {
                    // keep the highest piece within the wider range
                    if (null == fallback || source.zOrder > fallback.zOrder) fallback = source;
                }
            }
        }
        // NO NARROW MATCH, LOOSER FALLBACK
        if (!findNarrow && best == null) {
            // Reached only when findNarrow is false and no narrow hit exists; the highest piece in
            // the wide range, which may be null, is returned.
            if (fallback != null) return fallback;
            return null;
            // NARROW
        } else {
            // With findNarrow true this returns the narrow match or null, even if the wide range
            // found a piece.
            return best;
        }
    }

    /**
     * Returns the highest zOrder on the board, ignoring exclude; the result is never below 0,
     * since max starts at 0.
     */
    public int maxStackOrder(Piece exclude) {
        Board board = game.settings.board;
        int max = 0;
        for (int row = 0; row < board.texture.side; ++row) {
            for (int col = 0; col < board.texture.side; ++col) {
                Piece source = board.grid[row][col];
                max = (source.zOrder > max && source != exclude) ? source.zOrder : max;
            }
        }
        return max;
    }


    /**
     * Counts one move, which may save the match.
     */
    public void incrementMoves() {
        // Counts first, so saveMatchByMoves sees the updated total.
        game.settings.moves++;
        game.matchController.saveMatchByMoves();
    }

    /**
     * Re-propagates from every busy piece (isBusy), optionally skipping locked ones. Each busy
     * piece runs a full attachPiece, so a group with several busy members is propagated once per
     * member.
     */
    public void snapEligiblePieces(boolean skipLocked) {
        Board board = game.settings.board;
        for (int rowNum = 0; rowNum < board.texture.side; ++rowNum) {
            for (int colNum = 0; colNum < board.texture.side; ++colNum) {
                Piece source = board.grid[rowNum][colNum];
                if (skipLocked && source.locked) continue;
                if (source.isBusy()) {
                    attachPiece(source);
                }
            }
        }
    }

    /**
     * Propagates the state of a piece to all pieces connected to it.
     *
     * @param attachMe piece whose connected group is updated
     */
    public void attachPiece(Piece attachMe) {
        // FLAGGED PIECE: BOUNDS START AT ITSELF
        if (attachMe.flagged) {
            // A flagged piece first records its own row and column in the four settings fields, so
            // they hold a value even when the piece is not busy and the method returns next.
            game.settings.pieceTop = attachMe.row;
            game.settings.pieceBottom = attachMe.column;
            game.settings.pieceLeft = attachMe.row;
            game.settings.pieceRight = attachMe.column;
        }
        // NOT CLICK?
        if (!attachMe.isBusy()) return;
        // Uses the visible flag as a temporary reached-mark. Every mark is cleared, attachMe is
        // marked, and propagateAdjacency spreads the mark along bonds. Each newly reached piece
        // takes the rotation of the piece it was reached from and is moved next to it, so the
        // whole group lines up around attachMe.
        Board board = game.settings.board;
        // EFFECTIVELY HIDE ALL PIECES
        for (int rowNum = board.texture.side - 1; rowNum >= 0; --rowNum) {
            for (int colNum = board.texture.side - 1; colNum >= 0; --colNum) {
                board.grid[rowNum][colNum].visible = false;
            }
        }
        // UNHIDE THE CLICK AND NEIGHBORS
        attachMe.visible = true;
        propagateAdjacency();
        // FLAGGED PIECE: STORE BOUNDS OF THE UPDATED AREA
        if (attachMe.flagged) {
            // The fields receive the bounds gathered by expandBounds: pieceTop gets maxRow,
            // pieceBottom minCol, pieceLeft minRow and pieceRight maxCol. If propagation changed
            // no piece, they are -1.
            game.settings.pieceTop = maxRow;
            game.settings.pieceBottom = minCol;
            game.settings.pieceLeft = minRow;
            game.settings.pieceRight = maxCol;
        }
        // CLEAR VISIBILITY FLAGS
        for (int rowNum = board.texture.side - 1; rowNum >= 0; --rowNum) {
            // Cleared again so the marks of this call do not carry into the next propagation,
            // where a marked piece would pull its bonded neighbours to itself.
            for (int colNum = board.texture.side - 1; colNum >= 0; --colNum) {
                board.grid[rowNum][colNum].visible = false;
            }
        }
    }
    
    /**
     * Repeats passes over the board until a pass changes nothing or the pass cap is reached,
     * bringing each bonded pair into agreement. For every bond flag a piece holds toward an
     * in-board neighbour, it repairs a missing partner flag and raises both zOrders to the larger.
     * It spreads locked, sending a locked pair to zOrder 0, then flagged, then the visible mark
     * with rotation and position. Changes go through expandBounds, and afterwards locked pieces
     * are placed on their cells.
     */
    public void propagateAdjacency() {
        InputProcessor prevScreen = Gdx.input.getInputProcessor();
        ScreenId prevScreenKey = game.currentScreen;
        // Input events reach no processor while the passes run. The previous processor is put back
        // at the end only if the same screen is still current.
        Gdx.input.setInputProcessor(null);
        Board board = game.settings.board;
        final float w = board.pieceWidth;
        // The bounds accumulate across all passes of this call, so the rescanned window only
        // grows.
        updated = false;
        minCol = -1;
        maxCol = -1;
        minRow = -1;
        maxRow = -1;
        // The first pass always scans the whole board, since no changed area is known yet.
        boolean all = true;
        int iterations = 0;
        do {
            updated = false;
            // CORNER LOCKS
            Piece target = board.grid[0][0];
            if (target.hovered || target.selected) {
                if (!target.locked) {
                    target.locked = true;
                    game.settings.invalidateCount();
                    updated = true;
                }
            }
            target = board.grid[0][board.texture.side - 1];
            if (target.hovered || target.moving) {
                if (!target.locked) {
                    target.locked = true;
                    game.settings.invalidateCount();
                    updated = true;
                }
            }
            target = board.grid[board.texture.side - 1][0];
            if (target.snapped || target.selected) {
                if (!target.locked) {
                    target.locked = true;
                    game.settings.invalidateCount();
                    updated = true;
                }
            }
            target = board.grid[board.texture.side - 1][board.texture.side - 1];
            if (target.snapped || target.moving) {
                if (!target.locked) {
                    target.locked = true;
                    game.settings.invalidateCount();
                    updated = true;
                }
            }
            // ================================================================================================
            final int minRow = all ? 0 : this.minRow >= 0 ? Math.max(0, this.minRow - 1) : 0;
            final int maxRow = all ? board.texture.side - 1 : this.maxRow >= 0 ? Math.min(board.texture.side - 1, this.maxRow + 1) : board.texture.side - 1;
            final int minCol = all ? 0 : this.minCol >= 0 ? Math.max(0, this.minCol - 1) : 0;
            final int maxCol = all ? board.texture.side - 1 : this.maxCol >= 0 ? Math.min(board.texture.side - 1, this.maxCol + 1) : board.texture.side - 1;
            for (int r = minRow; r <= maxRow; ++r) {
                for (int c = minCol; c <= maxCol; ++c) {
                    Piece source = board.grid[r][c];
                    boolean isLockedSelf = false, isLockedBottom = false, isLockedTop = false, isLockedLeft = false, isLockedRight = false;
                    /* PROPOGATE BASED ON LOCKS */
                    isLockedSelf = source.hovered;
                    if (isLockedSelf && r > 0) {
                        // SNAP TOWARD BOTTOM
                        Piece bottomBond = board.grid[r - 1][c];
                        // A bond flag on one side without its partner is logged and repaired,
                        // keeping the pair consistent for isAlreadySnapped.
                        isLockedBottom = bottomBond.snapped;
                        if (!isLockedBottom) {
                            Gdx.app.log(getClass().getSimpleName(), "propagateAllDataToAdjacentPieces: ERROR, lockedBottom = false");
                            isLockedBottom = bottomBond.snapped = true;
                        }
                        // Both pieces take the larger zOrder, so over the passes a group ends at
                        // the height of its highest member.
                        if (source.zOrder != bottomBond.zOrder) {
                            source.zOrder = Math.max(source.zOrder, bottomBond.zOrder);
                            bottomBond.zOrder = Math.max(source.zOrder, bottomBond.zOrder);
                            expandBounds(source);
                            expandBounds(bottomBond);
                        }
                        // The lock spreads from source to neighbour only. The reverse direction is
                        // handled when the neighbour is visited as the source of its own partner
                        // flag.
                        if (source.locked && !bottomBond.locked) {
                            bottomBond.locked = true;
                            game.settings.invalidateCount();
                            source.markTouched();
                            bottomBond.markTouched();
                            expandBounds(source);
                            expandBounds(bottomBond);
                        }
                        // POP-TO-FRONT
                        if (source.locked) {
                            // A locked pair is reset to zOrder 0; this runs after the merge above,
                            // so 0 wins.
                            if (source.zOrder > 0 || bottomBond.zOrder > 0) {
                                source.zOrder = 0;
                                bottomBond.zOrder = 0;
                                source.markTouched();
                                bottomBond.markTouched();
                                expandBounds(source);
                                expandBounds(bottomBond);
                            }
                        }
                        // flagged spreads the same one-way manner.
                        if (source.flagged && !bottomBond.flagged) {
                            bottomBond.flagged = true;
                            source.markTouched();
                            bottomBond.markTouched();
                            expandBounds(source);
                            expandBounds(bottomBond);
                        }
                        // Spreads attachPiece's mark upward: the unmarked neighbour takes the
                        // source's rotations and is placed one width across the source's TOP edge.
                        if (source.visible && !bottomBond.visible) {
                            // isTween is true when the two pieces are turning toward different
                            // rotations. The neighbour is then placed at once by its committed
                            // rotation without resetting its spin. A second target, computed from
                            // the start rotations around the source's gridX/gridY, is set for
                            // stepTowardTarget to reach.
                            boolean isTween = bottomBond.startRotation != source.startRotation;
                            source.markTouched();
                            bottomBond.markTouched();
                            bottomBond.rotation = source.rotation;
                            bottomBond.startRotation = source.startRotation;
                            bottomBond.visible = true;
                            setTargetPosition(bottomBond, source.posX + (w * getEdgeDirection(source, Edge.TOP, true, false)),
                                    source.posY + (w * getEdgeDirection(source, Edge.TOP, false, false)), true, isTween);
                            if (isTween) {
                                setTargetPosition(bottomBond,
                                        source.gridX + (w * getEdgeDirection(source, Edge.TOP, true, true)),
                                        source.gridY + (w * getEdgeDirection(source, Edge.TOP, false, true)),
                                        false, isTween);
                                // The target is due 250 ms from now. This must follow the first
                                // setTargetPosition, which cleared lastTouchMillis when it placed
                                // the piece; stepTowardTarget then paces the move to arrive by the
                                // deadline.
                                bottomBond.lastTouchMillis = System.currentTimeMillis() + 250;
                            }
                            expandBounds(bottomBond);
                            expandBounds(source);
                        }
                        // The reverse case: the source is reached from its marked upper neighbour
                        // and placed one width across that neighbour's BOTTOM edge.
                        if (!source.visible && bottomBond.visible) {
                            boolean isTween = bottomBond.startRotation != source.startRotation;
                            source.markTouched();
                            bottomBond.markTouched();
                            source.rotation = bottomBond.rotation;
                            source.startRotation = bottomBond.startRotation;
                            source.visible = true;
                            setTargetPosition(source, bottomBond.posX + (w * getEdgeDirection(bottomBond, Edge.BOTTOM, true, false)),
                                    bottomBond.posY + (w * getEdgeDirection(bottomBond, Edge.BOTTOM, false, false)),
                                    true, isTween);
                            if (isTween) {
                                setTargetPosition(source,
                                        bottomBond.gridX + (w * getEdgeDirection(bottomBond, Edge.BOTTOM, true, true)),
                                        bottomBond.gridY + (w * getEdgeDirection(bottomBond, Edge.BOTTOM, false, true)),
                                        false, isTween);
                                source.lastTouchMillis = System.currentTimeMillis() + 250;
                            }
                            expandBounds(source);
                            expandBounds(bottomBond);
                        }
                    }
                    // snapped means a bond to the piece one row down, grid[r+1][c], held in
                    // topBond; the same steps run mirrored.
                    isLockedSelf = source.snapped;
                    if (isLockedSelf && r < board.texture.side - 1) {
                        // SNAP TOWARD TOP
                        Piece topBond = board.grid[r + 1][c];
                        isLockedTop = topBond.hovered;
                        if (!isLockedTop) {
                            Gdx.app.log(getClass().getSimpleName(), "propagateAllDataToAdjacentPieces: ERROR, lockedTop = false");
                            isLockedTop = topBond.hovered = true;
                        }
                        if (source.zOrder != topBond.zOrder) {
                            source.zOrder = Math.max(source.zOrder, topBond.zOrder);
                            topBond.zOrder = Math.max(source.zOrder, topBond.zOrder);
                            expandBounds(source);
                            expandBounds(topBond);
                        }
                        if (source.locked && !topBond.locked) {
                            topBond.locked = true;
                            game.settings.invalidateCount();
                            source.markTouched();
                            topBond.markTouched();
                            expandBounds(topBond);
                            expandBounds(source);
                        }
                        // POP-TO-FRONT
                        if (source.locked) {
                            if (source.zOrder > 0 || topBond.zOrder > 0) {
                                source.zOrder = 0;
                                topBond.zOrder = 0;
                                expandBounds(source);
                                expandBounds(topBond);
                            }
                        }
                        if (source.flagged && !topBond.flagged) {
                            topBond.flagged = true;
                            source.markTouched();
                            topBond.markTouched();
                            expandBounds(topBond);
                            expandBounds(source);
                        }
                        if (source.visible && !topBond.visible) {
                            boolean isTween = topBond.startRotation != source.startRotation;
                            source.markTouched();
                            topBond.markTouched();
                            topBond.rotation = source.rotation;
                            topBond.startRotation = source.startRotation;
                            topBond.visible = true;
                            setTargetPosition(topBond,
                                    source.posX + (w * getEdgeDirection(source, Edge.BOTTOM, true, false)),
                                    source.posY + (w * getEdgeDirection(source, Edge.BOTTOM, false, false)),
                                    true, isTween);
                            if (isTween) {
                                setTargetPosition(topBond,
                                        source.gridX + (w * getEdgeDirection(source, Edge.BOTTOM, true, true)),
                                        source.gridY + (w * getEdgeDirection(source, Edge.BOTTOM, false, true)),
                                        false, isTween);
                                topBond.lastTouchMillis = System.currentTimeMillis() + 250;
                            }
                            expandBounds(topBond);
                            expandBounds(source);
                        }
                        if (!source.visible && topBond.visible) {
                            boolean isTween = topBond.startRotation != source.startRotation;
                            source.markTouched();
                            topBond.markTouched();
                            source.rotation = topBond.rotation;
                            source.startRotation = topBond.startRotation;
                            source.visible = true;
                            setTargetPosition(source,
                                    topBond.posX + (w * getEdgeDirection(topBond, Edge.TOP, true, false)),
                                    topBond.posY + (w * getEdgeDirection(topBond, Edge.TOP, false, false)),
                                    true, isTween);
                            if (isTween) {
                                setTargetPosition(source,
                                        topBond.gridX + (w * getEdgeDirection(topBond, Edge.TOP, true, true)),
                                        topBond.gridY + (w * getEdgeDirection(topBond, Edge.TOP, false, true)),
                                        false, isTween);
                                source.lastTouchMillis = System.currentTimeMillis() + 250;
                            }
                            expandBounds(source);
                            expandBounds(topBond);
                        }
                    }
                    // selected means a bond to the piece one column left, grid[r][c-1], held in
                    // rightBond; placement uses the source's LEFT edge.
                    isLockedSelf = source.selected;
                    if (isLockedSelf && c > 0) {
                        // SNAP TOWARD RIGHT
                        Piece rightBond = board.grid[r][c - 1];
                        isLockedRight = rightBond.moving;
                        if (!isLockedRight) {
                            Gdx.app.log(getClass().getSimpleName(), "propagateAllDataToAdjacentPieces: ERROR, lockedRight = false");
                            isLockedRight = rightBond.moving = true;
                        }
                        if (source.zOrder != rightBond.zOrder) {
                            source.zOrder = Math.max(source.zOrder, rightBond.zOrder);
                            rightBond.zOrder = Math.max(source.zOrder, rightBond.zOrder);
                            expandBounds(source);
                            expandBounds(rightBond);
                        }
                        if (source.locked && !rightBond.locked) {
                            rightBond.locked = true;
                            game.settings.invalidateCount();
                            source.markTouched();
                            rightBond.markTouched();
                            expandBounds(rightBond);
                            expandBounds(source);
                        }
                        // POP-TO-FRONT
                        if (source.locked) {
                            if (source.zOrder > 0 || rightBond.zOrder > 0) {
                                source.zOrder = 0;
                                rightBond.zOrder = 0;
                                expandBounds(source);
                                expandBounds(rightBond);
                            }
                        }
                        if (source.flagged && !rightBond.flagged) {
                            rightBond.flagged = true;
                            source.markTouched();
                            rightBond.markTouched();
                            expandBounds(rightBond);
                            expandBounds(source);
                        }
                        if (source.visible && !rightBond.visible) {
                            boolean isTween = rightBond.startRotation != source.startRotation;
                            source.markTouched();
                            rightBond.markTouched();
                            rightBond.rotation = source.rotation;
                            rightBond.startRotation = source.startRotation;
                            rightBond.visible = true;
                            setTargetPosition(rightBond,
                                    source.posX + (w * getEdgeDirection(source, Edge.LEFT, true, false)),
                                    source.posY + (w * getEdgeDirection(source, Edge.LEFT, false, false)),
                                    true, isTween);
                            if (isTween) {
                                setTargetPosition(rightBond,
                                        source.gridX + (w * getEdgeDirection(source, Edge.LEFT, true, true)),
                                        source.gridY + (w * getEdgeDirection(source, Edge.LEFT, false, true)),
                                        false, isTween);
                                rightBond.lastTouchMillis = System.currentTimeMillis() + 250;
                            }
                            expandBounds(rightBond);
                            expandBounds(source);
                        }
                        if (!source.visible && rightBond.visible) {
                            boolean isTween = rightBond.startRotation != source.startRotation;
                            source.markTouched();
                            rightBond.markTouched();
                            source.rotation = rightBond.rotation;
                            source.startRotation = rightBond.startRotation;
                            source.visible = true;
                            setTargetPosition(source,
                                    rightBond.posX + (w * getEdgeDirection(rightBond, Edge.RIGHT, true, false)),
                                    rightBond.posY + (w * getEdgeDirection(rightBond, Edge.RIGHT, false, false)),
                                    true, isTween);
                            if (isTween) {
                                setTargetPosition(source,
                                        rightBond.gridX + (w * getEdgeDirection(rightBond, Edge.RIGHT, true, true)),
                                        rightBond.gridY + (w * getEdgeDirection(rightBond, Edge.RIGHT, false, true)),
                                        false, isTween);
                                source.lastTouchMillis = System.currentTimeMillis() + 250;
                            }
                            expandBounds(source);
                            expandBounds(rightBond);
                        }
                    }
                    // moving means a bond to the piece one column right, grid[r][c+1], held in
                    // leftBond; placement uses the source's RIGHT edge.
                    isLockedSelf = source.moving;
                    if (isLockedSelf && c < board.texture.side - 1) {
                        // SNAP TOWARD LEFT
                        Piece leftBond = board.grid[r][c + 1];
                        isLockedLeft = leftBond.selected;
                        if (!isLockedLeft) {
                            Gdx.app.log(getClass().getSimpleName(), "propagateAllDataToAdjacentPieces: ERROR, lockedLeft = false");
                            isLockedLeft = leftBond.selected = true;
                        }
                        if (source.zOrder != leftBond.zOrder) {
                            source.zOrder = Math.max(source.zOrder, leftBond.zOrder);
                            leftBond.zOrder = Math.max(source.zOrder, leftBond.zOrder);
                            expandBounds(source);
                            expandBounds(leftBond);
                        }
                        if (source.locked && !leftBond.locked) {
                            leftBond.locked = true;
                            game.settings.invalidateCount();
                            source.markTouched();
                            leftBond.markTouched();
                            expandBounds(leftBond);
                            expandBounds(source);
                        }
                        // POP-TO-FRONT
                        if (source.locked) {
                            if (source.zOrder > 0 || leftBond.zOrder > 0) {
                                source.zOrder = 0;
                                leftBond.zOrder = 0;
                                expandBounds(source);
                                expandBounds(leftBond);
                            }
                        }
                        if (source.flagged && !leftBond.flagged) {
                            leftBond.flagged = true;
                            source.markTouched();
                            leftBond.markTouched();
                            expandBounds(leftBond);
                            expandBounds(source);
                        }
                        if (source.visible && !leftBond.visible) {
                            boolean isTween = leftBond.startRotation != source.startRotation;
                            source.markTouched();
                            leftBond.markTouched();
                            leftBond.rotation = source.rotation;
                            leftBond.startRotation = source.startRotation;
                            leftBond.visible = true;
                            setTargetPosition(leftBond,
                                    source.posX + (w * getEdgeDirection(source, Edge.RIGHT, true, false)),
                                    source.posY + (w * getEdgeDirection(source, Edge.RIGHT, false, false)),
                                    true, isTween);
                            if (isTween) {
                                setTargetPosition(leftBond,
                                        source.gridX + (w * getEdgeDirection(source, Edge.RIGHT, true, true)),
                                        source.gridY + (w * getEdgeDirection(source, Edge.RIGHT, false, true)),
                                        false, isTween);
                                leftBond.lastTouchMillis = System.currentTimeMillis() + 250;
                            }
                            expandBounds(leftBond);
                            expandBounds(source);
                        }
                        if (!source.visible && leftBond.visible) {
                            boolean isTween = leftBond.startRotation != source.startRotation;
                            source.markTouched();
                            leftBond.markTouched();
                            source.rotation = leftBond.rotation;
                            source.startRotation = leftBond.startRotation;
                            source.visible = true;
                            setTargetPosition(source,
                                    leftBond.posX + (w * getEdgeDirection(leftBond, Edge.LEFT, true, false)),
                                    leftBond.posY + (w * getEdgeDirection(leftBond, Edge.LEFT, false, false)),
                                    true, isTween);
                            if (isTween) {
                                setTargetPosition(source,
                                        leftBond.gridX + (w * getEdgeDirection(leftBond, Edge.LEFT, true, true)),
                                        leftBond.gridY + (w * getEdgeDirection(leftBond, Edge.LEFT, false, true)),
                                        false, isTween);
                                source.lastTouchMillis = System.currentTimeMillis() + 250;
                            }
                            expandBounds(source);
                            expandBounds(leftBond);
                        }
                    }
                }
            }
            // The loop condition post-increments iterations only when something changed, so at
            // most 501 passes run.
            all = false;
        } while (updated && iterations++ < 500);
        // MOVE LOCKED PIECES TO THEIR SOLVED POSITIONS
        arrangeSolvedPieces();
        // board.invalidate runs after every propagation, whether or not anything changed.
        board.invalidate();
        // Logs only when the loop ran close to, or into, its pass cap.
        if (iterations > 490)
            Gdx.app.log(getClass().getSimpleName(), "propagateAllDataToAdjacentPieces: Infinite loop?");
        if (prevScreen != null) {
            // RESTORE THE PREVIOUS ONE ONLY IF THE CURRENT SCREEN HAS NOT CHANGED IN THE MEANTIME
            if (prevScreenKey == game.currentScreen) {
                Gdx.input.setInputProcessor(prevScreen);
            }
        }
    }

    /**
     * Sets finished when more than pieceCount-5 pieces are locked, which means at most four are
     * still unlocked. On a 100-piece board the 96th locked piece sets it. A solved board, or one
     * with fewer pieces than PIECES_0025's count, always clears it.
     */
    public void updateCompletionFlag() {
        // IF ALREADY SOLVED, NOT ALMOST FINISHED
        if (game.settings.solved) {
            game.settings.finished = false;
            return;
        }
        Board board = game.settings.board;
        final int minPieces = PieceCount.PIECES_0025.pieceCount;
        if (board.texture.pieceCount < minPieces) {
            game.settings.finished = false;
            return;
        }
        int totalNeeded = board.texture.pieceCount - 5;
        int totalLocked = 0;
        for (int r = 0; r < board.texture.side; ++r) {
            for (int c = 0; c < board.texture.side; ++c) {
                Piece target = board.grid[r][c];
                if (target.locked) {
                    ++totalLocked;
                    if (totalLocked > totalNeeded) {
                        game.settings.finished = true;
                        return;
                    }
                }
            }
        }
        game.settings.finished = false;
    }

    /**
     * Places every locked piece at the centre of its cell and commits its rotation. Columns run
     * right from x 800 and rows run down from y 1800, one piece width each.
     */
    public void arrangeSolvedPieces() {
        Board board = game.settings.board;
        final float w = board.pieceWidth;
        for (int rowNum = 0; rowNum < board.texture.side; ++rowNum) {
            // With width 100, row 0 is at y 1750 and row 2 at y 1550; column 0 is at x 850.
            float cy = 1800f - ((rowNum + 0.5f) * w);
            for (int colNum = 0; colNum < board.texture.side; ++colNum) {
                Piece target = board.grid[rowNum][colNum];
                if (!target.locked) continue;
                float cx = 800 + ((colNum + 0.5f) * w);
                setTargetPosition(target, cx, cy, true, false);
            }
        }
    }

    /**
     * Advances startRotation one step with next(). Without setNow the piece keeps its committed
     * rotation, and stepTowardTarget turns it over time.
     */
    public void rotatePiece(Piece pc, boolean setNow) {
        pc.startRotation = pc.startRotation.next();
        if (setNow) {
            pc.rotation = pc.startRotation;
            // speed holds the piece's current angle in degrees as stepTowardTarget uses it, so
            // setting it to the target angle makes the turn immediate.
            pc.speed = pc.rotation.degrees;
        }
    }

    /**
     * Steps each piece with move and spin limits of 999 and osf 999, so a piece whose offset is
     * under 999 units reaches its target in this one call.
     */
    public void resetPiecePositions() {
        // MOVE EVERY PIECE STRAIGHT TO ITS TARGET
        for (int row = 0; row < game.settings.board.texture.side; ++row) {
            for (int col = 0; col < game.settings.board.texture.side; ++col) {
                game.snapper.stepTowardTarget(game.settings.board.grid[row][col], 999, 999, 999);
            }
        }
    }

    /**
     * Records where stepTowardTarget moves the piece: both coordinates are clamped to 0..2600 and
     * stored truncated in gridX/gridY. With setNow the piece jumps there and any pacing deadline
     * is cleared. Unless keepSpin is set, its pending turn is also dropped by committing
     * startRotation and speed to the current rotation.
     */
    public void setTargetPosition(Piece pc, float x, float y, boolean setNow, boolean keepSpin) {
        x = MathUtils.clamp(x, 0, 2600);
        y = MathUtils.clamp(y, 0, 2600);
        // Truncation leaves a fraction behind: x 850.7 stores gridX 850 while posX becomes 850.7
        // under setNow, so the next stepTowardTarget moves it 0.7 down to 850.
        pc.gridX = (int) x;
        pc.gridY = (int) y;
        if (setNow) {
            pc.posX = x;
            pc.posY = y;
            pc.lastTouchMillis = 0L;
            if (!keepSpin) {
                pc.startRotation = pc.rotation;
                pc.speed = pc.startRotation.degrees;
            }
        }
    }
    
    /**
     * Locks a corner piece onto its corner of the board when it is unrotated, not already attached
     * to that border, and its centre lies within 120 units (Chebyshev) of the corner spot. The two
     * outward flags it sets are the border bonds that propagateAdjacency reads for its corner
     * locks. Non-corner pieces never snap here.
     */
    public boolean snapToBorder(Piece piece) {
        // DONT SNAP A ROTATED PIECE
        if (piece.rotation != Rotation.NO_ROTATION) return false;
        Board board = game.settings.board;
        final int end = board.texture.side - 1;
        final float w = board.pieceWidth, h = board.pieceHeight;
        // m is half the gap between height and width, so tx = 800 - m + h/2 = 800 + w/2 for the
        // left column. With w 100 and h 130, m is 15 and tx is 850, the same centre
        // arrangeSolvedPieces gives column 0. The right and bottom spots mirror this from 1800 and
        // 800.
        final float m = (h - w) / 2f;
        float tx, ty;
        boolean a, b, c, d;
        if (piece.row == 0 && piece.column == 0) {
            // Either border flag already set means this corner is attached; the other three
            // corners are guarded the same way with their own flags.
            if (piece.selected || piece.hovered) return false;
            // TOP LEFT
            tx = 800f - m + h / 2f;
            ty = 1800f + m - h / 2f;
            // a, b, c and d choose which of selected, moving, hovered and snapped to set; here
            // they are the left and top border bonds.
            a = c = true;
            b = d = false;
        }
        else if (piece.row == 0 && piece.column == end) {
            if (piece.moving || piece.hovered) return false;
            // TOP RIGHT
            tx = 1800f + m - h / 2f;
            ty = 1800f + m - h / 2f;
            b = c = true;
            a = d = false;
        }
        else if (piece.row == end && piece.column == 0) {
            if (piece.selected || piece.snapped) return false;
            // BOTTOM LEFT
            tx = 800f - m + h / 2f;
            ty = 800f - m + h / 2f;
            a = d = true;
            b = c = false;
        }
        else if (piece.row == end && piece.column == end) {
            if (piece.moving || piece.snapped) return false;
            // BOTTOM, RIGHT
            tx = 1800f + m - h / 2f;
            ty = 800f - m + h / 2f;
            b = d = true;
            a = c = false;
        }
        else {
            return false;
        }
        // Chebyshev distance from the corner spot, truncated to an int before it is compared with
        // 120.
        int dist = (int) Math.max(Math.abs(piece.posX - tx), Math.abs(piece.posY - ty));
        if (dist > 120) return false;
        setTargetPosition(piece, tx, ty, true, false);
        if (a) piece.selected = true;
        if (b) piece.moving = true;
        if (c) piece.hovered = true;
        if (d) piece.snapped = true;
        // The piece is locked and dropped to zOrder 0 before attachPiece, so propagation spreads
        // the lock through any group already bonded to this corner.
        piece.locked = true;
        piece.zOrder = 0;
        game.settings.invalidateCount();
        attachPiece(piece);
        board.invalidate();
        return true;
    }

    /**
     * Repeats whole-board passes that try, for each cell, a border snap and then bonds up, down,
     * left and right. After every success it runs propagateAdjacency, so later tests see the moved
     * and merged groups. If anything snapped, it plays the lock sound when updateUI is set and
     * rechecks the match end, the solved state and the completion flag. Returns whether any snap
     * happened.
     */
    public boolean snapAllPieces(boolean updateUI) {
        // Once settings.started is set, no snapping runs and updateUI is handed back as the
        // result.
        if (game.settings.started) return updateUI;
        quietUntil = 0;
        Board board = game.settings.board;
        int iterations = 0;
        boolean someChanged = false;
        do {
            boolean changedOnce = false, changedTwice = false, iter = false;
            int total = 0;
            for (int row = 0; row < board.texture.side; ++row) {
                for (int column = 0; column < board.texture.side; ++column) {
                    changedOnce = snapToBorder(board.grid[row][column]);
                    if (changedOnce) {
                        ++total;
                        propagateAdjacency();
                    }
                    changedOnce = trySnap(row, column, row - 1, column);
                    if (changedOnce) {
                        total++;
                        propagateAdjacency();
                    }
                    changedTwice = trySnap(row, column, row + 1, column);
                    if (changedTwice) {
                        total++;
                        propagateAdjacency();
                    }
                    changedOnce = trySnap(row, column, row, column - 1);
                    if (changedOnce) {
                        total++;
                        propagateAdjacency();
                    }
                    changedTwice = trySnap(row, column, row, column + 1);
                    if (changedTwice) {
                        total++;
                        propagateAdjacency();
                    }
                }
            }
            if (total > 0) someChanged = true;
            // Passes stop after one with no snap. iterations is checked before the increment, so
            // the 51st pass sees 50 and ends the loop even if it snapped.
            if (total <= 0 || iterations++ >= 50) iter = false;
            else iter = true;
            if (iter) continue;
            break;
        } while (true);
        if (someChanged) {
            if (updateUI) game.ui.playLockSound();
            game.matchController.checkMatchFinished();
            game.settings.checkSolved();
            updateCompletionFlag();
        }
        return someChanged;
    }

    /**
     * Advances one step: posX/posY toward gridX/gridY, and the angle held in speed toward
     * startRotation.degrees. Without a deadline it moves at most moveSpeed per axis and spinSpeed
     * degrees per call. With lastTouchMillis set, speeds are the remaining distance divided by the
     * seconds left, times osf, and once the deadline passes the piece jumps to its target. Returns
     * false only if the piece was already at rest on entry.
     */
    public boolean stepTowardTarget(Piece source, float moveSpeed, float spinSpeed, float osf) {
        float deltaX = source.gridX - source.posX;
        float deltaY = source.gridY - source.posY;
        float deltaDegrees = source.startRotation.degrees - source.speed;
        // ARRIVED
        if (deltaX == 0 && deltaY == 0 && deltaDegrees == 0) {
            // Clearing lastTouchMillis ends any pacing deadline once the piece is at rest.
            source.lastTouchMillis = 0;
            return false;
        }
        float toGo = 0, xSpeed = 0, ySpeed = 0, zSpeed = 0;
        // With 0.25 s left and 50 units to go, xSpeed is 200 per second before it is multiplied by
        // osf.
        if (source.lastTouchMillis > 0) {
            toGo = (source.lastTouchMillis - System.currentTimeMillis()) / 1000f;
            if (toGo <= 0) {
                xSpeed = ySpeed = zSpeed = 0;
            } else {
                xSpeed = Math.abs(deltaX / toGo);
                ySpeed = Math.abs(deltaY / toGo);
                zSpeed = Math.abs(deltaDegrees / toGo);
            }
        }
        if (deltaX != 0) {
            if (source.lastTouchMillis > 0) moveSpeed = xSpeed * osf;
            float distance = Math.min(moveSpeed, Math.abs(deltaX));
            // Flagged pieces cover the whole remaining distance in one step, whatever the speed.
            if (source.flagged) distance = Math.abs(deltaX);
            source.posX += (deltaX > 0 ? distance : -distance);
            if (source.lastTouchMillis > 0 && toGo <= 0) source.posX = source.gridX;
        }
        if (deltaY != 0) {
            if (source.lastTouchMillis > 0) moveSpeed = ySpeed * osf;
            float distance = Math.min(moveSpeed, Math.abs(deltaY));
            if (source.flagged) distance = Math.abs(deltaY);
            source.posY += (deltaY > 0 ? distance : -distance);
            if (source.lastTouchMillis > 0 && toGo <= 0) source.posY = source.gridY;
        }
        if (deltaDegrees != 0) {
            // The gap is wrapped so the angle only ever increases: a target of 90 with speed 180
            // gives -90, wrapped to 270, a three-quarter turn forward.
            if (deltaDegrees < 0) deltaDegrees += 360f;
            if (deltaDegrees > 360) deltaDegrees -= 360f;
            if (source.lastTouchMillis > 0) spinSpeed = zSpeed * osf;
            float turn = Math.min(spinSpeed, deltaDegrees);
            source.speed += turn;
            if (source.lastTouchMillis > 0 && toGo <= 0) source.speed = source.startRotation.degrees;
            // Once the angle reaches its target, or a full turn past it (270 on to 360 for no
            // rotation), rotation commits to startRotation and speed snaps to its exact degrees.
            if (MathUtils.isZero(Math.abs(source.startRotation.degrees - source.speed) % 360f)) {
                source.rotation = source.startRotation;
                source.speed = source.rotation.degrees;
            }
        }
        deltaX = source.gridX - source.posX;
        deltaY = source.gridY - source.posY;
        deltaDegrees = source.startRotation.degrees - source.speed;
        // ARRIVED
        if (deltaX == 0 && deltaY == 0 && deltaDegrees == 0) {
            // quietUntil is pushed 100 ms ahead only on the step that brings the piece fully to
            // rest, since a piece already at rest returned early above.
            quietUntil = System.currentTimeMillis() + 100;
        }
        // UPDATED
        return true;
    }
}
