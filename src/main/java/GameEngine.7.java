import javax.microedition.lcdui.Image;

public final class GameEngine {
	public static BPGameMIDlet midlet;

	/** 最左侧 x 坐标预留偏移（与 viewWidth 相关）。 */
	public static final int farLeftX = -2 * viewWidth / 3;

	/** 最顶部 y 坐标预留偏移（与 viewWidth 相关）。 */
	public static final int farTopY = -(viewWidth >> 1);

	public static int currentUnit2 = 0;
	public static int currentUnit = 0;
	public static Image healthBarImage;
	public static byte phase = 0;
	public static short cachedSpeed = 0;
	public static int x;
	public static int y;
	public static short reachX;
	public static short reachY;
	/** 网格单元宽度。 */
	public static int attackPower;
	/** 网格单元高度。 */
	public static int cellHeight;
	public static byte[] spriteKind;
	public static boolean[] entityFlagB;
	public static byte[] unitState;
	public static int[] spriteX;
	public static int[] spriteY;
	public static int[] spriteVelX;
	public static int[] spriteVelY;
	public static short[] unitHealth;
	public static byte[] actorTimer;
	public static byte[] actorAnim;
	/** 每帧递减的倒计时。 */
	public static short[] actorFlags;
	public static byte[][] levelLayoutA;
	public static int[] walkSpeed;
	public static int[] jumpSpeedX;
	public static int[] jumpSpeedY;
	public static int[] hitboxX1;
	public static int[] hitboxY1;
	public static int[] hitboxX2;
	public static int[] hitboxY2;
	public static int pickupCount;
	public static int[] pickupX;
	public static int[] pickupY;
	public static int[] pickupBaseX;

	public static boolean[][] gridFlags = new boolean[20][100];
	/** 速度百分比（100 = 100%）。 */
	public static short attackFactor2 = 100;
	public static byte activeSlot = 3;
	public static byte selectedTool;
	public static byte[] currentExtra = new byte[4];
	public static byte currentVariant = 0;
	public static short currentStock;
	public static short maxStock;
	/** 各工具每一等级的能量开销。 */
	public static short[][] rankScores = new short[4][5];
	/** 各工具每一等级、每个朝向对应的动作值。 */
	public static short[][] itemCosts = new short[4][10];
	/** 能量不足时置位。 */
	public static boolean blocked = false;
	public static boolean[] expandedFlags = new boolean[4];

	/**
	 * 处理玩家（槽位 0）的输入动作：行走、转身、跳跃、攀爬与工具使用，
	 * 并据此设置 spriteVelX/spriteVelY/unitState。
	 */
	private static void updateUnits() {
		updateEnergy();
		if (entityFlagB[0]) {
			updateActor(0);
			moveActor(0, !entityFlagB[0]);
			// If the animation matches any of entries 8 to 11 of this sprite kind's layout row,
			// the pending command is dropped: currentUnit2 is reset and actorTimer[0] becomes -1.
			if (actorAnim[0] == levelLayoutA[spriteKind[0]][8] || actorAnim[0] == levelLayoutA[spriteKind[0]][9]
					|| actorAnim[0] == levelLayoutA[spriteKind[0]][10] || actorAnim[0] == levelLayoutA[spriteKind[0]][11]) {
				currentUnit2 = 0;
				actorTimer[0] = -1;
			}
		} else {
			// Player input is not gated by entityFlagB[0] here; each case reads the pending
			// command code in actorTimer[0] and usually clears it to 0 once it is consumed.
			switch (unitState[0]) {
				case 0:
					switch (actorTimer[0]) {
						case 1:
							// Walk speed is scaled by attackFactor2 as a percentage, so 100 gives
							// full speed; with walkSpeed 300 and a factor of 50 the result is
							// -150. The multiplication happens before the division, so the product
							// must fit in an int.
							spriteVelX[0] = -attackFactor2 * walkSpeed[spriteKind[0]] / 100;
							spriteVelY[0] = 0;
							actorTimer[0] = 0;
							break;
						case 2:
							// The reach is halved on both axes before the target search; when
							// nothing is found the unit turns to face right (state 1) and stops.
							if (findTargetRight(reachX >> 1, reachY >> 1) >= 0) {
								setActorState(0, (byte) 12, (byte) 24);
							} else {
								unitState[0] = 1;
								spriteVelX[0] = 0;
								spriteVelY[0] = 0;
							}
							actorTimer[0] = 0;
							break;
						case 3:
							// Every jump or leap checks currentStock against maxStock before
							// spending it. When there is not enough, only the blocked flag is set
							// and the command stays in actorTimer.
							if (currentStock >= maxStock) {
								setSpriteState(0, (byte) 32);
								drainEnergy(maxStock);
								actorTimer[0] = 0;
								currentUnit2 = 0;
							} else
								blocked = true;
							break;
						case 4:
							setSpriteState(0, (byte) 16);
							break;
						case 5:
							setActorState(0, (byte) 12, (byte) 0);
							break;
						case 6:
						case 8:
							startAnimation(0, 0, selectedTool);
							break;
						case 9:
							toggleStance(0);
							actorTimer[0] = -1;
							break;
					}
					break;

				case 1:
					switch (actorTimer[0]) {
						case 1:
							if (findTargetLeft(reachX >> 1, reachY >> 1) >= 0) {
								setActorState(0, (byte) 13, (byte) 25);
							} else {
								unitState[0] = 0;
								spriteVelX[0] = 0;
								spriteVelY[0] = 0;
							}
							actorTimer[0] = 0;
							break;
						case 2:
							spriteVelX[0] = attackFactor2 * walkSpeed[spriteKind[0]] / 100;
							spriteVelY[0] = 0;
							actorTimer[0] = 0;
							break;
						case 3:
							if (currentStock >= maxStock) {
								setSpriteState(0, (byte) 33);
								actorTimer[0] = 0;
								drainEnergy(maxStock);
								currentUnit2 = 0;
							} else
								blocked = true;
							break;
						case 4:
							setSpriteState(0, (byte) 17);
							break;
						case 5:
							setActorState(0, (byte) 13, (byte) 1);
							break;
						case 6:
						case 8:
							startAnimation(0, 1, selectedTool);
							break;
						case 9:
							toggleStance(0);
							actorTimer[0] = -1;
							break;
					}
					break;

				case 2:
					switch (actorTimer[0]) {
						case 1:
							spriteVelX[0] = -attackFactor2 * walkSpeed[spriteKind[0]] / 100;
							spriteVelY[0] = 0;
							actorTimer[0] = 0;
							break;
						case 2:
							unitState[0] = 3;
							spriteVelX[0] = 0;
							spriteVelY[0] = 0;
							actorTimer[0] = 0;
							break;
						case 3:
							if (currentStock >= maxStock) {
								drainEnergy(maxStock);
								spriteVelX[0] = -attackFactor2 * jumpSpeedX[spriteKind[0]] / 100;
								spriteVelY[0] = jumpSpeedY[spriteKind[0]];
								actorTimer[0] = 0;
								currentUnit2 = 0;
							} else
								blocked = true;
							break;
						case 4:
							setSpriteState(0, (byte) 16);
							break;
					}
					break;

				case 3:
					switch (actorTimer[0]) {
						case 1:
							unitState[0] = 0;
							spriteVelX[0] = 0;
							spriteVelY[0] = 0;
							actorTimer[0] = 0;
							break;
						case 2:
							spriteVelX[0] = attackFactor2 * walkSpeed[spriteKind[0]] / 100;
							spriteVelY[0] = 0;
							actorTimer[0] = 0;
							break;
						case 3:
							if (currentStock >= maxStock) {
								drainEnergy(maxStock);
								spriteVelX[0] = attackFactor2 * jumpSpeedX[spriteKind[0]] / 100;
								spriteVelY[0] = jumpSpeedY[spriteKind[0]];
								actorTimer[0] = 0;
								currentUnit2 = 0;
							} else
								blocked = true;
							break;
						case 4:
							setSpriteState(0, (byte) 17);
							break;
					}
					break;

				case 14:
					if (actorTimer[0] == 4) {
						unitState[0] = 14;
					} else {
						setSpriteState(0, (byte) 18);
						actorTimer[0] = 0;
					}
					break;

				case 15:
					if (actorTimer[0] == 4) {
						unitState[0] = 15;
					} else {
						setSpriteState(0, (byte) 19);
						actorTimer[0] = 0;
					}
					break;

				case 20:
					switch (actorTimer[0]) {
						case 2:
							if (currentStock >= maxStock) {
								drainEnergy(maxStock);
								unitState[0] = 29;
								// The sprite is lifted by the hitbox value of its kind before it
								// jumps off the hang. State 20 becomes 29 and state 21 becomes 28.
								spriteY[0] -= hitboxX1[spriteKind[0]];
								spriteVelX[0] = attackFactor2 * jumpSpeedX[spriteKind[0]] / 100;
								spriteVelY[0] = jumpSpeedY[spriteKind[0]];
							} else
								blocked = true;
							break;
						case 4:
							unitState[0] = 30;
							spriteVelX[0] = 1;
							spriteVelY[0] = 0;
							// Climbing up moves the sprite up by reachY<<10 plus 2 and sideways by
							// 20480 plus reachX<<7. A reachX of 8, for example, adds 21504.
							spriteY[0] -= (reachY << 10) + 2;
							spriteX[0] += 20480 + (reachX << 7);
							actorTimer[0] = 0;
							break;
					}
					break;

				case 21:
					switch (actorTimer[0]) {
						case 1:
							if (currentStock >= maxStock) {
								drainEnergy(maxStock);
								unitState[0] = 28;
								spriteY[0] -= hitboxX1[spriteKind[0]];
								spriteVelX[0] = -attackFactor2 * jumpSpeedX[spriteKind[0]] / 100;
								spriteVelY[0] = jumpSpeedY[spriteKind[0]];
							} else
								blocked = true;
							break;
						case 4:
							unitState[0] = 31;
							spriteVelX[0] = -1;
							spriteVelY[0] = 0;
							spriteY[0] -= (reachY << 10) + 2;
							spriteX[0] -= 20480 + (reachX << 7);
							actorTimer[0] = 0;
							break;
					}
					break;

				case 28:
				case 30:
					switch (actorTimer[0]) {
						case 3:
							actorTimer[0] = 0;
							currentUnit2 = 0;
							break;
						case 5:
							setActorState(0, (byte) 12, (byte) 22);
							break;
					}
					break;

				case 29:
				case 31:
					switch (actorTimer[0]) {
						case 3:
							actorTimer[0] = 0;
							currentUnit2 = 0;
							break;
						case 5:
							setActorState(0, (byte) 13, (byte) 23);
							break;
					}
					break;

				default:
					break;
			}
			// Movement runs after the command is handled, and then the command slot is cleared
			// whatever the case did.
			moveActor(0, true);
			actorTimer[0] = 0;
		}
		// The countdown stops at 0 instead of going negative. When it reaches 0, the active slot's
		// expanded flag is cleared.
		actorFlags[0] = actorFlags[0] <= 0 ? (short) 0 : (short) (actorFlags[0] - 1);
		if (actorFlags[0] == 0 && expandedFlags[activeSlot]) {
			expandedFlags[activeSlot] = false;
		}
	}

	/**
	 * Flips between the two stances. Odd states use the right-facing frame (39 or 37) and even
	 * states the left-facing one (38 or 36).
	 */
	private static void toggleStance(int slot) {
		currentVariant = currentVariant == 0 ? (byte) 1 : (byte) 0;
		setSpriteState(slot, (unitState[slot] & 1) == 0 ? ((currentVariant == 0 ? (byte) 38 : (byte) 36))
				: ((currentVariant == 0 ? (byte) 39 : (byte) 37)));
	}

	/**
	 * The cost depends on the tool and its current level. The action is looked up at index 2*level
	 * + facing, so level 2 facing right reads itemCosts[tool][5]. With 10 columns, the level must
	 * stay below 5.
	 */
	private static void startAnimation(int slot, int variant, byte itemType) {

		if (currentStock >= rankScores[itemType][currentExtra[itemType]]) {
			drainEnergy(rankScores[itemType][currentExtra[itemType]]);
			int itemIdx = 2 * currentExtra[itemType] + (variant & 1);
			setActorState(slot, (variant & 1) == 0 ? (byte) 12 : (byte) 13, (byte) itemCosts[itemType][itemIdx]);
		} else
			blocked = true;
	}

	/**
	 * Slot 0 goes through the full ledge and climb logic in tryMoveUnit. Other slots are only
	 * resolved while their health is above 0, and otherwise report false.
	 */
	private static boolean isPathClear(int slot, int x1, int y1, int x2, int y2) {
		if (slot == 0) {
			return (tryMoveUnit(slot, x1, x2, y2));
		}
		if (unitHealth[slot] > 0)
			return resolveCollision(slot, x2, y2);
		return false;
	}

	/**
	 * Returns true when the move was taken over by a ledge grab, climb or pickup contact, and
	 * false otherwise.
	 */
	private static boolean tryMoveUnit(int slot, int x1, int x2, int y2) {
		int tx1 = hitboxX1[spriteKind[slot]];
		int ty1 = hitboxY1[spriteKind[slot]];
		int tx2 = hitboxX2[spriteKind[slot]];
		int ty2 = hitboxY2[spriteKind[slot]];
		// These are the tile bounds around the hitbox, padded by one cell on each side. In the
		// rows, each cell is split into 4 sub-rows, which is why the row index k and the row base
		// rl are multiplied by 4.
		int l1 = (x2 - tx2) / attackPower - 1;
		int l2 = (x2 + ty2) / attackPower + 1;
		int t1 = (y2 + tx1) / cellHeight + 1;
		int t2 = (y2 - ty1) / cellHeight - 1;
		int j = x2 / attackPower - l1;
		int k = 4 * y2 / cellHeight - 4 * t2;
		int wCount = l2 - l1 + 1;
		int hCount = t1 - t2 + 1;
		// The region copied must fit in gridFlags, which is 20 columns by 100 sub-rows, so wCount
		// must be at most 20 and 4*hCount at most 100.
		copyTileRegion(l1, t2, wCount, hCount);
		int rl = 4 * t2;
		// The loop starts at no less than 3 so that the r-3 lookups stay at index 0 or above.
		int ml = Math.max(3, 4 * (hCount - 2) - 2);
		// While airborne in states 29 or 31, this looks for an empty column next to a solid edge
		// to grab. Moving left (negative velocity) skips the match.
		if (unitState[slot] == 29 || unitState[slot] == 31) {
			for (int c = Math.max(0, wCount - 2); c < wCount - 1; c++)
				for (int r = ml; r < 4 * hCount - 1; r++)
					if (!gridFlags[c][r - 3] && !gridFlags[c][r - 2] && !gridFlags[c][r - 1] && !gridFlags[c][r] && gridFlags[c + 1][r] && !gridFlags[c][r + 1] && !gridFlags[c + 1][r + 1]) {
						if (spriteVelX[slot] < 0)
							continue;
						if (overlapsBox(x2, y2, tx1 + cellHeight / 8, tx1 - cellHeight / 2, ty2 + attackPower / 8, 0, (l1 + c + 1) * attackPower, (rl + r + 1) * cellHeight / 4, 0, -cellHeight / 8, attackPower, 0)) {
							if (!checkBoxOverlap((l1 + c + 1) * attackPower, (rl + r) * cellHeight / 4, tx1, -ty1, ty2, -tx2)) {
								spriteVelX[slot] = 0;
								spriteVelY[slot] = 0;
								spriteY[slot] = (rl + r + 1) * cellHeight / 4;
								spriteX[slot] = (l1 + c + 1) * attackPower;
								setSpriteState(slot, (byte) 35);
								actorTimer[slot] = 0;
							}
							// Returns true once the edge is within reach, even if the sprite is
							// not snapped to it because the spot overlaps something.
							return true;
						}
					}
		}
		if (unitState[slot] == 28 || unitState[slot] == 30) {
			// Only column 0 is tested for the left-side grab, which mirrors the right-side search
			// above.
			for (int c = 0; c < 1; c++)
				for (int r = ml; r < 4 * hCount - 1; r++)
					if (!gridFlags[c + 1][r - 3] && !gridFlags[c + 1][r - 2] && !gridFlags[c + 1][r - 1] && gridFlags[c][r] && !gridFlags[c + 1][r] && !gridFlags[c][r + 1] && !gridFlags[c + 1][r + 1]) {
						if (spriteVelX[slot] > 0)
							continue;
						if (overlapsBox(x2, y2, tx1 + cellHeight / 8, tx1 - cellHeight / 2, 0, -tx2 - attackPower / 8, (l1 + c + 1) * attackPower, (rl + r + 1) * cellHeight / 4, 0, -cellHeight / 8, 0,
								-attackPower)) {
							if (!checkBoxOverlap((l1 + c + 1) * attackPower, (rl + r) * cellHeight / 4, tx1, -ty1, ty2, -tx2)) {
								spriteVelX[slot] = 0;
								spriteVelY[slot] = 0;
								spriteY[slot] = (rl + r + 1) * cellHeight / 4;
								spriteX[slot] = (l1 + c + 1) * attackPower;
								setSpriteState(slot, (byte) 34);
								actorTimer[slot] = 0;
								return true;
							}
						}
					}
		}
		if (unitState[slot] == 29 || unitState[slot] == 31) {
			int ledgeCol = (x2 + hitboxY2[spriteKind[slot]] + 5) / attackPower - l1;
			int ledgeRow = 4 * y2 / cellHeight - 4 * t2 + 1;
			// A wall next to the sprite plus a matching pending command triggers the wall jump,
			// which also needs full stock.
			if (gridFlags[ledgeCol][ledgeRow] && actorTimer[slot] == 1) {
				if (currentStock >= maxStock) {
					drainEnergy(maxStock);
					setSpriteState(slot, (byte) 46);
					actorTimer[slot] = 0;
					return true;
				}
				blocked = true;
			}
		}
		if (unitState[slot] == 28 || unitState[slot] == 30) {
			int ledgeCol = (x2 - hitboxX2[spriteKind[slot]] - 5) / attackPower - l1;
			int ledgeRow = 4 * y2 / cellHeight - 4 * t2 + 1;
			if (gridFlags[ledgeCol][ledgeRow] && actorTimer[slot] == 2) {
				if (currentStock >= maxStock) {
					drainEnergy(maxStock);
					setSpriteState(slot, (byte) 47);
					actorTimer[slot] = 0;
					return true;
				}
				blocked = true;
			}
		}
		// While hanging, command 3 climbs up only if the two sub-rows above the sprite are clear
		// and no active pickup overlaps the raised box; finding a pickup returns true without
		// climbing.
		if (actorTimer[slot] == 3 && (unitState[slot] == 20 || unitState[slot] == 21)) {
			if (unitState[slot] == 21) {
				if (!(gridFlags[j][k + 1] || gridFlags[j][k + 2])) {
					int tmpCurHp = spriteX[slot] + tx2;
					int tmpMaxHp = spriteY[slot] + 3 * tx1 / 2;
					for (int i = 0; i < pickupCount; i++) {
						if (pickupBaseX[i] > 0 && overlapsBox(tmpCurHp, tmpMaxHp, tx1, -ty1, ty2, -tx2, pickupX[i], pickupY[i], cellHeight / 2, -cellHeight / 2, attackPower / 3, -attackPower / 3)) {
							return true;
						}
					}
					setSpriteState(slot, (byte) 27);
				}
			} else if (!(gridFlags[j - 1][k + 1] || gridFlags[j - 1][k + 2])) {
				int tmpCurHp = spriteX[slot] - tx2;
				int tmpMaxHp = spriteY[slot] + 3 * tx1 / 2;
				for (int i = 0; i < pickupCount; i++) {
					if (pickupBaseX[i] > 0 && overlapsBox(tmpCurHp, tmpMaxHp, tx1, -ty1, ty2, -tx2, pickupX[i], pickupY[i], cellHeight / 2, -cellHeight / 2, attackPower / 3, -attackPower / 3)) {
						return true;
					}
				}
				setSpriteState(slot, (byte) 26);
			}
			actorTimer[slot] = 0;
			currentUnit2 = 0;
			return false;
		}
		// When standing or walking, a solid sub-row with open space above it and in the next
		// column marks a ledge edge. It is grabbed only if the box there is free, and the unit
		// then enters hang state 20 or 21.
		if (unitState[slot] == 1 || unitState[slot] == 0) {
			for (int c = 0; c < wCount - 1; c++)
				for (int r = 4; r < 4 * hCount - 6; r++)
					if (gridFlags[c][r - 1] && !gridFlags[c][r] && !gridFlags[c][r + 1] && !gridFlags[c][r + 2] && !gridFlags[c + 1][r + 2] && !gridFlags[c + 1][r + 1] && !gridFlags[c + 1][r]
							&& !gridFlags[c + 1][r - 1] && !gridFlags[c + 1][r - 2] && !gridFlags[c + 1][r - 3] && !gridFlags[c + 1][r - 4]
							&& overlapsBox(x2, y2, tx1, -ty1, ty2, -tx2, (l1 + c + 1) * attackPower, (rl + r + 1) * cellHeight / 4, 0, -cellHeight / 4, attackPower, attackPower / 2)) {
						if (!checkBoxOverlap((l1 + c + 1) * attackPower, (rl + r) * cellHeight / 4, tx1, -ty1, ty2, -tx2)) {
							unitState[slot] = 20;
							spriteVelX[slot] = 0;
							spriteVelY[slot] = 0;
							spriteY[slot] = (rl + r) * cellHeight / 4;
							spriteX[slot] = (l1 + c + 1) * attackPower;
							currentUnit2 = 0;
							return true;
						}
					}
		}
		if (unitState[slot] == 0 || unitState[slot] == 1) {
			for (int c = 0; c < wCount - 1; c++)
				for (int r = 4; r < 4 * hCount - 6; r++)
					if (gridFlags[c + 1][r - 1] && !gridFlags[c + 1][r] && !gridFlags[c + 1][r + 1] && !gridFlags[c + 1][r + 2] && !gridFlags[c][r + 2] && !gridFlags[c][r + 1] && !gridFlags[c][r]
							&& !gridFlags[c][r - 1] && !gridFlags[c][r - 2] && !gridFlags[c][r - 3] && !gridFlags[c][r - 4]
							&& overlapsBox(x2, y2, tx1, -ty1, ty2, -tx2, (l1 + c) * attackPower, (rl + r + 1) * cellHeight / 4, 0, -cellHeight / 4, attackPower / 2, 0)) {
						if (!checkBoxOverlap((l1 + c + 1) * attackPower, (rl + r) * cellHeight / 4, tx1, -ty1, ty2, -tx2)) {
							unitState[slot] = 21;
							spriteVelX[slot] = 0;
							spriteVelY[slot] = 0;
							spriteY[slot] = (rl + r) * cellHeight / 4;
							spriteX[slot] = (l1 + c + 1) * attackPower;
							currentUnit2 = 0;
							return true;
						}
					}
		}
		return false;
	}
}
