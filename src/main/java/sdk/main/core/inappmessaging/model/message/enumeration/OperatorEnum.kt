package sdk.main.core.inappmessaging.model.message.enumeration

/** The comparison of a condition term; see Operator.kt for how each one matches. */
enum class Operator {
    EQUAL_TO,
    NOT_EQUAL_TO,
    ONE_OF,
    NONE_OF,
    CONTAINS,
    LESS_THAN,
    LESS_THAN_OR_EQUAL_TO,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL_TO,
    BETWEEN,
    NOT_BETWEEN,
    STARTS_WITH,
    ENDS_WITH,
    MATCHES_REGEX,
    IS_NOT_EMPTY
}
