/*
 * Carries an event key, its segmentation map and optional user details.
 */
package sdk.main.core.inappmessaging.model.message

import sdk.main.core.UserDetails

internal data class EventModel(
    val key : String,
    val segmentation : Map<String,Any>,
    val userDetails: UserDetails<*>?
)
