/**
 * Holds the Italian texts for one StringTable. Its constructor moves the intro paragraph, a
 * two-part prompt and the pause label into the inherited lines, title, subtitle and footer fields.
 */
public class Strings_it extends StringTable {
    public String[] introText = {
    "Benvenuto a questa mia piccola attivit\u00e0. Sei fortunato! Devi entrare nei miei panni, io sono Fex, "+
    "colui che causa guai nella casa Polyethyl. Amo distruggere queste case Plastik. Prendi gli oggetti nella "+
    "casa Polyethyl ed usali per sporcare in giro. Devi distruggere questa casa molto carina. Ma attento alle "+
    "passeggiate sonnambule di Roland. Non andargli troppo vicino, egli potrebbe rovinare tutto. Se Roland si "+
    "sveglia, sarai preso ed il divertimento finir\u00e0. Metti le trappole per Roland nella casa. Le trappole "+
    "tormenteranno Roland mentre vaga sonnambulo. Riceverai anche dei punti bonus se riuscirai a far scivolare "+
    "Roland, a farlo cadere od altro ancora. Vediamo quanto sei terribile!"
    };

    /**
     * The prompt is split in two: title gets this first half and subtitle gets "tasto, ora!".
     */
    public String pressText = "Premi qualsiasi";
    public String keyText = "tasto, ora!";
    public String pauseText = "Sospeso";

    /**
     * Passes the texts to the fields of StringTable, then nulls its own copies so only StringTable holds them.
     */
    public Strings_it() {
        // Field initializers ran before this body, so introText is already filled when it is
        // handed to lines.
        lines = introText;
        footer = pauseText;
        title = pressText;
        subtitle = keyText;
        introText = null;
        pressText = null;
        keyText = null;
    }
}
