import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine
{
	public static BPGameMIDlet midlet;
	public static int screenWidth = 128, screenHeight = 128;

	/**
	 * Positions and velocities are fixed point with 10 fractional bits, so the view size in world
	 * units is the pixel size times 1024; 128 pixels becomes 131072.
	 */
	public static int viewWidth = screenWidth << 10, viewHeight = screenHeight << 10;
	public static final int farLeftX = -2 * viewWidth / 3;
	public static final int farTopY = -(viewWidth >> 1);
	public static final int halfOffsetB = -(viewWidth >> 1);
	public static Image healthBarImage;
	public static int levelIndex2 = 0;
	public static int energyMax = 0, energyUsed = 0;
	public static StringBuffer[] labels;
	public static int[] playerScores;
	public static boolean gameActive = false;
	public static int frameTimer, cameraX;
	public static SpriteSheet[] sprites;
	public static int gameState = -1;

	public static int blockCols, blockRows, cameraOffsetX, cameraOffsetY;
	public static short currentUnit;
	public static int attackPower;
	public static int tileHeight;

	public static byte gridCols, mapRows;
	public static byte[][] gridIndex;
	public static byte[] blockOffsetX, blockOffsetY;

	public static int actorCount;
	public static byte[] spriteKind;
	public static boolean[] spriteActive;
	public static boolean[] entityFlagB, entityFlagC;
	public static byte[] unitState, actorFrame;
	public static int[] spriteX, spriteY, spriteVelX, spriteVelY;
	public static short[] unitHealth;
	public static byte[] actorTimer, actorAnim, actorAnimTime;
	public static short[] actorFlags;
	public static int[] spriteClass;
	public static byte[][] levelLayoutA, attackFrameTable, levelLayoutC;
	public static boolean[][] canInteract;
	public static int[][] damageTable, cellCounts, cellTimers, cellLinks, cellStates;
	public static int[] baseSpeeds;
	public static int[] hitboxX1, hitboxY1, hitboxX2, hitboxY2;
	public static int pickupCount;
	public static int[] pickupX, pickupY, pickupBaseX;
	public static boolean[] blockedFlags;
	public static byte[][] objectTypes, objectX, objectY;
	public static boolean gridFlags[][] = new boolean[20][100];

	private static void updateActor(int unit)
	{
		// advanceFrame returns the next frame time; a result of 0 is treated below as the
		// animation having wrapped, which ends the current state.
		actorAnimTime[unit] = advanceFrame(sprites[spriteClass[spriteKind[unit]]], actorAnim[unit], actorAnimTime[unit], 0);
		if (actorAnimTime[unit] == 0)
		{
			// The animation has finished: choose the next state
			entityFlagB[unit] = false;
			// State changes below run only when advanceUnitState reports that it did not pick the
			// next state itself.
			if (!advanceUnitState(unit))
			{
				if (unitState[unit] == 13)
				{
					actorAnimTime[unit] = 0;
					// A combo state deals its hit only if the animation that just ended is the
					// attack animation for the current attack frame; otherwise the attack is
					// dropped and the unit returns to standing.
					if (actorAnim[unit] == attackFrameTable[spriteKind[unit]][actorFrame[unit]])
					{
						applyHitDamage(unit);
						// A value other than -1 here means another attack follows, so the same
						// combo state is restarted instead of going back to standing.
						if (levelLayoutC[spriteKind[unit]][actorFrame[unit]] != -1)
						{
							setSpriteState(unit, unitState[unit]);
						}
						else
						{
							unitState[unit] = 1;
							// The resting state depends on vertical velocity: rising or falling
							// units go to the matching airborne state, keeping the odd value for
							// one facing and the even value for the other.
							if (spriteVelY[unit] > 0)
								unitState[unit] = 29;
							else if (spriteVelY[unit] < 0)
								unitState[unit] = 31;
							actorTimer[unit] = -1;
						}
					}
					else
					{
						entityFlagC[unit] = false;
						unitState[unit] = 1;
						if (spriteVelY[unit] > 0)
							unitState[unit] = 29;
						else if (spriteVelY[unit] < 0)
							unitState[unit] = 31;
						actorTimer[unit] = -1;
					}
				}
				else if (unitState[unit] == 12)
				{
					actorAnimTime[unit] = 0;
					if (actorAnim[unit] == attackFrameTable[spriteKind[unit]][actorFrame[unit]])
					{
						applyHitDamage(unit);
						if (levelLayoutC[spriteKind[unit]][actorFrame[unit]] != -1)
						{
							setSpriteState(unit, unitState[unit]);
						}
						else
						{
							unitState[unit] = 0;
							if (spriteVelY[unit] > 0)
								unitState[unit] = 28;
							else if (spriteVelY[unit] < 0)
								unitState[unit] = 30;
							actorTimer[unit] = -1;
						}
					}
					else
					{
						entityFlagC[unit] = false;
						unitState[unit] = 0;
						if (spriteVelY[unit] > 0)
							unitState[unit] = 28;
						else if (spriteVelY[unit] < 0)
							unitState[unit] = 30;
						actorTimer[unit] = -1;
					}
				}
				else if (unitState[unit] == 17)
				{
					unitState[unit] = 15;
					actorTimer[unit] = 8;
				}
				else if (unitState[unit] == 16)
				{
					unitState[unit] = 14;
					actorTimer[unit] = 8;
				}
				else if (unitState[unit] == 5)
				{
					unitHealth[unit] = 0;
					unitState[unit] = 7;
				}
				else if (unitState[unit] == 4)
				{
					unitHealth[unit] = 0;
					unitState[unit] = 6;
				}
				else if (unitState[unit] == 35)
				{
					unitState[unit] = 21;
				}
				else if (unitState[unit] == 34)
				{
					unitState[unit] = 20;
				}
				else if (unitState[unit] == 11 || unitState[unit] == 10)
				{
					// Even states map to even results and odd to odd, so the low bit of the state
					// is preserved across every transition.
					unitState[unit] = (unitState[unit] & 1) == 0 ? (byte) 30 : (byte) 31;
				}
				else
				{
					unitState[unit] = (unitState[unit] & 1) == 0 ? (byte) 0 : (byte) 1;
				}
			}
			actorAnimTime[unit] = 0;
			// Combo states keep their attack animation, which setSpriteState has already chosen,
			// so the per-state table is not used for them.
			if (unitState[unit] != 12 && unitState[unit] != 13)
				actorAnim[unit] = levelLayoutA[spriteKind[unit]][unitState[unit]];
			return;
		}

		// During an attack frame marked as interactive the animation supplies no movement, because
		// moveActor zeroes the velocity for that frame.
		if ((unitState[unit] == 12 || unitState[unit] == 13) && !canInteract[spriteKind[unit]][actorFrame[unit]])
			return;

		// Apply the movement stored in the animation frame
		spriteVelX[unit] += frameOffsetX(sprites[spriteClass[spriteKind[unit]]], actorAnim[unit], actorAnimTime[unit], actorAnimTime[unit] - 1) << 10;
		// Y is subtracted because sprite frames are in screen coordinates, where Y grows downward,
		// while world Y grows upward.
		spriteVelY[unit] -= frameOffsetY(sprites[spriteClass[spriteKind[unit]]], actorAnim[unit], actorAnimTime[unit], actorAnimTime[unit] - 1) << 10;
	}

	private static void moveActor(int unit, boolean gravity)
	{
		if ((unitState[unit] == 34) || (unitState[unit] == 35))
		{
			spriteVelX[unit] = spriteVelY[unit] = 0;
			return;
		}

		// Divide the movement into several small steps so that we can easily check for collisions
		int numTimesteps = 1 + Math.max(Math.abs(spriteVelX[unit]) / attackPower, 4 * (Math.abs(spriteVelY[unit]) + Math.abs(-4608)) / tileHeight);
		// Make sure we have at least 5 timesteps for the player because we will do collision checking after each timestep.
		if (unit == 0) numTimesteps = numTimesteps < 5 ? 5 : numTimesteps;
		for (int ts=0; ts<numTimesteps; ts++)
			stepActor(unit, ts, numTimesteps, gravity);

		if (entityFlagB[unit] && unitState[unit] != 12 && unitState[unit] != 13)
			spriteVelX[unit] = spriteVelY[unit] = 0;

		if (((unitState[unit] == 12) || (unitState[unit] == 13)) && canInteract[spriteKind[unit]][actorFrame[unit]])
		{
			spriteVelX[unit] = spriteVelY[unit] = 0;
		}

		// Ground states are 0 to 3; their velocity comes only from the animation each frame, so it
		// is cleared after moving.
		if ((unitState[unit] == 2) || (unitState[unit] == 0) ||
			(unitState[unit] == 3) || (unitState[unit] == 1))
		{
			spriteVelX[unit] = spriteVelY[unit] = 0;
		}
	}

	private static void stepActor(int unit, int timestep, int numTimesteps, boolean gravity)
	{
		int spritePosXOld = spriteX[unit];
		int spritePosYOld = spriteY[unit];
		boolean stopX = false;
		boolean stopY = false;

		if (gravity == true)
			spriteVelY[unit] += -4608 / numTimesteps;

		if ((unitState[unit] == 20) || (unitState[unit] == 21))
			spriteVelX[unit] = spriteVelY[unit] = 0;

		moveActorBy(unit, spriteVelX[unit] / numTimesteps, spriteVelY[unit] / numTimesteps);

		int spritePosXNew = spriteX[unit];
		int spritePosYNew = spriteY[unit];

		boolean rebuildGrid;
		// The fast path is tried only for living, free units: on every even step for the player
		// and on the first step for other units. All other steps rebuild the collision grid.
		if (unitHealth[unit] > 0 && entityFlagB[unit] == false && ((timestep & 1) == 0 && unit == 0 || timestep == 0))
		{
			// Try the quick path check first; the collision grid is not rebuilt in this case
			rebuildGrid = false;
			if (isPathClear(unit, spritePosXOld, spritePosYOld, spritePosXNew, spritePosYNew))
				return;
		}
		else
		{
			rebuildGrid = true;
		}

		int hitLeft = hitboxX1[spriteKind[unit]], hitTop = hitboxY1[spriteKind[unit]];
		int hitRight = hitboxX2[spriteKind[unit]], hitBottom = hitboxY2[spriteKind[unit]];
		// The grid bounds are padded by one cell on every side, so the neighbour checks at gx plus
		// or minus 1 and gy plus or minus 1 stay inside the grid.
		int x1Left = (spritePosXNew - hitRight) / attackPower - 1;
		int x1Right = (spritePosXNew + hitBottom) / attackPower + 1;
		int y1Top = (spritePosYNew + hitLeft) / tileHeight + 1;
		int y1Bottom = (spritePosYNew - hitTop) / tileHeight - 1;
		int gridWidth = x1Right - x1Left + 1;
		int gridHeight = y1Top - y1Bottom + 1;

		if (rebuildGrid)
			fillCollisionGrid(x1Left, y1Bottom, gridWidth, gridHeight);

		if (unit == 0 && unitState[unit] != 20 && unitState[unit] != 21)
		{
			// Check if the player is colliding with any pickups
			for (int p=0; p<pickupCount; p++)
			{
				// Only pickups with a positive base value and within one view of the player are
				// tested.
				if ((pickupBaseX[p] > 0) && (Math.abs(spriteX[unit] - pickupX[p]) < viewWidth) && (Math.abs(spriteY[unit] - pickupY[p]) < viewHeight))
				{
					int pickupHeight = tileHeight / 4;
					int pickupTop = 1;
					int pickupDepth = attackPower / 8;
					int pickupWidth = attackPower / 8;
					if (overlapsBox(spriteX[unit], spriteY[unit], hitLeft, -hitTop, hitBottom, -hitRight, pickupX[p], pickupY[p], pickupHeight, -pickupTop, pickupWidth, -pickupDepth))
					{
						wakeNearbyUnit(p);
						// Solid pickups stop the unit when it comes from below or above
						if ((spritePosYOld < pickupY[p] - pickupTop - hitLeft) && blockedFlags[p])
						{
							spriteVelY[unit] = 0;
							spriteY[unit] = pickupY[p] - pickupTop - hitLeft - 1;
							stopY = true;
						}
						else if ((spritePosYOld > pickupY[p] + (pickupHeight + 1) / 2 + hitTop) && blockedFlags[p])
						{
							spriteVelY[unit] = 0;
							spriteY[unit] = pickupY[p] + pickupHeight + hitTop + 1;
							stopY = true;
						}
					}
				}
			}
		}

		// Push units out of each other
		if (unitHealth[unit] > 0 && spriteActive[unit] && gameState == 0 &&
			unitState[unit] != 20 && unitState[unit] != 21)
		{
			for (int sEntity=0; sEntity<actorCount; sEntity++)
			{
				if (unit != sEntity && unitHealth[sEntity] > 0 && spriteActive[sEntity] &&
					unitState[sEntity] != 20 && unitState[sEntity] != 21 &&
					Math.abs(spriteX[unit] - spriteX[sEntity]) < 2 * viewWidth && Math.abs(spriteY[unit] - spriteY[sEntity]) < 2 * viewHeight)
				{
					int sLeft = hitboxX1[spriteKind[sEntity]], sTop = hitboxY1[spriteKind[sEntity]];
					int sRight = hitboxX2[spriteKind[sEntity]], sBottom = hitboxY2[spriteKind[sEntity]];
					// Other units' boxes are shrunk to 30 to 60 percent, so crowded units may
					// overlap slightly before being pushed apart.
					sLeft = 3 * sLeft / 10; sRight = 6 * sRight / 10; sBottom = 6 * sBottom / 10;
					if (overlapsBox(spriteX[unit], spriteY[unit], 6 * hitLeft / 10, -hitTop, 6 * hitBottom / 10, -6 * hitRight / 10, spriteX[sEntity], spriteY[sEntity], sLeft, -sTop, sBottom, -sRight))
					{
						// Remove the Y velocity if this unit is going up
						if (spriteVelY[unit] > 0) spriteVelY[unit] = 0;
						spriteVelX[unit] = 0;
						// It's pushed out in the opposite direction from which it came
						if (spriteX[unit] < spriteX[sEntity])
							spriteX[unit] = spriteX[sEntity] - sRight - 6 * hitBottom / 10 - 1;
						else
							spriteX[unit] = spriteX[sEntity] + sBottom + 6 * hitRight / 10 + 1;
						stopX = true;

						// Push out in the Y direction too
						if (spriteY[unit] < spriteY[sEntity] - sTop - hitLeft)
						{
							if (spriteVelY[unit] > 0) spriteVelY[unit] = 0;
							spriteY[unit] = spriteY[sEntity] - sTop - hitLeft - 1;
							stopY = true;
						}
						else if (spriteY[unit] > spriteY[sEntity] + sLeft + hitTop)
						{
							if (spriteVelY[unit] > 0) spriteVelY[unit] = 0;
							spriteY[unit] = spriteY[sEntity] + sLeft + hitTop + 1;
							stopY = true;
						}
					}
				}
			}
		}

		// Check if the unit is blocked by a wall
		if ((spriteActive[unit] || unitHealth[unit] <= 0) &&
			unitState[unit] != 20 && unitState[unit] != 21)
		{
			// Check the blocking grid
			for (int gy = 3; gy < (gridHeight * 4) - 4; gy++)
			{
				for (int gx = gridWidth - 2; gx >= 1; gx--)
				{
					if (gridFlags[gx][gy])
					{
						if (spriteY[unit] != spritePosYOld)
						{
							// Landing on top of a solid cell
							if ((spriteY[unit] <= spritePosYOld) &&
									!gridFlags[gx][gy + 1] && overlapsBox(spriteX[unit], spriteY[unit], -hitTop + 1, -hitTop, hitBottom, -hitRight, (x1Left + gx) * attackPower, (y1Bottom * 4 + gy) * tileHeight / 4, tileHeight / 4, 0, attackPower, 0))
							{
								spriteVelY[unit] = 0;
								// The unit is placed 2 units above the top of the cell, so the
								// next step does not count it as overlapping the same cell again.
								spriteY[unit] = ((y1Bottom * 4) + gy + 1) * tileHeight / 4 + hitTop + 2;
								stopY = true;
							}

							// Hitting the underside of a solid cell
							if ((spriteY[unit] >= spritePosYOld) &&
									!gridFlags[gx][gy - 1] && overlapsBox(spriteX[unit], spriteY[unit], hitLeft, hitLeft - 1, hitBottom, -hitRight, (x1Left + gx) * attackPower, (y1Bottom * 4 + gy) * tileHeight / 4, tileHeight / 4, 0, attackPower, 0))
							{
								spriteVelY[unit] = 0;
								spriteY[unit] = (y1Bottom * 4 + gy) * tileHeight / 4 - hitLeft - 4;
							}
						}
						// Horizontal collisions with walls (AABB resolution)
						if (spriteX[unit] != spritePosXOld)
						{
							// There's a wall to the left of the sprite
							if ((spriteX[unit] <= spritePosXOld) &&
									!gridFlags[gx + 1][gy] && overlapsBox(spriteX[unit], spriteY[unit], hitLeft, -hitTop, -hitRight + 1, -hitRight, (x1Left + gx) * attackPower, (y1Bottom * 4 + gy) * tileHeight / 4, tileHeight / 4, 0, attackPower, 0))
							{
								spriteVelX[unit] = 0;
								spriteX[unit] = (x1Left + gx + 1) * attackPower + hitRight + 2;
								stopX = true;
							}

							// There's a wall to the right of the sprite
							if ((spriteX[unit] >= spritePosXOld) &&
									!gridFlags[gx - 1][gy] && overlapsBox(spriteX[unit], spriteY[unit], hitLeft, -hitTop, hitBottom, hitBottom - 1, (x1Left + gx) * attackPower, (y1Bottom * 4 + gy) * tileHeight / 4, tileHeight / 4, 0, attackPower, 0))
							{
								spriteVelX[unit] = 0;
								spriteX[unit] = (x1Left + gx) * attackPower - hitBottom - 2;
								stopX = true;
							}
						}
					}
				}
			}
		}

		// While actorFlags is set, states 10 and 11 keep their state regardless of any collision.
		if (actorFlags[unit] != 0)
		{
			if (unitState[unit] == 11)
				return;

			if (unitState[unit] == 10)
				return;
		}

		if (!entityFlagB[unit] && unitState[unit] != 4 && unitState[unit] != 5 &&
			unitState[unit] != 6 && unitState[unit] != 7 && unitState[unit] != 20)
		{
			if (unitState[unit] == 21)
				return;

			// If nothing is below us then we are falling
			if (stopY == false)
			{
				if (spriteVelY[unit] > 0)
					unitState[unit] = ((unitState[unit] & 1) == 0 ? (byte)0x1c : (byte)0x1d);
				else
					unitState[unit] = ((unitState[unit] & 1) == 0 ? (byte)0x1e : (byte)0x1f);
			}
			else if (unitState[unit] != 15 && unitState[unit] != 14)
			{
				// Moving horizontally, or the player was pushed sideways
				if ((spriteVelX[unit] != 0 || (stopX == true && unit == 0)))
					unitState[unit] = ((unitState[unit] & 1) == 0 ? (byte)2 : (byte)3);
				else
					unitState[unit] = ((unitState[unit] & 1) == 0 ? (byte)0 : (byte)1);
			}
		}
	}

	private static void updatePlayerTile()
	{
		/* Find out if we're on a tile with items in it */
		int whichTileX = spriteX[0] / (attackPower * blockCols);
		int whichTileY = spriteY[0] / (tileHeight * blockRows);

		int objID = -1;
		if (whichTileX >= 0 && whichTileX < gridCols &&
				whichTileY >= 0 && whichTileY < mapRows)
		{
			// The grid stores block numbers starting at 1, so 0 means an empty block and becomes
			// -1.
			objID = gridIndex[whichTileX][whichTileY] - 1;
		}

		if (objID >= 0)
		{
			int sBlock = objID;
			int hitLeft = hitboxX1[spriteKind[0]], hitTop = hitboxY1[spriteKind[0]];
			int hitRight = hitboxX2[spriteKind[0]], hitBottom = hitboxY2[spriteKind[0]];
			for (int i = 0; i < objectTypes[sBlock].length;i++)
			{
				if (overlapsBox(spriteX[0], spriteY[0], hitLeft, -hitTop, hitBottom, -hitRight,
					(blockOffsetX[sBlock] * blockCols + objectX[sBlock][i]) * attackPower,
					(blockOffsetY[sBlock] * blockRows + objectY[sBlock][i]) * tileHeight,
					tileHeight, -tileHeight, attackPower, 0))
				{
					// Objects of type 32 only trigger near the middle of their cell
					if (objectTypes[sBlock][i] != 32 ||
						(spriteX[0] > ((blockOffsetX[sBlock] * blockCols + objectX[sBlock][i]) * attackPower + (attackPower >> 2)) &&
						spriteX[0] < ((blockOffsetX[sBlock] * blockCols + objectX[sBlock][i]) * attackPower + 3 * (attackPower >> 2))))
					{
						enterTileState(sBlock, i);
					}
					// Only the first overlapping object is handled; a type 32 object that the
					// player touches off-centre still stops the search, but ends no cutscene.
					return;
				}
			}
		}
		// Otherwise, we're no longer on that tile
		endCutscene();
	}

	/* Returns whether a box overlaps any active pickup */
	private static boolean checkBoxOverlap(int x, int y, int bx1, int by1, int bx2, int by2)
	{
		int pickupHeight = tileHeight;
		int pickupDepth = attackPower / 2;
		int pickupWidth = attackPower / 2;
		for (int p=0; p<pickupCount; p++)
		{
			if (pickupBaseX[p] > 0 && overlapsBox(x, y, bx1, by1, bx2, by2, pickupX[p], pickupY[p], pickupHeight, -1, pickupWidth, -pickupDepth))
				return true;
		}

		return false;
	}

	private static void setActorState(int iUnit, byte newState, byte d)
	{
		unitState[iUnit] = newState;
		actorFrame[iUnit] = d;
		setSpriteState(iUnit, newState);
	}

	private static void applyHitDamage(int unit)
	{
		if (unitHealth[unit] <= 0) return;

		byte spriteKindUnit = spriteKind[unit];
		byte attackFrameActionUnit = actorFrame[unit];

		// The attacker's kind and frame are read before startAttack is called, so the hit uses the
		// frame that was current when the attack landed.
		startAttack(unit);

		for (int unit2=0; unit2<actorCount; unit2++)
		{
			// Ignore yourself, inactive, dead and dying units
			if (unit2 != unit && spriteActive[unit2] && unitHealth[unit2] > 0 &&
				unitState[unit2] != 4 && unitState[unit2] != 5)
			{
				int sLeft = hitboxX1[spriteKind[unit2]];
				// For units in state 20 or 21 the left extent is used as the top extent as well.
				int sTop = (unitState[unit2] != 20 && unitState[unit2] != 21 ? hitboxY1 : hitboxX1)[spriteKind[unit2]];
				int sRight = hitboxX2[spriteKind[unit2]];
				int sBottom = hitboxY2[spriteKind[unit2]];
				// If the attack box overlaps the other unit
				if (overlapsBox(spriteX[unit] >> 10, spriteY[unit] >> 10, cellLinks[spriteKindUnit][attackFrameActionUnit], -cellStates[spriteKindUnit][attackFrameActionUnit],
					(unitState[unit] == 13 ? cellCounts : cellTimers)[spriteKindUnit][attackFrameActionUnit], -(unitState[unit] == 12 ? cellCounts : cellTimers)[spriteKindUnit][attackFrameActionUnit],
					spriteX[unit2] >> 10, spriteY[unit2] >> 10, sLeft >> 10, -(sTop >> 10), sBottom >> 10, -(sRight >> 10))
					&& !attackUnit(unit, unit2))
				{
					// Deal damage
					unitHealth[unit2] -= damageTable[spriteKindUnit][attackFrameActionUnit];
					if (unitHealth[unit2] <= 0)
					{
						// Health is clamped at 0 and the dying state keeps the unit's facing bit.
						unitHealth[unit2] = 0;
						setSpriteState(unit2, (unitState[unit2] & 1) == 0 ? (byte) 4 : (byte) 5);
					}
					// Otherwise this unit is knocked back
					else if (damageTable[spriteKindUnit][attackFrameActionUnit] > 0)
					{
						setSpriteState(unit2, (unitState[unit2] & 1) == 0 ? (byte) 8 : (byte) 9);
					}
				}
			}
		}
	}

	private static void moveActorBy(int unit, int cellCountSpace, int cellTimerSpace)
	{
		spriteX[unit] += cellCountSpace;
		spriteY[unit] += cellTimerSpace;

		// The game state changes when the player falls faster than twice frameTimer or drops below
		// the map, unless the state is already 1.
		if (unit == 0 && (spriteVelY[unit] < -2 * frameTimer || spriteY[unit] < 0) && gameState != 1)
		{
			setGameState(29);
		}

		// Falling below the map kills the unit
		if (spriteY[unit] < 0)
		{
			unitHealth[unit] = 0;
			spriteVelX[unit] = 0;
			spriteVelY[unit] = 0;
		}
	}

	private static void drawActor(int unit, Graphics g)
	{
		int sBottom = hitboxX1[spriteKind[unit]] >> 10;

		int cx = (spriteX[unit] >> 10) + (-(hitboxX2[spriteKind[unit]] >> 10) + (hitboxY2[spriteKind[unit]] >> 10)) / 2;

		int x = (cx - cameraOffsetX);
		int y = (screenHeight - sBottom - (spriteY[unit] >> 10) + cameraOffsetY);
		SpriteSheet s = null;
		// Draw the health bar above a unit
		if (gameActive == false)
		if ((unitHealth[unit] > 0) && (unit != 0) && (spriteActive[unit]))
		{
			int hbX = x - (healthBarImage.getWidth() >> 1);
			int hbY = y - 10 - 1 - healthBarImage.getHeight();
			// The clip width scales with health over the kind's maximum value, so only that share
			// of the bar image is drawn; this divides by zero if that value is 0.
			g.setClip(hbX, 0, healthBarImage.getWidth() * unitHealth[unit] / baseSpeeds[spriteKind[unit]], screenHeight);
			g.drawImage(healthBarImage, hbX, hbY, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		int frame = actorAnim[unit];
		drawFrame(s = sprites[spriteClass[spriteKind[unit]]], frame, actorAnimTime[unit], (spriteX[unit] >> 10) - cameraOffsetX - frameOffsetX(s, frame, actorAnimTime[unit], 0), screenHeight - (spriteY[unit] >> 10) + cameraOffsetY - frameOffsetY(s, frame, actorAnimTime[unit], 0), 2, g);
	}

}
