package text.kana;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KanaConverterTest {

    @Test
    public void convertsAsciiDigitsSpacesAndKanaAsTheFlagsSay() {
        // Upper-case flag letters convert to full-width and lower-case ones back: A converts
        // letters, digits and space, R letters only, N digits only, S the space only.
        assertEquals("\uFF21\uFF42\uFF11\u3000", KanaConverter.convert("Ab1 ", flag('A')));
        assertEquals("Ab1 ", KanaConverter.convert("\uFF21\uFF42\uFF11\u3000", flag('a')));
        assertEquals("\uFF21\uFF42" + "1 ", KanaConverter.convert("Ab1 ", flag('R')));
        assertEquals("Ab\uFF11 ", KanaConverter.convert("Ab1 ", flag('N')));
        assertEquals("A\u3000", KanaConverter.convert("A ", flag('S')));
        // Half-width ｶﾞｷ to full-width katakana ガキ, or to hiragana がき
        assertEquals("\u30AC\u30AD", KanaConverter.convert("\uFF76\uFF9E\uFF77", flag('K')));
        assertEquals("\u304C\u304D", KanaConverter.convert("\uFF76\uFF9E\uFF77", flag('H')));
        // Half-width ｳﾞ to full-width ヴ
        assertEquals("\u30F4", KanaConverter.convert("\uFF73\uFF9E", flag('K')));
        // ガキ to half-width, and hiragana が to half-width katakana
        assertEquals("\uFF76\uFF9E\uFF77", KanaConverter.convert("\u30AC\u30AD", flag('k')));
        assertEquals("\uFF76\uFF9E", KanaConverter.convert("\u304C", flag('h')));
        // あ and ア into each other
        assertEquals("\u30A2", KanaConverter.convert("\u3042", flag('C')));
        assertEquals("\u3042", KanaConverter.convert("\u30A2", flag('c')));
        // With no flag bits set, the text comes back unchanged.
        assertEquals("Ab1", KanaConverter.convert("Ab1", 0));
    }

    @Test
    public void convertExceptLeavesTheGivenCharacters() {
        // Characters in the except string, here the b, stay as they are.
        assertEquals("\uFF21b\uFF11", KanaConverter.convertExcept("Ab1", flag('A'), "b"));
        // Bit 0x100000 keeps the voicing mark apart: ｶﾞ becomes カ゛
        assertEquals("\u30AB\u309B", KanaConverter.convertExcept("\uFF76\uFF9E", flag('K') | 0x100000, ""));
    }

    private static int flag(char letter) {
        // A letter with no flag gives null here, and unboxing it throws a NullPointerException.
        return (Integer) KanaConverter.flagsByLetter.get(letter);
    }
}
