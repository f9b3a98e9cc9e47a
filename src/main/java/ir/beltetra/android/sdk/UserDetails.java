package ir.beltetra.android.sdk;

/**
 * User details for apps: a non-generic form of the SDK's UserDetails, accepted by
 * InTrack.recordLogin and InTrack.updateProfile.
 */
public class UserDetails extends sdk.main.core.UserDetails<UserDetails> {
}
