package app.slider;

/**
 * Interface for controlling zoom level.
 */
public interface ZoomControl {
    /** @return Current zoom level */
    float getZoom();
    
    /** @return Minimum allowed zoom */
    float getMinZoom();
    
    /** @return Maximum allowed zoom */
    float getMaxZoom();
    
    /**
     * Set zoom step.
     * @param direction step direction
     */
    void setStep(int direction);
    
    /** Reset the zoom level */
    void reset();
}
