/*
 * A game actor keeps its position as the bottom-center point of its collision box. The constructor
 * sets behavior flags from a string type code. Sprites come from a static cache keyed by type, so
 * actors of one type share them. The game loop runs a two-step timed cycle: update(uptime) starts
 * the event for the actor's type and returns when it should end, or -1 when there is none.
 * expire(uptime) then advances or undoes that event and returns the next expiry or -1. While no
 * event is pending, nextTime holds Long.MAX_VALUE, and collidesWith reads that to tell whether a
 * partner is free.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameActor
{
	public static final int STATE_IDLE = 0;
	public static final int STATE_RUN = 1;
	public static final int STATE_HIT = 2;

	/**
	 * Frame index that getSprite and getOverlaySprite push into the shared sprites on each call.
	 */
	int frame = 0;
	int startX;
	int startY;
	/**
	 * curX and curY are the reference pixel, the bottom-center of the collision box, not the
	 * frame's top-left corner.
	 */
	int curX;
	int curY;
	int hitHeight;
	int hitWidth;
	int hitY;
	int hitX;
	int frameHeight;
	int frameWidth;
	int storedParam;
	/**
	 * Number of update calls before the long event starts; at Integer.MAX_VALUE tickCount
	 * practically never reaches it.
	 */
	int threshold = Integer.MAX_VALUE;
	int levelIndex;
	int tickCount = 0;
	/**
	 * -1 means no pending action; setAsPotion stores its param here.
	 */
	int actionCode = -1;
	int initialLevelIndex;
	/**
	 * Distance from the reference pixel to the effect sprite's anchor; getEffectSprite adds
	 * offsetX and subtracts offsetY, so a positive offsetY lifts the effect.
	 */
	int offsetX = 0;
	int offsetY = 0;

	public int priority;
	/**
	 * Long.MAX_VALUE marks an actor with no pending event; every path in expire that finishes an
	 * event puts it back.
	 */
	long nextTime = Long.MAX_VALUE;

	String typeCode = "";

	public GameActor parent = null;

	/**
	 * Keys are type codes for main sprites, "v*" plus the code for overlays, and fixed codes for
	 * shared effect sprites; because one Sprite object serves every actor of a type, its position,
	 * frame and transform must be set again for each actor before drawing.
	 */
	public static Hashtable spriteCache = new Hashtable();

	private Sprite overlaySprite = null;
	public Sprite sprite = null;
	private Sprite effectSprite = null;
  /**
   * Loaded once by loadShadow and shared by every actor; nothing here ever clears it.
   */
  public static Sprite shadowSprite = null;

	boolean mirrored = false;
	boolean collidable = true;
	boolean persistent = false;
	boolean enabled = true;
	boolean hasOverlay = false;
	boolean paramStored = false;
	boolean linked = false;
	private boolean mirroredEffect = false;
	boolean timedEvents = false;
	public boolean removed = false;
	boolean pickable = false;
	public boolean walker = false;
	public boolean hunter = false;
	public boolean attacking = false;
	public boolean bomber = false;
	public boolean defender = false;
	public boolean grabber = false;
	public boolean pusher = false;
	public boolean dying = false;
	public boolean bait = false;
	public boolean stunner = false;
	boolean active = false;
	public boolean tripper = false;
	public boolean busy = false;
	public boolean caster = false;
	public boolean flyer = false;
	public boolean summoner = false;
	public boolean sleeper = false;
	public boolean shielded = false;
	public boolean bouncer = false;
	public boolean chest = false;

	public GameActor(String typeCode, int levelIndex, int frameWidth, int frameHeight, int startX, int startY
			, int hitX, int hitY, int hitWidth, int hitHeight, boolean active, boolean mirrored, boolean hasOverlay
			, boolean collidable, boolean pickable, boolean enabled, boolean persistent)
	{
		this.typeCode = typeCode;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.levelIndex = levelIndex;
		this.hitHeight = hitHeight;
		this.hitY = hitY;
		this.hitX = hitX;
		this.hitWidth = hitWidth;
		// Example: startX 10, hitX 2, hitWidth 12 gives curX 10 + 6 + 2 = 18; startY 5, hitY 1,
		// hitHeight 20 gives curY 26.
		this.curX = startX + hitWidth / 2 + hitX;
		//the reference pixel is the bottom-center point of the sprite
		this.curY = startY + hitHeight + hitY;
		// The start fields keep the reference pixel so reset can restore curX and curY directly.
		this.startX = curX;
		this.startY = curY;
		this.initialLevelIndex = levelIndex;
		this.active = active;
		this.collidable = collidable;
		this.pickable = pickable;
		this.persistent = persistent;
		this.enabled = enabled;
		this.hasOverlay = hasOverlay;
		this.mirrored = mirrored;

		// Codes matched by none of these branches leave every behavior flag false, so only
		// storeParam or linkTo can later give such an actor timed or linked behavior.
		if (typeCode.equals("f") || typeCode.equals("g"))
		{
			this.walker = true;
			this.offsetX = 3;
			this.offsetY = 10;
		}
		else if (typeCode.equals("h"))
		{
			this.walker = true;
			this.offsetX = 3;
			this.offsetY = 10;
		}
		else if (typeCode.equals("i"))
		{
			this.walker = true;
			this.offsetX = 0;
			this.offsetY = 30;
		}
		else if (typeCode.equals("j"))
		{
			this.dying = true;
		}
		else if (typeCode.equals("08"))
		{
			this.hunter = true;
			this.bait = true;
		}
		else if (typeCode.equals("09"))
		{
			this.bomber = true;
			this.bait = true;
			this.tripper = true;
			this.timedEvents = true;
			// With threshold 5, update gives the long delay on every fifth call and the short one
			// otherwise.
			this.threshold = 5;
		}
		else if (typeCode.equals("10"))
		{
			this.pusher = true;
			this.timedEvents = true;
		}
		else if (typeCode.equals("z"))
		{
			this.attacking = true;
			this.offsetX = 0;
			this.offsetY = 24;
		}
		else if (typeCode.equals("m"))
		{
			this.attacking = true;
			this.offsetX = 0;
			this.offsetY = 25;
		}
		else if (typeCode.equals("07"))
		{
			this.stunner = true;
		}
		else if (typeCode.equals("01"))
		{
			this.tripper = true;
			this.sleeper = true;
		}
		else if (typeCode.equals("00"))
		{
			this.sleeper = true;
			this.bouncer = true;
			this.timedEvents = true;
		}
		else if (typeCode.equals("44"))
		{
			this.defender = true;
			this.bait = true;
			this.timedEvents = true;
		}
		else if (typeCode.equals("d") || typeCode.equals("e"))
		{
			this.grabber = true;
			this.offsetX = 0;
			this.offsetY = 10;
		}
		else if (typeCode.equals("ba"))
		{
			this.flyer = true;
		}
		else if (typeCode.equals("34") || typeCode.equals("41") || typeCode.equals("o"))
		{
			this.caster = true;
			this.chest = true;
		}
		else if (typeCode.equals("n"))
		{
			this.caster = true;
		}
		else if (typeCode.equals("11x"))
		{
			this.caster = true;
			this.offsetX = 0;
			this.offsetY = 20;
		}
		else if (typeCode.equals("39"))
		{
			this.summoner = true;
		}
		else if (typeCode.equals("36"))
		{
			this.sleeper = true;
			this.timedEvents = true;
		}
		else if (typeCode.equals("06"))
		{
			shielded = true;
		}
	}

	/**
	 * timed replaces whatever the constructor chose for timedEvents, so this can also switch timed
	 * events off.
	 */
	public void storeParam(int param, boolean timed)
	{
		this.storedParam = param;
		this.paramStored = true;
		this.timedEvents = timed;
	}

	/**
	 * update checks linked only after the timedEvents, dying, walker and grabber branches, so this
	 * threshold applies only to actors that have none of those flags.
	 */
	public void linkTo(GameActor parent, int threshold)
	{
		this.parent = parent;
		this.threshold = threshold;
		this.linked = true;
	}

	/**
	 * Requires linkTo to have set parent first.
	 */
	public GameActor cloneParent()
	{
		return parent.copy();
	}

	public void setPosition(int newX, int newY)
	{
		curX = newX;
		curY = newY;
	}

	public int getY()
	{
		return curY;
	}

	public int getX()
	{
		return curX;
	}

	/**
	 * Reads the sprite field, so the sprite must be loaded, for example through getSprite; dying
	 * actors report a width 18 pixels narrower.
	 */
	public int getWidth()
	{
		if (dying)
		{
			return sprite.getWidth() - 18;
		}
		else
		{
			return sprite.getWidth();
		}
	}

	/**
	 * sprite.getX reflects the last setRefPixelPosition on the shared sprite, so getSprite must
	 * have run for this actor just before.
	 */
	public int getDrawX()
	{
		if (dying && mirrored)
		{
			return sprite.getX() + 20;
		}
		else
		{
			return sprite.getX();
		}
	}

	public void setFrame(int f)
	{
		frame = f;
	}

	/**
	 * Only the stored param and frame carry over. Current position, tick count, timers and sprites
	 * start fresh.
	 * startX and startY hold the reference pixel, so the frame corner is passed back.
	 */
	public GameActor copy()
	{
		// Turns the stored reference pixel back into the frame corner the constructor expects:
		// with the numbers above, 18 - 6 - 2 = 10, the original startX.
		GameActor g = new GameActor(typeCode, levelIndex, frameWidth, frameHeight
			, startX - hitWidth / 2 - hitX, startY - hitHeight - hitY
			, hitX, hitY, hitWidth, hitHeight, active, mirrored, hasOverlay, collidable, pickable
			, enabled, persistent);
		if (paramStored)
		{
			g.storeParam(storedParam, timedEvents);
		}
		// Set after construction because the constructor always starts at frame 0.
		g.setFrame(frame);
		return g;
	}

	/**
	 * On a cache miss the image is cut into frames, and the collision box and bottom-center
	 * reference pixel are set to match the constructor's arithmetic. On a cache hit the overlay
	 * field stays as it was, and getOverlaySprite fetches it from the cache.
	 */
	public void loadSprite()
	{
		try
		{
			//the sprite is shared by all actors with the same type code
			if (!spriteCache.containsKey(this.typeCode))
			{
				sprite = new Sprite(Image.createImage("/g/" + this.typeCode + ".png")
					, frameWidth, frameHeight);
				sprite.defineCollisionRectangle(hitX, hitY, hitWidth, hitHeight);
				sprite.defineReferencePixel(hitWidth / 2 + hitX, hitHeight + hitY);
				spriteCache.put(this.typeCode, sprite);
				if (hasOverlay)
				{
					//shielded actors use the standard shield overlay
					String imgname = this.typeCode;
					if (shielded)
					{
						imgname = "06";
					}
					Image img = Image.createImage("/v/" + imgname + ".png");
					//assumes overlay images have the same # of frames as sprites
					overlaySprite = new Sprite(img, img.getWidth() / sprite.getRawFrameCount()
						, img.getHeight());
					img = null;
					spriteCache.put("v*" + this.typeCode, overlaySprite);
				}
			}
			else
			{
				sprite = (Sprite)spriteCache.get(this.typeCode);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Removing the cache entries makes the next getSprite load the image again; other actors
	 * already holding the Sprite keep their own reference.
	 */
	public void unloadSprite()
	{
		//shielded sprites stay loaded
		if (!shielded)
		{
			sprite = null;
			overlaySprite = null;
			spriteCache.remove(typeCode);
			if (hasOverlay)
			{
				spriteCache.remove("v*" + typeCode);
			}
		}
	}

	public void reset()
	{
		// Restores the level the actor was created on, since it may have been moved to another.
		levelIndex = initialLevelIndex;
		curX = startX;
		curY = startY;
		actionCode = -1;
		frame = 0;
		overlaySprite = null;
		effectSprite = null;
		tickCount = 0;
		this.busy = false;
		// Linked actors come back pickable, and the sprite is dropped so the next getSprite reloads
		// it.
		if (linked)
		{
			this.pickable = true;
		}
		this.nextTime = Long.MAX_VALUE;
		//remove any now-unneeded auxiliary sprites
		unloadSprite();
	}

	//casts the actor as a "marker"
	public void setAsMarker()
	{
		// The frame size changes, but the collision box fields do not; loadSprite reuses a cached
		// "06" sprite if one exists.
		typeCode = "06";
		this.frameWidth = 18;
		this.frameHeight = 13;
		this.actionCode = -1;
		sprite = null;
		effectSprite = null;
		busy = false;
		loadSprite();
	}

	public void setAsPotion(int param)
	{
		// The sprite is dropped only when the code actually changes, so repeated calls reuse the
		// loaded "po" sprite.
		if (!this.typeCode.equals("po"))
		{
			sprite = null;
			this.typeCode = "po";
			this.frameWidth = 11;
			this.frameHeight = 12;
		}
		loadSprite();
		// Replaces the bottom-center reference pixel set by loadSprite on the shared potion
		// sprite.
		sprite.defineReferencePixel(6, 2);

		busy = true;
		// The effect and the main sprite are now the same object, so getSprite and getEffectSprite
		// both move it.
		effectSprite = sprite;
		actionCode = param;
	}

	public Sprite getSprite()
	{
		if (sprite == null)
		{
			if (!spriteCache.containsKey(typeCode))
			{
				loadSprite();
			}
			else
			{
				sprite = (Sprite)spriteCache.get(typeCode);
			}
		}
		// Because the sprite may be shared, position, frame and transform are set again on every
		// call.
		sprite.setRefPixelPosition(curX, curY);
		sprite.setFrame(frame);
		if (mirrored)
		{
			sprite.setTransform(Sprite.TRANS_MIRROR);
		}
		else
		{
			sprite.setTransform(Sprite.TRANS_NONE);
		}
		return sprite;
	}

	public Sprite getEffectSprite()
	{
		//effects pos & direction need to be synchronized with actor's:
		effectSprite.setRefPixelPosition(curX + offsetX, curY - offsetY);
		if (mirroredEffect)
		{
			effectSprite.setTransform(Sprite.TRANS_MIRROR);
		}
		else
		{
			effectSprite.setTransform(Sprite.TRANS_NONE);
		}
		return effectSprite;
	}

	public Sprite getOverlaySprite()
	{
		// When the type code is cached, the overlay is read from its "v*" key; otherwise
		// loadSprite fills it on a miss.
		if (overlaySprite == null)
		{
			if (!spriteCache.containsKey(typeCode))
			{
				loadSprite();
			}
			else
			{
				overlaySprite = (Sprite)spriteCache.get("v*" + typeCode);
			}
		}
		overlaySprite.setFrame(frame);
		return overlaySprite;
	}

	//special actor events
	//returns the time at which this actor should next expire, or -1
	public long update(long uptime)
	{
		// Branches are checked in this fixed order and the first matching flag wins; for example
		// "09" is also bomber, bait and tripper, but only this branch runs for it.
		if (timedEvents)
		{
			tickCount++;
			if (tickCount >= threshold)
			{
				tickCount = 0;
				// With threshold 5, calls 1 to 4 return uptime + 10000, and call 5 returns uptime
				// + 50000 and restarts the count.
				nextTime = uptime + 50000;
			}
			else
			{
				nextTime = uptime + 10000;
			}
			return nextTime;
		}

		if (dying)
		{
			nextTime = uptime + 15000;
			frame = 1;
			tickCount = 0;
			return nextTime;
		}

		if (walker)
		{
			// The effect sprite is cached under a fixed key, so all walkers share one; expire
			// removes the key again.
			if (!spriteCache.containsKey("46"))
			{
				try
				{
					effectSprite = new Sprite(Image.createImage("/g/46.png"));
					effectSprite.defineReferencePixel(10, 6);
					spriteCache.put("46", effectSprite);
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				effectSprite = (Sprite)spriteCache.get("46");
			}
			busy = true;
			nextTime = uptime + 30000;
			return nextTime;
		}

		if (grabber)
		{
			if (!spriteCache.containsKey("45"))
			{
				try
				{
					effectSprite = new Sprite(Image.createImage("/g/45.png"));
					effectSprite.defineReferencePixel(10, 6);
					spriteCache.put("45", effectSprite);
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				effectSprite = (Sprite)spriteCache.get("45");
			}
			busy = true;
			nextTime = uptime + 30000;
			return nextTime;
		}

		if (linked)
		{
			tickCount++;
			// Example with threshold 3: calls 1 and 2 leave the frame and return uptime + 2000,
			// and call 3 switches to frame 1 and returns uptime + 60000.
			if (tickCount >= threshold)
			{
				frame = 1;
				tickCount = 0;
				nextTime = uptime + 60000;
			}
			else
			{
				nextTime = uptime + 2000;
			}
			// A linked actor stops being pickable once its event starts, and expire makes it
			// pickable again.
			pickable = false;
			return nextTime;
		}

		// This effect is loaded fresh on each call rather than cached; mirroredEffect is set only
		// here.
		if (stunner)
		{
			try
			{
				effectSprite = new Sprite(Image.createImage("/g/x7.png"));
				effectSprite.defineReferencePixel(16, 31);
				offsetX = 0;
				offsetY = 0;
				mirroredEffect = mirrored;
				effectSprite.setRefPixelPosition(getX(), getY());
				busy = true;
			}
			catch (Exception e)
			{
			}
			tickCount = 0;
			nextTime = uptime + 800;
			return nextTime;
		}

		if (caster)
		{
			frame = 1;
			if (typeCode.equals("11x"))
			{
        loadShadow();
			}
			nextTime = uptime + 60000;
			return nextTime;
		}

		if (summoner)
		{
			frame = 1;
			// storedParam is overwritten with the value addObstacle returns, and expire hands it
			// back to removeObstacle.
			this.storedParam = GameData.levels[this.levelIndex].addObstacle(1, this.curX, this.curY);
			nextTime = uptime + 40000;
			return nextTime;
		}

		if (attacking)
		{
			frame = 1;
      loadShadow();
			nextTime = uptime + 25000;

			return nextTime;
		}

		// No flag produced an event, so nothing is scheduled and nextTime is left unchanged.
		return -1;
	}

  /**
   * Points effectSprite at the single static shadow and sets busy so the shadow is drawn.
   */
  public void loadShadow()
  {
    if (shadowSprite == null)
    {
      try
      {
        shadowSprite = new Sprite(Image.createImage("/g/sm.png"), 16, 17);
  			shadowSprite.defineReferencePixel(8, 17);
      }
      catch (Exception e)
      {
      }
    }
    effectSprite = shadowSprite;
    busy = true;
  }

	//special reset actions to execute when this actor has exceeded its expiry time
	//returns the time of the next expiry, or -1 when none is scheduled
	public long expire(long uptime)
	{
		// Puts the actor back at its start point in its level. It then re-attaches it using the
		// first links pair whose first entry is this actor.
		if (timedEvents)
		{
			setPosition(startX, startY);
			GameData.levels[levelIndex].insertActor(this);
			//link it again to its partner
			for (int i = 0; i < GameData.links.length; i++)
			{
				if (GameData.actors[GameData.links[i][0]] == this)
				{
					GameData.levels[GameData.actors[GameData.links[i][0]].levelIndex]
						.attachChild(GameData.actors[GameData.links[i][0]]
						, GameData.actors[GameData.links[i][1]]);
					break;
				}
			}
			nextTime = Long.MAX_VALUE;
			return -1;
		}

		// After update sets frame 1, successive expire calls show frame 2 for 20000, then frame 3
		// for 15000, and the third call returns to frame 0 and ends the cycle.
		if (dying)
		{
			tickCount++;
			if (tickCount == 1)
			{
				frame = 2;
				nextTime = uptime + 20000;
			}
			if (tickCount == 2)
			{
				frame = 3;
				nextTime = uptime + 15000;
			}
			else if (tickCount >= 3)
			{
				frame = 0;
				nextTime = Long.MAX_VALUE;
				tickCount = 0;
				return -1;
			}

			return nextTime;
		}

		if (linked)
		{
			pickable = true;
			frame = 0;
			nextTime = Long.MAX_VALUE;
			return -1;
		}

		// update resets tickCount to 0, so the first expire shows the shadow for 30000 and the
		// second clears it.
		if (stunner)
		{
			if (tickCount == 0)
			{
				tickCount = 1;
				//display a shadow
				loadShadow();
				offsetX = 0;
				offsetY = 13;
				frame = 1;
				nextTime = uptime + 30000;
				return nextTime;
			}
			else
			{
				frame = 0;
				//remove the shadow
				busy = false;
				effectSprite = null;
				tickCount = 0;
				nextTime = Long.MAX_VALUE;
				return -1;
			}
		}

		if (walker)
		{
			busy = false;
			effectSprite = null;
			spriteCache.remove("46");
			nextTime = Long.MAX_VALUE;
			return -1;
		}

		if (grabber)
		{
			busy = false;
			effectSprite = null;
			spriteCache.remove("45");
			nextTime = Long.MAX_VALUE;
			return -1;
		}

    if (caster)
    {
      effectSprite = null;
      busy = false;
      frame = 0;
      nextTime = Long.MAX_VALUE;
      return -1;
    }

		if (summoner)
		{
			frame = 0;
			GameData.levels[levelIndex].removeObstacle(this.storedParam, false, false, 0);
			nextTime = Long.MAX_VALUE;
			return -1;
		}

		if (attacking)
		{
			frame = 0;
			//remove the shadow
			effectSprite = null;
			busy = false;
			nextTime = Long.MAX_VALUE;
			return -1;
		}

		return -1;
	}

	//special collision condition triggers action by the actor
	public boolean collidesWith(GameActor obs)
	{
		if (this.hunter)
		{
			if (obs.walker && obs.nextTime == Long.MAX_VALUE)
			{
				return true;
			}
		}

		if (this.bait)
		{
			if (obs.dying && obs.nextTime == Long.MAX_VALUE)
			{
				return true;
			}
		}

		if (this.pusher)
		{
			if ((obs.attacking && obs.nextTime == Long.MAX_VALUE) || (obs.dying && obs.nextTime != Long.MAX_VALUE))
			{
				return true;
			}
		}

		if (this.tripper)
		{
			if (obs.stunner && obs.nextTime == Long.MAX_VALUE)
			{
				return true;
			}
		}

		if (this.defender)
		{
			if (obs.grabber && obs.nextTime == Long.MAX_VALUE)
			{
				return true;
			}
		}

		if (this.flyer)
		{
			if (obs.caster && obs.nextTime == Long.MAX_VALUE)
			{
				return true;
			}
		}

		if (this.bouncer)
		{
			if (obs.chest && obs.nextTime == Long.MAX_VALUE)
			{
				return true;
			}
		}

		if (this.sleeper)
		{
			if (obs.summoner && obs.nextTime == Long.MAX_VALUE)
			{
				return true;
			}
		}

		//by default the two objects can't interact
		return false;
	}
}
