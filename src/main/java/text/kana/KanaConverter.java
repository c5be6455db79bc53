/*
 * Converts a string one char at a time between halfwidth and fullwidth ASCII, between halfwidth
 * and fullwidth katakana, and between hiragana and katakana, as chosen by bits in an int flag. The
 * static tables give the kana mappings in both directions, plus the voiced forms used when a
 * halfwidth kana is joined with a following voicing mark or split into a base and a mark.
 * convertExcept drives everything: for each char it tries the enabled steps in a fixed order, and
 * most steps run only while the char is still unchanged, so the first step that alters it wins.
 * The tables are filled by static initializers and the methods here only read them.
 */
package text.kana;

import java.util.HashMap;
import java.util.Map;

public abstract class KanaConverter {

    // Option letters mapped to the conversion flag bits used by convert()
    public static final Map flagsByLetter = new HashMap();
    static {
        // Each uppercase/lowercase pair names the two directions of one conversion: A, R, N and S
        // widen ASCII, letters, digits and space, and a, r, n and s narrow them. K widens
        // halfwidth kana to katakana and H to hiragana. k narrows fullwidth katakana and h narrows
        // hiragana to halfwidth katakana. C turns hiragana into katakana and c does the reverse.
        flagsByLetter.put(Character.valueOf('A'), Integer.valueOf(0x01));
        flagsByLetter.put(Character.valueOf('a'), Integer.valueOf(0x10));
        flagsByLetter.put(Character.valueOf('C'), Integer.valueOf(0x10000));
        flagsByLetter.put(Character.valueOf('c'), Integer.valueOf(0x20000));
        flagsByLetter.put(Character.valueOf('H'), Integer.valueOf(0x200));
        flagsByLetter.put(Character.valueOf('h'), Integer.valueOf(0x2000));
        flagsByLetter.put(Character.valueOf('K'), Integer.valueOf(0x100));
        flagsByLetter.put(Character.valueOf('k'), Integer.valueOf(0x1000));
        flagsByLetter.put(Character.valueOf('N'), Integer.valueOf(0x04));
        flagsByLetter.put(Character.valueOf('n'), Integer.valueOf(0x40));
        flagsByLetter.put(Character.valueOf('R'), Integer.valueOf(0x02));
        flagsByLetter.put(Character.valueOf('r'), Integer.valueOf(0x20));
        flagsByLetter.put(Character.valueOf('S'), Integer.valueOf(0x08));
        flagsByLetter.put(Character.valueOf('s'), Integer.valueOf(0x80));
    }

    /**
     * Maps every halfwidth char from U+FF61 to U+FF9F to its fullwidth counterpart, one entry
     * each, and is used by toFullwidthKana when no voicing mark is joined. The last two values,
     * U+309B and U+309C, lie outside isKatakana's range, so the H-only path that turns results
     * into hiragana leaves them untouched.
     */
    protected static final Map halfwidthToKana = new HashMap();
    static {
        halfwidthToKana.put(Character.valueOf('\uFF61'), Character.valueOf('\u3002'));
        halfwidthToKana.put(Character.valueOf('\uFF62'), Character.valueOf('\u300c'));
        halfwidthToKana.put(Character.valueOf('\uFF63'), Character.valueOf('\u300d'));
        halfwidthToKana.put(Character.valueOf('\uFF64'), Character.valueOf('\u3001'));
        halfwidthToKana.put(Character.valueOf('\uFF65'), Character.valueOf('\u30fb'));
        halfwidthToKana.put(Character.valueOf('\uFF66'), Character.valueOf('\u30f2'));
        halfwidthToKana.put(Character.valueOf('\uFF67'), Character.valueOf('\u30a1'));
        halfwidthToKana.put(Character.valueOf('\uFF68'), Character.valueOf('\u30a3'));
        halfwidthToKana.put(Character.valueOf('\uFF69'), Character.valueOf('\u30a5'));
        halfwidthToKana.put(Character.valueOf('\uFF6A'), Character.valueOf('\u30a7'));
        halfwidthToKana.put(Character.valueOf('\uFF6B'), Character.valueOf('\u30a9'));
        halfwidthToKana.put(Character.valueOf('\uFF6C'), Character.valueOf('\u30e3'));
        halfwidthToKana.put(Character.valueOf('\uFF6D'), Character.valueOf('\u30e5'));
        halfwidthToKana.put(Character.valueOf('\uFF6E'), Character.valueOf('\u30e7'));
        halfwidthToKana.put(Character.valueOf('\uFF6F'), Character.valueOf('\u30c3'));
        halfwidthToKana.put(Character.valueOf('\uFF70'), Character.valueOf('\u30fc'));
        halfwidthToKana.put(Character.valueOf('\uFF71'), Character.valueOf('\u30a2'));
        halfwidthToKana.put(Character.valueOf('\uFF72'), Character.valueOf('\u30a4'));
        halfwidthToKana.put(Character.valueOf('\uFF73'), Character.valueOf('\u30a6'));
        halfwidthToKana.put(Character.valueOf('\uFF74'), Character.valueOf('\u30a8'));
        halfwidthToKana.put(Character.valueOf('\uFF75'), Character.valueOf('\u30aa'));
        halfwidthToKana.put(Character.valueOf('\uFF76'), Character.valueOf('\u30ab'));
        halfwidthToKana.put(Character.valueOf('\uFF77'), Character.valueOf('\u30ad'));
        halfwidthToKana.put(Character.valueOf('\uFF78'), Character.valueOf('\u30af'));
        halfwidthToKana.put(Character.valueOf('\uFF79'), Character.valueOf('\u30b1'));
        halfwidthToKana.put(Character.valueOf('\uFF7A'), Character.valueOf('\u30b3'));
        halfwidthToKana.put(Character.valueOf('\uFF7B'), Character.valueOf('\u30b5'));
        halfwidthToKana.put(Character.valueOf('\uFF7C'), Character.valueOf('\u30b7'));
        halfwidthToKana.put(Character.valueOf('\uFF7D'), Character.valueOf('\u30b9'));
        halfwidthToKana.put(Character.valueOf('\uFF7E'), Character.valueOf('\u30bb'));
        halfwidthToKana.put(Character.valueOf('\uFF7F'), Character.valueOf('\u30bd'));
        halfwidthToKana.put(Character.valueOf('\uFF80'), Character.valueOf('\u30bf'));
        halfwidthToKana.put(Character.valueOf('\uFF81'), Character.valueOf('\u30c1'));
        halfwidthToKana.put(Character.valueOf('\uFF82'), Character.valueOf('\u30c4'));
        halfwidthToKana.put(Character.valueOf('\uFF83'), Character.valueOf('\u30c6'));
        halfwidthToKana.put(Character.valueOf('\uFF84'), Character.valueOf('\u30c8'));
        halfwidthToKana.put(Character.valueOf('\uFF85'), Character.valueOf('\u30ca'));
        halfwidthToKana.put(Character.valueOf('\uFF86'), Character.valueOf('\u30cb'));
        halfwidthToKana.put(Character.valueOf('\uFF87'), Character.valueOf('\u30cc'));
        halfwidthToKana.put(Character.valueOf('\uFF88'), Character.valueOf('\u30cd'));
        halfwidthToKana.put(Character.valueOf('\uFF89'), Character.valueOf('\u30ce'));
        halfwidthToKana.put(Character.valueOf('\uFF8A'), Character.valueOf('\u30cf'));
        halfwidthToKana.put(Character.valueOf('\uFF8B'), Character.valueOf('\u30d2'));
        halfwidthToKana.put(Character.valueOf('\uFF8C'), Character.valueOf('\u30d5'));
        halfwidthToKana.put(Character.valueOf('\uFF8D'), Character.valueOf('\u30d8'));
        halfwidthToKana.put(Character.valueOf('\uFF8E'), Character.valueOf('\u30db'));
        halfwidthToKana.put(Character.valueOf('\uFF8F'), Character.valueOf('\u30de'));
        halfwidthToKana.put(Character.valueOf('\uFF90'), Character.valueOf('\u30df'));
        halfwidthToKana.put(Character.valueOf('\uFF91'), Character.valueOf('\u30e0'));
        halfwidthToKana.put(Character.valueOf('\uFF92'), Character.valueOf('\u30e1'));
        halfwidthToKana.put(Character.valueOf('\uFF93'), Character.valueOf('\u30e2'));
        halfwidthToKana.put(Character.valueOf('\uFF94'), Character.valueOf('\u30e4'));
        halfwidthToKana.put(Character.valueOf('\uFF95'), Character.valueOf('\u30e6'));
        halfwidthToKana.put(Character.valueOf('\uFF96'), Character.valueOf('\u30e8'));
        halfwidthToKana.put(Character.valueOf('\uFF97'), Character.valueOf('\u30e9'));
        halfwidthToKana.put(Character.valueOf('\uFF98'), Character.valueOf('\u30ea'));
        halfwidthToKana.put(Character.valueOf('\uFF99'), Character.valueOf('\u30eb'));
        halfwidthToKana.put(Character.valueOf('\uFF9A'), Character.valueOf('\u30ec'));
        halfwidthToKana.put(Character.valueOf('\uFF9B'), Character.valueOf('\u30ed'));
        halfwidthToKana.put(Character.valueOf('\uFF9C'), Character.valueOf('\u30ef'));
        halfwidthToKana.put(Character.valueOf('\uFF9D'), Character.valueOf('\u30f3'));
        halfwidthToKana.put(Character.valueOf('\uFF9E'), Character.valueOf('\u309b'));
        halfwidthToKana.put(Character.valueOf('\uFF9F'), Character.valueOf('\u309c'));
    }

    /**
     * Halfwidth base kana that take the mark U+FF9E, each mapped to the single fullwidth voiced
     * katakana. applyVoicingMark consults this table only when the next char is U+FF9E; for
     * example, U+FF76 followed by U+FF9E becomes U+30AC.
     */
    protected static final Map dakutenMarks = new HashMap();
    static {
        dakutenMarks.put(Character.valueOf('\uFF73'), Character.valueOf('\u30f4'));
        dakutenMarks.put(Character.valueOf('\uFF76'), Character.valueOf('\u30ac'));
        dakutenMarks.put(Character.valueOf('\uFF77'), Character.valueOf('\u30ae'));
        dakutenMarks.put(Character.valueOf('\uFF78'), Character.valueOf('\u30b0'));
        dakutenMarks.put(Character.valueOf('\uFF79'), Character.valueOf('\u30b2'));
        dakutenMarks.put(Character.valueOf('\uFF7A'), Character.valueOf('\u30b4'));
        dakutenMarks.put(Character.valueOf('\uFF7B'), Character.valueOf('\u30b6'));
        dakutenMarks.put(Character.valueOf('\uFF7C'), Character.valueOf('\u30b8'));
        dakutenMarks.put(Character.valueOf('\uFF7D'), Character.valueOf('\u30ba'));
        dakutenMarks.put(Character.valueOf('\uFF7E'), Character.valueOf('\u30bc'));
        dakutenMarks.put(Character.valueOf('\uFF7F'), Character.valueOf('\u30be'));
        dakutenMarks.put(Character.valueOf('\uFF80'), Character.valueOf('\u30c0'));
        dakutenMarks.put(Character.valueOf('\uFF81'), Character.valueOf('\u30c2'));
        dakutenMarks.put(Character.valueOf('\uFF82'), Character.valueOf('\u30c5'));
        dakutenMarks.put(Character.valueOf('\uFF83'), Character.valueOf('\u30c7'));
        dakutenMarks.put(Character.valueOf('\uFF84'), Character.valueOf('\u30c9'));
        dakutenMarks.put(Character.valueOf('\uFF8A'), Character.valueOf('\u30d0'));
        dakutenMarks.put(Character.valueOf('\uFF8B'), Character.valueOf('\u30d3'));
        dakutenMarks.put(Character.valueOf('\uFF8C'), Character.valueOf('\u30d6'));
        dakutenMarks.put(Character.valueOf('\uFF8D'), Character.valueOf('\u30d9'));
        dakutenMarks.put(Character.valueOf('\uFF8E'), Character.valueOf('\u30dc'));
    }

    /**
     * Works the same way for the mark U+FF9F, which only the five bases U+FF8A..U+FF8E accept; for
     * example, U+FF8A followed by U+FF9F becomes U+30D1.
     */
    protected static final Map handakutenMarks = new HashMap();
    static {
        handakutenMarks.put(Character.valueOf('\uFF8A'), Character.valueOf('\u30d1'));
        handakutenMarks.put(Character.valueOf('\uFF8B'), Character.valueOf('\u30d4'));
        handakutenMarks.put(Character.valueOf('\uFF8C'), Character.valueOf('\u30d7'));
        handakutenMarks.put(Character.valueOf('\uFF8D'), Character.valueOf('\u30da'));
        handakutenMarks.put(Character.valueOf('\uFF8E'), Character.valueOf('\u30dd'));
    }

    /**
     * Maps fullwidth katakana and punctuation to halfwidth. Several keys share a value: each
     * voiced katakana maps to its plain base (U+30AB and U+30AC both map to U+FF76), and
     * combiningMarks supplies the mark that must follow. This table alone therefore drops the
     * voicing, and it is not the exact inverse of halfwidthToKana.
     */
    protected static final Map kanaToHalfwidth = new HashMap();
    static {
        kanaToHalfwidth.put(Character.valueOf('\u3002'), Character.valueOf('\uFF61'));
        kanaToHalfwidth.put(Character.valueOf('\u300c'), Character.valueOf('\uFF62'));
        kanaToHalfwidth.put(Character.valueOf('\u300d'), Character.valueOf('\uFF63'));
        kanaToHalfwidth.put(Character.valueOf('\u3001'), Character.valueOf('\uFF64'));
        kanaToHalfwidth.put(Character.valueOf('\u30fb'), Character.valueOf('\uFF65'));
        kanaToHalfwidth.put(Character.valueOf('\u30a1'), Character.valueOf('\uFF67'));
        kanaToHalfwidth.put(Character.valueOf('\u30a3'), Character.valueOf('\uFF68'));
        kanaToHalfwidth.put(Character.valueOf('\u30a5'), Character.valueOf('\uFF69'));
        kanaToHalfwidth.put(Character.valueOf('\u30a7'), Character.valueOf('\uFF6A'));
        kanaToHalfwidth.put(Character.valueOf('\u30a9'), Character.valueOf('\uFF6B'));
        kanaToHalfwidth.put(Character.valueOf('\u30e3'), Character.valueOf('\uFF6C'));
        kanaToHalfwidth.put(Character.valueOf('\u30e5'), Character.valueOf('\uFF6D'));
        kanaToHalfwidth.put(Character.valueOf('\u30e7'), Character.valueOf('\uFF6E'));
        kanaToHalfwidth.put(Character.valueOf('\u30c3'), Character.valueOf('\uFF6F'));
        kanaToHalfwidth.put(Character.valueOf('\u30fc'), Character.valueOf('\uFF70'));
        kanaToHalfwidth.put(Character.valueOf('\u30a2'), Character.valueOf('\uFF71'));
        kanaToHalfwidth.put(Character.valueOf('\u30a4'), Character.valueOf('\uFF72'));
        kanaToHalfwidth.put(Character.valueOf('\u30a6'), Character.valueOf('\uFF73'));
        kanaToHalfwidth.put(Character.valueOf('\u30f4'), Character.valueOf('\uFF73'));
        kanaToHalfwidth.put(Character.valueOf('\u30a8'), Character.valueOf('\uFF74'));
        kanaToHalfwidth.put(Character.valueOf('\u30aa'), Character.valueOf('\uFF75'));
        kanaToHalfwidth.put(Character.valueOf('\u30ab'), Character.valueOf('\uFF76'));
        kanaToHalfwidth.put(Character.valueOf('\u30ac'), Character.valueOf('\uFF76'));
        kanaToHalfwidth.put(Character.valueOf('\u30ad'), Character.valueOf('\uFF77'));
        kanaToHalfwidth.put(Character.valueOf('\u30ae'), Character.valueOf('\uFF77'));
        kanaToHalfwidth.put(Character.valueOf('\u30af'), Character.valueOf('\uFF78'));
        kanaToHalfwidth.put(Character.valueOf('\u30b0'), Character.valueOf('\uFF78'));
        kanaToHalfwidth.put(Character.valueOf('\u30b1'), Character.valueOf('\uFF79'));
        kanaToHalfwidth.put(Character.valueOf('\u30b2'), Character.valueOf('\uFF79'));
        kanaToHalfwidth.put(Character.valueOf('\u30b3'), Character.valueOf('\uFF7A'));
        kanaToHalfwidth.put(Character.valueOf('\u30b4'), Character.valueOf('\uFF7A'));
        kanaToHalfwidth.put(Character.valueOf('\u30b5'), Character.valueOf('\uFF7B'));
        kanaToHalfwidth.put(Character.valueOf('\u30b6'), Character.valueOf('\uFF7B'));
        kanaToHalfwidth.put(Character.valueOf('\u30b7'), Character.valueOf('\uFF7C'));
        kanaToHalfwidth.put(Character.valueOf('\u30b8'), Character.valueOf('\uFF7C'));
        kanaToHalfwidth.put(Character.valueOf('\u30b9'), Character.valueOf('\uFF7D'));
        kanaToHalfwidth.put(Character.valueOf('\u30ba'), Character.valueOf('\uFF7D'));
        kanaToHalfwidth.put(Character.valueOf('\u30bb'), Character.valueOf('\uFF7E'));
        kanaToHalfwidth.put(Character.valueOf('\u30bc'), Character.valueOf('\uFF7E'));
        kanaToHalfwidth.put(Character.valueOf('\u30bd'), Character.valueOf('\uFF7F'));
        kanaToHalfwidth.put(Character.valueOf('\u30be'), Character.valueOf('\uFF7F'));
        kanaToHalfwidth.put(Character.valueOf('\u30bf'), Character.valueOf('\uFF80'));
        kanaToHalfwidth.put(Character.valueOf('\u30c0'), Character.valueOf('\uFF80'));
        kanaToHalfwidth.put(Character.valueOf('\u30c1'), Character.valueOf('\uFF81'));
        kanaToHalfwidth.put(Character.valueOf('\u30c2'), Character.valueOf('\uFF81'));
        kanaToHalfwidth.put(Character.valueOf('\u30c4'), Character.valueOf('\uFF82'));
        kanaToHalfwidth.put(Character.valueOf('\u30c5'), Character.valueOf('\uFF82'));
        kanaToHalfwidth.put(Character.valueOf('\u30c6'), Character.valueOf('\uFF83'));
        kanaToHalfwidth.put(Character.valueOf('\u30c7'), Character.valueOf('\uFF83'));
        kanaToHalfwidth.put(Character.valueOf('\u30c8'), Character.valueOf('\uFF84'));
        kanaToHalfwidth.put(Character.valueOf('\u30c9'), Character.valueOf('\uFF84'));
        kanaToHalfwidth.put(Character.valueOf('\u30ca'), Character.valueOf('\uFF85'));
        kanaToHalfwidth.put(Character.valueOf('\u30cb'), Character.valueOf('\uFF86'));
        kanaToHalfwidth.put(Character.valueOf('\u30cc'), Character.valueOf('\uFF87'));
        kanaToHalfwidth.put(Character.valueOf('\u30cd'), Character.valueOf('\uFF88'));
        kanaToHalfwidth.put(Character.valueOf('\u30ce'), Character.valueOf('\uFF89'));
        kanaToHalfwidth.put(Character.valueOf('\u30cf'), Character.valueOf('\uFF8A'));
        kanaToHalfwidth.put(Character.valueOf('\u30d0'), Character.valueOf('\uFF8A'));
        kanaToHalfwidth.put(Character.valueOf('\u30d1'), Character.valueOf('\uFF8A'));
        kanaToHalfwidth.put(Character.valueOf('\u30d2'), Character.valueOf('\uFF8B'));
        kanaToHalfwidth.put(Character.valueOf('\u30d3'), Character.valueOf('\uFF8B'));
        kanaToHalfwidth.put(Character.valueOf('\u30d4'), Character.valueOf('\uFF8B'));
        kanaToHalfwidth.put(Character.valueOf('\u30d5'), Character.valueOf('\uFF8C'));
        kanaToHalfwidth.put(Character.valueOf('\u30d6'), Character.valueOf('\uFF8C'));
        kanaToHalfwidth.put(Character.valueOf('\u30d7'), Character.valueOf('\uFF8C'));
        kanaToHalfwidth.put(Character.valueOf('\u30d8'), Character.valueOf('\uFF8D'));
        kanaToHalfwidth.put(Character.valueOf('\u30d9'), Character.valueOf('\uFF8D'));
        kanaToHalfwidth.put(Character.valueOf('\u30da'), Character.valueOf('\uFF8D'));
        kanaToHalfwidth.put(Character.valueOf('\u30db'), Character.valueOf('\uFF8E'));
        kanaToHalfwidth.put(Character.valueOf('\u30dc'), Character.valueOf('\uFF8E'));
        kanaToHalfwidth.put(Character.valueOf('\u30dd'), Character.valueOf('\uFF8E'));
        kanaToHalfwidth.put(Character.valueOf('\u30de'), Character.valueOf('\uFF8F'));
        kanaToHalfwidth.put(Character.valueOf('\u30df'), Character.valueOf('\uFF90'));
        kanaToHalfwidth.put(Character.valueOf('\u30e0'), Character.valueOf('\uFF91'));
        kanaToHalfwidth.put(Character.valueOf('\u30e1'), Character.valueOf('\uFF92'));
        kanaToHalfwidth.put(Character.valueOf('\u30e2'), Character.valueOf('\uFF93'));
        kanaToHalfwidth.put(Character.valueOf('\u30e4'), Character.valueOf('\uFF94'));
        kanaToHalfwidth.put(Character.valueOf('\u30e6'), Character.valueOf('\uFF95'));
        kanaToHalfwidth.put(Character.valueOf('\u30e8'), Character.valueOf('\uFF96'));
        kanaToHalfwidth.put(Character.valueOf('\u30e9'), Character.valueOf('\uFF97'));
        kanaToHalfwidth.put(Character.valueOf('\u30ea'), Character.valueOf('\uFF98'));
        kanaToHalfwidth.put(Character.valueOf('\u30eb'), Character.valueOf('\uFF99'));
        kanaToHalfwidth.put(Character.valueOf('\u30ec'), Character.valueOf('\uFF9A'));
        kanaToHalfwidth.put(Character.valueOf('\u30ed'), Character.valueOf('\uFF9B'));
        kanaToHalfwidth.put(Character.valueOf('\u30ef'), Character.valueOf('\uFF9C'));
        kanaToHalfwidth.put(Character.valueOf('\u30ee'), Character.valueOf('\uFF9C'));
        // These two keys map to the same values as U+30A4 and U+30A8, so widening their result
        // again yields those chars rather than the originals.
        kanaToHalfwidth.put(Character.valueOf('\u30f0'), Character.valueOf('\uFF72'));
        kanaToHalfwidth.put(Character.valueOf('\u30f1'), Character.valueOf('\uFF74'));
        kanaToHalfwidth.put(Character.valueOf('\u30f2'), Character.valueOf('\uFF66'));
        kanaToHalfwidth.put(Character.valueOf('\u30f3'), Character.valueOf('\uFF9D'));
        kanaToHalfwidth.put(Character.valueOf('\u309b'), Character.valueOf('\uFF9E'));
        kanaToHalfwidth.put(Character.valueOf('\u309c'), Character.valueOf('\uFF9F'));
    }

    /**
     * Maps voiced fullwidth katakana to the halfwidth mark that must follow the base taken from
     * kanaToHalfwidth. The 21 values of dakutenMarks get U+FF9E and the 5 values of
     * handakutenMarks get U+FF9F.
     */
    protected static final Map combiningMarks = new HashMap();
    static {
        combiningMarks.put(Character.valueOf('\u30f4'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30ac'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30ae'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30b0'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30b2'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30b4'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30b6'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30b8'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30ba'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30bc'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30be'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30c0'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30c2'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30c5'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30c7'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30c9'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30d0'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30d3'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30d6'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30d9'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30dc'), Character.valueOf('\uFF9E'));
        combiningMarks.put(Character.valueOf('\u30d1'), Character.valueOf('\uFF9F'));
        combiningMarks.put(Character.valueOf('\u30d4'), Character.valueOf('\uFF9F'));
        combiningMarks.put(Character.valueOf('\u30d7'), Character.valueOf('\uFF9F'));
        combiningMarks.put(Character.valueOf('\u30da'), Character.valueOf('\uFF9F'));
        combiningMarks.put(Character.valueOf('\u30dd'), Character.valueOf('\uFF9F'));
    }

    /**
     * Returns the voiced fullwidth katakana when c1 is a halfwidth base and c2 is a mark that base
     * accepts; otherwise it returns c1 unchanged. The caller detects a join by comparing the
     * result with c1 and then skips c2. A pair the tables do not list, such as U+FF76 followed by
     * U+FF9F, comes back as U+FF76.
     */
    protected static char applyVoicingMark(char c1, char c2) {
        if (c2 == '\uFF9E' && dakutenMarks.containsKey(Character.valueOf(c1))) {
            c1 = ((Character)dakutenMarks.get(Character.valueOf(c1))).charValue();
        } else if (c2 == '\uFF9F' && handakutenMarks.containsKey(Character.valueOf(c1))) {
            c1 = ((Character)handakutenMarks.get(Character.valueOf(c1))).charValue();
        }
        return c1;
    }

    /**
     * Widens any printable ASCII char except space by adding 65248 (0xFEE0): '!' (0x21) becomes
     * U+FF01 and '~' (0x7E) becomes U+FF5E. Space lies below isAsciiPrintable's range, so it needs
     * its own case, which turns it into U+3000. Any other char is returned as is.
     */
    protected static char toFullwidthAscii(char c) {
        if (CharClassifier.isAsciiPrintable(c)) {
            return (char)(c + 65248);
        } else if (c == ' ') {
            return '\u3000';
        } else {
            return c;
        }
    }

    /**
     * Uses the same 65248 offset, limited to A..Z and a..z, so 'A' (0x41) becomes U+FF21.
     */
    protected static char letterToFullwidth(char c) {
        return CharClassifier.isAsciiLetter(c) ? (char)(c + 65248) : c;
    }

    /**
     * Maps '0' (0x30) to U+FF10 and '9' to U+FF19; non-digits pass through.
     */
    protected static char digitToFullwidth(char c) {
        return CharClassifier.isAsciiDigit(c) ? (char)(c + 65248) : c;
    }

    /**
     * Only the ASCII space changes, and it becomes U+3000.
     */
    protected static char spaceToFullwidth(char c) {
        return (c == ' ') ? '\u3000' : c;
    }

    /**
     * Behaves like convertExcept with no char exempted.
     */
    public static String convert(String sIn, int flag) {
        return convertExcept(sIn, flag, "");
    }

    /**
     * Builds the result in a StringBuffer. One input char yields one or two output chars, and two
     * input chars yield one when a halfwidth kana and its voicing mark are joined. sIn and except
     * must not be null, because sIn.equals and except.length would throw. A positive flag with no
     * known bit set still walks the string but changes nothing.
     */
    public static String convertExcept(String sIn, int flag, String except) {
        if (sIn.equals("")) return "";
        // A flag of zero, or any flag with bit 31 set (negative as an int), returns the input
        // itself without scanning.
        if (flag <= 0) return sIn;

        // Bit 0x100000 disables joining a halfwidth kana with a following voicing mark
        boolean toHalfKatakana = ((0x100000 & flag) == 0);
        int rlen = sIn.length();
        StringBuffer b = new StringBuffer();

        // i is also advanced inside the body when a voicing mark is consumed, so the loop can take
        // fewer than rlen passes.
        for (int i = 0; i < rlen; i++) {
            char c = sIn.charAt(i);
            // Holds the next char for a possible voicing-mark join. At the last position it is 0,
            // which matches no mark, so the join never reads past the end.
            char c2 = (i < rlen - 1) ? sIn.charAt(i + 1) : 0;

            // An exempt char bypasses every step. The check runs only on the current char, so an
            // exempt mark that follows a halfwidth kana is still absorbed by that kana.
            if (isExcluded(c, except)) {
                b.append(c);
                continue;
            }

            // Set only by the kana-widening branch when it changed c3, so that the H-only hiragana
            // step applies just to that result.
            boolean converted = false;
            // c3 is the working result. Each later step tests c3 == c, so it runs only if no
            // earlier step changed the char: widening steps take priority over narrowing ones, and
            // the first match wins.
            char c3 = c;

            // This first step needs no c3 == c guard, since nothing has run yet.
            if ((flag & 0x01) != 0) c3 = toFullwidthAscii(c3);
            // With A set, these three steps find nothing left to do, because A already covers
            // letters, digits and space.
            if (c3 == c && (flag & 0x02) != 0) c3 = letterToFullwidth(c3);
            if (c3 == c && (flag & 0x04) != 0) c3 = digitToFullwidth(c3);
            if (c3 == c && (flag & 0x08) != 0) c3 = spaceToFullwidth(c3);

            // Handles K or H, which widen halfwidth kana. Setting both behaves like K alone,
            // because the hiragana step below is skipped whenever 0x100 is set.
            if (c3 == c && ((flag & 0x100) != 0 || (flag & 0x200) != 0)) {
                // Tries joining with the next char first. With bit 0x100000 set the join is
                // skipped, so the base and the mark are widened separately on two passes, and
                // U+FF76 followed by U+FF9E becomes U+30AB followed by U+309B.
                char converted2 = toHalfKatakana ? applyVoicingMark(c3, c2) : c3;
                if (converted2 != c3) {
                    // The following voicing mark was merged into this character
                    c3 = converted2;
                    // Consumes the mark so the next pass starts after it; for example, U+FF76
                    // followed by U+FF9E under K yields the single char U+30AC.
                    i++;
                    converted = true;
                } else {
                    // When there is no join, this does a plain table lookup, for example U+FF71 to
                    // U+30A2.
                    converted2 = toFullwidthKana(c3);
                    if (converted2 != c3) {
                        c3 = converted2;
                        converted = true;
                    }
                }
                // For H without K, shifts the widened katakana down by 96 to hiragana, for example
                // U+30AC to U+304C. Widened results outside the katakana range stay as they are.
                if (converted && (flag & 0x100) == 0)
                    c3 = katakanaToHiragana(c3);
            }

            // The narrowing steps mirror the widening ones and see only chars that no widening
            // step changed.
            if (c3 == c && (flag & 0x10) != 0) c3 = toHalfwidthAscii(c3);
            if (c3 == c && (flag & 0x20) != 0) c3 = fullwidthLetterToHalf(c3);
            if (c3 == c && (flag & 0x40) != 0) c3 = fullwidthDigitToHalf(c3);
            if (c3 == c && (flag & 0x80) != 0) c3 = ideographicSpaceToSpace(c3);

            // Holds the halfwidth mark to append after c3, or 0 for none; only the k and h
            // branches set it.
            char tempChar = 0;
            // For k, narrows fullwidth katakana, splitting a voiced one into base and mark; for
            // example, U+30D1 becomes U+FF8A with U+FF9F queued. The mark is read before c3 is
            // narrowed, because combiningMarks is keyed by the fullwidth form.
            if (c3 == c && (flag & 0x1000) != 0) {
                tempChar = getVoicingMark(c3);
                c3 = toHalfwidthKana(c3);
            }

            // Holds the hiragana form of c3. The next test uses it to tell whether c3 is katakana
            // (topC differs), and the end of the loop reuses it for the c flag.
            char topC = katakanaToHiragana(c3);

            // Handles C or h on a char that is still unchanged and is not katakana. With both C
            // and c set, hiragana become katakana here while katakana skip this branch and reach
            // the c step below, so the two kinds swap.
            if (c3 == c && topC == c3 && ((0x10000 & flag) != 0 || (flag & 0x2000) != 0)) {
                c3 = hiraganaToKatakana(c3);
                // For h, goes on to halfwidth as in the k branch: U+304C becomes U+30AC, which
                // then becomes U+FF76 followed by U+FF9E.
                if ((flag & 0x2000) != 0) {
                    tempChar = getVoicingMark(c3);
                    c3 = toHalfwidthKana(c3);
                }
            }

            // Katakana to hiragana only applies to characters left unchanged so far
            if (c3 != c || (0x20000 & flag) == 0) topC = c3;

            // topC is the final char: the hiragana form only for an unchanged char under c, and c3
            // in every other case.
            b.append(topC);
            // Only the two halfwidth marks are appended; the 0 from getVoicingMark adds nothing.
            if (tempChar == '\uFF9E' || tempChar == '\uFF9F')
                b.append(tempChar);
        }
        return b.toString();
    }

    /**
     * Looks the char up in halfwidthToKana. A char outside the table comes back unchanged, which
     * convertExcept reads as not converted.
     */
    protected static char toFullwidthKana(char c) {
        return halfwidthToKana.containsKey(Character.valueOf(c)) ?
                ((Character)halfwidthToKana.get(Character.valueOf(c))).charValue() : c;
    }

    /**
     * Inverts toFullwidthAscii: U+FF01..U+FF5E minus 65248, and U+3000 back to space.
     */
    protected static char toHalfwidthAscii(char c) {
        if (CharClassifier.isFullwidthAscii(c)) return (char)(c - 65248);
        if (c == '\u3000') return ' ';
        return c;
    }

    /**
     * Adding 96 maps the range U+3041..U+3093 exactly onto U+30A1..U+30F3, which is the range
     * isKatakana accepts; for example, U+304C becomes U+30AC.
     */
    protected static char hiraganaToKatakana(char c) {
        return CharClassifier.isHiragana(c) ? (char)(c + 96) : c;
    }

    /**
     * Voicing is dropped here, so callers fetch the mark from getVoicingMark before calling this.
     */
    protected static char toHalfwidthKana(char c) {
        return kanaToHalfwidth.containsKey(Character.valueOf(c)) ?
                ((Character)kanaToHalfwidth.get(Character.valueOf(c))).charValue() : c;
    }

    /**
     * Subtracts 96, so U+30A1 becomes U+3041. Chars above U+30F3, including U+30F4 and U+30FC, are
     * left as they are.
     */
    protected static char katakanaToHiragana(char c) {
        return CharClassifier.isKatakana(c) ? (char)(c - 96) : c;
    }

    /**
     * Maps fullwidth letters back to ASCII, for example U+FF21 to 'A'. Unlike toHalfwidthAscii, it
     * leaves fullwidth punctuation and digits alone.
     */
    protected static char fullwidthLetterToHalf(char c) {
        return CharClassifier.isFullwidthLetter(c) ? (char)(c - 65248) : c;
    }

    /**
     * Maps U+FF10..U+FF19 back to '0'..'9'.
     */
    protected static char fullwidthDigitToHalf(char c) {
        return CharClassifier.isFullwidthDigit(c) ? (char)(c - 65248) : c;
    }

    protected static char ideographicSpaceToSpace(char c) {
        return (c == '\u3000') ? ' ' : c;
    }

    /**
     * Returns U+FF9E or U+FF9F for a voiced fullwidth katakana. For any other char it returns 0,
     * so convertExcept appends nothing.
     */
    protected static char getVoicingMark(char c) {
        return combiningMarks.containsKey(Character.valueOf(c)) ?
                ((Character)combiningMarks.get(Character.valueOf(c))).charValue() : 0;
    }

    /**
     * Scans except linearly for c. An empty except matches nothing, which is how convert exempts
     * no char.
     */
    protected static boolean isExcluded(char c, String except) {
        int rlen = except.length();
        for (int i = 0; i < rlen; i++) {
            if (c == except.charAt(i)) return true;
        }
        return false;
    }

}
