/*
 * Holds one level of the game and paints it: its size, a shared tiled backdrop and ground strip,
 * hazards, obstacle markers, actors kept in Y order, path-following units, and a parent/child
 * grouping of actors. The add and insert methods fill the collections, and the collision and
 * proximity helpers query them. Each frame, paint calls centerOn to place the camera. It then
 * draws the backdrop, ground and a border, then hazards, overlays and markers, then an optional
 * dotted route, and finally merges units and actors by Y. The kind-3 marker has no sprite of its
 * own; it uses one line actor, GameData.actors[101], which addObstacle, removeObstacle,
 * findHitIndex and paint all read or write. clear drops the per-level collections so the object
 * can be filled again.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Battlefield state, obstacle markers, and level geometry.
 */
public class Level {

    /**
     * Grows by doubling in addHazard. Only slots 0..lastHazard are read.
     */
    GameActor[] hazards = null;

    /**
     * PathSprites added by addUnit. paint re-sorts this vector in place by reference Y every frame
     * and reads it without a null check.
     */
    Vector units = null;

    /**
     * Kept in ascending getY order by insertActor, which is the order paint draws them in. It is
     * null until the first insert and again after clear.
     */
    Vector actors = null;
    /**
     * Drawn after hazards and before markers, in insertion order with no Y sorting.
     */
    Vector overlays = null;

    public int originX;

    public int originY;

    /**
     * Level size in pixels. It bounds checkEdgeHit, the clamping in centerOn and addObstacle, and
     * the clip in paint.
     */
    public int levelWidth;

    public int levelHeight;

    /**
     * Static, so every Level shares one instance built by the first constructor. Levels differ
     * only in the frame that paint assigns to animated tile -1.
     */
    public static TiledLayer backdrop = null;

    /**
     * Shared strip along the top of the level. checkEdgeHit reports contact with it as SIDE_WALL,
     * and addObstacle keeps kind-3 lines no higher than its height minus 10.
     */
    public static TiledLayer ground = null;

    /**
     * Static tile index that paint gives the backdrop's animated tile -1 before drawing.
     */
    public int backdropFrame;

    /**
     * paint maps ground animated tile -1 to this frame and -2 to this frame plus 1.
     */
    public int groundFrame;

    /**
     * Marker sprites for obstacle kinds 0, 1 and 2, indexed by kind. One sprite per kind is moved
     * onto each marker before every hit test or paint, so their position only holds right after
     * that move.
     */
    static Sprite[] indicators = new Sprite[3];

    /**
     * Return values of checkEdgeHit, where -1 means no contact.
     */
    public static final int SIDE_WALL = 0;

    public static final int SIDE_RIGHT = 1;

    public static final int SIDE_BOTTOM = 2;

    public static final int SIDE_LEFT = 3;

    public static final int TIMINGS[] = { 150, 500, 100, 300 };

    public static final int MARGINS[] = { 5, 30, 10, 15 };

    public static final int PANEL_WIDTH = 100;

    public static final int BORDER_SIZE = 10;

    public static final int VIEW_HEIGHT = 350;

    public static final int SLOT_W = 10;

    public static final int SLOT_H = 350;

    public static final int SNAP_DISTANCE = 15;

    public static final int MAX_SCROLL = 375;

    public static final int STEP = 10;

    public static final int LIMIT_X = PANEL_WIDTH + 130;

    public static final int SMALL_GAP = 15;

    public static final int MID_WIDTH = 130;

    public static final int INSET = 10;

    public static final int FAR_LIMIT = 175;

    public static final int HALF_GAP = 10;

    /**
     * Parallel arrays for obstacle markers, indexed 0..lastIndex. A removed marker keeps its slot
     * with kind -1, so indices returned by addObstacle stay valid.
     */
    public int[] spriteXs;

    public int[] spriteYs;

    public int[] spriteKinds;

    /**
     * Highest marker index in use. clear leaves it unchanged, but it also nulls spriteKinds, so
     * findHitIndex and paint skip the arrays and addObstacle resets this to 0.
     */
    public int lastIndex = 0;

    /**
     * Index of the last filled hazard slot. The loops in findHazardAt and paint run up to and
     * including it.
     */
    public int lastHazard = 0;

    /**
     * paint compares this with route entries and node levels to pick which dotted segments belong
     * to this level.
     */
    public int levelIndex;

    /**
     * Written by centerOn. paint translates by x - cameraX, so cameraX -20 leaves a 20 px gap left
     * of the level.
     */
    int cameraX;

    int cameraY;

    /**
     * Maps each child actor to its parent. childrenByParent maps a parent to a Vector of its
     * children sorted by getY. attachChild creates both tables together and clear nulls both
     * together.
     */
    public Hashtable parents = null;

    public Hashtable childrenByParent = null;

    /**
     * Scratch fields shared by attachChild, detachChild and paint. Their values hold only within
     * one call.
     */
    Object lookup;

    Vector currentChildren;

    /**
     * Actor that paint draws with four corner markers. It is set by setSelected and nulled by
     * clear.
     */
    GameActor selected;

    /**
     * Only the index, size and frames belong to each level. The shared layers are moved back to
     * 0,0 on every construction.
     */
    public Level(int index, int w, int h, int backdrop_frame, int ground_frame)
        throws IllegalArgumentException, NullPointerException {
        try {
            // Backdrop, ground and indicators are static and built only by the first Level. Later
            // levels reuse them and only supply their own frames to paint.
            if (backdrop == null) {
                // A 64x64 grid of 16 px tiles, 1024 px square, which paint crops to the level size
                // with its clip.
                backdrop = new TiledLayer(64, 64, Image.createImage("/g/7.png"),
                        16, 16);
                // createAnimatedTile returns -1, -2 and -3 for static tiles 0, 1 and 2. Only -1 is
                // placed in cells, and paint retargets it per level.
                for (int i = 0; i < 3; i++) {
                    backdrop.createAnimatedTile(i);
                }
                // 16 x 1 cells of 32x48 px: a strip 512 px wide and 48 px tall at the top of the
                // level.
                ground = new TiledLayer(16, 1, Image.createImage("/g/6.png"),
                        32, 48);

                // -1 selects the first animated tile
                backdrop.fillCells(0, 0, backdrop.getColumns(),
                        backdrop.getRows(), -1);
                // Six animated tiles -1..-6 are created, but only -1 and -2 are placed in cells.
                for (int j = 0; j < 6; j++) {
                    ground.createAnimatedTile(j);
                }
                for (int i = 0; i < ground.getColumns(); i++) {
                    // Cells alternate between animated tiles -1 and -2, which paint sets to
                    // consecutive frames.
                    ground.setCell(i, 0, (i % 2 == 0) ? -1 : -2);
                }

                // The reference pixel sits at the image centre, so setRefPixelPosition places a
                // marker by its centre in findHitIndex and paint.
                indicators[0] = new Sprite(Image.createImage("/g/12.png"));
                indicators[0].defineReferencePixel(indicators[0].getWidth() / 2,
                        indicators[0].getHeight() / 2);

                indicators[1] = new Sprite(Image.createImage("/g/13.png"));
                indicators[1].defineReferencePixel(indicators[1].getWidth() / 2,
                        indicators[1].getHeight() / 2);

                indicators[2] = new Sprite(Image.createImage("/g/02.png"));
                indicators[2].defineReferencePixel(indicators[2].getWidth() / 2,
                        indicators[2].getHeight() / 2);
            }
            backdrop.setPosition(0, 0);
            ground.setPosition(0, 0);

            levelIndex = index;
            levelWidth = w;
            levelHeight = h;
            backdropFrame = backdrop_frame;
            groundFrame = ground_frame;
        } catch (Exception e) {
        }

    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * Compares bounding rectangles, not pixels, and skips actors whose collidable flag is false.
     * The first match in ascending Y order wins. Returns null when nothing overlaps or actors is
     * null.
     */
    public GameActor findActorAt(Sprite sprite) {
        if (actors == null) { return null; }
        int size = actors.size();
        GameActor actor = null;
        for (int i = 0; i < size; i++) {
            actor = (GameActor) actors.elementAt(i);
            if ((actor.collidable == true)
                    && (actor.getSprite().collidesWith(sprite, false))) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Returns the lowest live marker index the sprite touches, or -1. Kinds 0-2 test rectangle
     * overlap against that kind's indicator moved onto the marker. Kind 3 tests whether the
     * sprite's reference pixel falls inside the shared line's box, widened by 3 px on each side.
     */
    public int findHitIndex(Sprite sprite) {
        if (spriteKinds != null) {
            for (int i = 0; i <= lastIndex; i++) {

                if (spriteKinds[i] != -1) {
                    if (spriteKinds[i] == 3) {
                        // Box runs from curX - 3 to curX + offsetX + 3 and from curY - 3 to curY -
                        // offsetY + 3. A horizontal line with curX 75, offsetX 50, curY 190 and
                        // offsetY 0 accepts x 72..128 and y 187..193.
                        if ((sprite.getRefPixelX() >= GameData.actors[101].curX - 3)
                                && (sprite.getRefPixelY() >= GameData.actors[101].curY - 3)
                                && (sprite.getRefPixelX() <= (GameData.actors[101].curX
                                        + GameData.actors[101].offsetX + 3))
                                && (sprite.getRefPixelY() <= (GameData.actors[101].curY
                                        - GameData.actors[101].offsetY + 3))) { return i; }
                    } else {
                        indicators[spriteKinds[i]].setRefPixelPosition(
                                spriteXs[i], spriteYs[i]);
                        if (sprite.collidesWith(indicators[spriteKinds[i]],
                                false)) {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * True when the rectangle of some other inactive unit overlaps this sprite. An active sprite
     * never reports a collision. With fewer than two units there is nothing else to hit.
     */
    public boolean collidesWithUnit(PathSprite sprite) {
        if ((units == null) || (sprite.active == true)) { return false; }

        int size = units.size();
        if (size < 2) { return false; }

        PathSprite unit = null;
        for (int i = 0; i < size; i++) {
            unit = (PathSprite) units.elementAt(i);
            if ((unit != sprite) && (unit.collidesWith(sprite, false))
                    && (unit.active == false)) { return true; }
        }

        return false;
    }

    /**
     * Tests left, then right, then bottom, then ground, and returns the first match. A sprite at x
     * -1 that is also past the bottom returns SIDE_LEFT. The top edge lies inside the ground strip
     * at y 0..48, so reaching it shows up as SIDE_WALL.
     */
    public int checkEdgeHit(Sprite sprite) {
        if (sprite.getX() < 0) { return SIDE_LEFT; }

        if ((sprite.getX() + sprite.getWidth()) > levelWidth) { return SIDE_RIGHT; }

        if ((sprite.getY() + sprite.getHeight()) > levelHeight) { return SIDE_BOTTOM; }

        if (sprite.collidesWith(ground, false)) { return SIDE_WALL; }

        return -1;
    }

    /**
     * The camera offset is in level pixels, and paint draws level (0,0) at x - cameraX. When the
     * level plus a 20 px margin is wider than the screen, the camera follows the sprite but stops
     * so 20 px of border show at either end. With screen 240 and level 500, ref X below 100 gives
     * -20 and ref X above 400 gives 280, which puts the level's right edge at 220 = 240 - 20. Ref
     * X 250 gives 130. The clamps meet the centring formula at 100 and 400, so the view does not
     * jump.
     */
    public void centerOn(Sprite sprite) {
        // Compute clamped camera offsets for level borders and screen bounds
        if ((levelWidth + 20) > MainMidlet.screenWidth) {
            if (sprite.getRefPixelX() < (MainMidlet.screenWidth / 2 - 20)) {
                cameraX = -20;
            } else if (sprite.getRefPixelX() > (levelWidth - (MainMidlet.screenWidth
                    / 2 - 20))) {
                cameraX = levelWidth - (MainMidlet.screenWidth - 20);
            } else {
                cameraX = sprite.getRefPixelX() - MainMidlet.screenWidth / 2;
            }
        } else {
            // The level fits on screen with its margin, so it is centred instead. With screen 240
            // and level 200, cameraX is -20 and the level spans screen x 20..220.
            cameraX = -(MainMidlet.screenWidth - levelWidth) / 2;
        }

        if ((levelHeight + 20) > MainMidlet.screenHeight) {
            if (sprite.getRefPixelY() < (MainMidlet.screenHeight / 2 - 20)) {
                cameraY = -20;
            } else if (sprite.getRefPixelY() > (levelHeight - (MainMidlet.screenHeight
                    / 2 - 20))) {
                cameraY = levelHeight - (MainMidlet.screenHeight - 20);
            } else {
                cameraY = sprite.getRefPixelY() - (MainMidlet.screenHeight / 2);
            }
        } else {
            cameraY = -(MainMidlet.screenHeight - levelHeight) / 2;
        }
    }

    /**
     * The hazard goes into the first free slot, and the array doubles when full. lastHazard ends
     * on the new slot. Slots fill from 0 upward, so slots 0..lastHazard are non-null, and
     * findHazardAt and paint walk them without null checks. A null hazard is rejected before
     * anything changes.
     */
    public void addHazard(GameActor hazard) throws NullPointerException {

        if (hazard == null) { throw new NullPointerException(); }

        int i = 0;
        if (hazards == null) {
            lastHazard = 0;
            hazards = new GameActor[1];
        }
        // Scan for the first empty slot, starting at 0.
        while ((i < hazards.length) && (hazards[i] != null))
            ++i;

        // No empty slot: double the capacity. For example, a full array of length 2 gives i 2, a
        // new length of 4 and the hazard stored at slot 2.
        if (i == hazards.length) {
            ++lastHazard;
            GameActor[] temp = new GameActor[hazards.length * 2];

            System.arraycopy(hazards, 0, temp, 0, hazards.length);

            hazards = temp;
        }

        hazards[i] = hazard;

        lastHazard = i;
    }

    /**
     * Appends a marker and returns its index. Removed slots are never reused, so the arrays only
     * grow. The first call starts at length 1 with index 0. Later calls double the length when the
     * index passes the end, so indices 0..4 use lengths 1, 2, 4, 4, 8.
     */
    public int addObstacle(int type, int x, int y) {

        if (spriteXs == null) {
            lastIndex = 0;
            spriteXs = new int[1];
            spriteYs = new int[1];
            spriteKinds = new int[1];
        } else {
            ++lastIndex;
            if (lastIndex > (spriteXs.length - 1)) {
                int[] temp = new int[spriteXs.length * 2];
                int[] tempY = new int[spriteYs.length * 2];
                int[] tempType = new int[spriteKinds.length * 2];

                System.arraycopy(spriteXs, 0, temp, 0, spriteXs.length);
                System.arraycopy(spriteYs, 0, tempY, 0, spriteYs.length);
                System.arraycopy(spriteKinds, 0, tempType, 0,
                        spriteKinds.length);

                spriteXs = temp;
                spriteYs = tempY;
                spriteKinds = tempType;
            }
        }

        spriteKinds[lastIndex] = type;
        spriteXs[lastIndex] = x;
        spriteYs[lastIndex] = y;

        // Kind 3 has no sprite. Its line lives in GameData.actors[101], so every kind-3
        // marker overwrites that same slot. Directions 0 and 2 give a 50 px horizontal line
        // (offsetY 0). Directions 1 and 3 give a 50 px vertical line, because offsetY -50 puts the
        // far end at curY + 50. For example, direction 0 at (100, 200) gives curX 75 and a line
        // from 75 to 125 at y 190. Any other direction keeps the slot's previous values.
        if (type == 3) {
            switch (GameData.currentWalker.direction) {
            case PathSprite.DIR_UP:
                GameData.actors[101].curX = x - 25;
                GameData.actors[101].offsetX = 50;
                GameData.actors[101].curY = y - 10;
                GameData.actors[101].offsetY = 0;
                break;
            case PathSprite.DIR_RIGHT:
                GameData.actors[101].curX = x + 10;
                GameData.actors[101].offsetX = 10;
                GameData.actors[101].curY = y - 25;
                GameData.actors[101].offsetY = -50;
                break;
            case PathSprite.DIR_DOWN:
                GameData.actors[101].curX = x - 25;
                GameData.actors[101].offsetX = 50;
                GameData.actors[101].curY = y;
                GameData.actors[101].offsetY = 0;
                break;
            case PathSprite.DIR_LEFT:
                GameData.actors[101].curX = x - 10;
                GameData.actors[101].offsetX = 10;
                GameData.actors[101].curY = y - 25;
                GameData.actors[101].offsetY = -50;
                break;
            default:
                break;
            }
            int gridX = 0;
            int gridY = 0;
            // keep the marker line inside the level bounds
            if (GameData.actors[101].curX < 6) {
                GameData.actors[101].curX = 6;
            }
            if ((GameData.actors[101].curX + GameData.actors[101].offsetX) > (levelWidth - 6)) {
                GameData.actors[101].curX = levelWidth - GameData.actors[101].offsetX
                        - 6;
            }
            // The top is kept at ground height minus 10 (38 for the 48 px strip). The far end,
            // curY - offsetY, is kept at levelHeight - 10 or above it. For a vertical line offsetY
            // is -50, so curY is capped at levelHeight - 60.
            if (GameData.actors[101].curY < (ground.getHeight() - 10)) {
                GameData.actors[101].curY = ground.getHeight() - 10;
            }
            if ((GameData.actors[101].curY - GameData.actors[101].offsetY) > levelHeight
                    - 10) {
                GameData.actors[101].curY = levelHeight + GameData.actors[101].offsetY
                        - 10;
            }

            // Remove the shared actor and insert it again so that it sits at the right place in
            // the Y-sorted list for its new position.
            if (actors != null) { actors.removeElement(GameData.actors[101]); }
            insertActor(GameData.actors[101]);
            // setAsPotion receives the new marker's index, which ties the shared line actor to
            // this newest kind-3 marker.
            GameData.actors[101].setAsPotion(lastIndex);
        }

        return lastIndex;
    }

    /**
     * Marks the marker at index as removed (kind -1). With all, it first removes other markers of
     * the same kind whose Manhattan distance from it is below minScore. With clear, it removes
     * markers of any kind within that distance. For minScore 20 and a marker at (100,100), one at
     * (110,105) has distance 15 and is removed; one at (110,115) has distance 25 and is kept.
     */
    public void removeObstacle(int index, boolean all, boolean clear, int minScore) {
        if (all || clear) {
            for (int i = 0; i < spriteKinds.length; i++) {
                if ((spriteKinds[i] != -1) && (index != i)
                        && (clear
                                || (spriteKinds[index] == spriteKinds[i]))) {
                    if (minScore > (Math.abs(spriteXs[index] - spriteXs[i])
                            + Math.abs(spriteYs[index] - spriteYs[i]))) {
                        spriteKinds[i] = -1;
                    }
                }
            }
        }
        // The kind is read before it is overwritten below. A kind-3 marker also takes the shared
        // line actor out of actors, which must therefore be non-null, and sets its actionCode to
        // -1.
        if (spriteKinds[index] == 3) {
            removeActor(GameData.actors[101]);
            GameData.actors[101].actionCode = -1;
        }
        spriteKinds[index] = -1;
    }

    /**
     * Returns the first hazard, in slot order, whose sprite rectangle overlaps the given sprite,
     * or null.
     */
    public GameActor findHazardAt(Sprite sprite) {
        if (hazards != null) {
            for (int i = 0; i <= lastHazard; i++) {
                if (hazards[i].getSprite().collidesWith(sprite, false)) { return hazards[i]; }
            }
        }
        return null;
    }

    public void addOverlay(GameActor l) {
        if (overlays == null) {
            overlays = new Vector();
        }
        overlays.addElement(l);
    }

    /**
     * A null unit throws before anything changes. Otherwise the unit's controller is set to this
     * level before it is stored.
     */
    public void addUnit(PathSprite unit) throws NullPointerException {
        if (unit == null) { throw new NullPointerException(); }

        if (units == null) {
            units = new Vector(1);
        }
        unit.controller = this;
        units.addElement(unit);
    }

    /**
     * Calls unloadSprite on every actor and every overlay. Units and hazards are left alone.
     */
    public void updateActors() {
        if (actors != null) {
            for (int i = 0; i < actors.size(); i++) {
                ((GameActor) actors.elementAt(i)).unloadSprite();
            }
        }

        if (overlays != null) {
            for (int i = 0; i < overlays.size(); i++) {
                ((GameActor) overlays.elementAt(i)).unloadSprite();
            }
        }
    }

    /**
     * Keeps actors ascending by getY. A new actor goes before the first one with a strictly
     * greater Y, so actors with equal Y stay in insertion order. paint draws in this order, so
     * actors further down are painted over those above. Duplicates are not checked, and the result
     * is always true.
     */
    public boolean insertActor(GameActor a) throws NullPointerException {

        if (a == null) { throw new NullPointerException(); }

        if (actors != null) {
            boolean inserted = false;
            for (int i = 0; i < actors.size(); i++) {

                // The strict > places a new actor after all equal ones. With Ys 10, 20, 20, 30, a
                // new actor at 20 lands at index 3, just before 30.
                if (((GameActor) actors.elementAt(i)).getY() > a.getY()) {
                    inserted = true;
                    actors.insertElementAt(a, i);
                    break;
                }
            }
            if (!inserted) {
                actors.addElement(a);
            }

            return true;
        }

        actors = new Vector(1);
        actors.addElement(a);

        return true;
    }

    /**
     * Collects the actors whose centre lies near the centre of the given sprite.
     * @param target the sprite whose centre is the reference point
     * @param range maximum distance, widened by a share of each actor's size
     * @param pickableOnly whether to include only actors whose pickable flag is set
     * @param attackable whether to include only enabled actors
     * @return Vector of nearby actors sorted by distance
     */
    public Vector findNearbyActors(Sprite target, int range,
            boolean pickableOnly, boolean attackable) {

        Vector result = new Vector();

        int additive = 0;
        // halfRef and midBottom together hold the centre of the target's rectangle.
        int halfRef = target.getX() + target.getWidth() / 2;
        int midBottom = target.getY() + target.getHeight() / 2;

        if (actors != null) {
            int size = actors.size();
            for (int i = 0; i < size; i++) {
                GameActor a = (GameActor) actors.elementAt(i);
                Layer actorSprite = a.getSprite();

                boolean enabled = true;

                if (pickableOnly && (a.pickable == false)) {
                    enabled = false;
                }

                if (attackable && (a.enabled == false)) {
                    enabled = false;
                }

                if (enabled == true) {
                    int refX = actorSprite.getX() + actorSprite.getWidth() / 2;
                    int refY = actorSprite.getY() + actorSprite.getHeight() / 2;

                    // priority is set on every actor that passes the flag filters: the Manhattan
                    // distance between the two centres. sortByDistance orders by it. Filtered-out
                    // actors keep whatever value they had.
                    a.priority = Math.abs(refX - halfRef)
                            + Math.abs(refY - midBottom);

                    // The allowance is (width + height) / 4 / 2 in integer division. A 32x16 actor
                    // with range 20 is kept up to priority 26.
                    if ((a.priority > (range
                            + (actorSprite.getWidth() + actorSprite.getHeight()) / 4
                                    / 2))) {
                        enabled = false;
                    }
                }
                if (enabled) {
                    result.addElement(a);
                }
            }
            sortByDistance(result);
        }
        return result;
    }

    /**
     * Records the child's parent and inserts the child before the first sibling with a strictly
     * greater getY, so siblings stay in Y order. Attaching the same pair twice puts the child in
     * the list twice but leaves one entry in parents.
     */
    public void attachChild(GameActor child, GameActor parent) {

        if (parents == null) {
            this.parents = new Hashtable();
            this.childrenByParent = new Hashtable();
        }

        parents.put(child, parent);

        lookup = childrenByParent.get(parent);

        if (lookup == null) {

            currentChildren = new Vector();
            childrenByParent.put(parent, currentChildren);
        } else {
            currentChildren = (Vector) lookup;
        }

        boolean inserted = false;
        for (int i = 0; i < currentChildren.size(); i++) {
            if (((GameActor) currentChildren.elementAt(i)).getY() > child.getY()) {
                inserted = true;
                currentChildren.insertElementAt(child, i);

                break;
            }
        }
        if (!inserted) {
            currentChildren.addElement(child);
        }
    }

    /**
     * attachChild must have run first, because parents is used without a null check. Removes the
     * child's entry from parents and its first occurrence from the parent's list.
     */
    public void detachChild(GameActor child, GameActor parent) {
        parents.remove(child);
        lookup = childrenByParent.get(parent);

        if (lookup != null) {
            currentChildren = (Vector) lookup;
            currentChildren.removeElement(child);
        }
    }

    /**
     * Detaches a from its parent first, so paint stops drawing it as a child. actors must not be
     * null. The result is always false.
     */
    public boolean removeActor(GameActor a)
            throws NullPointerException, RuntimeException {
        boolean removed = false;

        if (a == null) { throw new NullPointerException(); }

        if (parents != null) {
            GameActor parent = (GameActor) parents.get(a);
            if (parent != null) {
                detachChild(a, parent);
            }
        }
        actors.removeElement(a);
        return removed;
    }

    /**
     * units must be non-null. Removes the first occurrence of the unit, and the result is always
     * false.
     */
    public boolean removeUnit(PathSprite unit)
            throws NullPointerException, RuntimeException {
        if (unit == null) { throw new NullPointerException(); }
        units.removeElement(unit);
        return false;
    }

    public void setSelected(GameActor so) {
        selected = so;
    }

    /**
     * Selection sort in place, ascending by reference Y, and every element must be a PathSprite.
     * Only a strictly smaller Y replaces min, so for equal Y the earlier element stays first.
     * Moving min by removeElement and then insertElementAt shifts the elements in between without
     * reordering them.
     */
    public static void sortByY(Vector vector) {

        int n = vector.size();

        if (n > 1) {
            int i = 0;
            int j = 0;
            Sprite min = null;

            for (i = 0; i < n - 1; i++) {
                min = (PathSprite) vector.elementAt(i);

                // locate smallest y
                for (j = i + 1; j < n; j++) {
                    if (min.getRefPixelY() > ((PathSprite) vector.elementAt(j))
                            .getRefPixelY()) {
                        min = (PathSprite) vector.elementAt(j);
                    }
                }

                // move it into place if needed
                if (min != vector.elementAt(i)) {
                    vector.removeElement(min);
                    vector.insertElementAt(min, i);
                }
            }
        }
    }

    /**
     * Drops the per-level collections and the selection. Hazards, the camera, lastIndex,
     * lastHazard and the static layers are kept.
     */
    public void clear() {
        selected = null;
        actors = null;
        childrenByParent = null;
        parents = null;
        overlays = null;
        units = null;
        spriteKinds = null;
        spriteXs = null;
        spriteYs = null;
    }

    /**
     * Same selection sort as sortByY, but keyed on each actor's priority as set by
     * findNearbyActors. Equal priorities keep their relative order.
     */
    public static void sortByDistance(Vector vector) {

        int n = vector.size();

        if (n > 1) {
            int i = 0;
            int j = 0;
            GameActor min = null;

            for (i = 0; i < n - 1; i++) {
                min = (GameActor) vector.elementAt(i);

                // locate smallest distance
                for (j = i + 1; j < n; j++) {
                    if (min.priority > ((GameActor) vector.elementAt(j)).priority) {
                        min = (GameActor) vector.elementAt(j);
                    }
                }

                // move it into place if needed
                if (min != vector.elementAt(i)) {
                    vector.removeElement(min);
                    vector.insertElementAt(min, i);
                }
            }
        }
    }

    /**
     * Draws one frame with the level's top-left corner at screen (x - cameraX, y - cameraY). Every
     * translate is undone by the end, so g returns to its starting origin. units must be non-null,
     * because it is sorted and sized without a check.
     */
    public void paint(Sprite sprite, Graphics g, int x, int y) {
        int i = 0;
        int size = 0;
        int xf = 0;
        PathSprite pather = null;

        // Frames are set on the shared layers on every call, because another Level may have set
        // different ones.
        backdrop.setAnimatedTile(-1, backdropFrame);

        Level.ground.setAnimatedTile(-1, groundFrame);
        Level.ground.setAnimatedTile(-2, groundFrame + 1);

        // remove clip
        g.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.sceneHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, MainMidlet.screenWidth, MainMidlet.sceneHeight);

        centerOn(sprite);

        g.translate(x - cameraX, y - cameraY);

        g.setClip(0, 0, levelWidth, levelHeight);
        backdrop.paint(g);
        ground.paint(g);

        g.setClip(-4, -4, levelWidth + 8, levelHeight + 8);

        // Back to screen space to draw the border, which lies outside the level's clip.
        g.translate(-(x - cameraX), -(y - cameraY));

        g.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.sceneHeight);
        g.setColor(0xb0b0b0);
        // Four rings 1 to 4 px outside the level: light grey, two dark, then mid grey. drawRect
        // covers width + 1 pixels, so levelWidth + 1 at x - 1 spans exactly the innermost ring.
        g.drawRect(x - cameraX - 1, y - cameraY - 1, levelWidth + 1,
                levelHeight + 1);
        g.setColor(0x404040);
        g.drawRect(x - cameraX - 2, y - cameraY - 2, levelWidth + 3,
                levelHeight + 3);
        g.drawRect(x - cameraX - 3, y - cameraY - 3, levelWidth + 5,
                levelHeight + 5);
        g.setColor(0x909090);
        g.drawRect(x - cameraX - 4, y - cameraY - 4, levelWidth + 7,
                levelHeight + 7);

        // Back into level coordinates. The clip is still the whole scene, so hazards, markers and
        // actors can draw past the level edge.
        g.translate(x - cameraX, y - cameraY);

        if (hazards != null) {
            for (i = 0; i <= lastHazard; i++) {
                hazards[i].getSprite().paint(g);
            }
        }

        if (overlays != null) {
            size = overlays.size();
            for (i = 0; i < size; i++) {
                ((GameActor) overlays.elementAt(i)).getSprite().paint(g);
            }
        }
        if (spriteKinds != null) {
            for (i = 0; i <= lastIndex; i++) {
                if (spriteKinds[i] != -1) {
                    // Every live kind-3 marker draws the same line from GameData.actors[101], so
                    // several of them produce one line drawn several times.
                    if (spriteKinds[i] == 3) {
                        g.setColor(0xffffff);
                        g.drawLine(GameData.actors[101].curX,
                                GameData.actors[101].curY,
                                GameData.actors[101].curX
                                        + GameData.actors[101].offsetX,
                                GameData.actors[101].curY
                                        - GameData.actors[101].offsetY);
                    } else {
                        indicators[spriteKinds[i]].setRefPixelPosition(
                                spriteXs[i], spriteYs[i]);
                        indicators[spriteKinds[i]].paint(g);
                    }
                }
            }
        }
        // Roland's route is drawn dotted only while GameData.difficulty is below 2.
        if (GameData.difficulty < 2) {
            // dotted lines joining consecutive route points in this level
            g.setStrokeStyle(Graphics.DOTTED);
            g.setColor(0xaaaaaa);
            // xf starts at the last entry, so the first segment joins the last link to the first
            // and the chain is closed. An entry of length 1 holds an index into GameData.nodes.
            // A longer entry holds a level at [0] and a point at [1] and [2].
            xf = GameData.routes[0].length - 1;
            for (int next = 0; next < GameData.routes[0].length; next++) {
                // A segment that starts at a node begins at the node's link point. It is drawn
                // only when the node's linkLevel is this level, and it ends at the next entry's
                // [1] and [2].
                if (GameData.routes[0][xf].length == 1) {
                    if (GameData.nodes[GameData.routes[0][xf][0]].linkLevel == levelIndex) {
                        g.drawLine(GameData.nodes[GameData.routes[0][xf][0]].linkX,
                                GameData.nodes[GameData.routes[0][xf][0]].linkY,
                                GameData.routes[0][next][1], GameData.routes[0][next][2]);
                    }
                } else if (GameData.routes[0][xf][0] == levelIndex) {
                    // A segment that starts at a point in this level ends at a node's x,y if that
                    // node's levelIndex matches, or at the next point if that point is also in
                    // this level. Otherwise nothing is drawn for this pair.
                    if (GameData.routes[0][next].length == 1) {
                        if (GameData.nodes[GameData.routes[0][next][0]].levelIndex == levelIndex) {
                            g.drawLine(GameData.routes[0][xf][1], GameData.routes[0][xf][2],
                                    GameData.nodes[GameData.routes[0][next][0]].x,
                                    GameData.nodes[GameData.routes[0][next][0]].y);
                        }
                    } else if (GameData.routes[0][next][0] == levelIndex) {
                        g.drawLine(GameData.routes[0][xf][1], GameData.routes[0][xf][2],
                                GameData.routes[0][next][1], GameData.routes[0][next][2]);
                    }
                }
                xf = next;
            }
            g.setStrokeStyle(Graphics.SOLID);
        }

        // Units are sorted ascending by reference Y so the merge below can walk them with a single
        // cursor u. xf is reused here to hold the unit count.
        sortByY(units);
        int u = 0;
        int e = 0;
        xf = units.size();

        if (actors != null) {
            size = actors.size();
            for (i = 0; i < size; i++) {

                Sprite sp = ((GameActor) actors.elementAt(i)).getSprite();

                // draw the units standing above this actor first
                if (u < xf) {
                    pather = (PathSprite) units.elementAt(u);
                    // Each unit whose reference Y is above this actor's getY is drawn before the
                    // actor, so the actor covers it. Units not yet drawn are finished after the
                    // loop.
                    while ((u < xf) && (pather.getRefPixelY() < ((GameActor) actors.elementAt(i)).getY())) {

                        pather.getDisplaySprite().paint(g);

                        if (pather.animatedWalk == true) {
                            if (pather.active == false) {
                                // The walk sprite is skipped while GameData.gameState is 12.
                                if (GameData.gameState != 12) {

                                    // The walk sprite sits 4 px below the unit's top, at its left
                                    // edge for walkFrameIndex 1 and at its right edge otherwise.
                                    if (pather.walkFrameIndex == 1) {
                                        pather.walkSprite.setRefPixelPosition(
                                                pather.getX(), pather.getY() + 4);
                                    } else {
                                        pather.walkSprite.setRefPixelPosition(
                                                pather.getX() + pather.getWidth(),
                                                pather.getY() + 4);
                                    }
                                    pather.walkSprite.paint(g);
                                }
                            }
                        }
                        ++u;
                        if (u < xf) {
                            pather = (PathSprite) units.elementAt(u);
                        }
                    }
                }

                // When parent links exist, actors that have a parent are skipped here. They are
                // drawn right after their parent, in the child list's Y order, so they cover it.
                if (parents != null) {
                    if (parents.get(actors.elementAt(i)) == null) {
                        // The selected actor gets four corner sprites, at getDrawX and getDrawX +
                        // getWidth, on its sprite's top and bottom edges.
                        if (actors.elementAt(i) == selected) {
                            GameData.cornerSprites[0].setRefPixelPosition(
                                    ((GameActor) actors.elementAt(i)).getDrawX(),
                                    sp.getY());
                            GameData.cornerSprites[0].paint(g);

                            GameData.cornerSprites[1]
                                    .setRefPixelPosition(
                                            ((GameActor) actors.elementAt(i))
                                                    .getDrawX()
                                                    + ((GameActor) actors
                                                            .elementAt(i))
                                                            .getWidth(),
                                            sp.getY());
                            GameData.cornerSprites[1].paint(g);

                            GameData.cornerSprites[2]
                                    .setRefPixelPosition(
                                            ((GameActor) actors.elementAt(i))
                                                    .getDrawX(),
                                            sp.getY() + sp.getHeight());
                            GameData.cornerSprites[2].paint(g);

                            GameData.cornerSprites[3]
                                    .setRefPixelPosition(
                                            ((GameActor) actors.elementAt(i))
                                                    .getDrawX()
                                                    + ((GameActor) actors
                                                            .elementAt(i))
                                                            .getWidth(),
                                            sp.getY() + sp.getHeight());
                            GameData.cornerSprites[3].paint(g);
                        }
                        sp.paint(g);
                        // A busy actor has its effect sprite painted on top of its own sprite.
                        if (((GameActor) actors.elementAt(i)).busy == true) {
                            ((GameActor) actors.elementAt(i))
                                    .getEffectSprite().paint(g);
                            if (((GameActor) actors.elementAt(i)).shielded == true) {
                                ((GameActor) actors.elementAt(i)).getSprite();

                            }
                        }

                        // The children of this actor, sorted by getY when attachChild stored them.
                        lookup = childrenByParent.get(actors.elementAt(i));
                        if (lookup != null) {
                            currentChildren = (Vector) lookup;

                            for (int k = 0; k < currentChildren.size(); k++) {
                                sp = ((GameActor) currentChildren.elementAt(k))
                                        .getSprite();
                                if (currentChildren.elementAt(k) == selected) {
                                    GameData.cornerSprites[0]
                                            .setRefPixelPosition(
                                                    (((GameActor) currentChildren
                                                            .elementAt(k))
                                                            .getDrawX()),
                                                    sp.getY());
                                    GameData.cornerSprites[0].paint(g);

                                    GameData.cornerSprites[1]
                                            .setRefPixelPosition(
                                                    ((GameActor) currentChildren
                                                            .elementAt(k))
                                                            .getDrawX()
                                                            + ((GameActor) currentChildren
                                                                    .elementAt(k))
                                                                    .getWidth(),
                                                    sp.getY());
                                    GameData.cornerSprites[1].paint(g);

                                    GameData.cornerSprites[2]
                                            .setRefPixelPosition(
                                                    ((GameActor) currentChildren
                                                            .elementAt(k))
                                                            .getDrawX(),
                                                    sp.getY() + sp.getHeight());
                                    GameData.cornerSprites[2].paint(g);

                                    GameData.cornerSprites[3]
                                            .setRefPixelPosition(
                                                    ((GameActor) currentChildren
                                                            .elementAt(k))
                                                            .getDrawX()
                                                            + ((GameActor) currentChildren
                                                                    .elementAt(k))
                                                                    .getWidth(),
                                                    sp.getY() + sp.getHeight());
                                    GameData.cornerSprites[3].paint(g);
                                }
                                sp.paint(g);

                                if (((GameActor) currentChildren.elementAt(k)).busy == true) {

                                    ((GameActor) currentChildren.elementAt(k))
                                            .getEffectSprite().paint(g);
                                    if (((GameActor) currentChildren
                                            .elementAt(k)).shielded == true) {
                                        ((GameActor) currentChildren
                                                .elementAt(k)).getSprite();
                                    }
                                }
                            }
                            lookup = null;
                        }
                    }

                } else {
                    // With no parent links at all, every actor is drawn in plain Y order with the
                    // same selection corners and effect sprite.
                    if (actors.elementAt(i) == selected) {

                        GameData.cornerSprites[0].setRefPixelPosition(
                                ((GameActor) actors.elementAt(i)).getDrawX(),
                                sp.getY());
                        GameData.cornerSprites[0].paint(g);

                        GameData.cornerSprites[1]
                                .setRefPixelPosition(
                                        ((GameActor) actors.elementAt(i))
                                                .getDrawX()
                                                + ((GameActor) actors
                                                        .elementAt(i))
                                                        .getWidth(),
                                        sp.getY());
                        GameData.cornerSprites[1].paint(g);

                        GameData.cornerSprites[2]
                                .setRefPixelPosition(
                                        ((GameActor) actors.elementAt(i))
                                                .getDrawX(),
                                        sp.getY() + sp.getHeight());
                        GameData.cornerSprites[2].paint(g);

                        GameData.cornerSprites[3]
                                .setRefPixelPosition(
                                        ((GameActor) actors.elementAt(i))
                                                .getDrawX()
                                                + ((GameActor) actors
                                                        .elementAt(i))
                                                        .getWidth(),
                                        sp.getY() + sp.getHeight());
                        GameData.cornerSprites[3].paint(g);
                    }
                    sp.paint(g);
                    if (((GameActor) actors.elementAt(i)).busy == true) {
                        ((GameActor) actors.elementAt(i)).getEffectSprite()
                                .paint(g);
                        if (((GameActor) actors.elementAt(i)).shielded == true) {
                            ((GameActor) actors.elementAt(i)).getSprite();
                        }
                    }
                }
            }

            // The scratch fields are cleared so no actor references remain held after the frame.
            currentChildren = null;
            lookup = null;
        }

        // Draws the units below the last actor, or every unit when actors is null, in Y order with
        // the same walk-sprite rules.
        for (; u < xf; ++u) {
            pather = (PathSprite) units.elementAt(u);

            pather.getDisplaySprite().paint(g);

            if (pather.animatedWalk == true) {
                if ((pather.active == false) && (GameData.gameState != 12)) {
                    if (pather.walkFrameIndex == 1) {
                        pather.walkSprite.setRefPixelPosition(pather.getX(),
                                pather.getY() + 4);
                    } else {
                        pather.walkSprite.setRefPixelPosition(
                                pather.getX() + pather.getWidth(), pather.getY() + 4);
                    }
                    pather.walkSprite.paint(g);
                }
            }
        }
        // Undoes the level translation so the caller gets g back at its original origin.
        g.translate(-(x - cameraX), -(y - cameraY));

    }

}
