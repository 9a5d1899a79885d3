/*
 * Loads one language's UI strings from lang/lang_<language name>.txt when constructed and serves
 * them through getters that each look up a fixed key. Each line of five or more characters must
 * have the form key;;;value. Entries go into a map, while loadedCount and hashSum record every
 * parsed line. Getters call translate, which returns null for a missing key and unescapes values
 * that contain a backslash. Getters with arguments use the translated text as a String.format
 * pattern.
 */
package app.jigsaw;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.Gdx;
import java.io.BufferedReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import app.model.Language;
import app.model.PhotoCategory;
import app.util.EscapeUtils;

public class TextStore {
    /**
     * Keyed by the text before ;;;. A repeated key keeps the value from the last line that has it.
     */
    private final Map<String, Entry> entries = new HashMap<>();
    /**
     * Counts parsed lines, duplicates included, so it can be larger than entries.size().
     */
    public int loadedCount = 0;
    /**
     * Sum of the hashCode of every parsed key, duplicates included; int overflow wraps around.
     */
    public int hashSum = 0;
    public final Language language;

    /**
     * Loading happens here, so once construction returns the store is ready; otherwise the
     * constructor has thrown.
     */
    public TextStore(Language language) {
        this.language = language;
        loadLanguage();
    }


    /**
     * Stores the key next to its value; after loading, only the value is read, since the map key
     * already matches entry.key.
     */
    private class Entry {
        public String key;
        public String value;

        public Entry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Any exception inside the try, including the not-found and bad-line exceptions thrown there,
     * is caught and passed to Logger.error. So a bad line ends reading but keeps the entries
     * before it. After that, an empty map makes the constructor throw, while any other count
     * different from 160 is only logged.
     */
    private void loadLanguage() {
        String languageName = language.name();
        try {
            // The name of the enum constant picks the file, so the file name must match it
            // exactly.
            FileHandle file = Gdx.files.internal(String.format("lang/lang_%s.txt", languageName));

            if (!file.exists())
                throw new RuntimeException("Language file not found: " + languageName);

            Reader reader = file.reader();
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line = bufferedReader.readLine();
            while (line != null) {
                // Lines shorter than five characters, such as blank lines, are skipped and not
                // counted.
                if (line.length() >= 5) {
                    Entry entry = parseLine(line);
                    if (entry == null)
                        throw new RuntimeException("ERROR loading translation line: " + line);
                    entries.put(entry.key, entry);
                    loadedCount++;
                    hashSum += entry.key.hashCode();
                }
                line = bufferedReader.readLine();
            }
            bufferedReader.close();
            reader.close();

        } catch (Exception e) {
            Logger.error("EXCEPT_READING_LANG_FILE", e);
        }

        if (entries.size() <= 0)
            throw new RuntimeException("ERROR language module not found! " + language.name());

        if (entries.size() != 160) { // expected number of translation entries
            Gdx.app.log(getClass().getSimpleName(), "Total read lines wrong??  " + entries.size());
        }
    }

    /**
     * Splits on ;;; and needs exactly two parts; otherwise it logs and returns null. String.split
     * drops trailing empty parts, so key;;; with no value gives one part and fails, and so does a
     * value that itself contains ;;;.
     */
    private Entry parseLine(String line) {
        String[] parts = line.split(";;;");
        if (parts.length != 2) {
            Gdx.app.log(getClass().getSimpleName(), "ERROR_TRANSLATION_ELEM_SIZE_LANG_" + language.name());
            return null;
        }
        return new Entry(parts[0], parts[1]);
    }

    /**
     * A missing key is logged, then the exception thrown for it is caught by this method's own
     * catch, which logs again and returns null. Callers get null, not an exception.
     */
    private String translate(String key) {
        Entry entry;
        try {
            if (!entries.containsKey(key)) {
                Gdx.app.log(getClass().getSimpleName(), String.format("Missing translation key. Lang[%s]  key[%s]", language.name(), key));
                Gdx.app.log(getClass().getSimpleName(), "ERROR_TRANSLATE_KEY_NOT_FOUND_" + language.name());
                throw new RuntimeException("ERROR translation key not found: " + key);
            }
            entry = entries.get(key);
        } catch (Exception e) {
            Gdx.app.log(getClass().getSimpleName(), "ERROR_GET_STRING_DIC_LANG_" + language.name());
            return null;
        }

        // This check lets values without a backslash skip the EscapeUtils call.
        if (entry.value.indexOf('\\') < 0)
            return entry.value;

        // Values containing backslashes hold escape sequences
        return EscapeUtils.unescape(entry.value);
    }


    public String getTooManyPiecesBodyAndroid() {
        return translate("DialogTooManyPiecesBodyAndroid");
    }

    public String getTooManyPiecesBodyApple() {
        return translate("DialogTooManyPiecesBodyApple");
    }

    public String getTooManyPiecesTitle() {
        return translate("DialogTooManyPiecesTitle");
    }

    public String getRotationWarningBody() {
        return translate("ELEM_TextWarningRotationOnPanelBody");
    }

    public String getRotationWarningTitle() {
        return translate("ELEM_TextWarningRotationOnPanelTitle");
    }


    public String getRememberZoomAndDragToast() {
        return translate("GetToastRememberYouCanZoomAndDrag");
    }

    public String getMatchPausedZoomAndDrag() {
        return translate("ELEM_TextMatchPausedZoomAndDrag");
    }


    public String getDownloadAllButtonText() {
        return translate("GetDownloadAllButtonText");
    }

    public String getNoInternetError() {
        return translate("GetErrorNoInternet");
    }

    /**
     * The pattern gets current and then total. If the key is missing, translate returns null and
     * String.format throws NullPointerException.
     */
    public String getDownloadingPhotoStatus(int current, int total) {
        return String.format(translate("GetDownloadingPhotoStatus"), current, total);
    }

    public String getDownloadingBatchTitle() {
        return translate("ELEM_TextDownloadingBatchTitle");
    }

    /**
     * Reads the same key as getNoInternetError, so both return the same text.
     */
    public String getNoInternetErrorMessage() {
        return translate("GetErrorNoInternet");
    }

    public String getOpeningAlbumPhotoError() {
        return translate("GetErrorOpeningSelectedAlbumPhoto");
    }

    /**
     * Width and height fill the pattern in that order.
     */
    public String getAlbumPhotoSmallError(int width, int height) {
        return String.format(translate("ErrorAlbumPhotoSmall"), width, height);
    }

    /**
     * Appends the status code after a space instead of formatting it in, so the translated text
     * needs no placeholder. A missing key gives the text null followed by the code.
     */
    public String getGenericErrorPhrase(int statusCode) {
        return translate("GenericErrorPhrase") + " " + statusCode;
    }

    public String getLoadingMatchSubtitle() {
        return translate("ScreenLoadingMatchSubtitle");
    }


    public String getMatchEndFinishButton() {
        return translate("ELEM_TextMatchEndFinishButton");
    }

    public String getMatchEndShareWithFriends() {
        return translate("ELEM_TextMatchEndShareWithFriends");
    }

    public String getMatchEndCongratsTitle() {
        return translate("ELEM_TextMatchEndCongratsTitle");
    }

    public String getCustomPhotoCreatedToast() {
        return translate("GetToastCustomPhotoCreated");
    }

    public String getMatchPausedExitMatch() {
        return translate("ELEM_TextMatchPausedExitMatch");
    }

    public String getMatchPausedBackgroundColor() {
        return translate("ELEM_TextMatchPausedBackgroundColor");
    }

    public String getMatchPausedSoundEffects() {
        return translate("ELEM_TextMatchPausedSoundEffects");
    }

    public String getMatchPausedClock() {
        return translate("ELEM_TextMatchPausedClock");
    }

    /**
     * Reads the same key as getMatchPausedZoomAndDrag.
     */
    public String getMatchPausedZoomAndDragLabel() {
        return translate("ELEM_TextMatchPausedZoomAndDrag");
    }

    public String getPausePanelTitle() {
        return translate("ELEM_TextPausePanelTitle");
    }

    public String getPercentSolvedText(int percent) {
        return String.format(translate("GetPercentSolvedText"), percent);
    }

    public String getPhotoAuthorWithBy(String author) {
        return String.format(translate("GetPhotoAuthorWithBy"), author);
    }

    /**
     * First translates the album name through the THEME_ key built from its prefix, then inserts
     * it into the success pattern, so both keys must exist.
     */
    public String getAllPhotosDownloadedSuccess(PhotoCategory album) {
        String albumNameTranslation = getThemeName(album.getPrefix());
        return String.format(translate("GetAllPhotosDownloadedSuccess"), albumNameTranslation);
    }

    public String getPhotoByYou() {
        return translate("ELEM_TextPhotoByYou");
    }

    /**
     * Builds the key by prefixing THEME_, so a prefix X reads THEME_X from the file.
     */
    public String getThemeName(String themeName) {
        return translate(String.format("THEME_%s", themeName));
    }

    /**
     * Chooses between two keys ending in _ON and _OFF instead of formatting one pattern.
     */
    public String getRotationOnOff(boolean on) {
        if (on)
            return translate("GetRotationOnOff_ON");
        else
            return translate("GetRotationOnOff_OFF");
    }

    public String getUnfinishedPuzzles() {
        return translate("ELEM_TextUnfinishedPuzzles");
    }

    public String getBestTimeText(String bestTimeString) {
        return String.format(translate("GetBestTimeText"), bestTimeString);
    }

    public String getSharePuzzleMessageBody() {
        return translate("GetSharePuzzleMessageBody");
    }

    public String getHelpRotationBody() {
        return translate("ELEM_TextHelpRotationBody");
    }

    public String getSharePuzzleMessageTitle() {
        return translate("GetSharePuzzleMessageTitle");
    }

    public String getHelpRotationTitle() {
        return translate("ELEM_TextHelpRotationTitle");
    }

    /**
     * Solved and total fill the pattern in that order.
     */
    public String getThemeSolvedPuzzles(int solved, int total) {
        return String.format(translate("GetThemeSolvedPuzzles"), solved, total);
    }

    /**
     * Plain getters such as this one return null when the key is absent from the loaded file.
     */
    public String getAgreeButton() {
        return translate("ButtonAgree");
    }

    public String getLoadingMatchTitle() {
        return translate("ELEM_TextLoadingMatchTitle");
    }

    public String getCancelLoadMatch() {
        return translate("ELEM_TextCancelLoadMatch");
    }

    public String getHighQualityPiecesConfig() {
        return translate("ConfigHighQualityPieces");
    }

    /**
     * Its key carries the Dialog prefix, unlike ButtonNo used by getNoButton, so both key names
     * must stay in the language file.
     */
    public String getYesButton() {
        return translate("DialogYesButton");
    }

    public String getNoButton() {
        return translate("ButtonNo");
    }

    public String getStartPuzzleRotationTitle() {
        return translate("ELEM_TextStartPuzzleRotationTitle");
    }

    public String getMorePiecesSuggestOk() {
        return translate("ELEM_TextButtonMorePiecesSuggestOk");
    }

    public String getStartPuzzlePiecesTitle() {
        return translate("ELEM_TextStartPuzzleNumberOfPiecesTitle");
    }

    public String getPrivacyOptionButton() {
        return translate("ButtonPrivacyOption");
    }

    public String getStartPuzzleTitle() {
        return translate("ELEM_TextTitleStartPuzzle");
    }

    public String getPrivacyPolicyButton() {
        return translate("ButtonPrivacyPolicy");
    }


    public String getLowDiskSpaceToast() {
        return translate("GetToastLowDiskSpace");
    }

    public String getMatchPausedResumeMatch() {
        return translate("ELEM_TextMatchPausedResumeMatch");
    }

    public String getPhotoBrokenToast() {
        return translate("ToastPhotoBroken");
    }

    public String getStartMatchButton() {
        return translate("GetStartMatchScreenButtonStartMatch");
    }

    public String getTermsOfServiceButton() {
        return translate("ButtonTermsOfService");
    }

    public String getRateGameYes() {
        return translate("ELEM_TextRateGameYes");
    }

    public String getConsentDialogBody() {
        return translate("ConsentDialogBody");
    }

    public String getCustomPhotoScreenTitle() {
        return translate("ELEM_TextCustomPhotoScreenTitle");
    }

    public String getSuggestMorePiecesBody() {
        return translate("ELEM_TextSuggestMorePiecesPanelBody");
    }

    public String getSuggestMorePiecesTitle() {
        return translate("ELEM_TextSuggestMorePiecesPanelTitle");
    }

    /**
     * The rate dialog takes its title, body and yes label from three separate keys, so a missing
     * key leaves null for that part only.
     */
    public String getRateGameBody() {
        return translate("ELEM_TextRateGameBody");
    }

    public String getRateGameTitle() {
        return translate("ELEM_TextRateGameTitle");
    }

    public String getConfirmDeletePuzzleBody() {
        return translate("ELEM_TextConfirmDeletePuzzleBody");
    }

    public String getConfirmDeletePuzzleTitle() {
        return translate("ELEM_TextConfirmDeletePuzzleTitle");
    }
}
