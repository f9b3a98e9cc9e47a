package sdk.main.core;

import java.util.UUID;

/**
 * The id of this installation: made once, stored under PREFERENCE_KEY and read back on every
 * later start.
 */
public class DeviceId {
    static final String PREFERENCE_KEY = "ir.[Intrack].android.api.DeviceId.id";

    private final String id;

    DeviceId(SharedPref sharedPref) {
        String stored = sharedPref.getPreference(PREFERENCE_KEY);
        if (stored == null || stored.isEmpty()) {
            stored = UUID.randomUUID().toString();
            sharedPref.setPreference(PREFERENCE_KEY, stored);
        }
        id = stored;
    }

    public String getId() {
        return id;
    }

    /**
     * True while no lasting id exists; the id above is stored as soon as it is made, so this is
     * only the case if none could be made.
     */
    public boolean temporaryIdModeEnabled() {
        return id == null || id.isEmpty();
    }
}
