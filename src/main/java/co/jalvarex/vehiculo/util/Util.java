package co.jalvarex.vehiculo.util;

public class Util {
    /**
     * Every marker, upper or lower case, becomes the same U+FFFD replacement character. Null
     * content throws.
     */
    public static final String replaceVocals(String content){

        return content.replace("<o>", "\ufffd")
                .replace("<a>", "\ufffd")
                .replace("<e>", "\ufffd")
                .replace("<i>", "\ufffd")
                .replace("<u>", "\ufffd")
                .replace("<O>", "\ufffd")
                .replace("<A>", "\ufffd")
                .replace("<E>", "\ufffd")
                .replace("<I>", "\ufffd")
                .replace("<U>", "\ufffd");
    }
}
