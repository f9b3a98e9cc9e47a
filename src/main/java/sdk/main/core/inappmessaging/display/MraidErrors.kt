package sdk.main.core.inappmessaging.display

/** Why an HTML message could not be shown. */
enum class MraidErrors {
    /** The page failed to load. */
    HtmlNotLoaded,

    /** The page does not include mraid.min.js. */
    MraidJSNotFoundInHtml,

    /** No HTML, or no positive width and height. */
    InvalidData
}
