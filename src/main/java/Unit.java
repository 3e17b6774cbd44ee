/*
 * Drives one non-player actor as a byte-coded state machine: init fills its stats from per-side
 * tables or from non-zero arguments, update moves it each frame toward an aim point chosen by kind
 * and state, and tick advances its animation and runs timed transitions, attacks, splitting and
 * summoning. Each candidate position is tested through probeTile, and a blocked unit can fall back
 * to the A* search in findPath. That search uses static open, closed and route lists, and movement
 * uses many static scratch coordinates; all of these are shared by every Unit, so each call
 * assumes it runs alone. Projectiles live in the per-unit shots vector as int arrays: update flies
 * and hit-tests them, tick animates them and paintAt draws them, while damage applies hits,
 * scoring, knock-back and the death of linked units. initPathGrid must run for the current level
 * before any path search, and init before update, tick or paint, since init loads the sprite those
 * methods read.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit {
	/**
	 * Starts at -2, a value no caller passes to setState, so the first setState in init never hits
	 * the same-state early return. State 0 is the downed state both for corpses and for living
	 * units after a knock-back landing; tick tells them apart by hp.
	 */
	public byte state = -2;
	private int timer;
	private int attackDistance;
	public byte unitKind;
	public byte typeId;
	public static int globalValue;
	private byte animation;
	private byte frameIndex;
	public Sprite sprite;

	private byte variant;

	/**
	 * During knock-back (state 9) the unit is drawn at posX plus jumpOffsetX and posY plus
	 * jumpOffsetY. The X offset is jumpSpeed times the elapsed time and is folded into posX only
	 * when the landing succeeds. jumpRise and jumpFall come from Game.arcTimes and jumpApex from
	 * Game.arcApex.
	 */
	private int jumpOffsetX;

	private int jumpOffsetY;
	private int jumpArc;
	private int jumpSpeed;
	private byte jumpDir;
	private int jumpElapsed;
	private int jumpRise;
	private int jumpFall;
	private int jumpApex;
	public int posX;
	public int posY;
	private int targetX;
	private int targetY;
	/**
	 * Column lock, -1 for none. When set, findFreeX never returns an X left of this column's
	 * centre, update drops a blocked unit standing in this column to state -1, and a kind-2 unit
	 * refuses state 14.
	 */
	public int targetColumn = -1;
	public short hp;
	private short initialHp;
	public byte direction;
	private byte effectId;
	public byte turnDir;
	private int chaseTimer;
	/**
	 * Both hold System.currentTimeMillis values. damage moves lastHitTime into prevHitTime after
	 * each hit, so its 5000 ms test compares a new hit with the hit before the previous one: hits
	 * at 0, 2000 and 4500 ms make the third a knock-back, while hits at 0, 3000 and 6000 ms do
	 * not.
	 */
	private long lastHitTime;
	private long prevHitTime;
	byte flip;
	private boolean moving;
	private int homeY;
	private int homeX;
	private int waitCounter;
	private int waitLimit;
	private int wakeRange;
	boolean justHit;
	/**
	 * maxAttacks, at least 1, caps the attacks in one series counted by attackCount; a positive
	 * attackDelay is the wait in state 5 between them.
	 */
	private byte maxAttacks;
	private int attackDelay;
	private byte attackCount;
	boolean inRange;
	private boolean isRetreating;
	private boolean hitDone;

	private boolean isBoss;
	private int shotBaseSet;
	/**
	 * Each shot is an int[14]: 0 sprite set, 1 frame, 2 launch X, 3 posY minus launch height, 4
	 * speed, 5 arc, 6 rise time, 7 fall time, 8 apex, 9 X offset, 10 Y offset, 11 elapsed time, 12
	 * launch height, 13 base Y. tick builds them in world units and update flies them.
	 */
	private Vector shots = new Vector();
	private byte shotType;
	/**
	 * The kind-1 unit that tick most recently switched into chase (state 6). Other kind-1 units in
	 * state 6 drop to state -1 once the player leaves their attack range or row, while the chaser
	 * keeps going; damage clears this field.
	 */
	public static Unit chaser;
	/**
	 * Type a kind-4 unit turns into when it is hit, finishes its hurt animation or gets up from
	 * state 0.
	 */
	public static int transformTypeId;
	public static int lastState;
	public static int lastCount;
	/**
	 * Charge length of kind-5 units, passed through Game.scaleToWorld and measured from homeX;
	 * chargeSpeed replaces speed as the per-step factor while charging.
	 */
	public static int chargeDistance;
	public static int chargeSpeed;

	public static boolean bossActive;
	public static int bossIconSet;

	public static boolean paused;
	public static boolean bossDying;
	private boolean followingRoute;
	/**
	 * Route waypoints as Integer tile centres before scaling to world units, filled by buildRoute
	 * from start to goal; update converts each with Game.scaleToWorld and walks them by
	 * routeIndex.
	 */
	private Vector pathXs = new Vector();
	private Vector pathYs = new Vector();
	private int routeIndex;
	public boolean canMove;
	/**
	 * One PathNode per collision tile, indexed [column][row], holding cost, heuristic and parent
	 * for findPath. Being static, it is one search state for all units; initPathGrid sizes it.
	 */
	private static PathNode[][] pathGrid;
	private static long searchStart;
	/**
	 * Work lists of int[2] tile coordinates for findPath. routeList holds the result from the goal
	 * back to the start, the start tile itself left out.
	 */
	private static Vector openList = new Vector();
	private static Vector closedList = new Vector();
	private static Vector routeList = new Vector();
	private static int gridTileCols;
	private static int gridChunkCols;
	private static int gridChunkRows;
	private static int gridTileRows;
	/**
	 * Static scratch values written and read within one call of findPath, update or a paint
	 * method; nothing in them is meant to survive between calls, and every unit overwrites them.
	 */
	private static int[] scanNode;
	private static int[] currentNode;
	private static int[] bestNode;
	private static int nbX;
	private static int nbY;
	private static int tmpX;
	private static int tmpY;
	private static int stepX;
	private static int stepY;
	private static int dx;
	private static int dy;
	private static int distSq;
	private static int aimX;
	private static int aimY;
	private static int nextX;
	private static int nextY;
	private static int stepLen;
	private static int drawX;
	private static int drawY;

	private static int currentShotFrame;

	private static int currentShotSet;

	private static int offsetX;

	private static int offsetY;

	private static int arrowW;

	private static int arrowH;
	private static int playerSet;
	private int side;
	/**
	 * Stat tables indexed [side][unitIndex]. init multiplies cooldown entries by 10 to get ticks;
	 * summoned minions and split pieces read row 2.
	 */
	public static int[][] cooldownTable;
	public static int[][] attackWaitTable;
	public static int[][] windupTable;
	public static int[][] attackDamageTable;
	public static int[][] recoverTable;
	public static int[][] moveSpeedTable;
	public static int[][] attackSpacing;
	public static int[][] cooldowns;
	public static int[][] maxAttacksTable;
	public static int[][] attackDelayTable;
	private short attackDamage;
	int attackWait;
	private int windupTicks;
	private int speed;
	boolean visible;
	private int cooldownTicks;
	private int waitTicks;
	private int retreatTicks;
	/**
	 * 0 makes the unit split into four pieces on a timer, 1 makes it summon minions; spawned
	 * pieces and minions get -1 so they do neither.
	 */
	private byte teamId;


	/**
	 * Stats for the four pieces a team-0 unit spawns when it splits; each piece draws its speed
	 * between pieceMinSpeed and pieceMaxSpeed.
	 */
	public static int pieceHp;

	public static int pieceDamage;

	public static int pieceMinSpeed;

	public static int pieceMaxSpeed;

	/**
	 * Both count in tens of ticks: splitDelay before a team-0 unit splits, summonDelay before a
	 * team-1 unit summons again once no minion is alive.
	 */
	public static int splitDelay;
	public static int summonDelay;
	/**
	 * A summon spawns minionCountA units of minionTypeA, then minionCountB of minionTypeB, each
	 * group with its own hp, damage and speed.
	 */
	public static int minionTypeA;
	public static int minionTypeB;
	public static int minionCountA;
	public static int minionCountB;
	public static int minionHpA;

	public static int minionDamageA;

	public static int minionSpeedA;

	public static int minionHpB;

	public static int minionDamageB;
	public static int minionSpeedB;
	boolean invulnerable;
	private int specialTicks;
	/**
	 * Before a split, tick knocks out copies of the type (team not 0) until at most groupLimit
	 * minus 4 remain, so the four new pieces bring the total back to at most groupLimit.
	 */
	public static int groupLimit;
	private boolean isMinion;
	/**
	 * For kind 6, bossSpeed, bossDamage and bossCooldown replace the table values in init; in
	 * state 13 bossDamage lands every bossHitPeriod ticks until bossAttackTime times 10 ticks
	 * pass.
	 */
	public static int bossSpeed;
	public static int bossDamage;
	public static int bossCooldown;
	public static int bossAttackTime;
	public static int bossHitPeriod;


	/**
	 * Hit flashes as int[4]: 0 frame, 1 screen X, 2 screen Y, 3 overlay set. damage adds them and
	 * tick drops an entry when its frame comes back to 0.
	 */
	private Vector effects = new Vector();
	/**
	 * While true, update skips all movement and attack decisions; shots already in flight still
	 * move.
	 */
	public static boolean globalPause = false;

	/**
	 * Any of effectArg, attackDamageArg, attackWaitArg, windupArg, speedArg, retreatArg,
	 * cooldownArg and hpArg left at 0 takes the table or Game value instead: cooldownArg 3 gives
	 * cooldownTicks 30, and cooldownArg 0 with a table entry of 5 gives 50. Kind 6 ignores the
	 * damage, cooldown and speed arguments for the boss statics. setTypeId must run before
	 * unitKind and the per-type lookups, and side must be settled before the tables are read.
	 */
	public final void init(int unitIndex, int x, int y, int effectArg, int attackDamageArg, int attackWaitArg, int windupArg, int speedArg, int sideArg, int retreatArg, int cooldownArg, int hpArg, int wakeRangeArg)
	{
		jumpArc = Game.knockbackArc;
		jumpSpeed = Game.knockbackSpeed;


		wakeRange = wakeRangeArg;
		// A range of 0 becomes -1 so the state-15 wake check never matches.
		if(wakeRange == 0)
			wakeRange = -1;
		if(Game.visibleFlag[unitIndex] > -1)
			visible = true;
		else
			visible = false;
		direction = 1;
		setTypeId(unitIndex);

		unitKind = (byte)Game.kindOf[typeId];
		posX = x;
		posY = y;
		effectId = (byte)effectArg;
		if(effectId == 0)
			effectId = (byte)Game.deathEffect[typeId];
		targetX = -1;
		targetY = -1;
		if(hpArg == 0)
			hp = (short)Game.hitPoints[typeId];
		else
			hp = (short)hpArg;
		// A zero or negative hp from the table or argument becomes 1, so a unit never starts dead;
		// initialHp then fixes the full mark of the health bar.
		if(hp <= 0)
			hp = 1;
		initialHp = hp;
		direction = 2;
		turnDir = 0;
		shotBaseSet = Game.shotSet[typeId];
		side = sideArg;
		// Kinds 3 and 4 always use table row 1 and kind 6 row 2, whatever sideArg says.
		if(unitKind == 4 || unitKind == 3)
			side = 1;
		else
		if(unitKind == 6)
			side = 2;
		teamId = (byte)Game.teamOf[unitIndex];
		if(unitKind == 6)
			attackDamage = (byte)bossDamage;
		else
			if(attackDamageArg == 0)
				attackDamage = (short)attackDamageTable[side][unitIndex];
			else
				attackDamage = (short)attackDamageArg;
		if(attackWaitArg == 0)
			attackWait = attackWaitTable[side][unitIndex];
		else
			attackWait = attackWaitArg;
		if(attackWait < 0)
			attackWait = 0;
		if(windupArg == 0)
			windupTicks = windupTable[side][unitIndex];
		else
			windupTicks = windupArg;
		if(windupTicks < 0)
			windupTicks = 0;
		if(unitKind == 6)
			cooldownTicks = bossCooldown * 10;
		else
			if(cooldownArg == 0)
				cooldownTicks = cooldownTable[side][unitIndex] * 10;
			else
				cooldownTicks = cooldownArg * 10;
		if(cooldownTicks < 0)
			cooldownTicks = 0;
		if(unitKind == 6)
			speed = bossSpeed;
		else
			if(speedArg == 0)
				speed = moveSpeedTable[side][unitIndex];
			else
				speed = speedArg;
		if(retreatArg == 0)
			retreatTicks = recoverTable[side][unitIndex];
		else
			retreatTicks = retreatArg;
		if(retreatTicks < 0)
			retreatTicks = 0;
		// Raised to 1 so every series has at least one attack; tick ends the series once
		// ++attackCount reaches it.
		maxAttacks = (byte)maxAttacksTable[side][unitIndex];
		if(maxAttacks < 1)
			maxAttacks = 1;
		attackDelay = attackDelayTable[side][unitIndex];
		if(attackDelay < 0)
			attackDelay = 0;
		// A positive wakeRange starts the unit asleep in state 15; otherwise kind 6 and side 0
		// wander (state 2) and every other unit engages (state -1).
		if(wakeRange > 0)
			setState(15);
		else
			if(unitKind == 6)
				setState(2);
			else
				if(side == 0)
					setState(2);
				else
					setState(-1);
		if(unitKind == 2)
		{
			// Shot sets come in groups of three per shot type, so the type is the offset from
			// Game.firstShotSet divided by 3. tick launches set shotBaseSet plus direction minus
			// 1, so direction 2 takes the next set in the group.
			shotType = (byte)((Game.shotSet[typeId] - Game.firstShotSet) / 3);
			Game.arcReach(Game.shotArc[shotType], Game.scaleToWorld(getLaunchHeight()), Game.shotSpeed[shotType]);
		}
		if(bossActive)
			isBoss = true;
		// Compares the configured hit frames with the frame count of this variant's attack set and
		// reports a mismatch through Game.logDebug.
		if(Game.debugEnabled && Game.hitFrameFirst[typeId] > 0 && Game.hitFrameFirst[typeId] >= sprite.frames[4 + variant * 10].length || Game.hitFrameLast[typeId] > 0 && Game.hitFrameLast[typeId] >= sprite.frames[4 + variant * 10].length)
			Game.logDebug((new StringBuffer()).append("Wr\363g o id ").append(typeId).append(" ma \u017Ale ustawion\u0105 klatke sprawdzania trafienia przy ataku").toString());
		// In mode 3 every unit dies on its first hit; initialHp keeps the earlier value.
		if(Game.mode == 3)
			hp = 1;
		// Per-life state is cleared last, so no shots, effects, route, column lock or flags from
		// an earlier init of this object carry over.
		frameIndex = 0;
		targetColumn = -1;
		shots.removeAllElements();
		effects.removeAllElements();
		pathXs.removeAllElements();
		pathYs.removeAllElements();
		invulnerable = false;
		isMinion = false;
		followingRoute = false;
		bossDying = false;
	}

	/**
	 * typeId picks the sprite through Game.spriteId and the variant, which shifts frame sets by
	 * ten; this also runs when a kind-4 unit transforms.
	 */
	private void setTypeId(int i)
	{
		typeId = (byte)i;
		sprite = Game.spriteCache[Game.spriteId[typeId]];
		variant = (byte)Game.spriteVariant[typeId];
	}

	/**
	 * Distance from the unit's base to the top of its shot before world scaling: the launch set's
	 * Y offset plus the shot frame height, made positive. tick scales it into the shot's launch
	 * height.
	 */
	private int getLaunchHeight()
	{
		return Math.abs(sprite.getOffsetY(Game.launchSet[typeId], 0) + Game.shotSprite.getFrameHeight(Game.shotSet[typeId], 0));
	}

	/**
	 * Runs once per frame with dt as the time step: shots fly and are hit-tested first, then
	 * grabbing, knock-back and waking are handled, then attacks are decided and the unit steps
	 * toward an aim point. It returns false only after a retreating kind-4 unit removes itself
	 * from Game.units.
	 */
	public final boolean update(int dt, int soundArg)
	{
		int sound = soundArg;
		int step = dt;
		Unit self = this;
		int dirSign;
		// dirSign mirrors the player's box offsets when the player faces direction 2; the
		// frame-set rule below is repeated in inAttackRow and inHitBox.
		if(Game.playerDirection == 2)
			dirSign = -1;
		else
			dirSign = 1;
		if(Game.dead)
			playerSet = Game.downSet;
		else
		if(Game.comboStep > -1 && Game.playerState == 2)
			playerSet = Game.firstAttackSet + Game.comboStep;
		else
			playerSet = Game.standSet;
		for(int idx = 0; idx < self.shots.size(); idx++)
		{
			int shot[] = (int[])self.shots.elementAt(idx);
			currentShotSet = shot[0];
			currentShotFrame = shot[1];

			// The X offset is elapsed time times speed; the Y offset comes from Game.curveHeight
			// with the rise time, apex, arc and launch height.
			shot[11] += step;
			shot[9] = shot[11] * shot[4];
			int sign;
			// Shots whose id, relative to Game.firstShotSet, is 1 modulo 3 fly left. Their X offset
			// and drawn width are mirrored, and the hit side passed to damagePlayer becomes 2.
			if((shot[0] - Game.firstShotSet) % 3 == 1)
			{
				shot[9] = -shot[9];
				sign = 2;
			} else
			{
				sign = 1;
			}
			shot[10] = Game.curveHeight(shot[11], shot[6], shot[8], shot[5], shot[12]);
			// A shot is dropped once its elapsed time reaches rise plus fall; idx steps back so
			// the element moved into this slot is not skipped.
			if(shot[11] >= shot[6] + shot[7])
			{
				self.shots.removeElementAt(idx);
				idx--;
			} else
			{
				offsetX = Game.scaleToScreen(shot[9]);
				offsetY = Game.scaleToScreen(shot[10]);
				arrowW = Game.shotSprite.getFrameWidth(currentShotSet, currentShotFrame);
				if((shot[0] - Game.firstShotSet) % 3 == 1)
					arrowW = -arrowW;
				arrowH = Game.shotSprite.getFrameHeight(currentShotSet, currentShotFrame);
				drawX = Game.scaleToScreen(shot[2]);
				drawY = Game.scaleToScreen(shot[13]);
				// A hit needs a damageable player, a base Y within Game.shotLane of the player's
				// after scaling, and an overlap between the shot box, spanning its frame width
				// from the draw point (negative when flying left) and its height upward, and the
				// player box mirrored by dirSign.
				if(Game.isHittable() && Math.abs(Game.scaleToScreen(shot[13] - Game.playerY)) <= Game.shotLane[self.shotType] && Collision.overlaps(drawX + offsetX, drawY + offsetY, drawX + offsetX + arrowW, (drawY + offsetY) - arrowH, Game.scaleToScreen(Game.playerX) + Game.playerBoxX[playerSet] * dirSign, Game.scaleToScreen(Game.playerY) - Game.playerBoxTop[playerSet], Game.scaleToScreen(Game.playerX) + (Game.playerBoxX[playerSet] + Game.playerBoxWidth[playerSet]) * dirSign, (Game.scaleToScreen(Game.playerY) - Game.playerBoxTop[playerSet]) + Game.playerBoxHeight[playerSet]))
				{
					Game.getInstance().damagePlayer(self.attackDamage, sound, sign);
					self.shots.removeElementAt(idx);
					idx--;
				} else
				{
					self.shots.setElementAt(shot, idx);
				}
			}
		}

		// A retreating grabber removes itself once off screen or at the left edge; one holding the
		// player in state 3 stays still until the player leaves state 1, then engages again.
		if(unitKind == 4)
			if(isRetreating && (!isOnScreen() || posX <= 0))
			{
				Game.removeUnit(this);
				return false;
			} else
			if(state == 3)
			{
				if(Game.playerState != 1)
					setState(-1);
				return true;
			}
		// Kind 3 lets go when the player leaves state 1 and turns idle in state 4.
		if(unitKind == 3 && state == 3 && Game.playerState != 1)
		{
			setState(4);
			updateFrame();
		}
		// While the boss is dying, elapsed time grows by a quarter of dt, so the flight plays four
		// times slower: dt 8 adds 2.
		if(state == 9)
		{
			if(!bossDying)
				jumpElapsed += step;
			else
				jumpElapsed += step / 4;
			int prevOffsetX = jumpOffsetX;
			jumpOffsetX = jumpSpeed * jumpElapsed;
			if(jumpDir == 2)
				jumpOffsetX = -jumpOffsetX;
			jumpOffsetY = Game.curveHeight(jumpElapsed, jumpRise, jumpApex, jumpArc, 0);
			// The unit centre may not come closer than half its width to either level edge; past
			// that, posX is pinned and the offset zeroed.
			if(posX + jumpOffsetX <= Game.scaleToWorld(Game.unitWidth[typeId] / 2))
			{
				posX = Game.scaleToWorld(Game.unitWidth[typeId] / 2);
				jumpOffsetX = 0;
			} else
			if(posX + jumpOffsetX >= Game.scaleToWorld(Game.levelWidth - Game.unitWidth[typeId] / 2))
			{
				posX = Game.scaleToWorld(Game.levelWidth - Game.unitWidth[typeId] / 2);
				jumpOffsetX = 0;
			}
			int centerX = Game.scaleToScreen(posX);
			int stepPx = Game.scaleToScreen(self.jumpOffsetX);
			int frontX;
			if(self.jumpDir == 2)
				frontX = centerX - (Game.unitWidth[self.typeId] / 2);
			else
				frontX = centerX + Game.unitWidth[self.typeId] / 2;
			// Probes the collision map from the unit's leading edge across the distance just
			// travelled and up its height; a solid point restores the previous offset so the unit
			// stops at the wall.
			int hitPoint[] = Game.collisionMap.findNearestSet(frontX, Game.scaleToScreen(self.posY), stepPx, -Game.unitHeight[self.typeId]);
			if(hitPoint != null)
				jumpOffsetX = prevOffsetX;
			// setState lets only 0 follow 9, so every landing ends in the downed state, and posX
			// takes the travelled offset only when that change succeeds.
			if(jumpElapsed >= jumpRise + jumpFall && setState(0))
				posX += jumpOffsetX;
			return true;
		}
		// wakeRange counts tiles: with 16-px tiles a range of 3 wakes the unit once the player is
		// within 48 px horizontally.
		if(state == 15 && Math.abs(Game.scaleToScreen(Game.playerX - posX)) <= wakeRange * Game.grid.getTileWidth())
			wakeUp();
		int mayMove;
		// mayMove is 0 while globally paused, downed, for kind 3, attacking (except kind 5, which
		// moves during its charge), hurt, recovering, asleep, waiting, winding up, idle, pausing
		// or dealing boss damage, and in states 11 and 12 once their travel phase at timer 100 is
		// over.
		if(globalPause || ((self.state == 3 && self.unitKind != 5) || (self.state == 0 || self.unitKind == 3)) || ((self.state == 1 || self.state == 10) || (self.state == 15 || self.state == 5) || (self.state == 7 || self.state == 4 || self.state == 14) || (self.state == 11 && self.timer != 100) || (self.state == 12 && self.timer != 100) || (self.state == 13)))
		{
			self.moving = false;
			mayMove = 0;
		}
		else
			mayMove = 1;
		if (mayMove != 0) {

			// A side-2 kind-1 unit attacks at once when the player is in its row and attack box,
			// unless it is downed, hurt, backing off, attacking, chasing or in state 11 or 12.
			if (unitKind == 1 && side == 2 && state != 0 && state != 1 && state != 8)
			{
				if(state != 3)
				{

					if(state != 11 && state != 12 && state != 6) {
						if (inAttackRow() && inHitBox() && setState(3)) {
							attackCount = 0;
							timer = 0;
							return true;
						}
					}
				}
			}
			// Side 2 never wanders: state 2 is swapped for -1 at once, except for kind 6.
			if (state == 2 && side == 2 && unitKind != 6)
			{
				if(setState(-1))
					return true;
			}
			int dist;
			if (unitKind == 1 && state == 6 && chaser != this)
			{
				dist = Game.scaleToScreen(Math.abs(Game.playerX - posX));
				if(dist > Game.maxAttackDist[typeId] || !inAttackRow())
					setState(-1);
			}
			if (state != 2 && unitKind != 6 && state != 11 && state != 12) {
				if (!followingRoute && unitKind == 1) {
					dist = Game.scaleToScreen(Math.abs(Game.playerX - posX));
					// A chaser reaching the player attacks at once when attackWait is 0, otherwise
					// waits attackWait ticks in state 5. From back-off or engage, inside the min
					// to max attack distance band and in the row, the unit winds up for
					// windupTicks.
					if (state == 6 && inAttackRow() && inHitBox()) {
						if (attackWait <= 0 && setState(3)) {
							timer = 0;
							attackCount = 0;
							return true;
						}
						if (setState(5)) {
							timer = attackWait;
							return true;
						}
					} else if ((state == 8 || state == -1) && dist <= Game.maxAttackDist[typeId] && dist >= Game.minAttackDist[typeId] && inAttackRow()) {
						setState(7);
						timer = windupTicks;
						return true;
					}
				} else if (unitKind == 2) {
					dist = Game.scaleToScreen(Math.abs(Game.playerX - posX));
					// A shooter in state -1 within the shot lane and inside its distance band
					// waits attackWait ticks in state 5 facing the player; while firing in state 3
					// it doesn't move.
					if (state == -1 && Math.abs(Game.scaleToScreen(this.posY - Game.playerY)) <= Game.shotLane[shotType] && dist >= Game.minAttackDist[typeId] && dist <= Game.maxAttackDist[typeId]) {
						if (setState(5)) {
							timer = attackWait;
							faceTarget();
							return true;
						}
					} else if (state == 3) {
						return true;
					}
				} else if (unitKind == 5) {
					dist = Game.scaleToScreen(Math.abs(Game.playerX - posX));
					// From state -1, setState(7) refuses only when the line to the player is
					// blocked. The unit then sets state 3 directly, so chooseRoute's own
					// setState(-1) passes the same-state check, rerolls attackDistance and routes
					// around the wall.
					if (state == -1 && dist <= Game.maxAttackDist[typeId] && dist >= Game.minAttackDist[typeId] && inAttackRow()) {
						if (setState(7)) {
							timer = windupTicks;
							return true;
						}
						if (!followingRoute) {
							state = 3;
							chooseRoute();
							return true;
						}
					}
				}
			}
			// Step length in world units for this frame; a charging kind-5 unit uses chargeSpeed
			// in place of speed.
			stepLen = speed * step;
			if (state == 6) {
				stepLen = stepLen;
			}
			if (unitKind == 5 && state == 3) {
				stepLen = chargeSpeed * step;
			}
			dx = posX - Game.playerX;
			dy = posY - Game.playerY;
			distSq = dx * dx + dy * dy;

			// Aim X in priority order: state 12 travel keeps its X, state 11 travel heads for the
			// middle band, a route follows its waypoint, wandering goes to targetX, then the
			// kind-specific rules, else the player.
			int aim;
			if (self.state == 12 && self.timer == 100) {
				aim = self.posX;
			} else if (self.state == 11 && self.timer == 100) {
				// State 11 travel keeps the unit at least half a screen from each level edge: with
				// a 240 px screen and a 1000 px level, X 50 becomes 120, 950 becomes 880, and 500
				// stays.
				aim = Game.scaleToScreen(self.posX) < GameEngine.getScreenWidth() / 2 ? Game.scaleToWorld(GameEngine.getScreenWidth() / 2)
						: Game.scaleToScreen(self.posX) > Game.levelWidth - GameEngine.getScreenWidth() / 2 ? Game.scaleToWorld(Game.levelWidth - GameEngine.getScreenWidth() / 2) : self.posX;
			} else if (self.followingRoute && (self.state == -1 || self.state == 2)) {
				aim = Game.scaleToWorld((Integer)self.pathXs.elementAt(self.routeIndex));
			} else if (self.state == 2) {
				aim = self.targetX;
			} else if (self.unitKind == 2) {
				dist = Math.abs(Game.playerX - self.posX);
				// A shooter in the lane closer than minAttackDist steps straight away from the
				// player by one stepLen and clears turnDir, so its next approach picks a side
				// afresh.
				if (Math.abs(Game.scaleToScreen(self.posY) - Game.scaleToScreen(Game.playerY)) <= Game.shotLane[self.shotType] && dist < Game.minAttackDist[self.typeId]) {
					if (self.posX > Game.playerX) {
						self.setState(-1);
						self.turnDir = 0;
						aim = self.posX + stepLen;
					} else {
						self.setState(-1);
						self.turnDir = 0;
						aim = self.posX - stepLen;
					}
				} else {
					// With no side chosen the shooter keeps its current side: posX above playerX
					// gives dir 1, and findFreeX then aims attackDistance to the player's right.
					byte dir;
					if (self.turnDir == 0) {
						if (self.posX > Game.playerX) dir = 1;
						else dir = -1;
					} else {
						dir = self.turnDir;
					}
					aim = self.findFreeX(dir);
				}
			} else if (self.unitKind == 1) {
				// Backing off (state 8) or engaging keeps the unit on its own side of the player
				// at attackDistance; a chaser aims straight at the player and drops to -1 once
				// both share a scaled column.
				if (self.turnDir == 0) {
					if (self.state == 8) {
						if (self.posX < Game.playerX) {
							aim = self.findFreeX(-1);
						} else {
							aim = self.findFreeX(1);
						}
					} else if (Game.playerX > self.posX) {
						if (self.state == 6) {
							if (Game.scaleToScreen(Game.playerX) == Game.scaleToScreen(self.posX)) {
								self.setState(-1);
							}
							aim = Game.playerX;
						} else {
							aim = self.findFreeX(-1);
						}
					} else if (self.state == 6) {
						if (Game.scaleToScreen(Game.playerX) == Game.scaleToScreen(self.posX)) {
							self.setState(-1);
						}
						aim = Game.playerX;
					} else {
						aim = self.findFreeX(1);
					}
				} else if (self.state == 6) {
					if (Game.scaleToScreen(Game.playerX) == Game.scaleToScreen(self.posX)) {
						self.setState(-1);
					}
					aim = Game.playerX;
				} else {
					aim = self.findFreeX(self.turnDir);
				}
			} else if (self.unitKind == 5) {
				// A charger in state 3 aims chargeDistance from where the charge began, in its
				// facing direction; otherwise it picks a side like the shooter, using the player X
				// shifted by Game.pushSpeed while the player is in state 5.
				if (self.state == 3) {
					if (self.direction == 1) {
						aim = self.homeX + Game.scaleToWorld(chargeDistance);
					} else {
						aim = self.homeX - Game.scaleToWorld(chargeDistance);
					}
				} else {
					byte dir;
					if (self.turnDir == 0) {
						int playerAim = Game.playerX;
						if (Game.playerState == 5) {
							playerAim += Game.pushSpeed;
						}
						if (self.posX > playerAim) dir = 1;
						else dir = -1;
					} else {
						dir = self.turnDir;
					}
					aim = self.findFreeX(dir);
				}
			} else {
				aim = Game.playerX;
			}

			aimX = aim;
			int distX = Math.abs(Game.playerX - self.posX);
			int aimYValue;
			if (self.state == 12 && self.timer == 100) {
				aimYValue = 0;
			} else if (self.state == 11 && self.timer == 100) {
				aimYValue = Game.scaleToWorld(Game.levelHeight / 2);
			} else if (self.followingRoute && (self.state == -1 || self.state == 2)) {
				aimYValue = Game.scaleToWorld(((Integer)self.pathYs.elementAt(self.routeIndex)).intValue());
			} else if (self.state == 2) {
				aimYValue = self.targetY;
			} else if (self.unitKind == 2) {
				if (distX < Game.minAttackDist[self.typeId]) {
					aimYValue = self.posY;
				} else {
					aimYValue = Game.playerY;
				}
			} else if (self.unitKind == 1) {
				aimYValue = Game.playerY;
			} else if (self.unitKind == 5 && self.state == 3 && self.side == 0) {
				aimYValue = self.homeY;
			} else {
				aimYValue = Game.playerY;
			}
			aimY = aimYValue;
			moving = true;

			int distSqAim;
			// Within one step of the aim the unit snaps onto it. A squared distance that overflows
			// to a negative int fails the >= 0 test and takes the stepping branch.
			if ((distSqAim = (aimX - posX) * (aimX - posX) + (aimY - posY) * (aimY - posY)) >= 0 && distSqAim < stepLen * stepLen) {
				nextX = aimX;
				nextY = aimY;
				if (nextX == posX && nextY == posY) {
					moving = false;
				}

				// The snap happens only if the aim isn't solid. On a route the index then moves to
				// the next waypoint while canMove is false, the unit wanders, or it sits on the
				// first waypoint; reaching the last waypoint, or any other case, ends the route.
				if (probeTile(nextX, nextY)[0] != 4) {
					moveTowards(nextX, nextY, soundArg);
					if (followingRoute && (state == -1 || state == 6 || state == 2)) {
						if (!canMove || state == 2 || routeIndex == 0) {
							if (routeIndex < pathXs.size() - 1) {
								routeIndex++;
							} else {
								followingRoute = false;
							}
						} else {
							followingRoute = false;
						}
					}
				}

				// Reaching a wander target picks the next one; reaching the travel point of state
				// 11 or 12 sets timer to -1, ending the travel phase and starting the split or
				// summon animation at frame 0.
				if (!followingRoute && state == 2) {
					pickTarget();
				} else if (state == 11) {
					timer = -1;
					frameIndex = 0;
					direction = 1;
				} else if (state == 12) {
					timer = -1;
					frameIndex = 0;
				}
			} else {
				if (aimX == posX && aimY == posY && !followingRoute) {
					moving = false;
					return true;
				}

				// The step is shared between X and Y in proportion to the remaining offsets,
				// scaled by 100 for integer precision: aim 300 right and 100 down gives a
				// denominator of 400, stepX 75 and stepY 25, so stepLen 8 moves 6 right and 2
				// down.
				int stepDenom = Math.abs(aimX - posX) + Math.abs(aimY - posY);
				stepX = (aimX - posX) * 100 / stepDenom;
				stepY = (aimY - posY) * 100 / stepDenom;
				nextX = posX + stepX * stepLen / 100;
				nextY = posY + stepY * stepLen / 100;

				int probeKind;
				// Blocked during state 11 travel, the unit splits where it stands.
				if ((probeKind = probeTile(nextX, nextY)[0]) != -1 && this.state == 11 && timer == 100) {
					timer = -1;
					frameIndex = 0;
					return true;
				}

				// A wandering unit without a column lock that meets a wall or edge picks a new
				// target when on screen. Off screen it also moves a solid target down to the first
				// free point at that X and takes an A* route there.
				if (state == 2 && targetColumn < 0) {
					if (probeKind != -1) {
						if (isOnScreen() && (unitKind != 4 || !isRetreating)) {
							pickTarget();
						} else {
							pickTarget();
							if (Game.collisionMap.isSolidAt(Game.scaleToScreen(self.targetX), Game.scaleToScreen(self.targetY))) {
								// With tileHeight 16 and unitHeight 20 the probe starts at 12 and
								// tests 20, 28, 36 and onward until a free point appears.
								int probeY = Game.unitHeight[self.typeId] - Game.collisionMap.tileHeight / 2;
								do {
									probeY += Game.collisionMap.tileHeight / 2;
								} while (Game.collisionMap.isSolidAt(Game.scaleToScreen(self.targetX), probeY));
								self.targetY = Game.scaleToWorld(probeY);
							}
							int startCol = Game.scaleToScreen(self.posX) / Game.grid.getTileWidth();
							int startRow = Game.scaleToScreen(self.posY) / Game.grid.tileHeight;
							findPath(new int[] {
									startCol, startRow
							}, new int[] {
									Game.scaleToScreen(self.targetX) / Game.grid.getTileWidth(), Game.scaleToScreen(self.targetY) / Game.grid.tileHeight
							});

							self.buildRoute();
							self.followingRoute = true;
							self.routeIndex = 0;
						}
					} else {
						moveTowards(nextX, nextY, soundArg);
					}
					return true;
				}

				// probeKind -1 means free. Otherwise blocked state 12 travel starts the summon at
				// once, and a charge that meets a wall or edge ends.
				if (probeKind == -1) {
					moveTowards(nextX, nextY, soundArg);
				} else if (state == 12) {
					timer = -1;
					frameIndex = 0;
					return true;
				} else {
					// A side-0 charger goes back to wandering; any other engages with turnDir set
					// to the far side: a unit right of the player gets -1, so findFreeX then aims
					// attackDistance to the player's left.
					if (unitKind == 5 && state == 3) {
						if (side != 0) {
							setState(-1);
							if (posX > Game.playerX)
								turnDir = -1;
							else
								turnDir = 1;
						} else {
							setState(2);
						}
						return true;
					}
					moving = false;
					// Only a solid tile (4) gets here; a level edge (3) just stops the unit,
					// probeTile having already clamped its position. Engaging or chasing units
					// route around the wall, a backing-off one winds up where it is, and a unit at
					// its locked column engages.
					if (probeKind == 4) {
						if (targetColumn >= 0 && (Game.scaleToScreen(posX) / Game.grid.getTileWidth() == targetColumn)) {
							setState(-1);
						} else if (state == -1 || state == 6) {
							chooseRoute();
						} else if (state == 8) {
							setState(7);
							timer = windupTicks;
						} else {
							setState(2);
						}
					}
				}
			}
			return true;
		}
		else
		{
			return true;
		}


	}
	/**
	 * Only a sleeping unit reacts: side 0 starts wandering, any other side engages.
	 */
	final void wakeUp()
	{
		if(state == 15)
			if(side == 0)
				setState(2);
			else
				setState(-1);
	}
	/**
	 * Picks a spot at attackDistance on one side of the player, chosen at random, and paths to
	 * it. If that fails it flips side, up to two failures in total, then falls back to pathing
	 * straight at the player tile.
	 */
	private void chooseRoute()
	{
		int attempts = 0;
		if(state != -1)
			setState(-1);
		int destPy;
		// Both Y values are clamped into the last row so the tile rows given to findPath stay
		// inside the grid.
		if((destPy = Game.scaleToScreen(Game.playerY)) >= Game.levelHeight)
			destPy = Game.levelHeight - 1;
		int startPy;
		if((startPy = Game.scaleToScreen(posY)) >= Game.levelHeight)
			startPy = Game.levelHeight - 1;
		// dirStep picks a side of the player at random, -1 left or 1 right, and flips on each
		// failed attempt.
		int dirStep = MathUtil.randomInRange(0, 9) < 5 ? -1 : 1;

		for(routeList.removeAllElements(); (routeList == null || routeList.size() <= 1) && attempts < 2;)
		{
			// A negative maximum attack distance counts as a failed attempt without any search.
			if(Game.maxAttackDist[typeId] < 0)
			{
				attempts++;
				dirStep = -dirStep;
			} else
			{
				int targetPx = Game.scaleToScreen(findFreeX(dirStep));
				// A side whose line of sight from the spot to the player hits a wall counts as a
				// failed attempt.
				if(Game.collisionMap.findNearestSet(targetPx, destPy, Game.scaleToScreen(Game.playerX) - targetPx, -Game.unitHeight[typeId]) != null)
				{
					attempts++;
					dirStep = -dirStep;
				} else
				{
					// A target outside the level skips the search, so routeList stays empty and
					// the attempt fails.
					if(targetPx > -1 && targetPx < Game.levelWidth)
						findPath(new int[] {
								Game.scaleToScreen(posX) / Game.grid.getTileWidth(), startPy / Game.grid.tileHeight
						}, new int[] {
								targetPx / Game.grid.getTileWidth(), destPy / Game.grid.tileHeight
						});
					if(routeList == null || routeList.size() <= 1)
					{
						attempts++;
						dirStep = -dirStep;
					}
				}
			}
		}

		// After two failures the route heads for the player's own tile instead.
		if(attempts >= 2)
			findPath(new int[] {
					Game.scaleToScreen(posX) / Game.grid.getTileWidth(), startPy / Game.grid.tileHeight
			}, new int[] {
					Game.scaleToScreen(Game.playerX) / Game.grid.getTileWidth(), destPy / Game.grid.tileHeight
			});
		// A route is kept only with at least two nodes. canMove false makes update step through
		// every waypoint, and turnDir keeps the side that worked so findFreeX keeps aiming there.
		if(routeList != null && routeList.size() > 1)
		{
			// When the fallback was used, the first entry is the goal tile itself, the player
			// cell, and is dropped so the unit stops short of it.
			if(attempts == 2)
				routeList.removeElementAt(0);
			buildRoute();
			followingRoute = true;
			canMove = false;
			routeIndex = 0;
			turnDir = (byte)dirStep;
		}
	}

	/**
	 * The first waypoint is the centre of the tile the unit stands on; the rest are routeList read
	 * backwards, start side to goal. Y adds half the unit height because the unit's Y is its
	 * bottom edge: 16-px tiles and height 20 put row 3 at 48 + 8 + 10 = 66.
	 */
	private void buildRoute()
	{
		int startPy;
		if((startPy = Game.scaleToScreen(posY)) >= Game.levelHeight)
			startPy = Game.levelHeight - 1;
		pathXs.removeAllElements();
		pathYs.removeAllElements();
		pathXs.addElement(new Integer(((Game.scaleToScreen(posX) / Game.grid.getTileWidth()) * Game.grid.getTileWidth() + Game.grid.getTileWidth() / 2)));
		pathYs.addElement(new Integer(((startPy / Game.grid.tileHeight) * Game.grid.tileHeight + Game.grid.tileHeight / 2) + Game.unitHeight[typeId] / 2));
		for(int idx = routeList.size() - 1; idx >= 0; idx--)
		{
			tmpX = ((int[])routeList.elementAt(idx))[0];
			tmpY = ((int[])routeList.elementAt(idx))[1];
			pathXs.addElement(new Integer(tmpX * Game.grid.getTileWidth() + Game.grid.getTileWidth() / 2));
			pathYs.addElement(new Integer(tmpY * Game.grid.tileHeight + Game.grid.tileHeight / 2 + Game.unitHeight[typeId] / 2));
		}
	}

	/**
	 * Classifies a candidate position in element 0: 3 outside the level, 4 overlapping a solid
	 * tile, -1 free, and 0 when a kind-4 unit overlaps the player but can't grab. Edge tests clamp
	 * posX or posY themselves, not the probed point, and more than one can apply.
	 */
	private int[] probeTile(int x, int y)
	{
		int[] result = new int[2];
		if(x <= 0)
		{
			posX = 0;
			result[0] = 3;
		}
		if(y < Game.unitHeight[typeId])
		{
			posY = Game.unitHeight[typeId];
			result[0] = 3;
		}
		if(Game.scaleToScreen(x) >= Game.levelWidth)
		{
			posX = Game.scaleToWorld(Game.levelWidth);
			result[0] = 3;
		}
		if(Game.scaleToScreen(y) >= Game.levelHeight)
		{
			posY = Game.scaleToWorld(Game.levelHeight - 1);
			result[0] = 3;
		}
		if(result[0] == 3)
			return result;
		// The box spans the unit width centred on x and the unit height above y. When collision
		// tiles are narrower than the unit, the top and bottom midpoints are tested too: with
		// width 20 and 16-px tiles, a solid tile covering 2 to 18 px from the left edge touches no
		// corner but holds the midpoint at 10.
		int left = Game.scaleToScreen(x) - Game.unitWidth[typeId] / 2;
		int top = Game.scaleToScreen(y) - Game.unitHeight[typeId];
		if(Game.collisionMap.isSolidAt(left, top) || Game.collisionMap.isSolidAt(left + Game.unitWidth[typeId], top) || Game.collisionMap.isSolidAt(left, top + Game.unitHeight[typeId]) || Game.collisionMap.isSolidAt(left + Game.unitWidth[typeId], top + Game.unitHeight[typeId]) || Game.collisionMap.getTileWidth() < Game.unitWidth[typeId] && (Game.collisionMap.isSolidAt(left + Game.unitWidth[typeId] / 2, top) || Game.collisionMap.isSolidAt(left + Game.unitWidth[typeId] / 2, top + Game.unitHeight[typeId])))
			result[0] = 4;
		else
		if(unitKind == 4 && state != 2 && !inRange && inAttackRow() && inHitBox())
		{
			// A grab needs the player in state -1 outside alternate mode: the unit holds in state
			// 3, the player goes to state 1, and escapePresses restarts at 0.
			if(Game.playerState == -1 && !Game.alternateMode)
			{
				result[0] = -1;
				setState(3);
				Game.escapePresses = 0;
				Game.playerState = 1;
				Game.grabber = this;
			}
		} else
		{
			result[0] = -1;
		}
		return result;
	}

	public final int getHeight()
	{
		return sprite.getFrameHeight(animation + variant, 0);
	}

	/**
	 * The shadow goes at the world position plus any knock-back offset, shifted by the camera, and
	 * is left out for downed units.
	 */
	public final void paintShadow(Graphics graphics)
	{
		if(state == 0 && hp <= 0 && timer % 4 >= 2)
			return;
		tmpX = Game.scaleToScreen(posX);
		tmpY = Game.scaleToScreen(posY);
		if(state == 9)
		{
			tmpX += Game.scaleToScreen(jumpOffsetX);
			tmpY += Game.scaleToScreen(jumpOffsetY);
		}
		if(state != 0 && Game.shadowSet >= 0 && Game.overlaySprites != null)
		{
			Game.overlaySprites.drawFrame(graphics, Game.shadowSet, Game.animFrame % Game.overlaySprites.frames[Game.shadowSet].length, tmpX - Game.cameraX, tmpY + Game.cameraY, 1);
		}
	}

	/**
	 * Shots are drawn before the blink check, so they stay visible while the body blinks. The body
	 * goes at the caller's screen point plus knock-back offsets and shake, after updateFrame
	 * settles the frame set; justHit is cleared at the end, so the shake lasts one paint.
	 */
	public final void paintAt(Graphics graphics, int screenX, int screenY)
	{
		Unit self = this;

		for(int idx = 0; idx < self.shots.size(); idx++)
		{
			int[] data = (int[])self.shots.elementAt(idx);
			drawX = Game.scaleToScreen(data[2]);
			drawY = Game.scaleToScreen(data[13]);
			Game.shotSprite.drawFrame(graphics, data[0], Game.animFrame % Game.shotSprite.frames[data[0]].length, drawX + Game.scaleToScreen(data[9]) - Game.cameraX, drawY + Game.scaleToScreen(data[10]) + Game.cameraY, 1);
		}

		if(Game.isPlaying() && !justHit && state == 0 && hp <= 0 && timer % 4 >= 2)
			return;
		tmpX = screenX;
		tmpY = screenY;
		if(state == 9)
		{
			tmpX += Game.scaleToScreen(jumpOffsetX);
			tmpY += Game.scaleToScreen(jumpOffsetY);
		}
		if(justHit)
		{
			// short vertical shake after a hit
			int shake;
			// animFrame mod 4 of 0, 1, 2, 3 gives -1, 0, 1, 0, moving the body -3, 0, 3 and 0 px.
			if((shake = Game.animFrame % 4) == 3)
				shake = 0;
			else
				shake--;
			tmpY += shake * 3;
		}
		updateFrame();
		sprite.drawFrame(graphics, animation, frameIndex, tmpX, tmpY, 1);
		if(state == 0 && Game.overlaySprites != null)
		{
			Game.overlaySprites.drawFrame(graphics, Game.deadOverlaySet[typeId] + (direction - 1), GameEngine.tickCount % Game.overlaySprites.frames[Game.deadOverlaySet[typeId] + (direction - 1)].length, tmpX, tmpY, 1);
		}
		for(int idx = 0; idx < effects.size(); idx++)
		{
			int effect[] = (int[])effects.elementAt(idx);
			Game.overlaySprites.drawFrame(graphics, effect[3], effect[0], effect[1] - Game.cameraX, effect[2] + Game.cameraY, 0);
		}

		if (Game.debugEnabled) {
			if (state != 0 && state != 9) {
				GameEngine.textBundle.drawString(graphics, (new StringBuffer()).append("").append(hp).toString(), screenX, (screenY - sprite.getFrameHeight(animation, 0)) - GameEngine.textBundle.getFont().getHeight(), 1);
			}
		}
		// While a kind-3 or kind-4 unit holds the player, its bar tracks escape presses and frame
		// set 132 of the font sprite flashes above it on half the frames.
		if ((unitKind == 3 || unitKind == 4) && state == 3) {
			drawHpBar(graphics, screenX, screenY - sprite.getFrameHeight(0, 0) - 3, 18, 3);
			if(Game.animFrame % 4 >= 2) {
				GameEngine.fontSprite.drawFrame(graphics, 132, Game.animFrame % GameEngine.fontSprite.frames[132].length, screenX - GameEngine.fontSprite.getFrameWidth(132, 0) / 2, screenY - sprite.getFrameHeight(0, 0) - 3 - GameEngine.fontSprite.getFrameHeight(132, 0), 0);
			}
		}
		// Other units show an hp bar unless downed or knocked back; a boss hides it while
		// bossActive, and paintBossBar draws its bar instead.
		if(state != 0 && state != 9 && unitKind != 3 && unitKind != 4 && (!bossActive || !isBoss))
			drawHpBar(graphics, screenX, screenY - sprite.getFrameHeight(0, 0) - 3, 18, 3);
		if(Game.debugEnabled)
		{
			graphics.setColor(0xff0000);
			// The debug boxes are mirrored to the left of tmpX when the unit faces direction 2.
			if(direction == 2)
				graphics.drawRect((tmpX - Game.bodyBoxX[typeId]) - Game.bodyBoxWidth[typeId], tmpY - Game.bodyBoxTop[typeId], Game.bodyBoxWidth[typeId], Game.bodyBoxHeight[typeId]);
			else
				graphics.drawRect(tmpX + Game.bodyBoxX[typeId], tmpY - Game.bodyBoxTop[typeId], Game.bodyBoxWidth[typeId], Game.bodyBoxHeight[typeId]);
			if(unitKind == 1 && state == 3)
			{
				graphics.setColor(0xff00);
				if(direction == 2)
					graphics.drawRect((tmpX - Game.attackBoxX[typeId]) - Game.attackBoxWidth[typeId], tmpY - Game.attackBoxTop[typeId], Game.attackBoxWidth[typeId], Game.attackBoxHeight[typeId]);
				else
					graphics.drawRect(tmpX + Game.attackBoxX[typeId], tmpY - Game.attackBoxTop[typeId], Game.attackBoxWidth[typeId], Game.attackBoxHeight[typeId]);
			}
		}
		justHit = false;
	}

	/**
	 * The icon and an 80 by 9 bar are centred together as one span, moved 12 px right on screens
	 * 132 wide or less. With a 240 px screen and a 20 px icon the span is 102, the icon starts at
	 * 69 and the bar centre is 131, so the bar covers 91 to 171 after the 2 px gap. The Y values
	 * assume a 320 px high screen.
	 */
	public final void paintBossBar(Graphics graphics)
	{
		if(isBoss)
		{
			int shift = 0;
			if(GameEngine.getScreenWidth() <= 132)
				shift = 12;
			int iconW = sprite.getFrameWidth(bossIconSet, 0);
			int iconH = sprite.getFrameHeight(bossIconSet, 0);
			int barSpan = iconW + 2 + 80;
			drawHpBar(graphics, GameEngine.getScreenWidth() / 2 - (barSpan) / 2 + iconW + 2 + 40 + shift, 309, 80, 9);
			sprite.drawFrame(graphics, bossIconSet, Game.animFrame % sprite.frames[bossIconSet].length, GameEngine.getScreenWidth() / 2 - barSpan / 2 + shift, 320 - iconH - 2, 0);
		}
	}

	/**
	 * Bar fill is proportional to hp over initialHp, at least 3 px while alive. For kinds 3 and 4
	 * it shows Game.escapePresses against attackWait instead, and attackWait must be nonzero then. The clip
	 * is reset to the full 320-high screen afterwards.
	 */
	private void drawHpBar(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.setColor(4740513);
		graphics.fillRoundRect(x - width / 2 + 1, y, width - 2, height, 10, 10);
		int fill;
		// Width 18, hp 5 and initialHp 60 give 90 / 60 = 1, raised to 3; hp 0 gives 0.
		if((fill = width * hp / initialHp) < 3 && hp > 0)
			fill = 3;
		if(unitKind == 4 || unitKind == 3)
			fill = width * Game.escapePresses / attackWait;
		// The yellow shape is drawn through a clip as wide as the fill, so only that share shows
		// over the background bar.
		graphics.setClip(x - width / 2, 0, fill, 320);
		graphics.setColor(16776960);
		graphics.fillRoundRect(x - width / 2 + 1, y, width - 2, height, 10, 10);
		graphics.setClip(0, 0, GameEngine.getScreenWidth(), 320);
		graphics.setColor(0);
		graphics.drawRoundRect(x - width / 2, y, width - 1, height - 1, 10, 10);
	}

	/**
	 * After this, any method reading sprite needs init or setTypeId first.
	 */
	public final void release()
	{
		sprite = null;
	}

	/**
	 * Only the horizontal extent counts: the unit is on screen when its scaled X lies in the
	 * camera view widened by half its first frame's width on each side.
	 */
	private boolean isOnScreen()
	{
		if(Game.scaleToScreen(posX) >= Game.cameraX - sprite.getFrameWidth(0, 0) / 2 && Game.scaleToScreen(posX) < Game.cameraX + GameEngine.getScreenWidth() + sprite.getFrameWidth(0, 0) / 2)
			return true;
		else
			return false;
	}

	/**
	 * Grabber kinds and sleeping units are never targets; a downed or knocked-back unit still is
	 * while its hp is above 0.
	 */
	final boolean canBeTargeted()
	{
		if(unitKind != 4 && unitKind != 3 && state != 15 && ((state != 0 && state != 9) || hp > 0))
			return true;
		else
			return false;
	}

	/**
	 * The scaled gap playerY minus posY must lie between -(laneTop + playerLane) and -laneTop +
	 * laneDepth + playerLane; laneTop 4, laneDepth 8 and playerLane 2 give -6 to 6.
	 */
	private boolean inAttackRow()
	{
		if(Game.dead)
			playerSet = Game.downSet;
		else
		if(Game.comboStep > -1 && Game.playerState == 2)
			playerSet = Game.firstAttackSet + Game.comboStep;
		else
			playerSet = Game.standSet;
		if(Game.scaleToScreen(Game.playerY - posY) >= -(Game.laneTop[typeId] + Game.playerLane[playerSet]) && Game.scaleToScreen(Game.playerY - posY) <= -Game.laneTop[typeId] + Game.laneDepth[typeId] + Game.playerLane[playerSet])
			return true;
		else
			return false;
	}

	/**
	 * The player box is mirrored by the player's facing and the attack box by this unit's, so each
	 * reaches the way its owner faces; the test passes when the rectangles overlap.
	 */
	private boolean inHitBox()
	{
		int dirSign;
		if(Game.playerDirection == 2)
			dirSign = -1;
		else
			dirSign = 1;
		int facingSign;
		if(direction == 2)
			facingSign = -1;
		else
			facingSign = 1;
		if(Game.dead)
			playerSet = Game.downSet;
		else
		if(Game.comboStep > -1 && Game.playerState == 2)
			playerSet = Game.firstAttackSet + Game.comboStep;
		else
			playerSet = Game.standSet;
		if(Collision.overlaps(Game.scaleToScreen(Game.playerX) + Game.playerBoxX[playerSet] * dirSign, Game.scaleToScreen(Game.playerY) - Game.playerBoxTop[playerSet], Game.scaleToScreen(Game.playerX) + (Game.playerBoxX[playerSet] + Game.playerBoxWidth[playerSet]) * dirSign, (Game.scaleToScreen(Game.playerY) - Game.playerBoxTop[playerSet]) + Game.playerBoxHeight[playerSet], Game.scaleToScreen(posX) + Game.attackBoxX[typeId] * facingSign, Game.scaleToScreen(posY) - Game.attackBoxTop[typeId], Game.scaleToScreen(posX) + (Game.attackBoxX[typeId] + Game.attackBoxWidth[typeId]) * facingSign, (Game.scaleToScreen(posY) - Game.attackBoxTop[typeId]) + Game.attackBoxHeight[typeId]))
			return true;
		else
			return false;
	}

	/**
	 * Frame sets hold ten entries per variant. Offsets are 0 walk, 2 idle, 4 attack, 6 hurt and 8
	 * dead, plus direction minus 1 for facing. Kind 3 instead packs variant times 4 and flip times
	 * 2. A frame change resets frameIndex.
	 */
	final void updateFrame()
	{
		int frameId = animation;
		// With variant 1, flip 1 and direction 2, kind 3 uses set 1 + 4 + 2 = 7 whatever its
		// state.
		if(unitKind == 3)
			frameId = 0 + (direction - 1) + (variant << 2) + (flip << 1);
		else
		if(state == 13)
			frameId = 4 + (direction - 1);
		else
		if(state == 12 && timer != 100)
			frameId = 2;
		else
		if(state == 11 && timer != 100)
			frameId = 10;
		else
		if(state == 1 || state == 9)
			frameId = 6 + (direction - 1) + variant * 10;
		else
		if(state == 3)
			frameId = 4 + (direction - 1) + variant * 10;
		else
		if(state == 0)
			frameId = 8 + (direction - 1) + variant * 10;
		else
		if(moving && state != 4 && state != 14 && state != 15 && state != 7 && state != 5 && state != 10 && (unitKind != 3 || (state == 1 || state == 0)))
		{
			// A moving unit in any state not listed here keeps its current set.
			if(state == -1 || state == 2 || state == 6 || state == 11 || state == 8 || state == 12)
				frameId = 0 + (direction - 1) + variant * 10;
		} else
		{
			frameId = 2 + (direction - 1) + variant * 10;
		}
		if(frameId != animation)
		{
			frameIndex = 0;
			animation = (byte)frameId;
		}
	}

	/**
	 * Minions are flagged when tick summons them, so this is true while any of them still has hp.
	 */
	private static boolean anyMinionAlive()
	{
		for(int idx = 0; idx < Game.units.size(); idx++)
		{
			Unit unit = Game.getUnit(idx);
			if(unit.isMinion && unit.hp > 0)
				return true;
		}
		return false;
	}

	/**
	 * Returns false when newState equals the current state or a precondition refuses it, true
	 * otherwise; knock-back can only be left for state 0. Each case does its setup before the
	 * field changes, then updateFrame runs. For kind 6, -1 is turned into 2 and the call returns
	 * false even though the state may have changed.
	 */
	public final boolean setState(int newState)
	{
		if(state == newState)
			return false;
		if(state == 9 && newState != 0)
			return false;
		switch(newState)
		{
		default:
			break;

		case -1:
			if(unitKind == 6)
			{
				setState(2);
				return false;
			}
			// Each entry into state -1 rerolls attackDistance within the type's attack band, so
			// findFreeX picks a new standoff.
			attackDistance = MathUtil.randomInRange(Game.minAttackDist[typeId], Game.maxAttackDist[typeId]);
			break;

		case 7:
			// Kind-5 units won't start a windup without a clear line to the player.
			if(unitKind==5 && Collision.lineBlocked(new int[2], Game.scaleToScreen(posX), Game.scaleToScreen(posY), Game.scaleToScreen(Game.playerX), Game.scaleToScreen(Game.playerY), Game.collisionMap))
			{
				return false;
			}
			else
			{
				faceTarget();
				if(followingRoute)
					followingRoute = false;
				break;
			}

		case 3:
			// No attack starts while the player is in state 4, 5 or 11, or while this unit is
			// downed or hurt.
			if(Game.playerState == 4 || Game.playerState == 5 || Game.playerState == 11)
				return false;
			if((state == 0 || state == 1))
				return false;
			if(unitKind == 5)
			{
				// Kind-5 charges remember their start point, so moveTowards can stop them
				// chargeDistance away from it.
				homeY = posY;
				homeX = posX;
			}
			faceTarget();
			if(followingRoute)
				followingRoute = false;
			timer = 0;
			hitDone = false;
			invulnerable = false;
			break;

		case 8:
			if(followingRoute)
				followingRoute = false;
			break;

		case 4:
			break;

		case 6:
			chaseTimer = 0;
			faceTarget();
			if(followingRoute)
				followingRoute = false;
			break;

		case 1:
			if(state == 0 || state == 9)
				return false;
			if(followingRoute)
				followingRoute = false;
			break;

		case 10:
			// Recovery only follows the hurt state and lasts retreatTicks ticks, counted down in
			// tick.
			if(state != 1)
				return false;
			timer = retreatTicks;
			break;

		case 5:
			// Coming from an attack keeps attackCount so the series goes on; from anywhere else a
			// new series starts.
			if(state != 3)
				attackCount = 0;
			break;

		case 11:
			// Only team 0 splits. timer 100 marks the travel phase, moved by update and immune to
			// damage; reaching the travel point sets timer to -1.
			if(state == 0 || state == 1 || state == 9 || teamId != 0)
				return false;
			timer = 100;
			invulnerable = true;
			break;

		case 2:
			// A timer of -10 skips picking a new target. The wander wait is armed with
			// cooldownTicks only when arriving from another state with no wait left.
			if(timer != -10)
				pickTarget();
			if(state != 2 && waitTicks <= 0)
				waitTicks = cooldownTicks;
			if(followingRoute)
				followingRoute = false;
			break;

		case 0:
			if(followingRoute)
				followingRoute = false;
			// Game.lives times 10 ticks is the corpse timer; paintShadow and paintAt skip two of
			// every four timer values so the body blinks.
			timer = Game.lives * 10;
			break;

		case 12:
			// Only team 1 summons, with the same timer-100 travel phase and invulnerability as
			// splitting.
			if(state == 0 || state == 1 || state == 9 || teamId != 1)
				return false;
			timer = 100;
			invulnerable = true;
			break;

		case 13:
			if(state == 0 || state == 1 || state == 9)
				return false;
			// timer counts boss-damage ticks in tick.
			timer = 0;
			break;

		case 14:
			// A column-locked shooter never pauses. The pause lasts MathUtil.randomInRange(1, 4)
			// times 10 ticks, cut short in tick when the unit leaves the screen.
			if(unitKind == 2 && targetColumn > -1)
				return false;
			waitLimit = MathUtil.randomInRange(1, 4) * 10;
			break;

		case 9:
			if(state == 0)
				return false;
			// Flight times are computed for launch height 0. The unit leaps away from the player:
			// standing left of it, jumpDir 2 makes the X offset negative while direction 1 keeps
			// it facing the player.
			int motion[] = Game.arcTimes(jumpArc, 0);
			jumpRise = motion[0];
			jumpFall = motion[1];
			jumpElapsed = 0;
			jumpOffsetX = 0;
			jumpOffsetY = 0;
			jumpApex = Game.arcApex(jumpArc, 0);
			if(posX < Game.playerX)
			{
				jumpDir = 2;
				direction = 1;
			} else
			{
				jumpDir = 1;
				direction = 2;
			}
			if(followingRoute)
				followingRoute = false;
			break;
		}
		if(state != newState)
		{
			state = (byte)newState;
			updateFrame();
		}
		return true;
	}

	/**
	 * Per-tick logic, run separately from update. The labelled block lets the group-spawn
	 * branch skip the rest of the state logic while still advancing effects and projectiles below.
	 */
	public final void tick(int soundArg)
	{
		// The frame advances before any state logic, so the frameIndex == 0 tests below read this
		// tick's frame.
		frameIndex = (byte)sprite.nextFrame(animation, frameIndex, 0);
		int sound = soundArg;
		Unit self = this;
		check: {
			if(state != 15)
			{
				if(self.teamId == 0)
				{
					if(self.state != 0 && self.state != 1 && self.state != 11)
						if(++self.specialTicks >= splitDelay * 10 && self.isOnScreen())
						{
							int count = 0;
							for(int idx = 0; idx < Game.units.size(); idx++)
							{
								Unit unit = Game.getUnit(idx);
								if(unit.typeId == self.typeId && unit.teamId != 0)
									count++;
							}

							// Copies are knocked out down to groupLimit minus 4: with groupLimit
							// 10 and 8 copies, two go and 6 remain.
							if(count > groupLimit - 4)
							{
								for(int idx = 0; idx < Game.units.size(); idx++)
								{
									Unit unit = Game.getUnit(idx);
									if(unit.typeId == self.typeId && unit.teamId != 0)
									{
										unit.hp = 0;
										if(unit.state != 0)
											unit.setState(9);
										count--;
										if(count <= groupLimit - 4)
											break;
									}

								}

							}
							self.specialTicks = 0;
							self.setState(11);
						}
				} else
				if(self.teamId == 1)
					if(self.state == 12)
					{
						if(self.timer != 100 && self.frameIndex == 0)
						{
							// colA is one tile left of the view, or one tile right of it when the
							// camera is within a tile of the left edge; colB is one tile right, or
							// one tile left near the right edge. Tile 16, camera 160 and screen
							// 240 give colA 9 and colB 26.
							int colA;
							if(Game.cameraX >= Game.grid.getTileWidth())
								colA = (Game.cameraX - Game.grid.getTileWidth()) / Game.grid.getTileWidth();
							else
								colA = (Game.cameraX + GameEngine.getScreenWidth() + Game.grid.getTileWidth()) / Game.grid.getTileWidth();
							int colB;
							if(Game.cameraX < Game.levelWidth - 1 - GameEngine.getScreenWidth() - Game.grid.getTileWidth())
								colB = (Game.cameraX + GameEngine.getScreenWidth() + Game.grid.getTileWidth()) / Game.grid.getTileWidth();
							else
								colB = (Game.cameraX - Game.grid.getTileWidth()) / Game.grid.getTileWidth();
							// Each spawn array follows the order of init's parameters: type,
							// column, random row, -1, damage, attack wait, windup, speed, side 2,
							// recovery, cooldown, hp, 0. Here spawnX holds the speed, spawnW the
							// damage and spawnV the hp.
							for(int k = 0; k < minionCountA + minionCountB; k++)
							{
								int spawnType;
								int spawnX;
								int spawnW;
								int spawnV;
								if(k < minionCountA)
								{
									spawnType = minionTypeA;
									spawnX = minionSpeedA;
									spawnW = minionDamageA;
									spawnV = minionHpA;
								} else
								{
									spawnType = minionTypeB;
									spawnX = minionSpeedB;
									spawnW = minionDamageB;
									spawnV = minionHpB;
								}
								int col;
								// Even indexes spawn in colA, odd ones in colB.
								if(k % 2 == 0)
									col = colA;
								else
									col = colB;
								Game.spawnUnit(new short[] {
										(short)spawnType, (short)col, (short)MathUtil.randomInRange(0, Game.grid.tileRows - 1), -1, (short)spawnW, (short)attackWaitTable[2][spawnType],
										(short)windupTable[2][spawnType], (short)spawnX, 2, (short)recoverTable[2][spawnType], (short)cooldownTable[2][spawnType], (short)spawnV,
										0
								}, 0);
								// Team -1 keeps minions from splitting or summoning, and isMinion
								// lets anyMinionAlive and damage track them.
								Game.getLastUnit().teamId = -1;
								Game.getLastUnit().isMinion = true;
								Game.getLastUnit().isBoss = false;
							}

							// The summoner idles in state 4 and the labelled break skips the
							// remaining state logic; damage on the last minion sets every team-1
							// unit back to state -1 and vulnerable.
							self.setState(4);
							break check;
						}
					} else
					if(!anyMinionAlive() && ++self.specialTicks >= summonDelay * 10 && self.setState(12))
						self.specialTicks = 0;
				if(self.state == 13)
				{
					// The post-increment means damage lands on ticks 0, bossHitPeriod, 2 times
					// bossHitPeriod and so on. bossHitPeriod must not be zero.
					if(self.timer++ % bossHitPeriod == 0)
						Game.getInstance().damagePlayer(bossDamage, sound);
					if(self.timer >= bossAttackTime * 10)
						self.setState(2);
				} else
				if(self.state == 11 && self.timer != 100)
				{
					if(self.frameIndex == 0)
					{
						// Each piece spawns at the bottom centre of frame sets 11 to 14 relative
						// to the unit, takes pieceHp directly, and gets turnDir -1 or 1 in turn.
						// The parent then sets state -1 directly, without setState, so
						// attackDistance isn't rerolled.
						for(int part = 0; part < 4; part++)
						{
							Game.spawnUnit(new short[] {
									self.typeId, (short)(Game.scaleToScreen(self.posX) + self.sprite.getOffsetX(part + 11, 0) + self.sprite.getFrameWidth(part + 11, 0) / 2), (short)(Game.scaleToScreen(self.posY) + self.sprite.getOffsetY(part + 11, 0) + self.sprite.getFrameHeight(part + 11, 0)), -1,
									(short)pieceDamage, (short)attackWaitTable[2][self.typeId], (short)windupTable[2][self.typeId], (short)MathUtil.randomInRange(pieceMinSpeed, pieceMaxSpeed), 2,
									(short)recoverTable[2][self.typeId], (short)cooldownTable[2][self.typeId], (short)pieceHp, 0
							}, -3);
							Game.getLastUnit().hp = (short)pieceHp;
							Game.getLastUnit().teamId = -1;
							Game.getLastUnit().isBoss = false;
							if(part % 2 == 0)
								Game.getLastUnit().turnDir = -1;
							else
								Game.getLastUnit().turnDir = 1;
						}

						self.invulnerable = false;
						self.state = -1;
					}
				} else
				{
					// After more than Game.chaseDelay ticks engaging or winding up off-route, a
					// side-2 kind-1 unit starts chasing and becomes the chaser.
					if(self.side == 2 && !self.followingRoute && self.unitKind == 1 && (self.state == -1 || self.state == 7) && ++self.chaseTimer > Game.chaseDelay)
					{
						self.chaseTimer = 0;
						self.setState(6);
						chaser = self;
					}
					// Wandering: first the wait armed by setState(2) runs out, then kind 6 deals
					// boss damage, a side-0 unit on screen attacks, a kind-4 unit in range sets
					// off to retreat, and any other unit engages.
					if(self.state == 2)
					{
						if(self.waitTicks > 0)
							self.waitTicks--;
						else
						if(self.unitKind == 6)
							self.setState(13);
						else
						if(self.isOnScreen() && self.side == 0)
							self.setState(3);
						else
						if(self.unitKind == 4 && self.inRange)
						{
							if(!self.isRetreating)
							{
								self.isRetreating = true;
								self.state = 2;
								// The retreat X starts at Game.boundary minus Game.bottomMargin
								// minus three tile widths, with timer at the int maximum. The loop
								// walks down the column, then on to the next column right, until a
								// non-solid tile is found, whose centre becomes the target.
								self.targetX = Game.boundary - Game.bottomMargin - 3 * Game.grid.getTileWidth();
								self.timer = 0x7fffffff;
								int row = 0;
								int col = Game.scaleToScreen(self.targetX) / Game.collisionMap.getTileWidth();
								// search for the first free tile, column by column
								while(Game.collisionMap.isSolidTile(col, row))
								{
									row++;
									if(row >= Game.grid.tileRows)
									{
										col++;
										row = 0;
									}
								}
								self.targetX = Game.scaleToWorld(col * Game.grid.getTileWidth() + Game.grid.getTileWidth() / 2);
								self.targetY = Game.scaleToWorld(Game.grid.tileHeight * row + Game.grid.tileHeight / 2);
							}
						} else
						{
							self.setState(-1);
						}
					} else
					if(self.state == 1 && self.frameIndex == 0)
					{
						if(self.unitKind == 4)
						{
							self.setTypeId(transformTypeId);
							self.unitKind = (byte)Game.kindOf[self.typeId];
							self.side = 0;
							if(self.side == 0 )
								self.setState(2);
							else
								self.setState(-1);
						}
						if(self.retreatTicks <= 0)
						{
							if(self.side == 2)
								self.setState(-1);
							else
								self.setState(2);
						}
						else
							self.setState(10);
					} else
					if(self.state == 10)
					{
						if(--self.timer <= 0)
							if(self.side == 2)
								self.setState(-1);
							else
								self.setState(2);
					} else
					if(self.state == 0)
					{
						// Post-decrement: a timer of 30 keeps the unit down until the 31st tick,
						// when this branch runs.
						if(self.timer-- <= 0)
						{
							// Shifts Game.grabberIndex down when this unit comes before it in
							// Game.units, keeping the index in step once the unit is removed.
							if(Game.playerState == 1 && Game.grabberIndex > Game.units.indexOf(self))
								Game.grabberIndex--;
							if(self.hp <= 0)
							{
								boolean handled = false;
								// A dead boss in mode 0 with time left clears the stage through
								// Game.processEvents(7) instead of being removed; timer 1 keeps it
								// in the list.
								if(self.isBoss && Game.mode == 0 && !Game.isTimeUp())
								{
									if(self.hp <= 0)
									{
										Game.frozen = false;
										int savedPlayerX = Game.playerX;
										// The player is moved to the far right just for the
										// duration of processEvents(7), then restored.
										Game.playerX = Game.scaleToWorld(Game.levelWidth - 2);
										Game.processEvents(7);
										Game.playerX = savedPlayerX;
										Game.stageCleared = true;
										self.timer = 1;
										handled = true;
									}
								}
								if(!handled)
								{
									// Otherwise the corpse is removed and its death effect spawned
									// once, effectId -1 marking it used.
									Game.removeUnit(self);
									if(self.effectId > -1)
									{
										Game.getInstance().spawnEffect(self.effectId, Game.scaleToScreen(self.posX), Game.scaleToScreen(self.posY));
										self.effectId = -1;
									}
								}
								// In mode 1, the last unit dying after the final wave shows a
								// message and saves high scores; in mode 3, with no live units and
								// clearTime equal to 1073741823, Game.elapsedTicks / 10 is
								// recorded.
								if(Game.mode == 1 && Game.countLiveUnits() == 0)
								{
									if(Game.nextWave > Game.waves.length - 1)
									{
										Game.showMessage(127, 5, new int[] {
												19
										}, null, null, null, null, null);
										Game.saveHighScores();
									}
								} else
								if(Game.mode == 3 && Game.clearTime == 1073741823 && Game.countLiveUnits() == 0)
								{
									Game.clearTime = Game.elapsedTicks / 10;
								}
							} else
							{
								// A unit downed with hp left gets up: engaging on side 2,
								// wandering otherwise, and a kind-4 unit turns into
								// transformTypeId and engages.
								if(self.side == 2)
									self.setState(-1);
								else
									self.setState(2);
								if(self.unitKind == 4)
								{
									self.setTypeId(transformTypeId);
									self.unitKind = (byte)Game.kindOf[self.typeId];
									self.setState(-1);
								}
							}
						}
					} else
					if(self.state == 4)
					{
						// idle: no per-tick work in this state
					} else
					if(self.state == 14)
					{
						// The pause ends after waitLimit ticks or as soon as the unit leaves the
						// screen.
						if(++self.waitCounter >= self.waitLimit || !self.isOnScreen())
						{
							self.waitCounter = 0;
							if(self.side == 0 || self.unitKind == 6)
								self.setState(2);
							else
								self.setState(-1);
						}
					} else
					if(self.isOnScreen() && self.unitKind != 6 && (self.state == -1 || self.state == 2) && Math.abs(Game.scaleToScreen(Game.playerX - self.posX)) >= attackSpacing[self.side][self.typeId] * Game.grid.getTileWidth() && self.waitCounter >= cooldowns[self.side][self.typeId] * 10)
					{
						self.setState(14);
						self.waitCounter = 0;
					} else
					{
						self.waitCounter++;
						if(self.state == 7)
						{
							// When the windup runs out a charger charges; others chase unless the
							// player is in state 4 or 5.
							if(--self.timer < 0)
							{
								self.timer = 0;
								if(self.unitKind == 5)
								{
									self.turnDir = 0;
									self.setState(3);
								} else
								if(Game.playerState != 4 && Game.playerState != 5)
									self.setState(6);
								else
									self.setState(-1);
							}
						} else
						if(self.state == 3 && self.unitKind == 2)
						{
							// A shooter fires each time its attack animation is back at frame 0,
							// launching from its X plus the launch set's X offset, mirrored for
							// direction 2. Before maxAttacks it waits attackDelay ticks in state 5
							// if positive, or fires again next loop; after that it engages (side
							// 2) or wanders.
							if(self.frameIndex == 0)
							{
								int shot[];
								(shot = new int[14])[0] = self.shotBaseSet + self.direction - 1;
								shot[1] = 0;
								shot[2] = self.posX;
								if(self.direction == 2)
									shot[2] -= Game.scaleToWorld(self.sprite.getOffsetX(Game.launchSet[self.typeId], 0));
								else
									shot[2] += Game.scaleToWorld(self.sprite.getOffsetX(Game.launchSet[self.typeId], 0));
								shot[13] = self.posY;
								shot[12] = Game.scaleToWorld(self.getLaunchHeight());
								shot[3] = self.posY - shot[12];
								shot[4] = Game.shotSpeed[self.shotType];
								shot[5] = Game.shotArc[self.shotType];
								int motion[] = Game.arcTimes(shot[5], shot[12]);
								shot[6] = motion[0];
								shot[7] = motion[1];
								shot[8] = Game.arcApex(shot[5], shot[12]);
								self.shots.addElement(shot);
								if(++self.attackCount < self.maxAttacks)
								{
									if(self.attackDelay > 0)
									{
										self.setState(5);
										self.timer = self.attackDelay;
									}
								} else
								if(self.side == 2)
									self.setState(-1);
								else
									self.setState(2);
							}
						} else
						if(self.state == 3 && self.unitKind == 1)
						{
							// A hit is tried on frame 0 when hitFrameFirst is -1 and nothing has
							// hit yet, or on any frame from hitFrameFirst to hitFrameLast; hitDone
							// records a landed hit.
							if(!self.hitDone && self.frameIndex == 0 && Game.hitFrameFirst[self.typeId] == -1 || self.frameIndex >= Game.hitFrameFirst[self.typeId] && self.frameIndex <= Game.hitFrameLast[self.typeId])
							{
								if(Game.isHittable() && self.inAttackRow() && self.inHitBox())
								{
									Game.getInstance().damagePlayer(self.attackDamage, sound);
									self.hitDone = true;
								}
							}
							if(self.frameIndex == 0)
							{
								// The series goes on only if the last swing landed; a miss, or
								// reaching maxAttacks, sends side 2 to back off in state 8 and
								// others to wandering.
								if(++self.attackCount < self.maxAttacks && self.hitDone)
								{
									if(self.attackDelay > 0)
									{
										self.setState(5);
										self.timer = self.attackDelay;
									}
									self.hitDone = false;
								} else
								if(self.side == 2)
									self.setState(8);
								else
									self.setState(2);
							}
						} else
						if(self.state == 5)
						{
							// When the wait runs out the unit attacks; a shooter whose player
							// became untouchable or left its lane or distance band cancels and
							// engages (side 2) or wanders.
							if(--self.timer <= 0 && self.setState(3))
							{
								self.timer = 0;
								if(self.unitKind == 2)
								{
									int dist = Game.scaleToScreen(Math.abs(Game.playerX - self.posX));
									if(Game.playerState == 4 || Game.playerState == 5 || (Math.abs(Game.scaleToScreen(self.posY - Game.playerY)) > Game.shotLane[self.shotType]) || (dist <= Game.minAttackDist[self.typeId] || dist > Game.maxAttackDist[self.typeId]))
										if(self.side == 2)
											self.setState(-1);
										else
											self.setState(2);
								}
							}
						}
					}
				}
			}
		}

		for(int idx = 0; idx < effects.size(); idx++)
		{
			// Effects advance with overlay set 27 and are dropped when the frame returns to 0.
			int effect[];
			(effect = (int[])effects.elementAt(idx))[0] = Game.overlaySprites.nextFrame(27, effect[0], 0);
			if(effect[0] == 0)
			{
				effects.removeElementAt(idx);
				idx--;
			} else
			{
				effects.setElementAt(effect, idx);
			}
		}

		for(int idx = 0; idx < self.shots.size(); idx++)
		{
			int shot[];
			(shot = (int[])self.shots.elementAt(idx))[1] = Game.shotSprite.nextFrame(shot[0], shot[1], 0);
			self.shots.setElementAt(shot, idx);
		}

	}

	/**
	 * roll splits Game.wanderRange between the X and Y shifts: range 200 and roll 30 give 60
	 * across and 140 down or up, each with a random sign. A target past the view edge is mirrored
	 * back, or placed just inside when the unit is already outside, then clamped to the level.
	 */
	private void pickTarget()
	{
		if(unitKind == 4 && isRetreating)
			return;
		int roll = MathUtil.randomInRange(0, 100);
		int shiftX = Game.wanderRange * roll / 100;
		if(MathUtil.randomInRange(0, 10) < 5)
			shiftX = -shiftX;
		if(Game.scaleToScreen(posX + shiftX) > Game.cameraX + GameEngine.getScreenWidth())
		{
			if(posX > Game.cameraX + GameEngine.getScreenWidth())
				targetX = Game.scaleToWorld(Game.cameraX + GameEngine.getScreenWidth() - Game.grid.getTileWidth());
			else
			{
				shiftX = -shiftX;
				targetX = posX + shiftX;
			}
		} else
		if(Game.scaleToScreen(posX + shiftX) < Game.cameraX)
			if(posX < Game.cameraX)
				targetX = Game.scaleToWorld(Game.cameraX) + Game.grid.getTileWidth();
			else
			{
				shiftX = -shiftX;
				targetX = posX + shiftX;
			}
		else
			targetX = posX + shiftX;
		if(Game.scaleToScreen(targetX) < Game.unitWidth[typeId] / 2)
			targetX = Game.scaleToWorld(Game.unitWidth[typeId] / 2);
		else
		if(Game.scaleToScreen(targetX) > Game.levelWidth - 1 - Game.unitWidth[typeId] / 2)
			targetX = Game.scaleToWorld(Game.levelWidth - 1 - Game.unitWidth[typeId] / 2);
		int shiftY = Game.wanderRange * (100 - roll) / 100;
		if(MathUtil.randomInRange(0, 10) % 2 == 0)
			shiftY = -shiftY;
		targetY = posY + shiftY;
		if(Game.scaleToScreen(targetY) <= Game.unitHeight[typeId])
			targetY = Game.scaleToWorld(Game.unitHeight[typeId]);
		if(Game.scaleToScreen(targetY) > Game.levelHeight - 1)
			targetY = Game.scaleToWorld(Game.levelHeight - 1);
	}

	/**
	 * Applies 1 damage whatever amount and source are, as a non-forced, knockable hit with no
	 * score and no knock direction.
	 */
	public final boolean hit(int amount, int source)
	{
		return damage(1, false, true, false, -1, -1);
	}

	/**
	 * Always passes forced as true, whatever the argument.
	 */
	public final boolean damage(int amount, boolean forced, int scoreIndex, int knockDir)
	{
		return damage(amount, true, true, false, scoreIndex, knockDir);
	}

	public final boolean damage(int amount, boolean forced, boolean knockable, int scoreIndex)
	{
		return damage(amount, forced, knockable, false, scoreIndex, -1);
	}

	/**
	 * Central damage path. It ignores hits on a corpse (unless instant), a unit in knock-back, an
	 * invulnerable unit, or a boss in state 15. It returns true once damage is applied.
	 */
	public final boolean damage(int amount, boolean forced, boolean knockable, boolean instant, int scoreIndex, int knockDir)
	{
		// A unit in state 0 rejects a non-instant hit only while its hp is above 0.
		if(state == 0 && !instant && hp > 0 || state == 9 || invulnerable || isBoss && state == 15)
			return false;
		// Score comes from Game.scoreTable[scoreIndex][typeId], or Game.instantKillScore for
		// instant hits, and the total never drops below 0; mode 3 or scoreIndex -1 adds nothing
		// here.
		if(Game.mode != 3 && scoreIndex > -1)
		{
			int gained;
			if(!instant)
				gained = Game.scoreTable[scoreIndex][typeId];
			else
				gained = Game.instantKillScore;
			if((Game.points += gained) < 0)
				Game.points = 0;
			Game.showPoints(gained, Game.scaleToScreen(posX), Game.scaleToScreen(posY) - sprite.getFrameHeight(0, 0) / 2);
		}
		if(instant)
			justHit = true;
		// A grabber turns into transformTypeId on any hit, before hp changes.
		if(unitKind == 4)
		{
			setTypeId(transformTypeId);
			unitKind = (byte)Game.kindOf[typeId];
		}
		if(chaser == this)
			chaser = null;
		hp -= amount;
		// The flash sits three quarters of the first frame's height above the unit's Y, its
		// overlay set shifted by the combo step.
		if(Game.overlaySprites != null)
		{
			int effect[];
			(effect = new int[4])[1] = Game.scaleToScreen(posX);
			effect[2] = Game.scaleToScreen(posY) - sprite.getFrameHeight(0, 0) * 3 / 4;
			effect[3] = 27;
			if(Game.comboStep > 0)
				effect[3] += Game.comboStep;
			effects.addElement(effect);
		}
		if(hp <= 0)
		{
			hp = 0;
			// A dead boss freezes the game and slows its own knock-back through bossDying.
			if(isBoss)
			{
				Game.frozen = true;
				bossDying = true;
			}
			// A dead team-0 unit takes every copy of its type not in team 0 with it, each set to 0
			// hp and knocked back.
			if(teamId == 0)
			{
				for(int idx = 0; idx < Game.units.size(); idx++)
				{
					Unit unit = Game.getUnit(idx);
					if(unit.typeId == typeId && unit.teamId != 0)
					{
						unit.hp = 0;
						unit.setState(9);
						if(unit.state == 0)
							timer = Game.lives * 10;
					}
				}
			}
			if(Game.mode == 3)
			{
				Game.points++;
				Game.showPoints(1, Game.scaleToScreen(posX), Game.scaleToScreen(posY) - sprite.getFrameHeight(0, 0) / 2);
			}
			// The last minion to die frees every team-1 unit from its invulnerable wait, back to
			// state -1.
			if(isMinion && !anyMinionAlive())
			{
				for(int idx = 0; idx < Game.units.size(); idx++)
				{
					Unit unit = Game.getUnit(idx);
					if(unit.teamId == 1)
					{
						unit.invulnerable = false;
						unit.state = -1;
					}
				}
			}
		}
		if(!instant)
		{
			// Knock-back follows a knockable hit that is forced or comes within 5000 ms of the hit
			// before the previous one, or any killing hit; otherwise the unit is hurt. knockDir 1
			// or 2 overrides the direction setState picked.
			if(knockable && (forced || System.currentTimeMillis() - prevHitTime <= 5000L) || hp <= 0)
			{
				setState(9);
				if(knockDir == 2)
				{
					jumpDir = 2;
					direction = 1;
				} else
				if(knockDir == 1)
				{
					jumpDir = 1;
					direction = 2;
				}
			} else
			{
				setState(1);
			}
		} else
		{
			// An instant hit bypasses setState and downs the unit at once with the corpse timer.
			state = 0;
			timer = Game.lives * 10;
		}
		prevHitTime = lastHitTime;
		lastHitTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * Commits the new position. Outside a charge, units engaging, backing off, attacking, waiting
	 * or winding up face the player even when stepping away; others face the way they move and
	 * keep their facing when the scaled X is unchanged.
	 */
	private void moveTowards(int x, int y, int sound)
	{
		if(unitKind != 5 || state != 3)
		{
			if(state != -1 && state != 8 && state != 3 && state != 5 && state != 7)
			{
				if(Game.scaleToScreen(x) > Game.scaleToScreen(posX))
					direction = 1;
				else
				if(Game.scaleToScreen(x) < Game.scaleToScreen(posX))
					direction = 2;
			} else
			{
				faceTarget();
			}
		}
		posX = x;
		posY = y;
		// A charge stops at chargeDistance from homeX or at a level edge; until then each step
		// overlapping the player deals attackDamage.
		if(unitKind == 5 && state == 3)
		{
			if(direction == 1)
			{
				if(posX >= homeX + Game.scaleToWorld(chargeDistance) || Game.scaleToScreen(posX) >= Game.levelWidth - 1)
				{
					if(side == 2)
						setState(-1);
					else
						setState(2);
					turnDir = 0;
					return;
				}
			} else
			if(posX <= homeX - Game.scaleToWorld(chargeDistance) || posX <= 0)
			{
				if(side == 2)
					setState(-1);
				else
					setState(2);
				turnDir = 0;
				return;
			}
			if(Game.isHittable() && inAttackRow() && inHitBox())
				Game.getInstance().damagePlayer(attackDamage, sound);
		}
	}

	private void faceTarget()
	{
		if(Game.playerX > posX)
		{
			direction = 1;
		} else
		{
			direction = 2;
		}
	}

	/**
	 * Returns a world X at attackDistance from the player in direction dir. If that falls outside
	 * the level, the side is flipped into turnDir. The fallback adds attackDistance without scaling to
	 * world units, unlike the main path.
	 */
	private int findFreeX(int dir)
	{
		int x;
		if((x = Game.playerX + Game.scaleToWorld(attackDistance) * dir) < 0 || Game.scaleToScreen(x) >= Game.levelWidth)
		{
			if(x < 0)
				turnDir = 1;
			else
				turnDir = -1;
			// setState(-1) rerolls attackDistance unless the unit is already in state -1.
			setState(-1);
			return Game.playerX + attackDistance * turnDir;
		} else
		{
			// A spot left of the locked column's centre moves to that centre: tile width 16 and
			// column 5 give 88 before scaling to world units.
			if(targetColumn > -1)
			{
				int lock = Game.scaleToWorld(targetColumn * Game.grid.getTileWidth() + Game.grid.getTileWidth() / 2);
				if(x < lock)
					return lock;
			}
			return x;
		}
	}

	// A* search over the collision tiles; the resulting route is stored in routeList from goal to start
	private static void findPath(int[] start, int[] goal)
	{
		routeList.removeAllElements();
		if(goal[0] >= 0 && goal[0] < Game.collisionMap.chunkCols * Game.collisionMap.tileCols && goal[1] >= 0 && goal[1] < Game.collisionMap.chunkRows * Game.collisionMap.tileRows)
		{
			// An impassable goal leaves routeList empty, as does an out-of-range one, which is
			// also logged.
			if(!(isPassable(goal[0], goal[1])))
				return;
			searchStart = System.currentTimeMillis();
			openList.removeAllElements();
			closedList.removeAllElements();
			// Only the start node is reset; every other node gets a fresh cost and heuristic when
			// first opened, so values from earlier searches are overwritten before use.
			pathGrid[start[0]][start[1]].cost = 0;
			pathGrid[start[0]][start[1]].heuristic = 0;
			openList.addElement(start);
			do
			{
				// An empty open list means no route, and routeList stays empty.
				if(openList.size() == 0)
					return;
				bestNode = (int[])openList.elementAt(0);
				for(int idx = openList.size() - 1; idx > 0; idx--)
				{
					scanNode = (int[])openList.elementAt(idx);
					if(pathGrid[scanNode[0]][scanNode[1]].total() < pathGrid[bestNode[0]][bestNode[1]].total())
						bestNode = scanNode;
				}

				if(bestNode[0] == goal[0] && bestNode[1] == goal[1])
					break;
				currentNode = bestNode;
				closedList.addElement(bestNode);
				openList.removeElement(bestNode);
				for(int dir = 0; dir < 4; dir++)
				{
					if(dir == 0)
					{
						nbX = currentNode[0];
						if((nbY = currentNode[1] - 1) < 0)
							continue;
					} else
					if(dir == 1)
					{
						nbX = currentNode[0];
						if((nbY = currentNode[1] + 1) >= gridTileRows * gridChunkRows)
							continue;
					} else
					if(dir == 2)
					{
						nbX = currentNode[0] - 1;
						nbY = currentNode[1];
						if(nbX < 0)
							continue;
					} else
					{
						nbX = currentNode[0] + 1;
						nbY = currentNode[1];
						if(nbX >= gridTileCols * gridChunkCols)
							continue;
					}
					if(nbX == goal[0] && nbY == goal[1] || isPassable(nbX, nbY))
					{
						int closedIdx;
						for(closedIdx = closedList.size() - 1; closedIdx >= 0 && ((scanNode = (int[])closedList.elementAt(closedIdx))[0] != nbX || scanNode[1] != nbY); closedIdx--) {}
						if(closedIdx >= 0)
							continue;
						int openIdx;
						for(openIdx = openList.size() - 1; openIdx >= 0 && ((scanNode = (int[])openList.elementAt(openIdx))[0] != nbX || scanNode[1] != nbY); openIdx--) {}
						// A new neighbour gets its heuristic and a cost one step past the current
						// node; a known one only lowers its cost when this path is cheaper.
						if(openIdx < 0)
						{
							(scanNode = new int[2])[0] = nbX;
							scanNode[1] = nbY;
							openList.addElement(scanNode);
							pathGrid[nbX][nbY].heuristic = 10 * Math.abs(goal[0] - nbX) + 10 * Math.abs(goal[1] - nbY);
							pathGrid[nbX][nbY].cost = pathGrid[currentNode[0]][currentNode[1]].cost + 10;
						} else
						if(pathGrid[currentNode[0]][currentNode[1]].cost + 10 < pathGrid[nbX][nbY].cost)
							pathGrid[nbX][nbY].cost = pathGrid[currentNode[0]][currentNode[1]].cost + 10;
						PathNode node = pathGrid[nbX][nbY];
						node.parent[0] = currentNode[0];
						node.parent[1] = currentNode[1];
					}
				}

			} while(true);
			// Walks parents back from the goal and stops before the start, so routeList runs goal
			// first without the start tile; a one-step route holds only the goal.
			for(int[] walk = bestNode; walk != null && (walk[0] != start[0] || walk[1] != start[1]); walk = pathGrid[walk[0]][walk[1]].parent)
				routeList.addElement(walk);
			return;
		}
		Game.logDebug((new StringBuffer()).append("A* wsp\u00f3\u0142. poza map\u0105 (").append(start[0]).append(",").append(start[1]).append("),(").append(goal[0]).append(",").append(goal[1]).toString());
	}

	/**
	 * Builds one PathNode per collision tile, levelWidth over tile width by levelHeight over tile
	 * height, and caches the grid size findPath bounds neighbours with; it must run for each level
	 * before any search.
	 */
	public static void initPathGrid()
	{
		pathGrid = null;
		pathGrid = new PathNode[Game.levelWidth / Game.collisionMap.getTileWidth()][Game.levelHeight / Game.collisionMap.tileHeight];
		for(int i = 0; i < pathGrid.length; i++)
		{
			for(int j = 0; j < pathGrid[i].length; j++)
				pathGrid[i][j] = new PathNode();

		}

		gridTileCols = Game.grid.tileCols;
		gridChunkCols = Game.grid.chunkCols;
		gridChunkRows = Game.grid.chunkRows;
		gridTileRows = Game.grid.tileRows;
	}

	private static boolean isPassable(int x, int y)
	{
		if(!Game.collisionMap.isSolidTile(x, y))
			return true;
		else
			return false;
	}

}
