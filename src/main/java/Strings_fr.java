/**
 * Holds the French texts for one StringTable. Its constructor moves the intro paragraph, a prompt
 * split over two fields and the pause label into the inherited lines, title, subtitle and footer
 * fields.
 */
public class Strings_fr extends StringTable {
    public String[] introText = {
    "Bienvenue! Veinard! Tu as pris ma place, Fex, et cause des troubles dans la r\u00e9sidence Polyethyl. "+
    "J'adore d\u00e9truire les lamentables maisons Plastik. Attrape des \u00e9l\u00e9ments de la maison Polyethyl "+
    "et utilise les pour tout saccager. Tu dois d\u00e9truire cette jolie maison. Mais fais attention \u00e0 Roland "+
    "Polyethyl le somnanbule. Ne t'approche pas trop de lui. Roland ruine le plaisir des d\u00e9molitions. Si "+
    "Rolland se r\u00e9veille, tu vas \u00eatre pris et le stratag\u00e8me d\u00e9voil\u00e9. Utilises les \u00e9l\u00e9ments "+
    "de la maison pour lui tendre des pi\u00e8ges. Ces pi\u00e8ges vont tourmenter Rolland pendant son somnanbulisme. "+
    "Des points de bonus sont attribu\u00e9s pour faire dormir Rolland, le faire tr\u00e9bucher ou le choquer. "+
    "Fais voir quel type de Troublemaker tu es vraiment!"
    };

    /**
     * The prompt is split in two: title gets "Appuyez sur" and subtitle "une touche".
     */
    public String pressText = "Appuyez sur";
    public String keyText = "une touche";
    public String pauseText = "Pause";

    /**
     * Passes the texts to the fields of StringTable, then nulls its own fields so only StringTable keeps them.
     */
    public Strings_fr() {
        // This works because field initializers run before the constructor body, so introText is
        // already filled.
        lines = introText;
        footer = pauseText;
        title = pressText;
        subtitle = keyText;
        introText = null;
        pressText = null;
        keyText = null;
    }
}
