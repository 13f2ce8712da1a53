package co.jalvarex.vehiculo.util;

public class Util {
    /**
     * Each marker, upper or lower case, becomes its accented vowel: "<a>" becomes "á". Null
     * content throws.
     */
    public static final String replaceVocals(String content){

        return content.replace("<o>", "ó")
                .replace("<a>", "á")
                .replace("<e>", "é")
                .replace("<i>", "í")
                .replace("<u>", "ú")
                .replace("<O>", "Ó")
                .replace("<A>", "Á")
                .replace("<E>", "É")
                .replace("<I>", "Í")
                .replace("<U>", "Ú");
    }
}
