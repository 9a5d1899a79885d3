/*
 * Runs puzzle matches and the batch photo download. Starting a match either rebuilds a saved board
 * from its fixed-width encoded strings or builds a new one with a time-based seed, then stores it
 * in game.settings. From there the save, finish and completion-check methods all read that
 * settings object. The download is a small state machine: startDownload sets index, lastIndex and
 * the failure count, updateDownloadBatch is then called repeatedly and requests one photo at a
 * time, and the server callbacks move the index on. resetDownload sets the state back to idle with
 * -1 values. The theme list is sorted by availability and play time, and the custom theme is
 * placed apart from the sort.
 */
package app.jigsaw;

import com.badlogic.gdx.Gdx;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import app.api.ApiResponse;
import app.api.DownloadListener;
import app.api.FinishCallback;

import app.core.JigsawGame;

import app.data.Board;
import app.data.BoardState;
import app.data.Piece;
import app.data.PuzzleConfig;
import app.data.PuzzleState;

import app.model.AnalyticsEvent;
import app.model.PhotoCategory;
import app.model.PieceCount;
import app.model.Rotation;
import app.model.ScreenId;

import app.photo.PuzzleTile;

import app.jigsaw.screen.DownloadAllPhotosScreen;
import app.jigsaw.screen.PhotoSelectScreen;

import app.util.ActorUtils;
import app.util.AdConfig;

public class MatchController {

  /**
   * Counts failed photo requests in the current batch; four failures end the batch. Set to -1
   * while idle.
   */
  private int failedDownloads;

  /**
   * Position among the non-empty photo entries to fetch next. A value of -1 means no batch is
   * running, and updateDownloadBatch then does nothing.
   */
  private int index;

  /**
   * Highest index in photos for the batch. It counts all entries, empty ones too.
   */
  private int lastIndex;

  /**
   * Clock-seeded; used only to choose where the custom theme goes in getThemeList.
   */
  private final Random random = new Random(System.currentTimeMillis());

  /**
   * True while a request is outstanding, so updateDownloadBatch starts at most one download at a
   * time.
   */
  private boolean downloadInProgress;

  public final List<PuzzleTile> photos = new ArrayList<>();

  /**
   * Set to 0 when the next photo is already in storage.
   */
  public long lastBatchUpdateTime = 0;

  private final JigsawGame game;

  /**
   * Timestamps that throttle saveMatchByTime and saveMatchByMoves.
   */
  private long lastSaveTime;

  private long lastMoveSaveTime;

  public MatchController(JigsawGame game) {
    this.game = game;
  }

  /**
   * Sort key for one category: the accumulated play time plus whether its small pack exists on
   * disk or in the bundled assets.
   */
  private class ThemeEntry {
    private final PhotoCategory theme;
    private final long playTime;
    private final boolean available;

    public ThemeEntry(PhotoCategory theme, long playTime, boolean available) {
      this.theme = theme;
      this.playTime = playTime;
      this.available = available;
    }
  }

  /**
   * Checks the downloaded small-pack folder first, then the bundled internal assets. Either one
   * counts as available.
   */
  private boolean isThemeAvailable(PhotoCategory theme) {
    if (ActorUtils.getFile("jigsawphotos/smallpacks/", ActorUtils.getAtlasFilename(theme, 2)).exists()) {
      return true;
    }

    if (Gdx.files.internal(ActorUtils.getSmallPackPath(theme, 2)).exists()) {
      return true;
    }

    return false;
  }

  /**
   * Scores are 20000 for an available theme plus one point for each full two minutes (120000 ms)
   * played, and the higher score sorts first. For example, an available theme played 10 minutes
   * scores 20005, and an unavailable theme played 60 minutes scores 30. The custom theme must be
   * removed before sorting.
   */
  private static int compareThemes(ThemeEntry a, ThemeEntry b) {

    if (a.theme == PhotoCategory.USER_CUSTOM || b.theme == PhotoCategory.USER_CUSTOM) {
      throw new RuntimeException("BUG - custom theme in sort list");
    }

    long aScore = 0;
    long bScore = 0;

    if (a.available) {
      aScore += 20_000;
    }

    if (b.available) {
      bScore += 20_000;
    }

    aScore += (a.playTime / (4 * 30 * 1000));
    bScore += (b.playTime / (4 * 30 * 1000));

    return (int) bScore - (int) aScore;
  }

  private void returnToPhotoSelect() {
    game.matchController.resetDownload();

    game.setScreen(ScreenId.SELECT_PHOTOS);

    // Show error
    game.showToast(game.strings.getNoInternetErrorMessage());
  }



  /**
   * Rebuilds the board from a save. The saved interlock seed and group count go back to
   * createBoard, and then each piece's fixed-width fields are decoded. Piece p sits at row p /
   * side, column p % side; with side 5, piece 7 is at row 1, column 2.
   */
  private Piece[][] buildPieces(PuzzleState data) {
    long seed = data.interlockSeed;
    Random random = new Random(seed);

    Piece[][] grid = game.snapper.createBoard(data.puzzleSize, random, data.totalIntGroups);

    for (int p = 0; p < data.puzzleSize.pieceCount; p++) {
      int l = p / data.puzzleSize.side;
      int c = p % data.puzzleSize.side;

      Piece piece = grid[l][c];

      // Field widths: three digits for x, y and z order, one for rotation, two for the state bits.
      // For piece 2, x is read from characters 6 to 8.
      int pieceX = parsePiece(data.piecesPosX, 3, p);
      int pieceY = parsePiece(data.piecesPosY, 3, p);
      int pieceRotation = parsePiece(data.piecesRot, 1, p);
      int pieceStates = parsePiece(data.piecesLock, 2, p);
      int zIndex = parsePiece(data.piecesZOrder, 3, p);

      piece.rotation = Rotation.fromIndex(pieceRotation);
      piece.zOrder = zIndex;

      // State bits: 0 hovered, 1 moving, 2 snapped, 3 selected. A stored "05" gives 5, so hovered
      // and snapped are set.
      piece.hovered = isBitSet(pieceStates, 0);
      piece.moving = isBitSet(pieceStates, 1);
      piece.snapped = isBitSet(pieceStates, 2);
      piece.selected = isBitSet(pieceStates, 3);

      // Stored positions are three-digit values scaled to 1000
      game.snapper.setTargetPosition(piece, pieceX / 1000.0F * 2600.0F, pieceY / 1000.0F * 2600.0F, true, false);
    }

    return grid;
  }

  /**
   * A resumed board first snaps the pieces marked eligible, then snaps all pieces. After that the
   * completion flag is refreshed and solved state is checked against the new positions.
   */
  private void settlePieces(boolean resumed) {

    if (resumed) {
      game.snapper.snapEligiblePieces(false);
    }

    game.snapper.snapAllPieces(false);
    game.snapper.updateCompletionFlag();

    game.settings.checkSolved();
  }

  /**
   * Restores time, moves and background from the save. The last BoardState argument is false here,
   * while createNewMatch passes true.
   */
  private BoardState createResumedMatch(PuzzleState data, PuzzleConfig photo) {
    Piece[][] pieceGrid = buildPieces(data);

    Board board = new Board(
      data.puzzleSize, pieceGrid,
      photo.photoId, photo.userCustom,
      data.hasRotation, data.interlockSeed,
      data.totalIntGroups, photo.category, photo
    );

    BoardState settings = new BoardState(photo.photoId, board, data.matchToken, false);

    settings.elapsedSeconds = data.timePlayed;
    settings.moves = data.numMovements;
    settings.background = data.desiredBackground;

    return settings;
  }

  /**
   * Does nothing offline. Failures are only logged, and success is ignored.
   */
  private void sendFinishedData() {
    if (!game.hasInternet()) {
      return;
    }

    game.server.sendMatchFinished(new FinishCallback() {
      @Override
      public void onException(Throwable t) {
        Logger.error("API_SEND_BOARD_FINISHED_DATA_EXCEPT", t);
      }

      @Override
      public void onFailure(String reason, ApiResponse response) {
        Logger.error("API_SEND_BOARD_FINISHED_DATA_NOK", "NOK reason: " + reason);
      }

      @Override
      public void onSuccess(ApiResponse response) {

      }
    });
  }

  /**
   * The seed is the absolute value of the clock's low 32 bits. It is kept in Board with the group
   * count 32, so buildPieces can pass both back to createBoard when the match is resumed.
   */
  private BoardState createNewMatch(PuzzleConfig photo, PieceCount pieceLevel, boolean rotation) {
    int seed = Math.abs((int) System.currentTimeMillis());
    Random random = new Random(seed);

    Piece[][] pieceGrid = game.snapper.createBoard(pieceLevel, random, 32);

    // Lays pieces out in a grid using computePieceCoord; see its example values.
    for(int x = 0; x < pieceLevel.side; x++) {
      for(int y = 0; y < pieceLevel.side; y++) {
        float targetX = computePieceCoord(pieceLevel.side, true, x, y);
        float targetY = computePieceCoord(pieceLevel.side, false, x, y);

        game.snapper.setTargetPosition(pieceGrid[x][y], targetX, targetY, true, false);
      }
    }

    Board board = new Board(pieceLevel, pieceGrid, photo.photoId, photo.userCustom, rotation, seed, 32, photo.category, photo);
    return new BoardState(photo.photoId, board, ActorUtils.createMatchToken(), true);
  }

  /**
   * Maps the batch index to a gallery index, then moves on without a request if the photo is
   * missing or already stored. Otherwise it marks a request as in progress. Success or error both
   * advance the index and clear that flag; the fourth error ends the batch.
   */
  private void downloadNextPhoto(DownloadAllPhotosScreen screen) {
    int currIndex = index;

    int galleryIndex = findPhotoIndex(screen, currIndex);

    if (galleryIndex < 0) {
      Gdx.app.log(this.getClass().getSimpleName(), "downloadNextPhotoOfBatch: ERROR, photo not found for index: " + currIndex);

      index += 1;
      return;
    }

    if (game.storage.isAvailable(galleryIndex)) {
      lastBatchUpdateTime = 0L;

      index += 1;
      return;
    }

    // Queue up the next item to be downloaded.
    downloadInProgress = true;

    game.server.downloadPhoto(galleryIndex, new DownloadListener() {
      @Override
      public void onError(Throwable t) {
        failedDownloads += 1;
        index += 1;
        downloadInProgress = false;

        if (failedDownloads >= 4) {
          onDownloadFailed();
        }


      }

      @Override
      public void onSuccess(String fileName, byte[] contents) {
        index += 1;

        downloadInProgress = false;
      }

      @Override
      public void onNoInternet() {
        // Does not clear downloadInProgress here; returnToPhotoSelect calls resetDownload, which
        // clears it.
        onNoInternetForDownload();
      }
    });
  }

  /**
   * Setting solved to true makes saveMatch and checkMatchFinished return early from then on, so
   * this runs once per match. It records the result, drops the last-played entry, reports online
   * and notifies the game.
   */
  private void finishMatch() {
    final BoardState settings = game.settings;
    Board board = settings.board;

    long now = System.currentTimeMillis();

    game.photoManager.saveFinishedMatch(settings.id, board.puzzleSize, board.texture, board.interlocked, settings.elapsedSeconds);

    game.snapper.quietUntil = 0;

    settings.solved = true;
    settings.finalTime = settings.elapsedSeconds;

    game.settingsStore.incrementMatchesFinished();
    game.settingsStore.removeLastPlayed(settings.id, board.puzzleSize, board.wrap, board.texture, board.interlocked);

    sendFinishedData();

    game.platform.logAction(AnalyticsEvent.MATCH_FINISHED);

    game.onMatchFinished(settings.id);
  }
  
  /**
   * For example, bits 5 with index 2 tests mask 4 and returns true.
   */
  private boolean isBitSet(int bits, int index) {
    int value = 1 << index;
    return (bits & value) != 0;
  }
  
  //pos string, character length, index of piece
  private int parsePiece(String piecesAsString, int charLength, int index) {
    int startIndex = index * charLength;
    int lastIndex = (index + 1) * charLength;

    try {
      String subString = piecesAsString.substring(startIndex, lastIndex);
      return Integer.parseInt(subString);
    }
    catch (Exception e) {
      Logger.error("GET_INT_PIECE_FROM_STRING", e);
    }

    return 0;
  }

  //gets photoIndex from groupedItemIndex
  private int findPhotoIndex(DownloadAllPhotosScreen screen, int groupedItemIndex) {
    if (photos == null) {
      return -1;
    }


    int groupdedIndex = 0;

    for (int i = 0; i < photos.size(); i++) {
      PuzzleTile elem = photos.get(i);

      if (elem.empty) {
        continue;
      }

      if (groupdedIndex == groupedItemIndex) {
        return elem.index;
      }

      groupdedIndex += 1;
    }

    return -1;
  }

  // x spreads from 800 upward by upPiece, y from 1800 downward by leftPiece
  private float computePieceCoord(int side, boolean horizontal, int leftPiece, int upPiece) {
    int itemIndex;
    int center;

    if (horizontal) {
      center = 800;
      itemIndex = 1;
    } else {
      center = 1800;
      upPiece = leftPiece;
      itemIndex = -1;
    }

    return center + (itemIndex * (1000 / (float)side) * (upPiece + 0.5f));
  }


  /**
   * Skips trivial or solved matches: six seconds or fewer, or few moves within 30 seconds.
   * Outside debug mode it also requires 5 s since startTimeMillis. A successful save resets that
   * timestamp; a failed one leaves it so the next call retries.
   */
  public void saveMatch(boolean isDebugMode) {
    // For example, 20 seconds and 3 moves is skipped by the few-moves rule, while 20 seconds and 8
    // moves goes on to the 5-second check.
    BoardState settings = game.settings;

    if (settings == null || settings.solved) {
      return;
    }

    if (settings.elapsedSeconds <= 6) {
      return;
    }

    if (settings.moves <= 4 && settings.elapsedSeconds <= 30) {
      return;
    }

    long now = System.currentTimeMillis();

    if (!isDebugMode) {
      if (settings.startTimeMillis + 5_000 > now) {
        return;
      }
    }

    game.trackEvent("MATCHMOVES", "" + game.settings.moves);

    Board board = settings.board;

    // When the animating flag is set, it is cleared and the board is added to the last-played list
    // once.
    if (settings.animating == true) {
      settings.animating = false;
      game.settingsStore.addLastPlayed(board.size, board.puzzleSize, board.wrap, board.texture, board.interlocked);
    }

    now = System.currentTimeMillis();

    try {
      PuzzleState data = new PuzzleState(
        settings.id, board.puzzleSize, board.texture, board.interlocked,
        0, settings.elapsedSeconds, settings.name, settings.encodePositions(true),
        settings.encodePositions(false), settings.encodeRotations(), settings.encodeBonds(),
        settings.encodeZOrders(), settings.moves, board.rows, board.columns,
        settings.background, settings.countLocked()
      );

      game.photoManager.saveMatch(data);
    } catch (Exception e) {
      Logger.error("SAVE_CURR_MATCH_EXCEPT", e);
      return;
    }




    settings.startTimeMillis = System.currentTimeMillis();
  }

  /**
   * Debug mode skips every check. Otherwise, with texture dimension 10, saves are tried at moves
   * 15, 25, 35 and so on. If lastMoveSaveTime is later than the current clock, it is pulled back
   * to now, so the 25-second wait starts again.
   */
  public void saveMatchByMoves() {
    if (!AdConfig.isDebugMode()) {
      BoardState boardState = game.settings;

      if (boardState.moves < 10) {
        return;
      }

      // Saves at most once per texture dimension of moves (remainder 5), and at least 25 s apart.
      if (boardState.moves % boardState.board.texture.dimension != 5) {
        return;
      }

      if (lastMoveSaveTime > System.currentTimeMillis()) {
        lastMoveSaveTime = System.currentTimeMillis();
      }

      if (lastMoveSaveTime + 25_000 > System.currentTimeMillis()) {
        return;
      }
    }

    lastMoveSaveTime = System.currentTimeMillis();

    try {
      saveMatch(AdConfig.isDebugMode());
    } catch (Exception exception) {
      Logger.error("SAVE_MATCH_BY_MOVES_EXCEPT", exception);
    }
  }

  /**
   * Works only in debug mode, at most once every 2 seconds. The timestamp is set again after the
   * save, so the gap is measured from when the save ends.
   */
  public void saveMatchByTime() {
    long now;

    if (!AdConfig.isDebugMode()) {
      return;
    }

    now = System.currentTimeMillis();

    if (lastSaveTime + 2_000 > now) {
      return;
    }

    lastSaveTime = System.currentTimeMillis();


    try {
      saveMatch(AdConfig.isDebugMode());
    } catch (Exception exception) {
      Logger.error("SAVE_MATCH_DEBUG_FORCE_BY_TIME", exception);
    }

    lastSaveTime = System.currentTimeMillis();
	}
  
  /**
   * Copies the screen's tiles and starts at index 0. The download screen then drives
   * updateDownloadBatch.
   */
  public void startDownload(PhotoSelectScreen screen) {
    game.platform.logAction(AnalyticsEvent.DOWNLOAD_PHOTO_BATCH);

    failedDownloads = 0;

    index = 0;

    downloadInProgress = false;

    photos.clear();
    photos.addAll(screen.photoElems);

    // lastIndex = img count - 1
    lastIndex = photos.size() - 1;

    game.setScreen(ScreenId.DOWNLOAD_ALL_PHOTOS);

  }

  /**
   * Resumes when a saved match has a token longer than five characters; otherwise starts fresh.
   * getMatch must not return null. A resumed match spreads its restored bonds again through
   * settlePieces(true).
   */
  public void startOrResume(int photoId, PieceCount pieceLevel, boolean rotation) {
    BoardState settings;

    // Any size other than 25 pieces is recorded as a size change. Sizes of 600 pieces or more also
    // unlock zoom below.
    if (pieceLevel.pieceCount != 25) {
      game.settingsStore.setHasChangedPuzzleSize();
    }

    PuzzleConfig photo = getPuzzleForId(photoId);

    if (photo == null) {
      game.showToast(game.strings.getGenericErrorPhrase(84));
      Logger.error("START_OR_RESUME_NULL_PUZZLE_DATA");
      return;
    }

    PuzzleState savedData = game.photoManager.getMatch(photo.photoId, photo.category, pieceLevel, rotation);

    if (pieceLevel.pieceCount >= 600) {
      game.settingsStore.setZoomLocked(false);
    }

    game.settingsStore.setPlayedThemeMs(photo.category);

    if (savedData.matchToken != null && savedData.matchToken.length() > 5) {
      settings = createResumedMatch(savedData, photo);
      this.game.settings = settings;
      settlePieces(true);
      game.platform.logAction(AnalyticsEvent.RESUMED_MATCH);
    } else {
      settings = createNewMatch(photo, pieceLevel, rotation);

      this.game.settings = settings;

      this.settlePieces(false);

      game.platform.logAction(AnalyticsEvent.STARTED_NEW_MATCH);
    }


  }

  /**
   * Idle (negative index) and in-flight states return at once. Once index passes lastIndex, the
   * batch ends with a success toast. The status shows index + 1 of lastIndex + 1; index 0 with 12
   * entries shows 1 of 12. Low storage aborts the batch.
   */
  public void updateDownloadBatch(DownloadAllPhotosScreen screen) {

    int currIndex = this.index;

    if (currIndex < 0) {
      return;
    }

    if (downloadInProgress) {
      return;
    }

    if (currIndex > lastIndex) {
      this.resetDownload();
      game.setScreen(ScreenId.SELECT_PHOTOS);
      game.showToast(game.strings.getAllPhotosDownloadedSuccess(game.theme));

      return;
    }

    if (game.storage.hasEnoughSpace()) {
      int next = this.index + 1;
      int last = this.lastIndex + 1 ;

      screen.countLabel.setText(game.strings.getDownloadingPhotoStatus(next, last));

      downloadNextPhoto(screen);
    } else {
      Gdx.app.log(this.getClass().getSimpleName(), "updateDownloadBatch: not enough storage, aborting");

      resetDownload();

      game.setScreen(ScreenId.SELECT_PHOTOS);

      game.showToast(game.strings.getLowDiskSpaceToast());
    }
  }

  /**
   * The -1 values put updateDownloadBatch into its idle early return.
   */
  public void resetDownload() {
    this.failedDownloads = -1;
    this.index = -1;
    this.lastIndex = -1;
    this.downloadInProgress = false;

    this.photos.clear();

    game.photoManager.refreshDownloads();
  }

  /**
   * Returns at the first unlocked piece. Only a fully locked, unsolved board reaches finishMatch.
   */
  public void checkMatchFinished() {
    BoardState settings = game.settings;

    if (settings == null) {
      return;
    }

    if (settings.solved) {
      return;
    }

    for(int r = 0; r < settings.board.texture.side; r++) {
      for(int c = 0; c < settings.board.texture.side; c++) {
        if (!settings.board.grid[r][c].locked) {
          return;
        }
      }
    }

    finishMatch();
  }

  public int createCustomPhoto(int photoId) {
    game.platform.logAction(AnalyticsEvent.CREATED_CUSTOM_PHOTO);

    game.idleTime = System.currentTimeMillis();

    game.settingsStore.setPlayedThemeMs(PhotoCategory.USER_CUSTOM);

    return game.photoManager.addCustomPhoto(photoId);
  }

  public void deletePhoto(int index) {
    game.idleTime = System.currentTimeMillis();
    game.photoManager.deleteCustomPhoto(index);
    game.storage.deleteFile(index);
  }

  public List<PuzzleConfig> getPhotosOfTheme(PhotoCategory category) {
    return game.photoManager.getPhotoList(category);
  }

  public PuzzleConfig getPuzzle(int id, boolean userCustom) {
    return game.photoManager.getPhoto(id, userCustom);
  }

  /**
   * Ids below 20000 are looked up as built-in photos, and 20000 and above as custom photos. For
   * example, 20003 is treated as custom.
   */
  public PuzzleConfig getPuzzleForId(int id) {
    if (id < 20000) {
      return getPuzzle(id, false);
    }

    return getPuzzle(id, true);
  }

  public PieceCount getDefaultPieceCount() {
    if (game.isTablet()) {
      // Tablets get the last PieceCount constant.
      return PieceCount.values()[PieceCount.values().length - 1];
    } else {
      return PieceCount.PIECES_0625;
    }
  }

  public List<PhotoCategory> getThemeList() {
    List<ThemeEntry> themes = new ArrayList<>();
    List<PhotoCategory> result = new ArrayList<>();

    for (PhotoCategory category : PhotoCategory.values()) {
      ThemeEntry theme = new ThemeEntry(category, game.settingsStore.getPlayedThemeMs(category), isThemeAvailable(category));

      themes.add(theme);
    }

    ThemeEntry customPhoto = null;
    /*
     * The custom theme is kept out of the sort
     * and inserted at a random position below
     */
    for (int index = 0; index < themes.size(); index++) {
      if (themes.get(index).theme == PhotoCategory.USER_CUSTOM) {
        customPhoto = themes.get(index);
        themes.remove(index);
        break;
      }
    }

    try {
      Collections.sort(themes, (a, b) -> compareThemes(a, b));
    } catch (Exception e) {

      game.recordError("EXCEPT_SORT_THEME_LIST", true);

      game.logException(e);
    }

    // Custom goes to a random slot from 0 to 3, but only if at least five other themes exist. With
    // fewer, it is left out of the result.
    if (themes.size() >= 5 && customPhoto != null) {
    	themes.add(random.nextInt(4), customPhoto);
    }

    //transform from complex structure to just enum list
    for(ThemeEntry entry : themes) {
    	result.add(entry.theme);
    }

    return result;
  }
  
  /**
   * Posted to the UI thread, since it is triggered from the download callback. The toast names low
   * storage or lost connection, depending on the space check.
   */
  protected void onDownloadFailed() {

    // Show alert and go back to photo select.
    game.platform.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        game.matchController.resetDownload();
        game.setScreen(ScreenId.SELECT_PHOTOS);

        if (!game.storage.hasEnoughSpace()) {
          Gdx.app.log(this.getClass().getSimpleName(), "handleDownloadNextPhotoFailedMultipleConnectionExceptions: not enough storage, aborting");

          game.showToast(game.strings.getLowDiskSpaceToast());
        } else {
          game.showToast(game.strings.getNoInternetErrorMessage());
        }
      }
    });

  }

  protected void onNoInternetForDownload() {
    game.platform.runOnUiThread(() -> returnToPhotoSelect());
  }
}
