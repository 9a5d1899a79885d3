package app.jigsaw.screen;

import com.badlogic.gdx.scenes.scene2d.Group;

/**
 * A group of actors laid out together as one panel of a screen.
 */
public class PanelGroup extends Group {
}
