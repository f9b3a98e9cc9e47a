package sdk.main.core

/** What a tracked screen is: an activity, a fragment or a screen named by the app. */
enum class TrackingScreenType {
    Activity,
    Fragment,
    NamedScreen
}
