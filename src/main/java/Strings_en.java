/**
 * Holds the English texts for one StringTable and, in its constructor, moves them into the
 * inherited lines, title, subtitle and footer fields.
 */
public class Strings_en extends StringTable {
    /**
     * A single array element: the compiler folds the literals joined with + into one string, so
     * lines has length one.
     */
    public String[] introText = {
    "Welcome to my little activity. Lucky you! You get to be me, Fex, causing trouble in the Polyethyl residence. "+
    "I do love to trash pathetic Plastik homes. Pick up items in the Polyethyl\u2019s house and use them to trash the place. "+
    "You must destroy this pretty home. But watch out for sleepwalking Roland Polyethyl. Don\u2019t get too close to him. "+
    "Roland ruins good demolition fun. If Roland wakes up then you get caught and the ruse will be up. Set traps for Roland "+
    "with things in the house. The traps will torment Roland in his sleepwalk. Bonus points are given for making Roland slip, "+
    "trip or get shocked. Let\u2019s see how much of a troublemaker you really are!"
    };

    public String pressText = "Press any key";
    /**
     * Here the whole prompt sits in title, and the second half is empty, unlike the tables that
     * split the prompt in two.
     */
    public String keyText = "";
    public String pauseText = "Paused";

    /**
     * Hands the texts to the fields of StringTable, then nulls its own copies so only StringTable holds them.
     */
    public Strings_en() {
        // Field initializers run before this body, so introText already refers to the filled array
        // when it is handed over.
        lines = introText;
        footer = pauseText;
        title = pressText;
        subtitle = keyText;
        introText = null;
        pressText = null;
        keyText = null;
    }
}
