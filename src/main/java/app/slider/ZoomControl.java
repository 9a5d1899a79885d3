package app.slider;

/**
 * Owner of an OptionSlider row: where its track lies, and what to do when its value changes.
 */
public interface ZoomControl {
    /** @return Left edge of the slider track */
    float getSliderX();
    
    /** @return Width of the slider track */
    float getSliderWidth();
    
    /** @return Height of a row */
    float getSliderHeight();
    
    /**
     * The piece count under the knob while it is dragged.
     * @param pieceCount the piece count
     */
    void setIndex(int pieceCount);
    
    /** The chosen value changed */
    void onChanged();
}
