/*
 * A menu entry whose behavior is chosen by its type code: it lays out, loads and paints an icon
 * sprite, a text image, a code entry box, a score table, a prompt with a two-frame toggle marker,
 * or a paged message with animated sprites. Each constructor fixes the type, and loadImages then
 * loads art lazily and derives width and height from it. paint, paintFocus, handleKey and
 * handleSelect branch on that same type. Much state is static and so shared by every item: the
 * screen, game data, score art, marker sprite, code box and the whole message paging state, which
 * scrollText advances from paint and handleKey. paint draws relative to the position last given to
 * setPosition, translating the Graphics there and back.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MenuItem {
    /**
     * Type codes stored in type; each constructor sets exactly one, and paint, loadImages,
     * handleKey, handleSelect, update and release branch on it.
     */
    public static final int TYPE_ICON = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_GAME = 2;
    public static final int TYPE_SHORT_TEXT = 3;
    public static final int TYPE_SCORE = 4;
    public static final int TYPE_MESSAGE = 5;
    public static final int TYPE_PROMPT = 6;

    /**
     * image serves every type but icons and the code box, and sprite serves icons only; loadImages
     * fills them and release drops them.
     */
    public Image image;
    public Sprite sprite;
    public String imagePath = null;
    public int type;
    /**
     * True for icons, prompts and the code box; false for text, score and message items.
     */
    public boolean active;
    public boolean selected = false;
    public int posX;
    public int posY;
    public int width;
    public int height;
    /**
     * These are static, so the last constructor that sets one decides it for every item.
     */
    public static GameData gameData;
    public static GameScreen gameScreen;
    public static Image scoreImage;
    public static Image timeImage;
    public static boolean isLarge;
    /**
     * offsetY shifts both drawing and the focus highlight, while extraOffset only changes
     * getTotalHeight. Each is negative only for Chinese or Thai on the default model.
     */
    public int offsetY = 0;
    public int extraOffset = 0;
    /**
     * One marker shared by all prompts, showing frame 1 when selected and frame 0 otherwise; the
     * first prompt's loadImages loads it.
     */
    public static Sprite selectedSprite = null;
    /**
     * Right edges for the first value in each of the three score rows, with the time column 42 px
     * further right.
     */
    public static int[] rowCenterX;
    public static int[] rowCenterY;
    /**
     * One code box shared by all items; building a new code entry item replaces it.
     */
    public static T9Input t9Input;
    /**
     * Small monospace font for the score digits.
     */
    public Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Starts at -1, so the first scrollText call always resets the paging state.
     */
    public static int textIndex = -1;
    /**
     * textLines holds the four rows of the visible page, and scrollCounter is the character offset
     * where the next page starts. pageStarts[k] keeps the offset where page k began, and pageIndex
     * counts the pages laid out, so pageStarts[pageIndex] is the start of the next page.
     */
    private static String[] textLines = null;
    private static int scrollCounter;
    private static int pageIndex;
    private static int[] pageStarts = new int[20];

    /**
     * Code entry item: builds the shared T9Input at width w and takes its height from it.
     */
    public MenuItem(int w, GameScreen screen) {
        type = TYPE_GAME;
        MenuItem.gameScreen = screen;
        width = w;
        t9Input = new T9Input(w, gameScreen);
        height = t9Input.getHeight();
        active = true;
    }
    
    /**
     * Icon item; its size comes later from the sprite in loadImages.
     */
    public MenuItem(String imagePath) {
        type = TYPE_ICON;
        active = true;
        this.imagePath = imagePath;
        // Makes getTotalHeight 3 px less than height for Chinese and Thai on the default model.
        if ((MainMidlet.isChinese || MainMidlet.isThai) && MainMidlet.model == MainMidlet.MODEL_DEFAULT) {
            extraOffset = -3;
        }
    }
    
    /**
     * Prompt item whose marker starts in the given selected state.
     */
    public MenuItem(boolean selected, String imagePath) {
        type = TYPE_PROMPT;
        this.selected = selected;
        this.imagePath = imagePath;
        active = true;
        // offsetY also lifts the drawing 2 px, so getTotalHeight comes out 4 px less than height.
        if ((MainMidlet.isChinese || MainMidlet.isThai) && MainMidlet.model == MainMidlet.MODEL_DEFAULT) {
            extraOffset = -2;
            offsetY = -2;
        }
    }
    
    /**
     * Inactive item that pages through message text. isLarge is static, so the last message item
     * built decides the sprites for all of them.
     */
    public MenuItem(boolean large, GameScreen screen) {
        type = TYPE_MESSAGE;
        MenuItem.gameScreen = screen;
        isLarge = large;
        active = false;
        imagePath = "/i/tb.png";
    }
    
    /**
     * Static text item. For the short kind, height stays 0 even after loading, so it adds no
     * height of its own to getTotalHeight.
     */
    public MenuItem(String imagePath, boolean isSmall) {
        if (isSmall) {
            type = TYPE_SHORT_TEXT;
            width = 0;
            height = 0;
        } else {
            type = TYPE_TEXT;
            width = 0;
            height = 0;
        }
        active = false;
        this.imagePath = imagePath;
        posX = 0;
        posY = 0;
    }
    
    /**
     * A normal text item retyped as a score item, which also stores the shared GameData that paint
     * reads.
     */
    public MenuItem(GameData gd, String imagePath) {
        this(imagePath, false);
        type = TYPE_SCORE;
        gameData = gd;
    }

    /**
     * For example, a prompt of height 30 on the default model in Chinese gives 30 - 2 - 2 = 26.
     */
    public int getTotalHeight() {
        return (height + offsetY) + extraOffset;
    }

    public int getWidth() {
        return width;
    }

    public void onEnter() {
    }

    /**
     * For the code box, any typed digits send the screen to menu 5 and are cleared; other types do
     * nothing.
     */
    public void update() {
        if (type == TYPE_GAME) {
            t9Input.cancel();
        }
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Draws a red rounded highlight, then paints the item over it. For a prompt the highlight
     * starts 4 px lower and is 2 px shorter (2 px lower and 3 px shorter on the default model in
     * Chinese or Thai), and it extends one pixel past each side.
     */
    public void paintFocus(Graphics graphics) {
        graphics.setColor(0xFF0000);
        if (type == TYPE_PROMPT) {
            if (MainMidlet.model == MainMidlet.MODEL_DEFAULT && (MainMidlet.isChinese || MainMidlet.isThai)) {
                graphics.fillRoundRect(posX - 1, (posY + offsetY) + 2, getWidth() + 2, height - 3, 3, 3);
            } else {
                graphics.fillRoundRect(posX - 1, (posY + offsetY) + 4, getWidth() + 2, height - 2, 3, 3);
            }
        } else {
            graphics.fillRoundRect(posX, posY + offsetY, getWidth(), height, 3, 3);
        }
        paint(graphics);
    }

    public void handleKey(int keyCode) {
        // Math.abs folds negative key codes into positive ones before either branch compares them.
        int key = Math.abs(keyCode);
        if (type == TYPE_GAME) {
            t9Input.pressKey(key);
        }
        if (type == TYPE_MESSAGE) {
            // Keys 1 and 2 step back one page; any other key shows the next page at once
            if (key == 1 || key == 2) {
                // A pageIndex above 1 means an earlier page exists. It steps back by 2 because
                // scrollText adds one again: on the third page pageIndex is 3, so scrollCounter
                // returns to pageStarts[1] and the relayout leaves pageIndex at 2.
                if (pageIndex > 1) {
                    pageIndex -= 2;
                    scrollCounter = pageStarts[pageIndex];
                    // Zeroing nextCharMs makes the timer test in scrollText pass, so the page is
                    // laid out now rather than after the 5 s wait.
                    nextCharMs = 0L;
                    scrollText(textIndex, -1);
                }
            } else {
                // The next paint calls scrollText, which then lays out the following page at once.
                nextCharMs = 0L;
            }
        }
    }

    public void handleSelect(boolean selected) {
        // Only a positive select submits the code.
        if (type == TYPE_GAME) {
            if (selected) {
                t9Input.submit();
            }
        } else if (type == TYPE_PROMPT) {
            // A prompt only records the flag, which paint shows as the marker frame.
            this.selected = selected;
        }
    }

    /**
     * Drops this item's art so the next paint reloads it. The score images and message sprites are
     * static, so releasing any one score or message item clears them for all.
     */
    public void release() {
        image = null;
        sprite = null;
        if (type == TYPE_SCORE) {
            scoreImage = null;
            timeImage = null;
        }
        if (type == TYPE_MESSAGE) {
            beeSprite = null;
            tbSprite = null;
        }
    }

    /**
     * Loads only what is missing and sizes the item from it. Icons get 3 px padding on each side,
     * prompts fit marker and image side by side with 6 px added each way, and other images get 3
     * px extra height. Any exception during loading is caught here and ends the loading.
     */
    public void loadImages() {
        try {
            if (type == TYPE_ICON) {
                if (sprite == null) {
                    sprite = new Sprite(Image.createImage(imagePath));
                    width = sprite.getWidth() + 6;
                    height = sprite.getHeight() + 6;
                }
            } else if (image == null) {
                image = Image.createImage(imagePath);
                if (type == TYPE_SHORT_TEXT) {
                    width = image.getWidth();
                    height = 0;
                } else if (type == TYPE_PROMPT) {
                    if (selectedSprite == null) {
                        GameData.delay(50L);
                        Image img = Image.createImage("/m/h.png");
                        // The strip holds two side-by-side frames, each half the image width. The
                        // reference pixel sits at the left edge at mid height so paint can center
                        // the marker vertically.
                        selectedSprite = new Sprite(img, img.getWidth() / 2, img.getHeight());
                        img = null;
                        selectedSprite.defineReferencePixel(0, selectedSprite.getHeight() / 2);
                    }
                    // For example, a 40x12 image with a 10x14 marker gives width 40 + 10 + 6 = 56
                    // and height 14 + 6 = 20.
                    width = image.getWidth() + selectedSprite.getWidth() + 6;
                    height = Math.max(image.getHeight(), selectedSprite.getHeight()) + 6;
                } else {
                    width = image.getWidth();
                    height = image.getHeight() + 3;
                }
                if (type == TYPE_SCORE) {
                    GameData.delay(50L);
                    // Both images come from the folder named by the current language.
                    scoreImage = Image.createImage("/m/" + MainMidlet.language + "/sc" + ".png");
                    timeImage = Image.createImage("/m/" + MainMidlet.language + "/ti" + ".png");
                } else if (type == TYPE_MESSAGE) {
                    GameData.delay(50L);
                    // The bee strip is cut into 23x20 frames for large art and 12x11 for small;
                    // scrollText flips it between frames 0 and 1.
                    if (isLarge) {
                        tbSprite = new Sprite(Image.createImage("/i/lf.png"));
                        beeSprite = new Sprite(Image.createImage("/i/lm.png"), 23, 20);
                    } else {
                        tbSprite = new Sprite(Image.createImage("/i/sf.png"));
                        beeSprite = new Sprite(Image.createImage("/i/sm.png"), 12, 11);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void paint(Graphics graphics) {
        switch (type) {
            case TYPE_ICON:
                // Called on every paint, but it loads nothing once the sprite exists.
                loadImages();
                graphics.translate(posX, posY + offsetY);
                // Drawn 3 px in from the corner, matching the 6 px that loadImages added to width
                // and height.
                sprite.setPosition(3, 3);
                sprite.paint(graphics);
                graphics.translate(-posX, -(posY + offsetY));
                break;
            case TYPE_TEXT: {
                graphics.translate(posX, posY + offsetY);
                if (image == null) {
                    loadImages();
                }
                graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.translate(-posX, -(posY + offsetY));
                break;
            }
            case TYPE_GAME: {
                graphics.translate(posX, posY + offsetY);
                t9Input.paint(graphics);
                graphics.translate(-posX, -(posY + offsetY));
                break;
            }
            case TYPE_SHORT_TEXT: {
                graphics.translate(posX, posY + offsetY);
                if (image == null) {
                    loadImages();
                }
                graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.translate(-posX, -(posY + offsetY));
                break;
            }
            case TYPE_SCORE: {
                graphics.translate(posX, posY + offsetY);
                if (image == null) {
                    loadImages();
                }
                graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Both images are anchored by their bottom-right corner at y 27.
                graphics.drawImage(scoreImage, 66, 27, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawImage(timeImage, 109, 27, Graphics.BOTTOM | Graphics.RIGHT);
                // Each row shows the even-indexed value of the current record right-aligned at
                // rowCenterX, then the next odd value as minutes and seconds 42 px further right.
                // For example, 125 becomes 2 and 5, padded to 2:05.
                for (int i = 0; i < 3; i++) {
                    graphics.setColor(0xFFFFFF);
                    graphics.setFont(font);
                    graphics.drawString(String.valueOf(gameData.records[GameData.recordIndex][i * 2]), rowCenterX[i], rowCenterY[i] - 1, Graphics.TOP | Graphics.RIGHT);
                    String seconds = String.valueOf(gameData.records[GameData.recordIndex][(i * 2) + 1] % 60);
                    if (seconds.length() == 1) {
                        seconds = "0" + seconds;
                    }
                    graphics.drawString(gameData.records[GameData.recordIndex][(i * 2) + 1] / 60 + ":" + seconds, rowCenterX[i] + 42, rowCenterY[i] - 1, Graphics.TOP | Graphics.RIGHT);
                }
                graphics.translate(-posX, -(posY + offsetY));
                break;
            }
            case TYPE_MESSAGE: {
                if (image == null) {
                    loadImages();
                }
                // Here scrollText always gets message 0 and no key, so pages advance only on the
                // timer or after handleKey zeroes it. A true result means the text ran out, and
                // the screen returns to the main menu.
                if (scrollText(0, -1)) {
                    gameScreen.showMainMenu();
                } else {
                    // Large art is shifted 20 px up, small art 7 px.
                    graphics.translate(posX, posY - (isLarge ? 20 : 7));
                    graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (isLarge) {
                        // The tb sprite sits at a fixed spot per size, and the bee is placed
                        // relative to it: 14,44 for large art and 8,22 for small.
                        tbSprite.setPosition(93, 44);
                        beeSprite.setPosition(tbSprite.getX() + 14, tbSprite.getY() + 44);
                    } else {
                        tbSprite.setPosition(100, 65);
                        beeSprite.setPosition(tbSprite.getX() + 8, tbSprite.getY() + 22);
                    }
                    tbSprite.paint(graphics);
                    beeSprite.paint(graphics);
                    // Rows start 6 px down at x 5 and are GameData.lineHeight apart.
                    if (textLines != null) {
                        graphics.setColor(0);
                        graphics.setFont(GameData.textFont);
                        for (int i = 0; i < textLines.length; i++) {
                            graphics.drawString(textLines[i], 5, 6 + (GameData.lineHeight * i), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // Undoes the same shift as above, including the size-dependent lift.
                    graphics.translate(-posX, -(posY - (isLarge ? 20 : 7)));
                }
                break;
            }
            default:
                // Only prompts reach this branch; any other type draws nothing.
                if (type == TYPE_PROMPT) {
                    if (image == null) {
                        loadImages();
                    }
                    graphics.translate(posX, posY + offsetY);
                    // Puts the marker's left-middle reference pixel at x 1, halfway down the total
                    // height plus 3. A total height of 20 gives y 13, and the image is centered on
                    // the same line.
                    selectedSprite.setRefPixelPosition(1, (getTotalHeight() / 2) + 3);
                    selectedSprite.setFrame(selected ? 1 : 0);
                    selectedSprite.paint(graphics);
                    graphics.drawImage(image, selectedSprite.getWidth() + 3, (getTotalHeight() / 2) + 3, Graphics.VCENTER | Graphics.LEFT);
                    graphics.translate(-posX, -(posY + offsetY));
                }
                break;
        }
    }

    /**
     * Bee frame flips come at random gaps of 0 to 199 ms, and pages advance by themselves every
     * CHAR_DELAY_MS.
     */
    static final long BLINK_MIN_MS = 200L;
    static long nextBlinkMs;
    static Sprite tbSprite;
    static Sprite beeSprite;

    static Random rand = new Random();
    static final long CHAR_DELAY_MS = 5000L;
    static long nextCharMs;
    
    // Lays out the next page of the given text into textLines; returns true once the text is exhausted
    public static boolean scrollText(int index, int key) {
        long now = System.currentTimeMillis();
        // Four rows per page; the array is made once and reused.
        if (textLines == null) {
            textLines = new String[4];
        }
        // A new text index resets paging to the start and forces key to 1, so this call lays out
        // the first page regardless of the timer.
        if (textIndex != index) {
            textIndex = index;
            scrollCounter = 0;
            pageIndex = 0;
            pageStarts[0] = 0;
            key = 1;
        }
        // Requires beeSprite to be already loaded by a message item's loadImages.
        if (now > nextBlinkMs) {
            nextBlinkMs = now + Math.abs(rand.nextInt() % BLINK_MIN_MS);
            if (beeSprite.getFrame() == 0) {
                beeSprite.setFrame(1);
            } else {
                beeSprite.setFrame(0);
            }
        }
        // A page is laid out when a key forces it or once 5 s have passed since the last one.
        if (key != -1 || now > nextCharMs) {
            // Past the end, paging resets and true is returned, with textLines still holding the
            // last page.
            if (scrollCounter >= MainMidlet.strings.lines[textIndex].length()) {
                scrollCounter = 0;
                pageIndex = 0;
                return true;
            }
            // Chinese text can break after any single character, but a following run of Latin
            // letters or . , ! ? stays with it, so punctuation stays on the row of the character
            // before it.
            if (MainMidlet.isChinese) {
                String line = "";
                String word = "";
                for (int i = 0; i < textLines.length; i++) {
                    int maxWidth;
                    if (isLarge) {
                        // Large text gets two 120 px rows, small three; the remaining rows are 100
                        // px.
                        maxWidth = (i < 2) ? 120 : 100;
                    } else {
                        maxWidth = (i <= 2) ? 120 : 100;
                    }
                    // Words are added while the row stays narrower than maxWidth; the word that
                    // would overflow stays in word and is carried to the next row.
                    while (GameData.textFont.stringWidth(line + word) < maxWidth) {
                        line += word;
                        int j = scrollCounter + 1;
                        while (true) {
                            if (j >= MainMidlet.strings.lines[textIndex].length()) {
                                break;
                            }
                            char c = MainMidlet.strings.lines[textIndex].charAt(j);
                            if (((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && c != '.' && c != ',' && c != '!' && c != '?')) {
                                break;
                            }
                            j++;
                        }
                        // For example, a CJK character followed by OK! forms one word, and
                        // scrollCounter moves past all of it.
                        word = MainMidlet.strings.lines[textIndex].substring(scrollCounter, j);
                        scrollCounter = j;
                        // At the end of the text, the last word is added only if it fits;
                        // otherwise it is left to carry.
                        if (scrollCounter >= MainMidlet.strings.lines[textIndex].length()) {
                            if (GameData.textFont.stringWidth(line + word) < maxWidth) {
                                line += word;
                                word = "";
                            }
                            break;
                        }
                    }
                    textLines[i] = line;
                    // The overflowing word opens the next row.
                    line = word.length() > 0 ? word : "";
                    word = "";
                    // When the text ends on this row, the carried word goes on the next row and
                    // any later rows are blanked. If this was the last row, the word stays in line
                    // and is rewound over below.
                    if (scrollCounter >= MainMidlet.strings.lines[textIndex].length()) {
                        for (int j2 = i + 1; j2 < textLines.length; j2++) {
                            textLines[j2] = line;
                            line = "";
                        }
                        scrollCounter = MainMidlet.strings.lines[textIndex].length();
                        break;
                    }
                }
                // Rewinding by the carried word's length makes the next page begin with the word
                // that did not fit.
                scrollCounter -= line.length();
            } else {
                // Other languages break at spaces: each word runs from scrollCounter up to the
                // next space, so every word after the first starts with its space. For example, Hi
                // there splits into Hi and a space followed by there.
                String line = "";
                String word = "";
                for (int i = 0; i < textLines.length; i++) {
                    int maxWidth;
                    if (isLarge) {
                        maxWidth = (i < 2) ? 120 : 100;
                    } else {
                        maxWidth = (i <= 2) ? 120 : 100;
                    }
                    while (GameData.textFont.stringWidth(line + word) < maxWidth) {
                        line += word;
                        int j = MainMidlet.strings.lines[textIndex].indexOf(" ", scrollCounter + 1);
                        if (j == -1) {
                            j = MainMidlet.strings.lines[textIndex].length();
                        }
                        word = MainMidlet.strings.lines[textIndex].substring(scrollCounter, j);
                        // Thai skips the space itself, so its words have no leading space. A word
                        // ending in ! ? or , gets a trailing space, and each period becomes a
                        // space.
                        if (MainMidlet.isThai) {
                            if (word.length() > 1) {
                                String trimmed = word.trim();
                                char lastChar = trimmed.charAt(trimmed.length() - 1);
                                if (lastChar == '!' || lastChar == '?' || lastChar == ',') {
                                    trimmed = trimmed + " ";
                                }
                                word = trimmed.replace('.', ' ');
                            }
                            scrollCounter = j + 1;
                        } else {
                            scrollCounter = j;
                        }
                        if (scrollCounter >= MainMidlet.strings.lines[textIndex].length()) {
                            if (GameData.textFont.stringWidth(line + word) < maxWidth) {
                                line += word;
                                word = "";
                            }
                            break;
                        }
                    }
                    textLines[i] = line;
                    // A carried word drops its leading space when it opens a row, except in Thai,
                    // whose words have none.
                    line = word.length() > 0 ? word.substring(MainMidlet.isThai ? 0 : 1) : "";
                    word = "";
                    if (scrollCounter >= MainMidlet.strings.lines[textIndex].length()) {
                        for (int j2 = i + 1; j2 < textLines.length; j2++) {
                            textLines[j2] = line;
                            line = "";
                        }
                        scrollCounter = MainMidlet.strings.lines[textIndex].length();
                        break;
                    }
                }
                if (MainMidlet.isThai) {
                    if (scrollCounter < MainMidlet.strings.lines[textIndex].length()) {
                        // Thai rewinds one character more to step back over the space skipped
                        // after the carried word.
                        scrollCounter -= line.length() + 1;
                    } else {
                        // At the end, scrollCounter is the length, without the skipped space, and
                        // a word carried from the last row is rewound over.
                        scrollCounter -= line.length();
                    }
                } else {
                    scrollCounter -= line.length();
                }
            }
            // Schedules the next automatic page for 5 s from now and records where that page will
            // start.
            nextCharMs = now + CHAR_DELAY_MS;
            pageIndex++;
            pageStarts[pageIndex] = scrollCounter;
        }
        return false;
    }

    static {
        // The score rows share one right edge at x 66 and sit 21 px apart.
        rowCenterX = new int[]{66, 66, 66};
        rowCenterY = new int[]{29, 50, 71};
        beeSprite = null;
        tbSprite = null;

        nextBlinkMs = 0L;
        nextCharMs = 0L;
    }
}
