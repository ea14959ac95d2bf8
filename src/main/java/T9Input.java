/*
 * A code entry box in which digit keys build up the entered string, key code 2 deletes the last
 * digit, and exactly six digits that equal an entry of the code table select that level and start
 * the game. pressKey, submit, cancel and the length check all steer the owning screen. A match
 * switches it to menu 4, while a miss on submit, a seventh digit or a cancel with digits typed
 * switches it to menu 5, loading that menu's first item first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class T9Input {
    public String entered = "";
    public static char[][] keyLetters = {
            new char[]{'a', 'b', 'c'},
            new char[]{'d', 'e', 'f'},
            new char[]{'g', 'h', 'i'},
            new char[]{'j', 'k', 'l'},
            new char[]{'m', 'n', 'o'},
            new char[]{'p', 'q', 'r', 's'},
            new char[]{'t', 'u', 'v'},
            new char[]{'w', 'x', 'y', 'z'}
    };
    GameScreen screen;
    int width;
    int height;
    long lastTime = 0L;
    long pressDelay = 1000L;
    int matchIndex;
    int keyPresses = 0;
    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    public T9Input(int w, GameScreen screen) {
        this.screen = screen;
        width = w;
        height = getHeight();
    }
    
    public void pressKey(int keyCode) {
        // Codes 48 to 57 are the characters 0 to 9, so keyCode - 48 is the digit; 53 appends 5. A
        // match is checked after every digit, so the sixth correct digit starts the game without a
        // select.
        if (keyCode > 47 && keyCode < 58) {
            entered = entered + (keyCode - 48);
            int matchIndex = findMatch();
            if (matchIndex != -1) {
                screen.menu = 4;
                screen.items[screen.menus[4][0]].loadImages();
                screen.gameData.selectLevel(matchIndex);
                screen.gameData.start();
                entered = "";
            }
        } else if (keyCode == 2) {
            // Deleting from one digit or from none leaves an empty string.
            if (entered.length() > 1) {
                entered = entered.substring(0, entered.length() - 1);
            } else {
                entered = "";
            }
        }
    }

    public void cancel() {
        if (entered.length() > 0) {
            screen.menu = 5;
            screen.items[screen.menus[5][0]].loadImages();
            entered = "";
        }
    }

    /**
     * Unlike pressKey, a miss here also leaves the box, going to menu 5.
     */
    public void submit() {
        int matchIndex = findMatch();
        if (matchIndex != -1) {
            screen.menu = 4;
            screen.items[screen.menus[4][0]].loadImages();
            entered = "";
            screen.gameData.selectLevel(matchIndex);
            screen.gameData.start();
        } else {
            screen.menu = 5;
            screen.items[screen.menus[5][0]].loadImages();
            entered = "";
        }
    }

    public int getHeight() {
        // One large-font line plus 10 px for the frame and margins.
        return this.font.getHeight() + 10;
    }

    private int findMatch() {
        int i = 0;
        // A seventh digit counts as a miss. The position of the matching code in the table is the
        // level index passed on.
        if (entered.length() > 6) {
            screen.menu = 5;
            screen.items[screen.menus[5][0]].loadImages();
            entered = "";
            return -1;
        }
        if (entered.length() == 6) {
            while (i < MainMidlet.strings.codeTable.length) {
                if (entered.toLowerCase().equals(MainMidlet.strings.codeTable[i])) {
                    return i;
                }
                i++;
            }
        }
        return -1;
    }

    public void paint(Graphics graphics) {
        graphics.setColor(0xEEEEEE);
        // The frame is inset 3 px on each side, and the text is centered at width/2 + 3, 5 px from
        // the top.
        graphics.fillRect(3, 3, width - 6, height - 6);
        graphics.setColor(0);
        graphics.drawRect(3, 3, width - 6, height - 6);
        graphics.drawString(entered, (width / 2) + 3, 5, Graphics.TOP | Graphics.HCENTER);
    }
}
