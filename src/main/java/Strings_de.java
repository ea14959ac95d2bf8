/**
 * Holds the German texts for one StringTable. Its constructor moves the one-paragraph intro, the
 * two-part key prompt and the pause label into the inherited lines, title, subtitle and footer
 * fields.
 */
public class Strings_de extends StringTable {
    public String[] introText = {
    "Hallo in meiner kleinen Welt. Du hast Gl\u00fcck, du bist jetzt Fex und machst \u00c4rger in der Polyethyl Residenz. "+
    "Ich liebe es armselige Plastih\u00e4user zu zerst\u00f6ren. Nimm einfach Dinge aus dem Polyethyl Haus und zerst\u00f6re es "+
    "damit. Du musst dieses sch\u00f6ne Haus verw\u00fcsten. Aber achte auf den Schlafwandler Roland Polyethyl. "+
    " Komm ihm nicht zu nahe. Roland ruiniert jeden Spass. Wenn er aufwacht, wirst Du erwischt und der Spass ist vorbei. "+
    "Stelle f\u00fcr Roland Fallen auf mit Dingen aus dem Haus. Wenn er schlafwandelt, werden sie ihn \u00e4rgern. Es gibt "+
    "Bonuspunkte, wenn Roland ausrutscht, stolpert oder geschockt ist. Mal sehen, ob du ein echter Troublemaker bist!"
    };

    public String pressText = "Dr\u00fccke jetzt";
    public String keyText = "eine Taste!";
    public String pauseText = "Pause";

    public Strings_de() {
        // Hands the texts to the fields of StringTable, then nulls its own copies so only those fields keep
        // them.
        lines = introText;
        footer = pauseText;
        title = pressText;
        subtitle = keyText;
        introText = null;
        pressText = null;
        keyText = null;
    }
}
