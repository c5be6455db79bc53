/*
 * Inclusive code-unit range tests that KanaConverter uses to decide which conversion applies to a
 * char. Printable ASCII here starts at 0x21, so space is excluded, and the fullwidth ASCII range
 * U+FF01..U+FF5E lies exactly 65248 (0xFEE0) above it.
 */
package text.kana;

public abstract class CharClassifier {

    public static boolean isAsciiPrintable(char c) {
        return 0x21 <= c && c <= 0x7e;
    }

    public static boolean isAsciiLetter(char c) {
        return 0x41 <= c && c <= 0x5a || 0x61 <= c && c <= 0x7a;
    }

    public static boolean isAsciiDigit(char c) {
        return 0x30 <= c && c <= 0x39;
    }

    public static boolean isFullwidthAscii(char c) {
        return 0xFF01 <= c && c <= 0xFF5e;
    }

    public static boolean isHiragana(char c) {
        return 0x3041 <= c && c <= 0x3093;
    }

    public static boolean isKatakana(char c) {
        return 0x30a1 <= c && c <= 0x30f3;
    }

    public static boolean isFullwidthLetter(char c) {
        return 0xff21 <= c && c <= 0xff3a || 0xFF41 <= c && c <= 0xff5a;
    }

    public static boolean isFullwidthDigit(char c) {
        return 0xFF10 <= c && c <= 0xFF19;
    }

}
