/*
 * Holds one puzzle source's settings: the names of the parser, locator and authenticator to use,
 * each with its argument map. Identity rests on id alone, so equals and hashCode ignore every
 * other field, and toString shows only the name.
 */
package org.gallalia.crosswords.objects

class Provider(
  val id: Int = 0,
  val name: String = "",
  val description: String? = null,
  val frequency: String? = null,
  val parser: String? = null,
  val parserArgs: Map<String, String> = emptyMap(),
  val locator: String? = null,
  val locatorArgs: Map<String, String> = emptyMap(),
  val authenticator: String? = null,
  val authenticatorArgs: Map<String, String>? = null,
  val certPath: String? = null,
  val isEnabled: Boolean = true
) {

  override fun equals(other: Any?) =
      when (other) {
        is Provider -> other.id == id
        else -> false
      }

  override fun hashCode() = id

  override fun toString() = name

  companion object {
    const val FREQUENCY_DAILY = "daily"
    const val FREQUENCY_WEEKLY = "weekly"
    const val FREQUENCY_BIWEEKLY = "biweekly"
    const val FREQUENCY_RANDOM = "random"
  }
}
