/*
 * Produces short printable diagnostic text. sdk masks URLs, IPv4 addresses and token runs of 24 or
 * more characters, then keeps at most 120 printable ASCII characters. stage keeps up to 40
 * letters, digits or underscores.
 */
package xyz.daldatro.companion

object NativeCastDiagnostic {
  private val url = Regex("(?i)https?://\\S+")
  private val ipv4 = Regex("(?<![0-9])(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(?![0-9])")
  private val longValue = Regex("[A-Za-z0-9_+/=-]{24,}")
  private val whitespace = Regex("\\s+")
  fun sdk(code: String, raw: String?): String {
    var message = url.replace(raw.orEmpty(), "[url]")
    message = ipv4.replace(message, "[address]")
    message = longValue.replace(message, "[value]")
    message = whitespace.replace(message, " ")
      .filter { it.code in 32..126 }
      .trim()
      .take(120)
    // An empty cleaned message, for example from null input, yields only the code.
    return if (message.isEmpty()) "Diagnostic $code." else "Diagnostic $code: $message"
  }
  fun stage(code: String, stage: String) =
    "Diagnostic $code at ${stage.filter { it.isLetterOrDigit() || it == '_' }.take(40)}."
}
