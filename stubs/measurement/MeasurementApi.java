// Stand-in for the measurement SDK's API (play-services-measurement-api), not served here and not
// rebuilt: it keeps the events it is given while data collection is on, and sends none.
package measurement;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MeasurementApi {
    public final List<String> events = new ArrayList<>();
    private boolean dataCollectionEnabled;

    public MeasurementApi(boolean dataCollectionEnabled) {
        this.dataCollectionEnabled = dataCollectionEnabled;
    }

    public void setDataCollectionEnabled(boolean enabled) {
        dataCollectionEnabled = enabled;
    }

    public void logEvent(String origin, String name, Bundle params) {
        if (dataCollectionEnabled) events.add(origin + ":" + name);
    }
}
