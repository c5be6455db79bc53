package app.storage

/** Rules on scanned member numbers. */
object BarcodeValidator {
    /** Whether the character is a CODABAR start or stop character (A to D), which is not part of the number. */
    fun isTrimTarget(character: String): Boolean = character.length == 1 && character.uppercase() in "ABCD"
}
