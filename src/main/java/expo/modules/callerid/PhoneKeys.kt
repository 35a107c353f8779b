package expo.modules.callerid

/** The keys a phone number is cached and looked up under. */
object PhoneKeys {
  /** The last ten digits: the national number, whatever prefix a number was dialled with. */
  private const val NATIONAL_DIGITS = 10

  fun digitsOnly(number: String): String = number.filter { it in '0'..'9' }

  /** Most specific first: all the digits, then the last ten when there are more; none without digits. */
  fun lookupCandidates(number: String): List<String> {
    val digits = digitsOnly(number)
    if (digits.isEmpty()) return emptyList()
    return if (digits.length > NATIONAL_DIGITS) listOf(digits, digits.takeLast(NATIONAL_DIGITS)) else listOf(digits)
  }
}
