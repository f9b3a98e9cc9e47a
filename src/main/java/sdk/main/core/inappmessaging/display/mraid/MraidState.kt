/*
 * Lists the MRAID view states, whose labels are sent in stateChangeEvent.
 */
package sdk.main.core.inappmessaging.display.mraid

enum class MraidState(val label: String) {
  Loading("loading"),
  Default("default"),
  Resized("resized"),
  @Suppress("unused")
  Expanded("expanded"),
  Hidden("hidden");

  companion object {
    fun fromString(value: String?): MraidState? {
      // A null, empty or unmatched value gives null, and matching ignores case.
      if (value.isNullOrEmpty()) return null
      return entries.firstOrNull { it.label.equals(value, ignoreCase = true) }
    }
  }
}
