package sdk.main.core.inappmessaging.model

/** The layout of an in-app message. HTML is shown; UNSUPPORTED only reaches the listener. */
enum class MessageType {
    HTML,
    UNSUPPORTED
}
