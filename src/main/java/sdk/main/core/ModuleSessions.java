package sdk.main.core;

import org.json.JSONObject;

/**
 * The signed-in user: login and logout change the user id the SDK reports (kept under
 * USER_ID_PREFERENCE so it outlives the process), and each change is sent to the backend.
 */
public class ModuleSessions extends ModuleBase {
    static final String USER_ID_PREFERENCE = "intrack.user_id";

    ModuleSessions(CoreInternal coreInternal) {
        super(coreInternal);
    }

    public void recordLogin(UserDetails user) {
        if (!checkReady("recordLogin")) {
            return;
        }
        if (user == null || user.userId == null || user.userId.isEmpty()) {
            _int.L.e("[ModuleSessions] recordLogin needs user details with a user id");
            return;
        }
        setUserId(user.userId);
        _int.connectionQueue_.sendUser(ConnectionQueue.PATH_LOGIN, userJson(user));
        _int.moduleIAM.updateUserId(user.userId);
    }

    public void recordLogout() {
        if (!checkReady("recordLogout")) {
            return;
        }
        String userId = _int.getUserId();
        if (userId == null) {
            _int.L.w("[ModuleSessions] recordLogout while no user is logged in, ignoring it");
            return;
        }
        UserDetails user = new UserDetails();
        user.userId = userId;
        // sent while the request still names the user who leaves
        _int.connectionQueue_.sendUser(ConnectionQueue.PATH_LOGOUT, userJson(user));
        setUserId(null);
        _int.moduleIAM.updateUserId(null);
    }

    /**
     * Sends the given details for the current user; a missing user id is taken from the login.
     */
    public void updateProfile(UserDetails user) {
        if (!checkReady("updateProfile") || user == null) {
            return;
        }
        if (user.userId == null) {
            user.userId = _int.getUserId();
        }
        _int.connectionQueue_.sendUser(ConnectionQueue.PATH_PROFILE, userJson(user));
    }

    private void setUserId(String userId) {
        _int.userId = userId;
        _int.config_.sharedPref.setPreference(USER_ID_PREFERENCE, userId);
    }

    /**
     * The user fields in the same form events carry them.
     */
    private static JSONObject userJson(UserDetails user) {
        Event holder = new Event(null);
        holder.userDetails = user;
        JSONObject json = holder.toJSON();
        json.remove("eventName");
        json.remove("eventTime");
        return json;
    }

    private boolean checkReady(String call) {
        if (!_int.isInitialized()) {
            _int.L.e("[ModuleSessions] init must be called before " + call);
            return false;
        }
        return true;
    }
}
