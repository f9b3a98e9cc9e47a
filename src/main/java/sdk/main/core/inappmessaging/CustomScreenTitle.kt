package sdk.main.core.inappmessaging

/**
 * An activity or fragment implementing this is tracked under [customScreenTitle] instead of its
 * class name (when the title is not null).
 */
interface CustomScreenTitle {
    val customScreenTitle: String?
}
