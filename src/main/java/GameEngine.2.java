import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.midlet.MIDlet;

public final class GameEngine {

	// The running MIDlet.
	public static BPGameMIDlet midlet;
	// Canvas size translated to the engine's fixed-point scale (<< 10).
	public static int viewWidth = screenWidth << 10, viewHeight = screenHeight << 10;
	// Horizontal camera offsets from the player (see updateCameraTarget).
	public static final int farLeftX = -2 * viewWidth / 3, leftEdge = -viewWidth / 3,
			farTopY = -(viewWidth >> 1), halfOffsetB = -(viewWidth >> 1);
	// Current level index.
	public static int levelIndex = 0;
	public static int stageCount2 = 13;
	// When set, the level is loaded with a fixed set of 11 actors, no pickups,
	// and the player's health taken from cachedSpeed.
	public static boolean hardMode = false;
	public static int levelIndex2 = 0;
	public static int energyMax = 0;
	// Player health carried into a hard-mode level.
	public static short cachedSpeed = 0;
	public static StringBuffer[] labels;
	public static int frameTimer;
	// Camera easing: minimum and current step per axis (fixed-point).
	public static int cellWidth = viewWidth / 10, cellHeight = viewHeight / 10, defaultCellWidth = cellWidth,
			baseSize = cellHeight;
	// Camera target position (fixed-point).
	public static int cameraX, cameraY;
	public static SpriteData[] sprites;
	// Size of one area in tiles.
	public static int blockCols, blockRows;
	// Camera position (fixed-point), eased toward its target.
	public static int cameraX2, cameraY2;
	// Tile width and height in pixels.
	public static short currentUnit, collisionWidth;
	// Tile width and height in fixed point.
	public static int attackPower, pixelHeight;
	// Size of the level's grid of areas.
	public static byte gridCols, mapRows;
	// 0 = no area in this grid cell; otherwise the area index + 1.
	public static byte[][] gridIndex;
	// Number of areas in the current level.
	public static byte layerCount;
	// Per area: outer grid cell (col, row) where this area sits.
	public static byte[] blockOffsetX, blockOffsetY;
	// [area][col][row * 4 + quarter]  -- solid quarter-cells of each area.
	public static boolean[][][] cellFlags;
	// [layer][area][col][row]  -- the tile id placed at that cell (0 = empty).
	public static byte[][][][] layerFrames;
	// [layer][area][col][row]  -- 2-bit tile orientation/variant flags.
	public static byte[][][][] layerFlips;
	// [layer][area][n]  -- placed objects: type, cell and pixel offset.
	public static byte[][][] spawnTypes;
	public static byte[][][] spawnCols, spawnRows;
	public static short[][][] spawnX, spawnY;
	// Total entity count and parallel one-per-entity arrays (index = entity id).
	public static int actorCount;
	public static byte[] spriteKind;
	public static boolean[] spriteActive;
	public static boolean[] entityFlagB;
	public static boolean[] entityFlagC;
	// Per-entity state; entity 0 is the player.
	public static byte[] unitState;
	public static byte[] actorFrame;
	// Position and velocity in fixed point.
	public static int[] spriteX, spriteY, spriteVelX, spriteVelY;
	public static short[] unitHealth;
	// Per-entity animation state.
	public static byte[] actorTimer, actorAnim, actorAnimTime;
	public static short[] actorFlags;
	public static boolean[] entityDead;
	public static byte[] entityAnimA, entityAnimB;
	// Class id -> sprite-pack index (spriteClass[spriteKind]).
	public static int[] spriteClass;
	// Per-class animation tables (see setSpriteState).
	public static byte[][] levelLayoutA, attackFrameTable, levelLayoutC;
	// Per-class template fields used as initial/baseline values when
	// an entity is spawned. Indexed by the same class id.
	public static int[] baseSpeeds;
	// Level pickup arrays describing the pickups placed in the level,
	// indexed by pickup slot. pickupKind = item id.
	public static int pickupCount;
	public static byte[] pickupKind;
	public static int[] pickupX, pickupY;
	public static int[] pickupBaseX;
	public static byte[] pickupFrame, pickupPhase;
	public static boolean[] pickupCollected, blockedFlags;
	public static byte[] fallFlags;
	// Per pickup kind: initial value of pickupBaseX.
	public static int[] kindTable;
	// Effect slots; itemTypes[slot] == -1 marks a free slot.
	public static int itemCount;
	public static byte[] itemTypes;
	public static int[] itemX, bonusPoints;
	public static byte[] flagBytes;
	public static int[] itemTimers;
	// Per area: objects and markers read from the level file.
	public static byte[][] objectTypes, objectFlags, objectX, objectY, objectState;
	public static short[][][] cellSprites;
	public static byte[][] cellTypes, tileRowsG, cellX, cellY;
	// Solidity grid of a probed tile region.
	public static boolean[][] gridFlags = new boolean[20][100];

	// Reads a level file; ids of 100 and above load the matching arena instead.
	private static void loadArena(MIDlet owner, String path, int levelId) {
		if (levelId >= 100) {
			path = "arena" + (levelId - 100) + ".wmp";
		}

		InputStream in = null;
		DataInputStream data = null;
		try {
			in = owner.getClass().getResourceAsStream(path);
			data = new DataInputStream(in);
			data.readByte();
			data.readByte();
			gridCols = data.readByte();
			mapRows = data.readByte();
			blockCols = data.readByte();
			blockRows = data.readByte();
			currentUnit = (short) data.readByte();
			collisionWidth = (short) data.readByte();
			// Tile sizes are scaled to 75% of the file's values, then rounded down: width to a
			// multiple of 2, height to a multiple of 4. For example a width of 30 becomes 22 and a
			// height of 30 becomes 20.
			currentUnit = (short) (currentUnit * 75 / 100);
			collisionWidth = (short) (collisionWidth * 75 / 100);
			currentUnit = (short) ((currentUnit >> 1) << 1);
			// Height stays a multiple of 4 so a tile splits evenly into the four quarter-cells
			// used by cellFlags and snapToLedge.
			collisionWidth = (short) ((collisionWidth >> 2) << 2);
			data.readByte();
			data.readByte();
			data.readByte();
			layerCount = (byte) data.readShort();


			// Shifting left by 10 moves the pixel sizes into the same fixed-point scale as
			// viewWidth and spriteX.
			attackPower = currentUnit << 10;
			pixelHeight = collisionWidth << 10;


			// The minimum camera step becomes one tile across and half a tile down, taking over
			// from the screen-based defaults.
			cellWidth = attackPower;
			cellHeight = pixelHeight / 2;

			gridIndex = new byte[gridCols][mapRows];
			blockOffsetX = new byte[layerCount];
			blockOffsetY = new byte[layerCount];
			cellFlags = new boolean[layerCount][blockCols][4 * blockRows];
			layerFrames = new byte[3][layerCount][][];
			layerFlips = new byte[3][layerCount][][];
			spawnTypes = new byte[3][layerCount][];
			spawnCols = new byte[3][layerCount][];
			spawnRows = new byte[3][layerCount][];
			spawnX = new short[3][layerCount][];
			spawnY = new short[3][layerCount][];
			objectTypes = new byte[layerCount][];
			objectFlags = new byte[layerCount][];
			objectX = new byte[layerCount][];
			objectY = new byte[layerCount][];
			objectState = new byte[layerCount][];
			cellSprites = new short[layerCount][][];
			cellTypes = new byte[layerCount][];
			tileRowsG = new byte[layerCount][];
			cellX = new byte[layerCount][];
			cellY = new byte[layerCount][];
			// Scratch buffer for one layer's packed flip bits, four values to a byte, so at most
			// 1728 tiles per layer fit.
			byte[] flipBits = new byte[432];

			for (int area = 0; area < layerCount; ++area) {
				data.readByte();
				data.readByte();
				byte gridX = data.readByte();
				byte gridY = data.readByte();
				// Rows in the file count from the bottom; they are flipped so row 0 is the top of
				// the level grid.
				gridIndex[gridX][mapRows - gridY - 1] = (byte) (area + 1);
				blockOffsetX[area] = gridX;
				blockOffsetY[area] = (byte) (mapRows - gridY - 1);

				for (int layer = 0; layer < 3; ++layer) {
					short tileCount;
					// A layer with no tiles keeps null grids, so any reader has to check for null
					// before indexing.
					if ((tileCount = data.readShort()) > 0) {
						layerFrames[layer][area] = new byte[blockCols][blockRows];
						layerFlips[layer][area] = new byte[blockCols][blockRows];
					}

					for (int i = 0; i < tileCount; ++i) {
						byte tile = data.readByte();
						short cell = (short) data.readUnsignedByte();
						byte col = (byte) (cell % blockCols);
						byte row = (byte) (cell / blockCols);
						// The cell index is one unsigned byte, so an area can hold only the first
						// 256 cells with tiles.
						layerFrames[layer][area][col][blockRows - row - 1] = tile;
					}

					// Flags are packed four 2-bit values to a byte.
					byte flipByteCount;
					if (tileCount % 4 == 0) {
						flipByteCount = (byte) (tileCount / 4);
					} else {
						flipByteCount = (byte) (tileCount / 4 + 1);
					}

					for (int i = 0; i < flipByteCount; ++i) {
						flipBits[i] = data.readByte();
					}

					int flipIndex = 0;
					// Flip values follow the tiles in top-to-bottom, left-to-right order of
					// non-empty cells, not in the order the tiles were read. A tile id of 0 in the
					// file takes no flip value.
					if (tileCount > 0) {
						for (int row = 0; row < blockRows; ++row) {
							for (int col = 0; col < blockCols; ++col) {
								if (layerFrames[layer][area][col][blockRows - row - 1] != 0) {
									layerFlips[layer][area][col][blockRows - row - 1] = (byte) (flipBits[flipIndex >> 2]
											>> ((flipIndex & 3) << 1) & 3);
									++flipIndex;
								}
							}
						}
					}
				}

				for (int layer = 0; layer < 3; ++layer) {
					short spawnCount;
					if ((spawnCount = data.readShort()) > 0) {
						spawnTypes[layer][area] = new byte[spawnCount];
						spawnCols[layer][area] = new byte[spawnCount];
						spawnRows[layer][area] = new byte[spawnCount];
						spawnX[layer][area] = new short[spawnCount];
						spawnY[layer][area] = new short[spawnCount];

						for (int i = 0; i < spawnCount; ++i) {
							// Type ids are stored one-based, so 0 in the file becomes -1.
							spawnTypes[layer][area][i] = (byte) (data.readByte() - 1);
							short cell = (short) data.readUnsignedByte();
							byte col = (byte) (cell % blockCols);
							byte row = (byte) (cell / blockCols);
							spawnCols[layer][area][i] = col;
							spawnRows[layer][area][i] = (byte) (blockRows - 1 - row);
							spawnX[layer][area][i] = (short) data.readByte();
							spawnY[layer][area][i] = (short) data.readByte();
							// Pixel offsets get the same 75% scaling as the tile sizes, so they
							// stay in proportion.
							spawnX[layer][area][i] = (short) (spawnX[layer][area][i] * 75 / 100);
							spawnY[layer][area][i] = (short) (spawnY[layer][area][i] * 75 / 100);
						}
					}
				}

				int[] nibble = new int[6];

				// Each byte holds two cells, a nibble each, one bit per quarter-cell.
				for (int i = 0; i < 128; ++i) {
					short packed = (short) data.readUnsignedByte();

					for (int half = 0; half < 2; ++half) {
						nibble[3 * half] = packed >> 4 * half & 15;
						// Reverse the bit order of the nibble.
						nibble[3 * half] = nibble[3 * half] >> 3 & 1 | (nibble[3 * half] >> 2 & 1) << 1 | (nibble[3 * half] >> 1 & 1) << 2
								| (nibble[3 * half] & 1) << 3;
						nibble[3 * half + 1] = (i * 2 + half) % blockCols;
						nibble[3 * half + 2] = blockRows - 1 - (i * 2 + half) / blockCols;
						for (int bit = 0; bit < 4; ++bit) {
							// Quarter 'bit' of a cell lands at row * 4 + bit, the same layout as
							// cellFlags.
							cellFlags[area][nibble[3 * half + 1]][4 * nibble[3 * half + 2] + bit] = ((nibble[3 * half] >> bit & 1) == 1);
						}
					}
				}

				short objectCount = data.readShort();
				objectTypes[area] = new byte[objectCount];
				objectX[area] = new byte[objectCount];
				objectY[area] = new byte[objectCount];
				objectFlags[area] = new byte[objectCount];
				objectState[area] = new byte[objectCount];
				cellSprites[area] = new short[objectCount][];

				for (int i = 0; i < objectCount; ++i) {
					objectTypes[area][i] = data.readByte();
					objectX[area][i] = data.readByte();
					// Object and marker rows are flipped the same way as tiles so that row 0 is at
					// the top.
					objectY[area][i] = (byte) (blockRows - 1 - data.readByte());
					objectState[area][i] = 0;
					byte spriteCount = data.readByte();
					cellSprites[area][i] = new short[spriteCount];

					for (int j = 0; j < spriteCount; ++j) {
						cellSprites[area][i][j] = data.readShort();
					}
				}

				short cellCount = data.readShort();
				cellTypes[area] = new byte[cellCount];
				cellX[area] = new byte[cellCount];
				cellY[area] = new byte[cellCount];
				tileRowsG[area] = new byte[cellCount];

				for (int i = 0; i < cellCount; ++i) {
					cellTypes[area][i] = data.readByte();
					cellX[area][i] = data.readByte();
					cellY[area][i] = (byte) (blockRows - 1 - data.readByte());
					byte extraCount = data.readByte();

					// The extra values of each marker are read only to keep the stream in step;
					// they are not kept.
					for (int j = 0; j < extraCount; ++j) {
						data.readShort();
					}
				}
			}

			// On success both references are cleared. On failure the method returns with whatever
			// arrays were filled, and no error reaches the caller.
			data.close();
			data = null;
			in = null;
			return;
		} catch (Exception ex) {
			if (in != null) {
				try {
					in.close();
				} catch (Exception closeError) {
				}
			}

			if (data != null) {
				try {
					data.close();
					return;
				} catch (Exception closeError) {
					return;
				}
			}
		}
	}

	// Moves a pickup's y onto the first solid/empty boundary found in the probed column.
	private static void snapToLedge(int pickup) {
		// Probes one column, four tiles high, ending at the pickup's own tile, which gives 16
		// quarter rows.
		copyTileRegion(pickupX[pickup] / attackPower, pickupY[pickup] / pixelHeight - 3, 1, 4);

		for (int i = 0; i < 12; ++i) {
			// Scans upward for an empty quarter sitting above a solid one. Each step of i raises y
			// by a quarter tile. If nothing is found within 12 steps, y stays as it is.
			if (!gridFlags[0][12 - i] && gridFlags[0][12 - i - 1]) {
				pickupY[pickup] -= i * (pixelHeight / 4);
				return;
			}
		}
	}

	// Builds the actors and pickups of the loaded level from its cell markers.
	private static void loadLevel() {
		// frameTimer starts out equal to one tile width in fixed point.
		frameTimer = attackPower;
		actorCount = 0;
		pickupCount = 0;
		if (hardMode) {
			// In hard mode the actor count is fixed at 11 and pickups are ignored. The marker loop
			// below still runs, so the level must have no more than 10 non-player actors and no
			// pickup markers.
			actorCount = 11;
			pickupCount = 0;
		} else {
			for (int area = 0; area < layerCount; ++area) {
				for (int i = 0; i < cellTypes[area].length; ++i) {
					// Marker types below 100 are actors, type 1 being the player; 100 and above
					// are pickups whose kind is type - 100.
					if (cellTypes[area][i] < 100) {
						++actorCount;
					} else {
						++pickupCount;
					}
				}
			}
		}


		spriteKind = new byte[actorCount];
		entityFlagB = new boolean[actorCount];
		entityFlagC = new boolean[actorCount];
		unitState = new byte[actorCount];
		actorFrame = new byte[actorCount];
		spriteX = new int[actorCount];
		spriteY = new int[actorCount];
		spriteVelX = new int[actorCount];
		spriteVelY = new int[actorCount];
		unitHealth = new short[actorCount];
		actorTimer = new byte[actorCount];
		actorAnim = new byte[actorCount];
		actorAnimTime = new byte[actorCount];
		actorFlags = new short[actorCount];
		entityDead = new boolean[actorCount];
		spriteActive = new boolean[actorCount];
		entityAnimA = new byte[actorCount];
		entityAnimB = new byte[actorCount];
		// Entity 0 is always the player, whatever order the markers come in. The count above
		// includes the player's own marker, which is why there is room for it.
		spriteKind[0] = 0;
		entityFlagB[0] = false;
		entityFlagC[0] = false;
		entityDead[0] = false;
		spriteActive[0] = true;
		unitState[0] = 1;
		if (levelIndex == 5) {
			// Level 5 starts the player in state 31 instead of 1.
			unitState[0] = 31;
		}

		unitHealth[0] = (short) baseSpeeds[spriteKind[0]];
		actorTimer[0] = 0;
		actorAnim[0] = 0;
		actorAnimTime[0] = 0;

		int i;
		for (i = 1; i < actorCount; ++i) {
			entityFlagB[i] = false;
			entityFlagC[i] = false;
			entityDead[i] = false;
			spriteActive[i] = true;
			unitState[i] = 1;
		}

		pickupKind = new byte[pickupCount];
		pickupX = new int[pickupCount];
		pickupY = new int[pickupCount];
		pickupBaseX = new int[pickupCount];
		pickupFrame = new byte[pickupCount];
		pickupPhase = new byte[pickupCount];
		pickupCollected = new boolean[pickupCount];
		blockedFlags = new boolean[pickupCount];
		fallFlags = new byte[pickupCount];

		for (i = 0; i < pickupCount; ++i) {
			// This loop runs before pickupKind is filled, so every pickup takes kindTable[0] as
			// its starting pickupBaseX.
			pickupBaseX[i] = kindTable[pickupKind[i]];
			pickupCollected[i] = false;
			blockedFlags[i] = true;
		}

		int actor = 1;
		int pickup = 0;
		for (int area = 0; area < layerCount; ++area) {
			for (int cell = 0; cell < cellTypes[area].length; ++cell) {
				if (cellTypes[area][cell] == 1) {
					initSprite(0, area, cellX[area][cell], cellY[area][cell]);
				} else if (cellTypes[area][cell] < 100) {
					// The actor's class is the tens digit of the marker type, for example 47 gives
					// class 4.
					spriteKind[actor] = (byte) (cellTypes[area][cell] / 10);
					initSprite(actor, area, cellX[area][cell], cellY[area][cell]);
					++actor;
				} else {
					pickupKind[pickup] = (byte) (cellTypes[area][cell] - 100);
					// The world position is the area's grid cell times the area size, plus the
					// cell, in fixed point. x is centred in the tile; y sits at the tile's top
					// edge.
					pickupX[pickup] = (blockOffsetX[area] * blockCols + cellX[area][cell]) * attackPower + attackPower / 2;
					pickupY[pickup] = (blockOffsetY[area] * blockRows + cellY[area][cell]) * pixelHeight;
					// Only kinds 0 to 2 are unblocked and dropped onto the ledge below them.
					if (pickupKind[pickup] == 0 || pickupKind[pickup] == 1 || pickupKind[pickup] == 2) {
						blockedFlags[pickup] = false;
						snapToLedge(pickup);
					}

					++pickup;
				}
			}
		}

		// The camera snaps straight to the player so a new level does not start with a slide.
		updateCameraTarget(true);

		if (hardMode) {
			unitHealth[0] = cachedSpeed;
			// In hard mode any actor slots the markers did not fill get zero health.
			for (i = actor; i < actorCount; ++i) {
				unitHealth[i] = 0;
			}
		}
	}

	private static void initSprite(int actor, int area, int col, int row) {
		unitHealth[actor] = (short) baseSpeeds[spriteKind[actor]];
		spriteX[actor] = (blockOffsetX[area] * blockCols + col) * attackPower + attackPower / 2;
		spriteY[actor] = (blockOffsetY[area] * blockRows + row) * pixelHeight;
	}

	// True if the two boxes, given as edge offsets from their origins, overlap.
	private static boolean overlapsBox(int x1, int y1, int bottom1, int top1, int right1, int left1, int x2, int y2,
									   int bottom2, int top2, int right2, int left2) {
		// Edges are offsets from each box's origin. Two boxes that only touch count as
		// overlapping, because the tests use <= and >=.
		return x1 - x2 + (left1 - right2) <= 0 && x1 - x2 + (right1 - left2) >= 0 && y1 - y2 + (bottom1 - top2) >= 0
				&& y1 - y2 + (top1 - bottom2) <= 0;
	}

	// Eases the camera toward its target, the step shrinking as it closes in.
	private static void easeCamera() {
		// Once within one step of the target the camera snaps to it and the step resets. Otherwise
		// the next step is a quarter of the remaining distance, but never less than the minimum.
		if (cameraX2 < cameraX + defaultCellWidth && cameraX2 > cameraX - defaultCellWidth) {
			cameraX2 = cameraX;
			defaultCellWidth = cellWidth;
		} else {
			if (cameraX2 > cameraX) {
				cameraX2 -= defaultCellWidth;
				defaultCellWidth = Math.max((cameraX2 - cameraX) >> 2, cellWidth);
			} else {
				cameraX2 += defaultCellWidth;
				defaultCellWidth = Math.max((-cameraX2 + cameraX) >> 2, cellWidth);
			}
		}

		if (cameraY2 < cameraY + baseSize && cameraY2 > cameraY - baseSize) {
			cameraY2 = cameraY;
			baseSize = cellHeight;
		} else {
			if (cameraY2 > cameraY) {
				cameraY2 -= baseSize;
				baseSize = Math.max((cameraY2 - cameraY) >> 2, cellHeight);
			} else {
				cameraY2 += baseSize;
				baseSize = Math.max((-cameraY2 + cameraY) >> 2, cellHeight);
			}
		}
	}

	private static void updateCamera() {
		updateCameraTarget(false);
	}

	// Eases the camera toward a point offset from the player; snap jumps straight there.
	private static void updateCameraTarget(boolean snap) {
		int baseX = spriteX[0] - frameOffsetX(sprites[spriteClass[spriteKind[0]]], actorAnim[0], actorAnimTime[0], 0);
		int baseY = spriteY[0] - frameOffsetY(sprites[spriteClass[spriteKind[0]]], actorAnim[0], actorAnimTime[0], 0);

		int targetX = baseX;
		int targetY = baseY;
		// Lifts are fixed point, 40960 = 40 << 10. States 20, 21, 34 and 35 raise this to 100 <<
		// 10 and shift the view by half a screen.
		int lift = 40960;
		if (unitState[0] == 20 || unitState[0] == 34) {
			targetX += farTopY;
			lift = 102400;
		} else if (unitState[0] == 21 || unitState[0] == 35) {
			targetX += halfOffsetB;
			lift = 102400;
		} else if ((unitState[0] & 1) == 0) {
			targetX += farLeftX;
		} else {
			targetX += leftEdge;
		}

		targetY -= lift;

		if (cameraX2 < targetX + defaultCellWidth && cameraX2 > targetX - defaultCellWidth) {
			cameraX2 = targetX;
			defaultCellWidth = cellWidth;
		} else {
			if (cameraX2 > targetX) {
				cameraX2 -= defaultCellWidth;
				defaultCellWidth = Math.max((cameraX2 - targetX) >> 2, cellWidth);
			} else {
				cameraX2 += defaultCellWidth;
				defaultCellWidth = Math.max((-cameraX2 + targetX) >> 2, cellWidth);
			}
		}

		if (cameraY2 < targetY + baseSize && cameraY2 > targetY - baseSize) {
			cameraY2 = targetY;
			baseSize = cellHeight;
		} else {
			if (cameraY2 > targetY) {
				cameraY2 -= baseSize;
				baseSize = Math.max((cameraY2 - targetY) >> 2, cellHeight);
			} else {
				cameraY2 += baseSize;
				baseSize = Math.max((-cameraY2 + targetY) >> 2, cellHeight);
			}
		}

		// If the camera falls more than a whole screen behind the target, it jumps straight there.
		if (cameraX2 > targetX + viewWidth || cameraX2 < targetX - viewWidth) {
			cameraX2 = targetX;
		}

		if (cameraY2 > targetY + viewHeight || cameraY2 < targetY - viewHeight) {
			cameraY2 = targetY;
		}

		if (snap) {
			cameraX2 = targetX;
			cameraY2 = targetY;
		}
	}

	// Puts an effect into the first free slot; types 0 and 1 fall back to 13 and 14
	// unless the ground under them is a flat edge.
	private static void addSlot(byte type, int x, int y, int timer) {
		int i;
		int row;
		if (type == 0 || type == 1) {
			// Type 0 probes three columns starting two tiles to the left, and type 1 starts at its
			// own tile. The row is taken 1/16 of a tile above y.
			i = x / attackPower + (type == 0 ? -2 : 0);
			row = (y - (pixelHeight >> 4)) / (pixelHeight);
			copyTileRegion(i, row, 3, 3);
			int quarter = (y - (pixelHeight >> 4)) / (pixelHeight >> 2) - (row << 2);
			// A flat edge needs all three columns solid at the quarter and empty at the quarter
			// just below. If that fails, type 0 becomes 13 and type 1 becomes 14.
			if (!gridFlags[0][quarter] || !gridFlags[1][quarter] || !gridFlags[2][quarter] || gridFlags[0][quarter + 1]
					|| gridFlags[1][quarter + 1] || gridFlags[2][quarter + 1]) {
				type = (byte) (type == 0 ? 13 : 14);
			}
		}

		for (i = 0; i < itemCount; ++i) {
			// If no slot is free, the effect is silently dropped.
			if (itemTypes[i] == -1) {
				itemTypes[i] = type;
				itemX[i] = x;
				bonusPoints[i] = y;
				flagBytes[i] = -1;
				itemTimers[i] = timer;
				break;
			}
		}
	}

	private static void moveSlot(byte type, int x, int y) {
		for (int i = 0; i < itemCount; ++i) {
			// Every slot holding this type is moved, not only the first one.
			if (itemTypes[i] == type) {
				itemX[i] = x;
				bonusPoints[i] = y;
			}
		}
	}

	private static void removeSlot(byte type, int x, int y) {
		for (int i = 0; i < itemCount; ++i) {
			// Only the first slot that matches on type and exact position is freed.
			if (itemTypes[i] != -1 && itemTypes[i] == type && itemX[i] == x && bonusPoints[i] == y) {
				itemTypes[i] = -1;
				break;
			}
		}
	}

	private static void addSlotAt(byte type, int x, int y) {
		// A timer of -1 marks a slot with no time limit.
		addSlot(type, x, y, -1);
	}

	// States 12 and 13 toggle between the two attack animations of the actor's frame.
	private static void setSpriteState(int actor, byte state) {
		// The animation clock restarts on every state change, even when the state does not change.
		entityFlagB[actor] = true;
		unitState[actor] = state;
		actorAnimTime[actor] = 0;
		if (state == 12 || state == 13) {
			if (actorAnim[actor] == attackFrameTable[spriteKind[actor]][actorFrame[actor]]) {
				actorAnim[actor] = levelLayoutC[spriteKind[actor]][actorFrame[actor]];
			} else {
				actorAnim[actor] = attackFrameTable[spriteKind[actor]][actorFrame[actor]];
			}
		} else {
			// For other states the animation comes from the class's table, indexed by the state
			// number.
			actorAnim[actor] = levelLayoutA[spriteKind[actor]][unitState[actor]];
		}
	}

}
