/*
 * On/off state that a slider control reads and writes.
 */
package app.ui;

public interface ToggleAction {
    boolean isActive();
    void setActive(boolean active);
}
