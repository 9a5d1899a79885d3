package app.dialog;

import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import app.core.JigsawGame;

/**
 * The prompt that asks the player to rate the game: rate now, or remind later.
 */
public class ConfirmDialog extends HelpDialog {

    /**
     * Private: the buttons are only added by create().
     */
    private ConfirmDialog(JigsawGame game) {
        super(game, game.strings.getRateGameTitle(), game.strings.getRateGameBody());
    }

    public static ConfirmDialog create(JigsawGame game, ClickListener accept, ClickListener reject) {
        ConfirmDialog dialog = new ConfirmDialog(game);
        // Buttons are laid out left to right in the order added, so accept is on the left and
        // reject on the right.
        dialog.addButton(game.strings.getRateGameYes(), accept).addButton(game.strings.getNoButton(), reject);
        return dialog;
    }
}
