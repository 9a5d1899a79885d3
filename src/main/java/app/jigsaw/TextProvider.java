/*
 * Hands out the user-facing texts for the current language. Every getter forwards to one
 * TextStore, which ensureTranslations creates or replaces when game.language differs from the
 * store's language. Until ensureTranslations has run, the store is null, so it must be called
 * before any getter. The getters that take arguments pass the numbers, names or flags on for
 * TextStore to fill into its phrases.
 */
package app.jigsaw;

import app.core.JigsawGame;
import app.model.PhotoCategory;

public class TextProvider {

  /**
   * Null until ensureTranslations runs. Replaced as a whole whenever the language changes.
   */
  private TextStore translations;

  /**
   * Read only for its language, by ensureTranslations.
   */
  private final JigsawGame game;

  public TextProvider(JigsawGame game) {
    translations = null;
    this.game = game;
  }

  public String getRotationWarningTitle() {
    return translations.getRotationWarningTitle();
  }

  public String getRememberZoomAndDragToast() {
    return translations.getRememberZoomAndDragToast();
  }

  public String getMatchPausedZoomAndDrag() {
    return translations.getMatchPausedZoomAndDrag();
  }
  
  /**
   * The category is passed to TextStore to build the message shown when a whole batch has
   * downloaded.
   */
  public String getAllPhotosDownloadedSuccess(PhotoCategory category) {
    return translations.getAllPhotosDownloadedSuccess(category);
  }
  
  public String getNoInternetError() {
    return translations.getNoInternetError();
  }
  
  public String getNoInternetErrorMessage() {
    return translations.getNoInternetErrorMessage();
  }
  
  public String getDownloadingBatchTitle() {
    return translations.getDownloadingBatchTitle();
  }
  
  public String getOpeningAlbumPhotoError() {
    return translations.getOpeningAlbumPhotoError();
  }
  
  public String getLowDiskSpaceToast() {
    return translations.getLowDiskSpaceToast();
  }
  
  /**
   * The width and height go into the message for an album photo that is too small.
   */
  public String getAlbumPhotoSmallError(int width, int height) {
    return translations.getAlbumPhotoSmallError(width, height);
  }

  /**
   * Takes a numeric key; MatchController, for example, asks for phrase 84 when a puzzle cannot be
   * found.
   */
  public String getGenericErrorPhrase(int key) {
    return translations.getGenericErrorPhrase(key);
  }

  public String getLoadingMatchSubtitle() {
    return translations.getLoadingMatchSubtitle();
  }

  public String getLoadingMatchTitle() {
    return translations.getLoadingMatchTitle();
  }

  public String getMatchEndFinishButton() {
    return translations.getMatchEndFinishButton();
  }

  /**
   * Returns the share-with-friends text from TextStore.
   */
  public String getMatchEndMessage() {
    return translations.getMatchEndShareWithFriends();
  }

  public String getMatchEndCongratsTitle() {
    return translations.getMatchEndCongratsTitle();
  }

  public String getCustomPhotoCreatedToast() {
    return translations.getCustomPhotoCreatedToast();
  }

  public String getMatchPausedExitMatch() {
    return translations.getMatchPausedExitMatch();
  }

  public String getMatchPausedBackgroundColor() {
    return translations.getMatchPausedBackgroundColor();
  }

  public String getMatchPausedSoundEffects() {
    return translations.getMatchPausedSoundEffects();
  }

  public String getMatchPausedClock() {
    return translations.getMatchPausedClock();
  }
  
  public String getMatchPausedZoomAndDragLabel() {
    return translations.getMatchPausedZoomAndDragLabel();
  }

  public String getPausePanelTitle() {
    return translations.getPausePanelTitle();
  }

  public String getPhotoAuthorWithBy(String author) {
    return translations.getPhotoAuthorWithBy(author);
  }

  public String getPhotoByYou() {
    return translations.getPhotoByYou();
  }

  public String getDownloadAllButtonText() {
    return translations.getDownloadAllButtonText();
  }

  /**
   * MatchController passes the one-based current position and the total, for example 1 and 12.
   */
  public String getDownloadingPhotoStatus(int itemCount, int totalCount) {
    return translations.getDownloadingPhotoStatus(itemCount, totalCount);
  }

  public String getUnfinishedPuzzles() {
    return translations.getUnfinishedPuzzles();
  }

  public String getBestTimeText(String bestTime) {
    return translations.getBestTimeText(bestTime);
  }

  public String getSharePuzzleMessageBody() {
    return translations.getSharePuzzleMessageBody();
  }

  /**
   * The percentage value is formatted into the text by TextStore.
   */
  public String getPercentSolvedText(int percentSolved) {
    return translations.getPercentSolvedText(percentSolved);
  }

  public String getSharePuzzleMessageTitle() {
    return translations.getSharePuzzleMessageTitle();
  }

  public String getHelpRotationBody() {
    return translations.getHelpRotationBody();
  }

  /**
   * Takes the solved count and the total count for a theme.
   */
  public String getThemeSolvedPuzzles(int num, int total) {
    return translations.getThemeSolvedPuzzles(num, total);
  }

  public String getHelpRotationTitle() {
    return translations.getHelpRotationTitle();
  }

  public String getHighQualityPiecesConfig() {
    return translations.getHighQualityPiecesConfig();
  }

  public String getAgreeButton() {
    return translations.getAgreeButton();
  }

  public String getStartPuzzleRotationTitle() {
    return translations.getStartPuzzleRotationTitle();
  }

  public String getCancelLoadMatch() {
    return translations.getCancelLoadMatch();
  }

  public String getStartPuzzlePiecesTitle() {
    return translations.getStartPuzzlePiecesTitle();
  }

  public String getMatchPausedResumeMatch() {
    return translations.getMatchPausedResumeMatch();
  }

  public String getStartPuzzleTitle() {
    return translations.getStartPuzzleTitle();
  }

  public String getPrivacyOptionButton() {
    return translations.getPrivacyOptionButton();
  }

  /**
   * The flag picks the on or off wording.
   */
  public String getRotationOnOff(boolean on) {
    return translations.getRotationOnOff(on);
  }

  public String getPrivacyPolicyButton() {
    return translations.getPrivacyPolicyButton();
  }

  /**
   * TextStore looks theme names up by the category's prefix, not by the enum itself.
   */
  public String getThemeName(PhotoCategory theme) {
    return translations.getThemeName(theme.getPrefix());
  }

  public String getStartMatchButton() {
    return translations.getStartMatchButton();
  }

  public String getPhotoBrokenToast() {
    return translations.getPhotoBrokenToast();
  }

  public String getTermsOfServiceButton() {
    return translations.getTermsOfServiceButton();
  }

  /**
   * Keeps the current store when its language already equals game.language. Otherwise it builds a
   * new one, so after a language switch the next call picks up the new texts.
   */
  public void ensureTranslations() {
    TextStore current = this.translations;
    
    if (current != null) {
      if (current.language == game.language) {
        return;
      }
    }

    this.translations = new TextStore(game.language);
  }

  public String getConsentDialogBody() {
    return translations.getConsentDialogBody();
  }

  public String getCustomPhotoScreenTitle() {
    return translations.getCustomPhotoScreenTitle();
  }

  public String getYesButton() {
    return translations.getYesButton();
  }

  public String getNoButton() {
    return translations.getNoButton();
  }

  public String getMorePiecesSuggestOk() {
    return translations.getMorePiecesSuggestOk();
  }

  public String getRateGameYes() {
    return translations.getRateGameYes();
  }

  public String getSuggestMorePiecesBody() {
    return translations.getSuggestMorePiecesBody();
  }

  public String getSuggestMorePiecesTitle() {
    return translations.getSuggestMorePiecesTitle();
  }

  public String getRateGameBody() {
    return translations.getRateGameBody();
  }

  public String getRateGameTitle() {
    return translations.getRateGameTitle();
  }

  public String getConfirmDeletePuzzleBody() {
    return translations.getConfirmDeletePuzzleBody();
  }

  public String getConfirmDeletePuzzleTitle() {
    return translations.getConfirmDeletePuzzleTitle();
  }

  /**
   * The flag picks between the two platform-specific body texts.
   */
  public String getTooManyPiecesBody(boolean apple) {
    if (apple) {
      return translations.getTooManyPiecesBodyApple();
    } else {
      return translations.getTooManyPiecesBodyAndroid();
    }
  }

  public String getTooManyPiecesTitle() {
    return translations.getTooManyPiecesTitle();
  }

  public String getRotationWarningBody() {
    return translations.getRotationWarningBody();
  }
}
