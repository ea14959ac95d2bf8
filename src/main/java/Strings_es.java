/**
 * Holds the Spanish texts for one StringTable. Its constructor moves the intro paragraph, the
 * prompt split into two halves and the pause label into the inherited lines, title, subtitle and
 * footer fields.
 */
public class Strings_es extends StringTable {
    public String[] introText = {
    "Bienvenido a mi peque\u00f1a actividad. \u00a1Eres afortunado! Conseguir\u00e1s ser yo, Fex, causando problemas en la residencia Polyethyl. "+
    "Me encanta destrozar pat\u00e9ticas casas Plastik. Recoge objetos en la casa Polyethyl para destrozar el lugar. Debes destruir una bonita casa. "+
    "Pero ten cuaidado con el Roland polyethyl el son\u00e1mbulo. No te acerques mucho a \u00e9l. Roland arruinar\u00eda una buena y divertida demolici\u00f3n. "+
    "Si Roland se despierta ser\u00e1s capturado y la treta habr\u00e1 fracasado. Pon trampas a Roland con cosas de la casa. Las trampas fastidiar\u00e1n a "+
    "Roland mientras anda son\u00e1bulo. Obtendr\u00e1s puntos extra si haces resbalar, tropezar o asustar a Roland. \u00a1Vamos a ver cu\u00e1n problem\u00e1tico "+
    "realmente eres!"
    };

    /**
     * The prompt is split so title shows the first half and subtitle the second, "tecla ahora!".
     */
    public String pressText = "\u00a1Pulse una";
    public String keyText = "tecla ahora!";
    public String pauseText = "Pausa";

    /**
     * Copies the texts into the fields of StringTable and drops its own references to them.
     */
    public Strings_es() {
        // Field initializers have already run, so introText is filled by the time it is assigned
        // here.
        lines = introText;
        footer = pauseText;
        title = pressText;
        subtitle = keyText;
        introText = null;
        pressText = null;
        keyText = null;
    }
}
