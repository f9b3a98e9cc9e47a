package sdk.main.core;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A user's profile as sent with login, profile updates and events. Unset fields stay null and are
 * left out of what is sent. The type parameter lets a subclass name itself.
 */
public class UserDetails<T> {
    public String userId;
    public String firstName;
    public String lastName;
    public String email;
    public String phone;
    public String hashedPhone;
    public String hashedEmail;
    public String country;
    public String state;
    public String city;
    public String company;
    public ApiUserGender gender;
    public Date birthday;
    public Boolean smsOptIn;
    public Boolean emailOptIn;
    public Boolean pushOptIn;
    public Boolean webPushOptIn;
    /**
     * Custom attributes; never null, so entries can be put right away.
     */
    public Map<String, Object> userAttributes = new HashMap<>();

    public UserDetails() {
    }
}
