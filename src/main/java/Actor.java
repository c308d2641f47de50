/*
 * Holds one scene object and the shared play state around it: the object's type, animation state,
 * position, velocity and acceleration, plus hit and attack boxes taken from its sprite frame. A
 * tick runs update(), which applies type-specific behaviour (enemy AI, traps, pickups, the
 * player's energy), then applyMovement() (integration, tile and actor collision, per-type landing
 * logic), then advanceAnimation(). updatePlayerInput() turns keys into player state changes.
 * Static fields carry what the whole scene shares: the player reference, energy and damage
 * cooldown, scratch probe results, and small fixed pools of effects, bullets and flyers that the
 * static draw methods both advance and paint. readState() and writeState() move an object to and
 * from a packed byte record.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
    /**
     * Index into MainView.animations, also the behaviour selector; -1 until readState runs. Type 6
     * is the player, and isEnemyType() covers 11 to 13 and 16 to 21.
     */
    public int actorType = -1;
    public SpriteFrames spriteData = null;
    /**
     * Frame number into the sprite's box tables; -1 makes getFrameHitBox() and getCurrentFrame()
     * keep the previous box.
     */
    private int frameIndex;
    /**
     * Current animation state, used both as the row in the sprite sequence tables and as the case
     * selector in the behaviour switches.
     */
    public int state;
    /**
     * State to enter when the current sequence ends, loaded from pieceTypes by loadAnimFrame() and
     * overridden per type in advanceAnimation(); a value equal to the number of sequences marks
     * the actor finished.
     */
    private int animIndex;
    /**
     * Step within the current state's sequence; the duration of step n is
     * pieceSequences[state][2n+1].
     */
    private int sequenceStep;
    /**
     * Ticks spent on the current sequence step, cleared whenever the step or state changes.
     */
    private byte frameTimer;
    /**
     * Byte copy of flags[0], kept in step by setFacingDirection() and readState().
     */
    public byte facingFlag = 0;
    /**
     * Passed to game.isInView() so an actor can stay alive off screen while the game reports it in
     * view.
     */
    public int targetId = 0;
    /**
     * Slot of this actor in MainView.actors; the collision loops skip this slot so an actor never
     * tests against itself.
     */
    public short selfIndex = 0;
    /**
     * Set when the actor's last sequence ends or a pickup is taken; the next update() grants
     * rewards and removes the actor.
     */
    public boolean finished = false;
    public int posX = 0;
    public int posY = 0;
    private int reserved1 = 0;
    private int reserved2 = 0;
    public int velX = 0;
    public int velY = 0;
    public int accelX = 0;
    public int accelY = 0;
    /**
     * Per-instance bits in the same order as the record's flag byte: 0 mirrored horizontally
     * (reported as facing left), 1 flipped vertically, 2 destroyed, 3 kept active off screen, 4
     * set on load and on non-destroying removal, 5 excluded from actor collisions.
     */
    private boolean[] flags = null;
    /**
     * Eight raw bytes from the record whose meaning depends on the type, e.g. life, damage and
     * strength for enemies, spawn pairs for spawnChild(), or a linked actor id for type 5; reset()
     * fills them with -1.
     */
    private byte[] params = null;
    /**
     * The single type-6 actor, assigned in readState(); many static methods dereference it without
     * a null check, so they must only run once a player record has been read.
     */
    public static Actor player = null;
    /**
     * The first MainView handed to any constructor; later owners are ignored.
     */
    public static MainView game = null;
    /**
     * Hit points, contact damage and coin reward; filled from params for enemies and written back
     * by writeState(), truncated to one byte.
     */
    private int life;
    private int damage;
    private int strength;
    /**
     * Starting player life indexed by GamePlay.difficulty, so 0 gives 300 and 1 gives 200.
     */
    public static final int[] startLifeTable = {300, 200};
    /**
     * Player energy, clamped to 0..1000 by updateEnergy(); drains or refills per player state
     * through moveTable.
     */
    private static int energy = 50;
    /**
     * Life restored by a type-15 pickup in state 0, set to the starting life on a fresh level.
     */
    public static int savedLife = 0;
    /**
     * Player attack values read from the player's params; attackPower() picks between them by
     * player state.
     */
    private static int attackA;
    private static int attackB;
    /**
     * Shared sprites for the bullet, effect and flyer pools; the first type-11 and type-21 actors
     * loaded supply two of them, and the draw methods return early while those are null.
     */
    public static SpriteFrames actorSpriteA = null;
    public static SpriteFrames effectSprite = null;
    public static SpriteFrames flashSprite = null;
    /**
     * Pool of three bullets fired by type-11 enemies; slotState 2 is in flight and 3 is the impact
     * animation, after which the slot is freed.
     */
    public static int[] slotX = new int[3];
    public static int[] slotY = new int[3];
    public static int[] slotDx = new int[3];
    public static int[] slotDy = new int[3];
    public static int[] pendingA = new int[3];
    public static boolean[] slotActive = new boolean[3];
    public static int[] slotState = new int[3];
    public static int[] slotTimer = new int[3];
    public static int[] slotFrame = new int[3];
    /**
     * Pool of three arcing shots thrown by type 21; flyerTimer holds the sprite state (6 in
     * flight, 8 landed), flyerAccelY is added to X each tick and flyerAccel is added to the
     * vertical speed.
     */
    public static int[] flyerX = new int[3];
    public static int[] flyerY = new int[3];
    public static int[] flyerDx = new int[3];
    public static int[] flyerDy = new int[3];
    public static int[] flyerAccelY = new int[3];
    public static int[] flyerAccel = new int[3];
    public static boolean[] flyerActive = new boolean[3];
    public static int[] flyerTimer = new int[3];
    public static int[] flyerFrameTimer = new int[3];
    public static int[] flyerFrame = new int[3];
    /**
     * Energy change per tick for each player state, indexed by state; e.g. state 5 adds 2, state
     * 11 subtracts 10 and state 28 adds 500.
     */
    public static final short[] moveTable = {
            -1, -2, -2, -2, -2, 2, -1, -2, -3, -2, -2, -10,
            0, 0, -1, 2, -2, -1, -1, 1, -1, -1, -2, -2,
            -2, -2, -1, 1, 500, 1, 0, -3, -2, 0, 0, -2,
            -2, -2, -3, -3, -1, -10, -3, -5, -5, -1, -1, 1,
            1, 1, -1, -1, 2, 1, 1, 0, 0, 0
    };
    /**
     * 58 entries, which fits in a byte.
     */
    public static final byte moveTableLength = (byte) moveTable.length;
    /**
     * Collision box as offsets from posX/posY in the order left, top, right, bottom, copied from
     * frameIndices and mirrored by flags[0] and flags[1].
     */
    public byte[] hitBox = new byte[4];
    /**
     * Up to three Y positions sampled along the leading edges in resolveHorizontal().
     */
    public int[] probeY = new int[4];
    /**
     * Position relative to the camera, left by inScreen().
     */
    public static int relX;
    public static int relY;
    /**
     * Starting life of the type-21 actor, shared because only one is expected; its health bar
     * divides by it.
     */
    public static int maxLife;
    /**
     * Target spot for the type-21 teleport, written by findTeleportSpot() or the charge check and
     * applied when state 2 ends.
     */
    public static int savedX;
    public static int savedY;
    /**
     * Damage the type-21 actor has taken since its last teleport; reaching 50 forces a teleport.
     */
    public static int chargeCount;
    /**
     * Movement phase of type 16: 0 idle, 1 hovering near the player, 2 chasing, 3 diving attack.
     */
    public byte attackPhase;
    /**
     * Movement phase of type 13: 0 waiting, 1 holding a spot above the player, 2 diving, 3
     * climbing away, 4 pausing.
     */
    public int attackState;
    /**
     * Scratch probe coordinates shared by alignToTile().
     */
    public static int probeX = 0;
    public static int probeYB = 0;
    public static int probeYTemp = 0;
    /**
     * Ticks of invulnerability left after the player is hurt; 20 after a non-lethal hit, counted
     * down in updateEnergy(), and any value above 0 blocks canAct().
     */
    public static int cooldown;
    /**
     * Side alignToTile() checks ahead: 0 probes beyond the right edge, 1 beyond the left edge;
     * faceTarget() derives it from the facing.
     */
    public int pathDir;
    /**
     * Vertical speed cap, one pixel less than a cell, so one step never moves across a whole cell.
     */
    public static int maxFallSpeed = TileMapView.cellHeight - 1;
    /**
     * Half a cell in each axis, used to snap the player onto ledges and chain points.
     */
    public static int halfTileW = TileMapView.cellWidth >> 1;
    public static int halfTileH = TileMapView.cellHeight >> 1;
    /**
     * For the player, the current downward speed, growing by accelY each tick while capped at
     * maxFallSpeed; landing compares it with 22 and dangerThresholds.
     */
    public int height;
    /**
     * Scratch tile codes reused by every probe; a value is only meaningful right after the line
     * that set it.
     */
    public static int tileA;
    public static int tileB;
    public int probeCount;
    /**
     * Scratch edge coordinates written by the box tests; each test overwrites them, so callers
     * must not rely on them across calls.
     */
    public static int edgeLeftA;
    public static int edgeRightA;
    public static int offsetX;
    public static int offsetY;
    public int hitDirIndex;
    public int hitDirIndex2;
    public int hitOffset;
    public int hitLen;
    /**
     * Y of the type-21 actor when it threw its flyers; a flyer may only land at or below this
     * line.
     */
    public static int groundY;
    /**
     * Offset applied by shiftPlayer() when certain player sequences end.
     */
    public static int shiftX;
    public static int shiftY;
    /**
     * Scratch used while swapping box edges for mirroring.
     */
    public static int tempByte;
    public static int edgeRightB;
    public static int edgeLeftB;
    public static int topEdge;
    public static int bottomEdge;
    public static int edgeRightOther;
    public static int edgeLeftOther;
    public static int topEdgeOther;
    public static int bottomEdgeOther;
    /**
     * Landing speeds for applyFallDamage(): above 40 kills, above 30 costs 30 life, above 22 costs
     * 20.
     */
    public static final byte dangerThresholds[] = {40, 30, 22};
    /**
     * Velocity pairs for tiles 11 to 14 read by type 22: tile 11 gives (2,0), 12 gives (-2,0), 13
     * gives (0,2), 14 gives (0,-2).
     */
    public static final byte offsetTable[] = {2, 0, -2, 0, 0, 2, 0, -2};
    /**
     * True once the player enters state 27 or 24, false on state 5; chooses between ground and air
     * hurt and exhaustion states.
     */
    public static boolean airborne;
    /**
     * Pool of five one-shot effects drawn by drawEffects(); a slot frees itself when its sequence
     * ends.
     */
    public static int[] effectX = new int[5];
    public static int[] effectY = new int[5];
    public static byte[] effectKind = new byte[5];
    public static int[] effectTimer = new int[5];
    public static int[] effectFrame = new int[5];
    public static boolean[] effectActive = new boolean[5];
    /**
     * Per bullet slot, a copy of the four box bytes of the frame being drawn, used to test the
     * bullet against the player's attack box.
     */
    public static byte[][] paletteBuffer = new byte[3][4];
    /**
     * Attack box of the current frame (left, top, right, bottom offsets) from frameFlags, mirrored
     * like hitBox; refreshed only by getCurrentFrame().
     */
    public byte[] frameBytes = {0, 0, 0, 0};
    // Integrity values; every method bails out when they differ from SplashScreen.codes
    public static int magicCode0 = 61266;
    public static int magicCode1 = 23458;
    public static int magicCode2 = 51626;
    public static int magicCode3 = 53652;
    public static int magicCode4 = 32900;
    public static int magicCode5 = 20100;
    public static int magicCode6 = 23458;
    public static int magicCode7 = 23458;
    /**
     * Set when the player's attack box lands on an enemy and cleared on returning to state 5 or on
     * a combo step; a combo step in updateEnergy() needs it.
     */
    public static boolean hitFlag = false;
    /**
     * Type-0 actor overlapping a type-5 actor, looked up each update while the type-5 actor is in
     * state 1.
     */
    public Actor target;
    /**
     * Scratch for the actor currently being resolved in the collision loops.
     */
    public static Actor other;

    /**
     * Returns the energy delta for a player state; an index past the table is logged before the
     * read.
     */
    public static int moveTableValue(int stateIndex) {
        if (magicCode2 != SplashScreen.codes[2]) {
            return 0;
        }
        if (stateIndex >= Actor.moveTableLength) {
            MainView.logError("getMPUpdateValue() 索引越界");
        }
        return Actor.moveTable[stateIndex];
    }

    /**
     * The constructor only allocates the flag and parameter arrays; readState() must run before
     * the actor has a type or sprite.
     */
    public Actor(MainView owner) {
        if (Actor.game == null) {
            Actor.game = owner;
        }
        this.flags = new boolean[8];
        this.params = new byte[8];
    }

    /**
     * Unpacks a record at offset: +2 type, +3 state, +4 flag bits, +5 parameter count, +6 X and +8
     * Y as unsigned 16-bit values, eight skipped bytes, then the parameters from +18.
     */
    public void readState(byte[] src, int offset) {
        if (magicCode3 != SplashScreen.codes[3]) {
            return;
        }
        int i = offset + 2;
        this.actorType = src[i++];
        this.spriteData = MainView.animations[this.actorType];
        this.state = src[i++];
        byte v0 = src[i++];
        // Bit 0 mirrors the sprite; facingFlag is only raised here, as it starts at 0.
        this.flags[0] = (v0 & (1 << 0)) != 0;
        if (this.flags[0]) {
            this.facingFlag = 1;
        }
        this.flags[1] = (v0 & (1 << 1)) != 0;
        this.flags[2] = (v0 & (1 << 2)) != 0;
        this.flags[3] = (v0 & (1 << 3)) != 0;
        // Bit 4 is not read from the byte; flags[4] is true for every actor loaded here.
        if (!this.flags[4]) {
            this.flags[4] = true;
        }
        this.flags[5] = (v0 & (1 << 5)) != 0;
        // Number of parameter bytes that follow; zero or negative skips the parameter block.
        byte v1 = src[i++];
        this.posX = (MainView.readUShort(src, i));
        i += 2;
        this.posY = (MainView.readUShort(src, i));
        i += 2;
        // Four 16-bit fields are skipped, matching the eight bytes writeState() steps over.
        i += 2;
        i += 2;
        i += 2;
        i += 2;
        if (v1 > 0) {
            System.arraycopy(src, i, this.params, 0, v1);
            // Enemies keep life, damage and strength in the first three parameters, each read
            // unsigned.
            if (isEnemyType(this.actorType)) {
                this.life = this.params[0] & 0xFF;
                this.damage = this.params[1] & 0xFF;
                this.strength = this.params[2] & 0xFF;
                // Type 21 replaces the one-byte life with 16-bit big-endian values, e.g.
                // params[3]=1, params[4]=44 give life 300.
                if (this.actorType == 21) {
                    this.life = ((this.params[3] & 0xFF) << 8) + (this.params[4] & 0xFF);
                    Actor.maxLife = ((this.params[5] & 0xFF) << 8) + (this.params[6] & 0xFF);
                    MainView.logError(new StringBuffer().append("life: ").append(this.life).append(",").append(Actor.maxLife).toString());
                }
            }
            switch (this.actorType) {
                case 2: {
                    this.damage = this.params[0] & 0xFF;
                    break;
                }
                // The player's record carries both attack values, and loading it restores any
                // chain grab that was active when the slot was saved.
                case 6: {
                    Actor.attackA = this.params[0] & 0xFF;
                    Actor.attackB = this.params[1] & 0xFF;
                    // The saved chain fields are only copied when selectedIndex names an existing
                    // sprite; otherwise no grab is restored.
                    if (SegmentChain.selectedIndex < 0 || GamePlay.spriteCount <= SegmentChain.selectedIndex) break;
                    int v2 = SegmentChain.selectedIndex;
                    GamePlay.sprites[v2].hitIndex = GamePlay.saveItemSlots[GamePlay.saveSlot][1];
                    GamePlay.sprites[v2].dragOffset = GamePlay.saveItemSlots[GamePlay.saveSlot][2];
                    GamePlay.sprites[v2].velocity = GamePlay.saveItemSlots[GamePlay.saveSlot][3];
                    GamePlay.sprites[v2].direction = GamePlay.saveItemSlots[GamePlay.saveSlot][4];
                    GamePlay.sprites[v2].prevDirection = GamePlay.saveItemSlots[GamePlay.saveSlot][5];
                    SegmentChain.dragging = true;
                    break;
                }
                case 14: {
                    this.life = this.params[4] & 0xFF;
                    break;
                }
                case 22: {
                    this.velX = this.params[0];
                    this.velY = this.params[1];
                    this.damage = this.params[2] & 0xFF;
                }
            }
        }
        Object v3 = null;
        // Forced so the state's velocities and follow-on state are loaded even though state was
        // already assigned above.
        this.setAnimState(this.state, true);
        // player must be assigned before resetForLevel(), which writes the player's life through
        // Actor.player.
        if (this.actorType == 6) {
            TileMapView.setFocus(this, false);
            player = this;
            Actor.resetForLevel();
        }
        // The first type-11 and type-21 actors provide the shared sprites for bullets and flyers.
        if (this.actorType == 11) {
            if (Actor.actorSpriteA == null) {
                Actor.actorSpriteA = MainView.animations[this.actorType];
            }
        } else if (this.actorType == 21) {
            if (Actor.flashSprite == null) {
                Actor.flashSprite = MainView.animations[this.actorType];
            }
        }
    }

    /**
     * Reads a 1, 2 or 4 byte value from the scene data at the object's base offset plus offset;
     * size 1 yields a signed byte, size 2 an unsigned 16-bit value, and any other size returns 0.
     */
    public static int readSample(int objectIndex, int offset, int size) {
        if (magicCode2 != SplashScreen.codes[2]) {
            return 0;
        }
        int dataOffset = MainView.sceneOffsets[objectIndex] + offset;
        switch (size) {
            case 1: {
                return MainView.sceneData[dataOffset];
            }
            case 2: {
                return (MainView.readUShort(MainView.sceneData, dataOffset));
            }
            case 4: {
                return (MainView.readInt32(MainView.sceneData, dataOffset));
            }
        }
        return 0;
    }

    public void setAlwaysActive(boolean keepActive) {
        if (magicCode3 != SplashScreen.codes[3]) {
            return;
        }
        this.flags[3] = keepActive;
    }

    /**
     * Tests the hit box against the screen in camera coordinates; a box touching the screen edge
     * from outside counts as off screen.
     */
    private boolean inScreen() {
        if (magicCode2 != SplashScreen.codes[2]) {
            return false;
        }
        Actor.relX = this.posX - TileMapView.cameraX;
        Actor.relY = this.posY - TileMapView.cameraY;
        return Actor.relX + this.hitBox[2] > 0 && Actor.relX + this.hitBox[0] < MainView.screenWidth && Actor.relY + this.hitBox[3] > 0 && Actor.relY + this.hitBox[1] < MainView.screenHeight;
    }

    /**
     * Spawns a child actor from one of two parameter pairs (actor id, start state), picking pair 0
     * with a 30 percent chance; type 14 uses params 0/1 or 2/3, enemies 3/4 or 5/6, and an id byte
     * of -1 spawns nothing.
     */
    private void spawnChild() {
        if (magicCode6 != SplashScreen.codes[6]) {
            return;
        }
        int v0 = MainView.randomInt(100) < 30 ? 0 : 1;
        int v1 = 0;
        if (this.actorType == 14) {
            v1 = v0 << 1;
        } else if (Actor.isEnemyType(this.actorType)) {
            v1 = 3 + (v0 << 1);
        }
        byte v2 = this.params[v1];
        if (v2 == -1) return;
        int v3 = v2 & 0xFF;
        byte v4 = this.params[v1 + 1];
        // A negative start state becomes 0.
        if (v4 < 0) v4 = 0;
        Actor v5 = MainView.spawnActor(v3);
        v5.setAnimState(v4, true);
        v5.posX = this.posX;
        // Type 13 children appear 12 pixels above the parent.
        v5.posY = v5.actorType == 13 ? this.posY - 12 : this.posY;
        v5.flags[4] = true;
    }

    /**
     * Runs one tick: finished actors are paid out and removed, actors off screen are dropped, then
     * the type behaviour runs before movement and animation.
     */
    public void update() {
        if (magicCode2 != SplashScreen.codes[2]) {
            return;
        }
        // While the player is in state 43 every other actor freezes; the player itself keeps
        // updating.
        if (MainView.paused || GamePlay.popupOpen || (Actor.player.state == 43 && this.actorType != 6)) {
            return;
        }
        // Finished actors grant their reward before removal: type 14 raises the combo and may
        // spawn a child, enemies add their strength to the coin count and some leave an effect.
        if (this.finished) {
            if (this.actorType == 14) {
                GamePlay.comboCount++;
                spawnChild();
            } else if (Actor.isEnemyType(this.actorType)) {
                GamePlay.coinCount += this.strength;
                if (this.actorType == 16 || this.actorType == 18) {
                    Actor.spawnEffect(2, this.posX, this.posY - 20);
                } else if (this.actorType == 11 || this.actorType == 12 || this.actorType == 17) {
                    Actor.spawnEffect(0, this.posX, this.posY);
                }
            }
            this.removeFromScene(true);
            return;
        }
        // Off-screen actors are removed without being marked destroyed unless flags[3] is set or
        // the game reports them in view.
        if (!this.inScreen() && !this.flags[3] && !Actor.game.isInView(this.targetId)) {
            this.removeFromScene(false);
            return;
        }
        // Most enemy cases follow one pattern: a touch from the player's attack box moves them
        // into their hurt state, otherwise their state decides approach, attack or retreat by
        // distance and a random roll each tick.
        switch (this.actorType) {
            // Type 2 hurts on contact; the impact effect is placed at the edge that depends on its
            // state.
            case 2: {
                if (!this.collidesWith(Actor.player)) break;
                int v0 = 0;
                int v1 = 0;
                // Picks the right edge (index 2) when the player is to the right, else the left
                // edge (index 0).
                int v3 = this.posX < Actor.player.posX ? 2 : 0;
                switch (this.state) {
                    case 5: {
                        v0 = this.posX;
                        v1 = this.posY + this.hitBox[3];
                        break;
                    }
                    case 6: {
                        v0 = this.posX + this.hitBox[0];
                        v1 = this.posY;
                        break;
                    }
                    case 7: {
                        v0 = this.posX + this.hitBox[2];
                        v1 = this.posY;
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 8:
                    case 9:
                    case 10:
                    case 11: {
                        v0 = this.posX + this.hitBox[v3];
                        v1 = this.posY + this.hitBox[1];
                    }
                }
                // Only a hit that got through turns the player away from the trap.
                if (!Actor.hurtPlayer(this.damage, v0, v1)) break;
                Actor.player.setFacingDirection(Actor.player.posX > this.posX);
                break;
            }
            // Type 4: in state 3 a roughly 2 percent chance per tick switches to 1; in state 2 it
            // turns round at tile 2 below its leading edge or at a solid tile ahead of it.
            case 4: {
                if (this.state == 3) {
                    if (MainView.randomInt(100) >= 2) break;
                    this.state = 1;
                    break;
                }
                if (this.state != 2) break;
                this.hitOffset = this.isFacingLeft() ? 2 : 0;
                // Both probes use the leading edge chosen by facing; the wall probe looks 8 pixels
                // above posY and 10 pixels further ahead in the facing direction.
                if (TileMapView.getTileAt(this.posX + this.hitBox[this.hitOffset], this.posY + 8) != 2 && !Actor.isSolidTile(TileMapView.getTileAt(this.posX + this.hitBox[this.hitOffset] - this.randomOffset(10), this.posY - 8))) break;
                this.setFacingDirection(!this.isFacingLeft());
                this.setAnimState(2, true);
                break;
            }
            // Type 5 in state 1 fires its event once no type-0 actor overlaps it.
            case 5: {
                if (this.state != 1) break;
                this.target = Actor.findActorOfType(this, 0);
                if (this.target != null) break;
                TileMapView.pendingSprite = this;
                TileMapView.selectedIndex = 7;
                Actor.triggerEvent(this);
                break;
            }
            // The player's own behaviour here is energy bookkeeping; input is handled by
            // updatePlayerInput().
            case 6: {
                Actor.updateEnergy();
                break;
            }
            // Type 11: struck by the player's attack box it enters hurt state 4 once and loses
            // attackPower(); while idle it may start its firing state and turns toward a player
            // within 120 pixels vertically.
            case 11: {
                if (this.isHittingActor(Actor.player) && this.life > 0) {
                    if (this.state == 4) break;
                    this.setAnimState(4, false);
                    this.changeLife(Actor.attackPower(), -1);
                    Actor.spawnEffect(1, this.posX, Actor.player.posY + (Actor.player.frameBytes[1] >> 1));
                    break;
                }
                switch (this.state) {
                    case 0: {
                        // Example: 100 pixels away and 20 pixels apart vertically gives a 6
                        // percent chance per tick to enter state 1, whose end fires a bullet in
                        // advanceAnimation().
                        if (this.horizontalGap(Actor.player) <= 120 && this.verticalGap(Actor.player) < 32 && MainView.randomInt(100) < 6) {
                            this.setAnimState(1, true);
                        }
                        if (this.verticalGap(Actor.player) >= 120) break;
                        this.faceTarget();
                    }
                }
                break;
            }
            // Type 17: state 1 is the attack, dealing damage at a point 30 pixels ahead and 25 up;
            // states 0 and 3 swap by distance to the player.
            case 17: {
                if (this.isHittingActor(Actor.player) && this.life > 0 && this.state != 2) {
                    this.setAnimState(2, false);
                    Actor.spawnEffect(1, this.posX + this.randomOffset(-4), Actor.player.posY + (Actor.player.frameBytes[1] >> 1));
                    this.changeLife(Actor.attackPower(), -1);
                    break;
                }
                switch (this.state) {
                    case 1: {
                        Actor.applyHit(this, this.damage, this.posX + this.randomOffset(-30), this.posY - 25);
                        break;
                    }
                    case 3: {
                        this.faceTarget();
                        if (this.horizontalGap(Actor.player) < 35 && this.verticalGap(Actor.player) <= 32) {
                            if (MainView.randomInt(100) >= 10) break;
                            this.setAnimState(1, true);
                            break;
                        }
                        // Stays in state 3 unless the player is under 90 pixels away, within 32
                        // vertically and the way ahead is walkable, and then either an 8 percent
                        // roll passes or the gap exceeds 70; at a gap of 80 it switches at once,
                        // at 50 only on the roll.
                        if (this.horizontalGap(Actor.player) >= 90 || this.verticalGap(Actor.player) > 32 || !this.alignToTile(this.pathDir) || MainView.randomInt(100) >= 8 && this.horizontalGap(Actor.player) <= 70) break;
                        this.setAnimState(0, true);
                        break;
                    }
                    case 0: {
                        this.faceTarget();
                        // alignToTile() also snaps the actor back to the cell edge when the way
                        // ahead fails, so calling it moves the actor.
                        if (this.horizontalGap(Actor.player) >= 35 && this.verticalGap(Actor.player) <= 32 && this.alignToTile(this.pathDir)) break;
                        this.setAnimState(3, true);
                    }
                }
                break;
            }
            // Type 19 mirrors type 17 with a 50-pixel attack range, a 100-pixel approach range and
            // 12 percent rolls.
            case 19: {
                if (this.isHittingActor(Actor.player) && this.life > 0 && this.state != 2) {
                    this.setAnimState(2, false);
                    Actor.spawnEffect(1, this.posX + this.randomOffset(-4), Actor.player.posY + (Actor.player.frameBytes[1] >> 1));
                    this.changeLife(Actor.attackPower(), -1);
                    break;
                }
                switch (this.state) {
                    case 1: {
                        Actor.applyHit(this, this.damage, this.posX + this.randomOffset(-50), this.posY - 32);
                        break;
                    }
                    case 0: {
                        this.faceTarget();
                        if (this.horizontalGap(Actor.player) < 50 && this.verticalGap(Actor.player) <= 32) {
                            if (MainView.randomInt(100) >= 12) break;
                            this.setAnimState(1, true);
                            break;
                        }
                        if (this.horizontalGap(Actor.player) < 100 && this.verticalGap(Actor.player) <= 32 && MainView.randomInt(100) < 12 && this.alignToTile(this.pathDir)) {
                            this.setAnimState(3, true);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        this.faceTarget();
                        if (this.horizontalGap(Actor.player) >= 50 && this.verticalGap(Actor.player) <= 32 && this.alignToTile(this.pathDir)) break;
                        this.setAnimState(0, true);
                    }
                }
                break;
            }
            // Type 18 uses a 40-pixel attack range, a 110-pixel approach range and places its hit
            // using the bottom of its attack box.
            case 18: {
                if (this.isHittingActor(Actor.player) && this.life > 0 && this.state != 3) {
                    this.setAnimState(3, false);
                    Actor.spawnEffect(1, this.posX + this.randomOffset(-4), Actor.player.posY + (Actor.player.frameBytes[1] >> 1));
                    this.changeLife(Actor.attackPower(), -1);
                    break;
                }
                switch (this.state) {
                    case 2: {
                        Actor.applyHit(this, this.damage, this.posX + this.randomOffset(-35), this.posY + this.frameBytes[3] - 18);
                        break;
                    }
                    case 0: {
                        this.faceTarget();
                        if (this.horizontalGap(Actor.player) < 40 && this.verticalGap(Actor.player) <= 32) {
                            if (MainView.randomInt(100) >= 12) break;
                            this.setAnimState(2, true);
                            break;
                        }
                        if (this.horizontalGap(Actor.player) >= 110 || this.verticalGap(Actor.player) > 32 || MainView.randomInt(100) >= 12 || !this.alignToTile(this.pathDir)) break;
                        this.setAnimState(1, true);
                        break;
                    }
                    case 1: {
                        this.faceTarget();
                        if (this.horizontalGap(Actor.player) >= 40 && this.verticalGap(Actor.player) <= 32 && this.alignToTile(this.pathDir)) break;
                        this.setAnimState(0, true);
                    }
                }
                break;
            }
            // Type 16 flies; attackPhase, not state, drives its motion, and state 1 resets the
            // phase before checking whether the player is within 70 by 32 pixels.
            case 16: {
                if (this.isHittingActor(Actor.player) && this.life > 0 && this.state != 3) {
                    this.setAnimState(3, false);
                    Actor.spawnEffect(1, this.posX + this.randomOffset(-4), this.posY);
                    this.changeLife(Actor.attackPower(), -1);
                    break;
                }
                if (this.state == 1) {
                    this.attackPhase = 0;
                    if (this.horizontalGap(Actor.player) < 70 && this.verticalGap(Actor.player) < 32) {
                        this.attackPhase = 2;
                        this.setAnimState(2, true);
                    }
                } else if (this.state == 2 && MainView.randomInt(100) < 10) {
                    this.attackPhase = 2;
                }
                // Phase 1 hovers until the player moves away or a dive roll passes, phase 2 steers
                // toward the player, phase 3 deals damage at the player's X.
                switch (this.attackPhase) {
                    case 1: {
                        this.faceTarget();
                        // Leaving the hover needs more than 70 pixels across or more than 10
                        // pixels between its Y and the player's top.
                        if (this.horizontalGap(Actor.player) > 70 || Math.abs(Actor.player.posY + Actor.player.hitBox[1] - this.posY) > 10) {
                            this.attackPhase = 2;
                            break;
                        }
                        if (this.state != 2 || MainView.randomInt(100) >= 8) break;
                        this.attackPhase = 3;
                        this.setAnimState(0, true);
                        break;
                    }
                    // Steers at 3 pixels per tick horizontally outside a 25-pixel band, down at 3
                    // or up at 2 toward a 10-pixel band below the player's top; once both speeds
                    // are zero it hovers.
                    case 2: {
                        this.faceTarget();
                        if (this.posX > Actor.player.posX + 25) {
                            this.velX = -3;
                        } else if (this.posX < Actor.player.posX - 25) {
                            this.velX = 3;
                        } else {
                            this.velX = 0;
                        }
                        if (this.posY < Actor.player.posY + Actor.player.hitBox[1]) {
                            this.velY = 3;
                        } else if (this.posY > Actor.player.posY + Actor.player.hitBox[1] + 10) {
                            this.velY = -2;
                        } else {
                            this.velY = 0;
                        }
                        if (this.velX != 0 || this.velY != 0) break;
                        this.attackPhase = 1;
                        break;
                    }
                    case 3: {
                        if (this.state == 2) {
                            this.attackPhase = 2;
                        }
                        Actor.applyHit(this, this.damage, Actor.player.posX, this.posY + this.hitBox[3] - 8);
                        break;
                    }
                }
                break;
            }
            // Type 20: state 7 waits until the player is within 80 pixels, state 5 approaches
            // until 35 pixels or blocked, state 0 may attack (state 1) when within 45 pixels or
            // start state 6.
            case 20: {
                if (this.isHittingActor(Actor.player) && this.life > 0 && this.state != 2) {
                    this.setAnimState(2, false);
                    Actor.spawnEffect(1, this.posX + this.randomOffset(-4), Actor.player.posY + (Actor.player.frameBytes[1] >> 1));
                    this.changeLife(Actor.attackPower(), -1);
                    break;
                }
                switch (this.state) {
                    case 1: {
                        Actor.applyHit(this, this.damage, this.posX + this.randomOffset(-35), this.posY - 30);
                        break;
                    }
                    case 7: {
                        if (this.horizontalGap(Actor.player) <= 80) {
                            this.faceTarget();
                            if (!this.alignToTile(this.pathDir)) break;
                            this.setAnimState(5, true);
                        }
                        break;
                    }
                    case 5: {
                        this.faceTarget();
                        if (this.horizontalGap(Actor.player) > 35 && this.alignToTile(this.pathDir)) break;
                        this.setAnimState(3, true);
                        break;
                    }
                    case 0: {
                        this.faceTarget();
                        if (this.horizontalGap(Actor.player) <= 45) {
                            if (MainView.randomInt(100) >= 10) break;
                            if (this.verticalGap(Actor.player) >= 20) break;
                            this.setAnimState(1, true);
                            break;
                        }
                        if (this.verticalGap(Actor.player) < 30 && MainView.randomInt(100) < 5 && this.alignToTile(this.pathDir)) {
                            this.setAnimState(6, true);
                        }
                    }
                }
                break;
            }
            // Type 21 is the end actor: it takes damage only outside states 0, 2, 3, 4 and 7, and
            // the damage also builds chargeCount toward a forced teleport.
            case 21: {
                if (this.isHittingActor(Actor.player) && this.life > 0 && this.state != 0) {
                    // In these states a hit only makes an effect and a sound.
                    if (this.state == 4 || this.state == 2 || this.state == 3 || this.state == 7) {
                        Actor.spawnEffect(1, this.posX + this.randomOffset(-4), Actor.player.posY + (Actor.player.frameBytes[1] >> 1));
                        GamePlay.scheduleSound(6, 1);
                        break;
                    }
                    this.setAnimState(0, false);
                    Actor.spawnEffect(1, this.posX + this.randomOffset(-4), Actor.player.posY + (Actor.player.frameBytes[1] >> 1));
                    this.changeLife(Actor.attackPower(), -1);
                    chargeCount += Actor.attackPower();
                    break;
                }
                switch (this.state) {
                    case 4: {
                        this.faceTarget();
                        break;
                    }
                    case 3: {
                        Actor.applyHit(this, this.damage, this.posX + this.randomOffset(-60), this.posY - 35);
                        break;
                    }
                    case 5: {
                        this.faceTarget();
                        if (this.horizontalGap(Actor.player) <= 60) {
                            if (MainView.randomInt(100) < 8 && this.verticalGap(Actor.player) < 50) {
                                this.setAnimState(3, true);
                            }
                        } else if (this.horizontalGap(Actor.player) <= 120 && MainView.randomInt(100) < 12 && !Actor.flyerActive[0] && this.verticalGap(Actor.player) < 50) {
                            this.setAnimState(7, true);
                        }
                        // A random teleport needs the player far away (50 or more vertically, or
                        // 120 or more horizontally), a 3 percent roll, and a spot from
                        // findTeleportSpot(), which stores the destination.
                        if (this.verticalGap(Actor.player) < 50 && this.horizontalGap(Actor.player) < 120 || MainView.randomInt(100) >= 3 || !Actor.findTeleportSpot()) {
                            break;
                        }
                        this.setAnimState(2, true);
                        break;
                    }
                    case 0: {
                        if (this.life <= 0) {
                            break;
                        }
                        // After 50 damage it teleports 100 pixels in from the edge away from the
                        // player; with a map 800 wide and the player at X 500, the target is X
                        // 100.
                        if (chargeCount >= 50) {
                            savedX = Actor.player.posX > TileMapView.mapPixelWidth >> 1 ? 100 : TileMapView.mapPixelWidth - 100;
                            savedY = this.posY;
                            this.setAnimState(2, true);
                            break;
                        }
                        if (MainView.randomInt(100) >= 8) break;
                        this.setAnimState(3, true);
                    }
                }
                break;
            }
            // Type 22 damages the player when the player's box meets its attack box, placing the
            // impact 5 pixels toward the player on each axis.
            case 22: {
                if (!Actor.player.isHittingActor(this)) break;
                int v4 = 0;
                int v5 = 0;
                if (this.posX > Actor.player.posX) {
                    v4 = -5;
                } else if (this.posX < Actor.player.posX) {
                    v4 = 5;
                }
                if (this.posY + this.hitBox[1] < Actor.player.posY + Actor.player.hitBox[1]) {
                    v5 = 5;
                } else if (this.posY + this.hitBox[3] > Actor.player.posY + Actor.player.hitBox[3]) {
                    v5 = -5;
                }
                Actor.applyHit(this, this.damage, this.posX + v4, this.posY + v5);
                break;
            }
            // Type 13: a touch only moves it to state 2 and shows its current life as the number;
            // its life is not reduced here.
            case 13: {
                if (this.isHittingActor(Actor.player) && this.life > 0) {
                    if (this.state == 2) break;
                    this.setAnimState(2, true);
                    Actor.spawnEffect(1, this.posX, this.posY);
                    GamePlay.spawnDamageNumber(this.posX - 10, this.posY + this.hitBox[1], this.life);
                    GamePlay.scheduleSound(6, 1);
                    break;
                }
                if (this.state == 0) {
                    this.attackState = 0;
                }
                // attackState cycles: wait until the player is near and below, hold a spot beside
                // and above, dive, climb away, pause, then hold again.
                switch (this.attackState) {
                    case 0: {
                        if (this.horizontalGap(Actor.player) <= 70 && this.verticalGap(Actor.player) <= 90 && this.posY + this.hitBox[3] < Actor.player.posY + Actor.player.hitBox[3] || this.state != 0) {
                            this.faceTarget();
                            this.setAnimState(1, true);
                            this.attackState = 1;
                        }
                        break;
                    }
                    // Holds 50 to 62 pixels beside the player and 90 to 102 pixels above the
                    // player's bottom, with a random speed of 3 to 6; pickDirection() zeroes a
                    // speed already heading the same way.
                    case 1: {
                        this.faceTarget();
                        int v0 = MainView.randomRange(3, 6);
                        if (this.posX < Actor.player.posX) {
                            if (this.posX < Actor.player.posX - 50 - 12) {
                                this.velX = this.pickDirection(this.velX, v0);
                            } else if (this.posX > Actor.player.posX - 50) {
                                this.velX = this.pickDirection(this.velX, -v0);
                            } else {
                                this.velX = 0;
                            }
                        } else if (this.posX > Actor.player.posX + 50 + 12) {
                            this.velX = this.pickDirection(this.velX, -v0);
                        } else if (this.posX < Actor.player.posX + 50) {
                            this.velX = this.pickDirection(this.velX, v0);
                        } else {
                            this.velX = 0;
                        }
                        if (this.posY < Actor.player.posY + Actor.player.hitBox[3] - 90 - 12) {
                            this.velY = this.pickDirection(this.velY, v0);
                        } else if (this.posY > Actor.player.posY + Actor.player.hitBox[3] - 90) {
                            this.velY = this.pickDirection(this.velY, -v0);
                        } else {
                            this.velY = 0;
                        }
                        // Once settled on both axes, a 10 percent roll starts the dive with the
                        // horizontal speed mirrored by facing.
                        if (this.velX != 0 || this.velY != 0 || MainView.randomInt(100) >= 10) break;
                        this.attackState = 2;
                        this.velX = this.randomOffset(MainView.randomRange(-4, -6));
                        this.velY = MainView.randomRange(4, 6);
                        break;
                    }
                    // The dive stops sinking 26 pixels below the player's top and ends when it
                    // passes the player or either speed is zero; the damage point never lies above
                    // its own Y.
                    case 2: {
                        if (this.posY >= Actor.player.posY + Actor.player.hitBox[1] + 26) {
                            this.velY = 0;
                        }
                        if (this.isFacingLeft() && this.posX >= Actor.player.posX || !this.isFacingLeft() && this.posX <= Actor.player.posX || this.velX == 0 || this.velY == 0) {
                            this.attackState = 3;
                            this.velY = MainView.randomRange(-4, -6);
                            this.velX = this.randomOffset(MainView.randomRange(-4, -6));
                        }
                        int v0 = Actor.player.posY + Actor.player.hitBox[1];
                        if (v0 < this.posY) {
                            v0 = this.posY;
                        }
                        Actor.applyHit(this, this.damage, Actor.player.posX, v0);
                        break;
                    }
                    // Climbs until far, or stopped, then pauses with a 40 percent chance per tick.
                    case 3: {
                        if ((this.horizontalGap(Actor.player) > 70 || this.verticalGap(Actor.player) > 130 || this.velX == 0 || this.velY == 0) && MainView.randomInt(100) < 40) {
                            this.faceTarget();
                            this.attackState = 4;
                            this.velX = this.velY = 0;
                        }
                        break;
                    }
                    case 4: {
                        this.faceTarget();
                        if (MainView.randomInt(100) >= 8) break;
                        this.attackState = 1;
                    }
                }
                break;
            }
            // Type 14 is breakable only in state 2; each hit by the player's attack box costs
            // attackPower() and returns it to state 0, and at zero life it goes to state 1.
            case 14: {
                if (this.state != 2) break;
                if (!this.isHittingActor(Actor.player)) break;
                this.changeLife(Actor.attackPower(), -1);
                GamePlay.scheduleSound(6, 1);
                this.setAnimState(0, false);
                // Effect sits at the player's attack edge on the facing side, shifted 4 pixels
                // toward this actor.
                int v4 = Actor.player.isFacingLeft() ? 0 : 2;
                int v5 = this.posX > Actor.player.posX ? -4 : 4;
                Actor.spawnEffect(1, Actor.player.posX + Actor.player.frameBytes[v4] + v5, this.posY + (this.hitBox[1] >> 1));
                if (this.life > 0) break;
                this.setAnimState(1, false);
                break;
            }
            // Type 15 is a pickup taken on touch: state 0 restores life to savedLife, state 1
            // fills energy to 1000, state 2 sets the extra item and opens a popup; finished makes
            // the next update remove it.
            case 15: {
                if (!this.collidesWith(Actor.player) || this.finished) break;
                switch (this.state) {
                    case 0: {
                        Actor.player.life = Actor.savedLife;
                        Actor.game.gamePlay.lifeFlashTimer = 20;
                        GamePlay.spawnParticles(0, Actor.player.posX, Actor.player.posY);
                        GamePlay.scheduleSound(4, 1);
                        break;
                    }
                    case 1: {
                        Actor.energy = 1000;
                        Actor.game.gamePlay.energyFlashTimer = 20;
                        GamePlay.spawnParticles(1, Actor.player.posX, Actor.player.posY);
                        GamePlay.scheduleSound(4, 1);
                        break;
                    }
                    case 2: {
                        GamePlay.extraCount = 1;
                        GamePlay.openPopup(39, 4);
                        GamePlay.scheduleSound(5, 1);
                    }
                }
                this.finished = true;
                break;
            }
            // Type 12: state 1 is the attack, states 0 and 3 switch on whether the player is
            // between 35 and 110 pixels away and the way ahead is walkable.
            case 12: {
                if (this.isHittingActor(Actor.player) && this.life > 0 && this.state != 2) {
                    this.setAnimState(2, false);
                    Actor.spawnEffect(1, this.posX + this.randomOffset(-4), this.posY + this.hitBox[1]);
                    this.changeLife(Actor.attackPower(), -1);
                    break;
                }
                switch (this.state) {
                    case 1: {
                        Actor.applyHit(this, this.damage, Actor.player.posX, this.posY + this.hitBox[1]);
                        break;
                    }
                    case 0: {
                        if (!this.alignToTile(this.pathDir)) {
                            this.setAnimState(3, true);
                            break;
                        }
                        // Stays in state 0 only while the gap is over 35 and at most 110.
                        if (this.horizontalGap(Actor.player) <= 110 && this.horizontalGap(Actor.player) > 35) break;
                        this.setAnimState(3, true);
                        this.faceTarget();
                        break;
                    }
                    case 3: {
                        if (this.verticalGap(Actor.player) < 20) {
                            this.faceTarget();
                        }
                        if (this.horizontalGap(Actor.player) > 35) {
                            if (!this.alignToTile(this.pathDir)) break;
                            if (this.horizontalGap(Actor.player) > 110 || this.verticalGap(Actor.player) > 20) break;
                            this.setAnimState(0, true);
                            break;
                        }
                        // Close up, an attack needs less than 10 pixels of vertical gap and a 5
                        // percent roll.
                        if (this.verticalGap(Actor.player) >= 10) break;
                        if (MainView.randomInt(100) >= 5) break;
                        this.setAnimState(1, true);
                        break;
                    }
                }
                break;
            }
        }
        // Movement runs before the animation step, so a state change made by advanceAnimation()
        // takes effect in the next tick's motion.
        this.applyMovement();
        this.advanceAnimation();
    }

    /**
     * Looks for a landing spot 40 to 90 pixels to one side of the player, then the other, where
     * tile 13 lies one cell above and no solid tile four cells above; the player must be under
     * tile 13 too, and the result goes to savedX/savedY.
     */
    public static boolean findTeleportSpot() {
        if (magicCode4 != SplashScreen.codes[4]) {
            return false;
        }
        boolean spotFound = false;
        if (TileMapView.getTileAt(Actor.player.posX, Actor.player.posY - TileMapView.cellHeight) == 13) {
            Actor.savedX = Actor.player.posX + MainView.randomRange(40, 90);
            Actor.savedY = Actor.player.posY;
            // Only the first candidate is checked against nearby actors.
            if (Actor.hasActorAt(Actor.savedX, Actor.savedY)) {
                return false;
            }
            if (TileMapView.getTileAt(Actor.savedX, Actor.savedY - TileMapView.cellHeight) == 13 && !Actor.isSolidTile(TileMapView.getTileAt(Actor.savedX, Actor.savedY - TileMapView.cellHeight * 4))) {
                spotFound = true;
            } else {
                Actor.savedX = Actor.player.posX - MainView.randomRange(40, 90);
                if (TileMapView.getTileAt(Actor.savedX, Actor.savedY - TileMapView.cellHeight) == 13 && !Actor.isSolidTile(TileMapView.getTileAt(Actor.savedX, Actor.savedY - TileMapView.cellHeight * 4))) {
                    spotFound = true;
                }
            }
        }
        return spotFound;
    }

    /**
     * True when an actor other than type 21 is within 40 pixels horizontally and 20 vertically of
     * the point.
     */
    public static boolean hasActorAt(int x, int y) {
        if (magicCode3 != SplashScreen.codes[3]) {
            return false;
        }
        for (int i = MainView.actorCount - 1; i >= 0; --i) {
            if (MainView.actors[i].actorType == 21) {
                continue;
            }
            int actorX = MainView.actors[i].posX;
            int actorY = MainView.actors[i].posY;
            if (Math.abs(x - actorX) < 40 && Math.abs(y - actorY) < 20) {
                return true;
            }
        }
        return false;
    }

    /**
     * Damage of the player's current attack: state 44 uses attackB, combo state 37 doubles
     * attackA; with attackA 10, states 35 and 36 deal 10 and state 37 deals 20.
     */
    public static int attackPower() {
        if (magicCode2 != SplashScreen.codes[2]) {
            return 0;
        }
        if (Actor.player.state == 44) {
            return Actor.attackB;
        }
        if (Actor.player.state < 35 || Actor.player.state > 37) {
            return Actor.attackA;
        }
        return Actor.player.state == 37 ? Actor.attackA * 2 : Actor.attackA;
    }

    public int getLife() {
        if (magicCode6 != SplashScreen.codes[6]) {
            return 0;
        }
        return this.life;
    }

    public static int getEnergy() {
        if (magicCode7 != SplashScreen.codes[7]) {
            return 0;
        }
        if (Actor.player == null) {
            return 0;
        }
        return Actor.energy;
    }

    public void setLife(int life) {
        if (magicCode2 != SplashScreen.codes[2]) {
            return;
        }
        this.life = life;
    }

    public static void setEnergy(int energy) {
        if (magicCode4 != SplashScreen.codes[4]) {
            return;
        }
        Actor.energy = energy;
    }

    /**
     * Checks a step ahead: the tile beside the edge at posY must be solid and the tile at the box
     * top must not; otherwise the actor is snapped flush to the cell edge and false is returned.
     * Directions other than 0 and 1 return true without probing.
     */
    private boolean alignToTile(int direction) {
        if (magicCode0 != SplashScreen.codes[0]) {
            return false;
        }
        if (direction == 0) {
            Actor.probeX = this.posX + this.hitBox[2] + 2;
            Actor.probeYB = this.posY + this.hitBox[1];
            Actor.probeYTemp = this.posY;
            Actor.tileA = TileMapView.getTileAt(Actor.probeX, Actor.probeYB);
            Actor.tileB = TileMapView.getTileAt(Actor.probeX, Actor.probeYTemp);
            if (Actor.isSolidTile(Actor.tileA) || !Actor.isSolidTile(Actor.tileB)) {
                // Example with 16-pixel cells: posX 27 and hitBox[2] 8 give probeX 37, cell edge
                // 32, so posX becomes 24.
                this.posX = Actor.probeX / TileMapView.cellWidth * TileMapView.cellWidth - this.hitBox[2];
                return false;
            }
        } else if (direction == 1) {
            Actor.probeX = this.posX + this.hitBox[0] - 2;
            Actor.probeYB = this.posY + this.hitBox[1];
            Actor.probeYTemp = this.posY;
            Actor.tileA = TileMapView.getTileAt(Actor.probeX, Actor.probeYB);
            Actor.tileB = TileMapView.getTileAt(Actor.probeX, Actor.probeYTemp);
            if (Actor.isSolidTile(Actor.tileA) || !Actor.isSolidTile(Actor.tileB)) {
                this.posX = (Actor.probeX / TileMapView.cellWidth + 1) * TileMapView.cellWidth - this.hitBox[0];
                return false;
            }
        }
        return true;
    }

    /**
     * Sets player life and energy for a new level: restoring a save takes them from the save slot
     * arrays and clears the flag, otherwise life comes from the difficulty table, energy is full
     * and the counters are cleared.
     */
    public static void resetForLevel() {
        if (magicCode0 != SplashScreen.codes[0]) {
            return;
        }
        if (GamePlay.levelLoaded) {
            Actor.player.setLife(GamePlay.saveItemScores[GamePlay.saveSlot]);
            Actor.setEnergy(GamePlay.saveItemCounts[GamePlay.saveSlot]);
            GamePlay.levelLoaded = false;
        } else {
            Actor.chargeCount = 0;
            Actor.cooldown = 0;
            Actor.player.life = Actor.startLifeTable[GamePlay.difficulty];
            Actor.savedLife = Actor.player.life;
            Actor.energy = 1000;
        }
    }

    /**
     * Frees every effect, bullet and flyer slot.
     */
    public static void resetSlots() {
        if (magicCode4 != SplashScreen.codes[4]) {
            return;
        }
        for (int i = 0; i < 5; ++i) {
            Actor.effectActive[i] = false;
        }
        for (int i = 0; i < 3; ++i) {
            Actor.slotActive[i] = false;
        }
        for (int i = 0; i < 3; ++i) {
            Actor.flyerActive[i] = false;
        }
    }

    /**
     * Damages the player from an attacker; type 2 hurts unconditionally, others only when their
     * attack box overlaps the player.
     */
    private static void applyHit(final Actor attacker, int damage, int hitX, int hitY) {
        if (magicCode0 != SplashScreen.codes[0]) {
            return;
        }
        switch (attacker.actorType) {
            case 2: {
                Actor.hurtPlayer(damage, hitX, hitY);
                break;
            }
            default: {
                if (!Actor.player.isHittingActor(attacker)) break;
                // Also turns the player when the hit was absorbed by guard states 49 or 54;
                // reloading the frame re-derives the state's velocities with the new facing.
                if (!Actor.hurtPlayer(damage, hitX, hitY) && Actor.player.state != 49 && Actor.player.state != 54) break;
                Actor.player.setFacingDirection(attacker.posX < Actor.player.posX);
                Actor.player.loadAnimFrame();
            }
        }
    }

    /**
     * The player can be hurt only outside hurt, guard and special states, with no cooldown running
     * and life left.
     */
    private static boolean canAct() {
        if (magicCode2 != SplashScreen.codes[2]) {
            return false;
        }
        return Actor.player.state != 43 && Actor.player.state != 44 && Actor.player.state != 49 && Actor.player.state != 54 && Actor.player.state != 42 && Actor.player.state != 45 && Actor.cooldown <= 0 && Actor.player.life > 0;
    }

    /**
     * Applies damage and picks the hurt state; returns true only when damage was dealt.
     */
    private static boolean hurtPlayer(int damage, int hitX, int hitY) {
        if (magicCode4 != SplashScreen.codes[4]) {
            return false;
        }
        if (!Actor.canAct()) {
            return false;
        }
        Actor.spawnEffect(1, hitX, hitY);
        // States 48 and 53 absorb the hit by switching to 49 and 54.
        if (Actor.player.state == 48) {
            Actor.player.setAnimState(49, true);
            GamePlay.scheduleSound(6, 1);
            return false;
        }
        if (Actor.player.state == 53) {
            Actor.player.setAnimState(54, true);
            GamePlay.scheduleSound(6, 1);
            return false;
        }
        Actor.player.changeLife(damage, -1);
        int hurtState = 0;
        // State 23 drops the player 50 pixels into 42; states 29, 25 and 16 restart themselves; on
        // the ground the player goes to 11 or 38 when supported and 42 when not; in the air to 41
        // or 45.
        if (Actor.player.state == 23) {
            hurtState = 42;
            Actor.player.posY += 50;
        } else if (Actor.player.state == 29 || Actor.player.state == 25 || Actor.player.state == 16) {
            hurtState = Actor.player.state;
        } else if (!Actor.airborne) {
            Actor.tileA = TileMapView.getTileAt(Actor.player.posX, Actor.player.posY);
            // findBlockingActor() can move the player onto the actor it finds, so this check has
            // side effects.
            if (Actor.isSolidTile(Actor.tileA) && Actor.player.state != 30 || Actor.findBlockingActor() >= 0) {
                hurtState = Actor.player.life <= 0 ? 38 : 11;
            } else {
                hurtState = 42;
            }
        } else {
            hurtState = Actor.player.life <= 0 ? 45 : 41;
        }
        GamePlay.leftTapTimer = 0;
        GamePlay.rightTapTimer = 0;
        Actor.player.setAnimState(hurtState, true);
        GamePlay.scheduleSound(6, 1);
        // A lethal hit sets no cooldown.
        if (Actor.player.life > 0) {
            Actor.cooldown = 20;
        }
        return true;
    }

    /**
     * Changes life by amount times sign, clamps at 0, and for enemies shows the damage capped at
     * the life left; an enemy with 8 life hit for 15 shows 8 and ends at 0.
     */
    private void changeLife(int v0, int v1) {
        if (magicCode3 != SplashScreen.codes[3]) {
            return;
        }
        int v2 = v0;
        if (v2 > this.life) {
            v2 = this.life;
        }
        this.life += v0 * v1;
        if (this.life < 0) {
            this.life = 0;
        } else if (this.actorType == 6 && v1 == -1) {
            Actor.game.gamePlay.lifeFlashTimer = 10;
        }
        if (Actor.isEnemyType(this.actorType)) {
            GamePlay.spawnDamageNumber(this.posX - 10, this.posY + this.hitBox[1], v2);
            if (this.life <= 0) {
                GamePlay.scheduleSound(10, 1);
            } else {
                GamePlay.scheduleSound(6, 1);
            }
        }
    }

    /**
     * Returns desired only when it points against current or current is zero; current 0 and
     * desired 4 gives 4, current 4 and desired 5 gives 0, current 4 and desired -5 gives -5.
     */
    public int pickDirection(int current, int desired) {
        if (magicCode6 != SplashScreen.codes[6]) {
            return 0;
        }
        if ((current > 0 || desired <= 0) && (current < 0 || desired >= 0)) {
            return 0;
        }
        return desired;
    }

    /**
     * Distance between origins on the X axis.
     */
    private int horizontalGap(Actor actor) {
        if (magicCode5 != SplashScreen.codes[5]) {
            return 0;
        }
        return Math.abs(this.posX - actor.posX);
    }

    /**
     * Distance between the bottom edges of both boxes.
     */
    private int verticalGap(Actor actor) {
        if (magicCode5 != SplashScreen.codes[5]) {
            return 0;
        }
        return Math.abs(this.posY + this.hitBox[3] - actor.posY - actor.hitBox[3]);
    }

    /**
     * Faces the player; pathDir then points alignToTile() at the side the actor faces.
     */
    private void faceTarget() {
        if (magicCode5 != SplashScreen.codes[5]) {
            return;
        }
        this.setFacingDirection(this.posX < Actor.player.posX);
        this.pathDir = this.isFacingLeft() ? 0 : 1;
    }

    /**
     * Runs from the player's update: applies the state's energy delta, handles exhaustion,
     * advances combos and counts down the hurt cooldown.
     */
    private static void updateEnergy() {
        if (magicCode1 != SplashScreen.codes[1]) {
            return;
        }
        if (MainView.paused) return;
        if (GamePlay.popupOpen) return;
        if (Actor.player.life > 0) {
            // Example: state 5 adds 2 per tick and state 11 removes 10, then the total is clamped
            // to 0..1000.
            Actor.energy += Actor.moveTableValue(Actor.player.state);
            if (Actor.energy < 0) {
                Actor.energy = 0;
                if (Actor.player.state == 5) {
                    Actor.player.setAnimState(52, true);
                }
            } else if (Actor.energy > 1000) {
                Actor.energy = 1000;
            }
            // Recovery from state 52 back to 5 waits for 60 energy, while dropping from 5 to 52
            // already happens below 5, so the player does not flip between them.
            if (Actor.energy >= 60) {
                if (Actor.player.state == 52) {
                    Actor.player.setAnimState(5, true);
                }
            } else if (Actor.energy > 0 && Actor.energy < 5) {
                if (Actor.player.state == 5) {
                    Actor.player.setAnimState(52, true);
                }
            } else if (Actor.energy <= 0 && Actor.player.state != 45) {
                // With energy gone, hanging and chain states fall, the player falls when nothing
                // supports them, and otherwise lands in 27 or 5; state 45 is left alone.
                if (Actor.player.state == 23) {
                    Actor.player.posX -= Actor.player.randomOffset(10);
                    Actor.player.posY += 56;
                    Actor.player.setAnimState(30, true);
                } else if (Actor.player.state == 29 || Actor.player.state == 16 || Actor.player.state == 46 || SegmentChain.dragging) {
                    // Letting go of a chain clears its selection before the player drops 45
                    // pixels.
                    SegmentChain.resetSelection();
                    Actor.player.posY += 45;
                    Actor.player.setAnimState(30, true);
                } else if (!Actor.isSolidTile(TileMapView.getTileAt(Actor.player.posX, Actor.player.posY)) && Actor.player.state != 42 && Actor.findBlockingActor() < 0) {
                    Actor.player.setAnimState(30, false);
                } else if (Actor.airborne) {
                    Actor.player.setAnimState(27, false);
                } else {
                    Actor.player.setAnimState(5, false);
                }
            }
        }
        // Pressing key mask 16 during combo state 35 or 36 after an enemy was struck moves to the
        // next state with a 2-pixel push and a 6-pixel step in the facing direction.
        switch (Actor.player.state) {
            case 35:
            case 36: {
                if (!MainView.isPressed(16)) break;
                if (!Actor.hitFlag) break;
                int nextState = Actor.player.state + 1;
                Actor.player.setAnimState(nextState, true);
                Actor.player.velX = Actor.player.randomOffset(2);
                Actor.player.posX += Actor.player.randomOffset(6);
                Actor.hitFlag = false;
            }
        }
        // The cooldown only counts while the player updates, so pauses and popups freeze it.
        if (Actor.cooldown > 0 && !MainView.paused) {
            --Actor.cooldown;
        }
    }

    /**
     * Moves the actor by its velocity, then adds acceleration, so a tick with velY 3 and accelY 2
     * moves 3 and leaves velY 5; after that it resolves ceilings, walls, type logic and actor
     * contacts in that order.
     */
    private void applyMovement() {
        if (magicCode5 != SplashScreen.codes[5]) {
            return;
        }
        // While capped, the player's height keeps growing by accelY each tick, so longer falls
        // reach the damage thresholds.
        if (this.velY > Actor.maxFallSpeed) {
            this.velY = Actor.maxFallSpeed;
            if (this.actorType == 6) {
                this.height += this.accelY;
            }
        } else if (this.actorType == 6) {
            this.height = this.velY;
        }
        this.posX += this.velX;
        this.posY += this.velY;
        this.velX += this.accelX;
        this.velY += this.accelY;
        this.getFrameHitBox();
        // A rising solid actor that hits a solid tile at its top is pushed below that cell; the
        // probe looks further up when rising faster than 12. Example: a top at 37 with 16-pixel
        // cells ends at 48.
        if (this.velY < 0 && Actor.isSolid(this)) {
            int probeDy = 0;
            if (this.velY < -12) {
                probeDy = this.velY;
            }
            if (this.velX < 0) {
                Actor.tileA = TileMapView.getTileAt(this.posX - 5, this.posY + this.hitBox[1] + probeDy);
            } else {
                Actor.tileA = TileMapView.getTileAt(this.posX + 5, this.posY + this.hitBox[1] + probeDy);
            }
            if (Actor.isSolidTile(Actor.tileA)) {
                this.posY = ((this.posY + this.hitBox[1]) / TileMapView.cellHeight + 1) * TileMapView.cellHeight - this.hitBox[1];
            }
        }
        if (this.velX != 0) {
            this.resolveHorizontal();
        }
        // The type logic runs after the wall check and before the actor checks, so its snaps are
        // what those checks see.
        this.updateByType();
        if (this.velX != 0) {
            this.resolveActorCollision();
        }
        if (this.velY != 0) {
            this.resolveVertical();
        }
    }

    /**
     * Keeps walkers off empty tiles and out of walls; types 13, 16 and 22 fly and are skipped.
     */
    private void resolveHorizontal() {
        if (magicCode0 != SplashScreen.codes[0]) {
            return;
        }
        if (this.actorType == 13 || this.actorType == 16 || this.actorType == 22) {
            return;
        }
        // An enemy whose leading edge would stand over a non-solid tile at posY is pushed back to
        // the cell edge, which keeps it on its platform.
        if (Actor.isEnemyType(this.actorType)) {
            this.hitDirIndex = this.velX > 0 ? 2 : 0;
            Actor.tileA = TileMapView.getTileAt(this.posX + this.hitBox[this.hitDirIndex], this.posY);
            if (!Actor.isSolidTile(Actor.tileA)) {
                if (this.velX > 0) {
                    this.posX = (this.posX + this.hitBox[this.hitDirIndex]) / TileMapView.cellWidth * TileMapView.cellWidth - this.hitBox[this.hitDirIndex];
                } else {
                    this.posX = ((this.posX + this.hitBox[this.hitDirIndex]) / TileMapView.cellWidth + 1) * TileMapView.cellWidth - this.hitBox[this.hitDirIndex];
                }
            }
        }
        switch (this.actorType) {
            // Type 0 moves only while the player pushes or pulls it (states 9 and 10); a wall 4
            // pixels beyond either edge stops it and drags the player back against it.
            case 0: {
                if (Actor.player.state != 10 && Actor.player.state != 9) break;
                if (this.probeTile(0, 3, -4, 0) == 2 || Actor.isSolidTile(this.probeTile(0, 1, -4, 0))) {
                    this.posX = ((this.posX - 4 + this.hitBox[0]) / TileMapView.cellWidth + 1) * TileMapView.cellWidth - this.hitBox[0] + 4;
                    if (Actor.player.isFacingLeft()) break;
                    Actor.player.posX = this.posX + this.hitBox[0] - Actor.player.hitBox[2];
                    break;
                }
                if (this.probeTile(2, 3, 4, 0) != 2 && !Actor.isSolidTile(this.probeTile(2, 1, 4, 0))) break;
                this.posX = (this.posX + 4 + this.hitBox[2]) / TileMapView.cellWidth * TileMapView.cellWidth - this.hitBox[2] - 4;
                if (!Actor.player.isFacingLeft()) break;
                Actor.player.posX = this.posX + this.hitBox[2] - Actor.player.hitBox[0];
                break;
            }
            // Probes both side edges near the top, near the bottom, and a third point when the box
            // is tall enough; the first solid hit snaps the actor 2 pixels clear of the wall.
            default: {
                this.probeY[0] = this.posY + this.hitBox[1] + 4;
                this.probeY[1] = this.posY + this.hitBox[3] - 20;
                this.probeY[2] = this.posY - 12 - this.velY;
                // The third probe, 12 pixels above posY less velY, is only used when it lies below
                // the top probe.
                if (this.probeY[2] > this.probeY[0]) {
                    this.probeCount = 3;
                } else {
                    this.probeCount = 2;
                }
                for (int i = 0; i < this.probeCount; ++i) {
                    Actor.tileA = TileMapView.getTileAt(this.posX + this.hitBox[0], this.probeY[i]);
                    Actor.tileB = TileMapView.getTileAt(this.posX + this.hitBox[2], this.probeY[i]);
                    if (this.velX <= 0 && Actor.isSolidTile(Actor.tileA)) {
                        this.posX = ((this.posX + this.hitBox[0]) / TileMapView.cellWidth + 1) * TileMapView.cellWidth - this.hitBox[0] + 2;
                        // A falling player hitting a wall loses horizontal speed.
                        if (this.actorType == 6 && (Actor.player.state == 30 || Actor.player.state == 33)) {
                            this.velX = 0;
                        }
                        return;
                    }
                    if (this.velX >= 0 && Actor.isSolidTile(Actor.tileB)) {
                        this.posX = (this.posX + this.hitBox[2]) / TileMapView.cellWidth * TileMapView.cellWidth - this.hitBox[2] - 2;
                        if (this.actorType == 6 && (Actor.player.state == 30 || Actor.player.state == 33)) {
                            this.velX = 0;
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Finds a solid, non-enemy actor the player stands on; on a hit it moves the player's posY 4
     * pixels below that actor's top, lands jump states 3 and 31 in 4, and returns the actor's
     * type, or -1 when there is none.
     */
    private static int findBlockingActor() {
        if (magicCode6 != SplashScreen.codes[6]) {
            return 0;
        }
        for (int v0 = MainView.actorCount - 1; v0 >= 0; --v0) {
            if (v0 == Actor.player.selfIndex) continue;
            Actor v1 = MainView.actors[v0];
            if (v1.flags[5]) continue;
            if (!Actor.isSolid(v1)) continue;
            if (Actor.isEnemyType(v1.actorType)) continue;
            // Standing on a solid tile makes actor support irrelevant.
            if (Actor.isSolidTile(TileMapView.getTileAt(Actor.player.posX, Actor.player.posY))) continue;
            if (v1.actorType == 5) continue;
            // A type-0 block supports only from close above, or when overlapping while falling
            // faster than 4, and returns 0 at once.
            if (v1.actorType == 0) {
                if (Actor.player.isAboveActor(v1, 4) || Actor.hitsActor(Actor.player.posX, Actor.player.posY, v1, 2) && Actor.player.velY > 4) {
                    Actor.player.posY = v1.posY + v1.hitBox[1] + 4;
                    return 0;
                }
                continue;
            }
            if (!(Actor.hitsActor(Actor.player.posX, Actor.player.posY, v1, 2) || Actor.hitsActor(Actor.player.posX, Actor.player.posY + 4, v1, 2))) continue;
            Actor.player.posY = v1.posY + v1.hitBox[1] + 4;
            if (Actor.player.state == 3 || Actor.player.state == 31) {
                Actor.player.setAnimState(4, true);
            }
            // Landing on a type-1 actor in state 2 switches it to state 1.
            if (v1.actorType == 1 && v1.state == 2 && Actor.player.velY > 0) {
                v1.setAnimState(1, true);
            }
            return v1.actorType;
        }
        return -1;
    }

    /**
     * Finds a solid non-enemy actor at the player's head and returns its type, or -1; the probe
     * sits 4 pixels inside each side at the top, 8 pixels higher when airborne.
     */
    private static int findHitActorType() {
        if (magicCode6 != SplashScreen.codes[6]) {
            return 0;
        }
        for (int v0 = MainView.actorCount - 1; v0 >= 0; --v0) {
            if (v0 == Actor.player.selfIndex || MainView.actors[v0].flags[5] || !Actor.isSolid(MainView.actors[v0]) || Actor.isEnemyType(MainView.actors[v0].actorType)) continue;
            int v1 = Actor.airborne ? 8 : 0;
            Actor.edgeLeftA = Actor.player.posX + Actor.player.hitBox[0] + 4;
            Actor.edgeRightA = Actor.player.posX + Actor.player.hitBox[2] - 4;
            Actor.topEdge = Actor.player.posY + Actor.player.hitBox[1] - v1;
            Actor.bottomEdgeOther = MainView.actors[v0].posY + MainView.actors[v0].hitBox[3];
            // Reports a hit at the left point, or at the right point when the player's top is not
            // above the other's bottom.
            if (!Actor.hitsActor(Actor.edgeLeftA, Actor.topEdge, MainView.actors[v0], 2) && (!Actor.hitsActor(Actor.edgeRightA, Actor.topEdge, MainView.actors[v0], 2) || Actor.topEdge < Actor.bottomEdgeOther)) continue;
            return MainView.actors[v0].actorType;
        }
        return -1;
    }

    /**
     * True when the block is within 20 pixels on the side the player faces.
     */
    private static boolean isFacingBlock(final Actor block) {
        if (magicCode0 != SplashScreen.codes[0]) {
            return false;
        }
        return Actor.player.isFacingLeft() && Actor.player.isLeftOf(block, 20) || !Actor.player.isFacingLeft() && Actor.player.isRightOf(block, 20);
    }

    /**
     * Returns the first actor of the given type overlapping source, skipping source and the
     * player, or null.
     */
    private static Actor findActorOfType(final Actor source, final int type) {
        if (magicCode1 != SplashScreen.codes[1]) {
            return null;
        }
        for (int i = 0; i < MainView.actorCount; ++i) {
            if (i == source.selfIndex || MainView.actors[i] == Actor.player || !source.collidesWith(MainView.actors[i]) || MainView.actors[i].actorType != type) continue;
            return MainView.actors[i];
        }
        return null;
    }

    /**
     * Starts a scene transition: marks the actor as the pending sprite, keeps it active, saves the
     * camera and starts a fade; type 5 then toggles with its linked actor and moves the camera to
     * it.
     */
    public static void triggerEvent(final Actor v0) {
        if (magicCode6 != SplashScreen.codes[6]) {
            return;
        }
        TileMapView.exitPending = true;
        TileMapView.pendingSprite = v0;
        v0.setAlwaysActive(true);
        TileMapView.saveCamera();
        final int v = v0.actorType;
        GamePlay.startFade();
        switch (v) {
            case 5: {
                // params[0] holds the linked actor id; -1 means none and ends here.
                final int v2 = v0.params[0];
                if (v2 != -1) {
                    final int v3 = v2 & 0xFF;
                    MainView.logError(new StringBuffer().append("linkActorID: ").append(v3).toString());
                    final Actor linked = MainView.spawnActor(v3);
                    TileMapView.followSprite = linked;
                    MainView.logError(new StringBuffer().append("type: ").append(TileMapView.followSprite.actorType).toString());
                    // State 0 with the linked actor in state 4 switches to 1; state 1 with the
                    // linked actor in state 6 switches to 0; any other pair leaves without
                    // disabling keys or moving the camera.
                    if (v0.state == 0 && linked.state == 4) {
                        v0.setAnimState(1, true);
                        TileMapView.selectedIndex = 5;
                        GamePlay.fadeText = new StringBuffer().append(GamePlay.fadeText).append(Hud.getText(24)).toString();
                        MainView.logError("1111");
                    } else {
                        if (v0.state != 1 || TileMapView.followSprite.state != 6) {
                            MainView.logError("3333");
                            break;
                        }
                        v0.setAnimState(0, true);
                        TileMapView.selectedIndex = 7;
                        GamePlay.fadeText = new StringBuffer().append(GamePlay.fadeText).append(Hud.getText(25)).toString();
                        MainView.logError("2222");
                    }
                    MainView.logError("444");
                    TileMapView.followSprite.setAlwaysActive(true);
                    // Input stays disabled while the camera follows the linked actor.
                    MainView.clearKeys();
                    MainView.keysEnabled = false;
                    TileMapView.setFocus(TileMapView.followSprite, true);
                    TileMapView.transitionStep = 0;
                    TileMapView.exitPending = true;
                }
                break;
            }
        }
    }

    /**
     * Solid types: the player, types 0, 1, 5 and 14, and enemies other than the flying types 13
     * and 16.
     */
    public static boolean isSolid(final Actor actor) {
        if (magicCode1 != SplashScreen.codes[1]) {
            return false;
        }
        return actor.actorType == 6 || actor.actorType == 1 || actor.actorType == 0 || actor.actorType == 5 || actor.actorType == 14 || (Actor.isEnemyType(actor.actorType) && actor.actorType != 13 && actor.actorType != 16);
    }

    /**
     * Nine enemy types: 11 to 13 and 16 to 21.
     */
    public static boolean isEnemyType(final int type) {
        if (magicCode5 != SplashScreen.codes[5]) {
            return false;
        }
        return (type >= 11 && type <= 13) || (type >= 16 && type <= 21);
    }

    /**
     * Separates this actor from the first solid actor it overlaps and then returns, so one contact
     * is resolved per tick; enemies pass through each other.
     */
    public void resolveActorCollision() {
        if (magicCode4 != SplashScreen.codes[4]) {
            return;
        }
        if (this.flags[5] || !Actor.isSolid(this)) return;
        for (int v0 = MainView.actorCount - 1; v0 >= 0; --v0) {
            if (v0 == this.selfIndex) continue;
            Actor.other = MainView.actors[v0];
            if (Actor.other.flags[5]) continue;
            if (!Actor.isSolid(Actor.other)) continue;
            if (Actor.isEnemyType(this.actorType) && Actor.isEnemyType(Actor.other.actorType)) continue;
            if (!this.collidesWith(Actor.other)) continue;
            // A running player (state 15) meeting a block it faces stops in 34; a pushing or
            // pulling player carries the block and fires its type-5 event when the block reaches
            // one in state 0.
            if (this.actorType == 6 && Actor.other.actorType == 0) {
                if (Actor.player.state == 15) {
                    if (Actor.isFacingBlock(Actor.other)) {
                        Actor.player.setAnimState(34, true);
                    }
                } else if (Actor.player.state == 10 || Actor.player.state == 9) {
                    if (Actor.player.isFacingLeft()) {
                        Actor.other.posX = Actor.player.posX + Actor.player.hitBox[0] - Actor.other.hitBox[2];
                    } else {
                        Actor.other.posX = Actor.player.posX + Actor.player.hitBox[2] - Actor.other.hitBox[0];
                    }
                    final Actor lg = Actor.findActorOfType(Actor.other, 5);
                    if (lg != null && lg.actorType == 5 && lg.state == 0) {
                        Actor.other.setAlwaysActive(true);
                        Actor.triggerEvent(lg);
                        return;
                    }
                    Actor.other.resolveHorizontal();
                }
            }
            // Pushes this actor out sideways; a falling player pressing into the actor it faces
            // sets a ledge-grab candidate.
            int v2 = 0;
            if (this.velX >= 0 && this.isRightOf(Actor.other, 20)) {
                this.posX = Actor.other.posX + Actor.other.hitBox[0] - this.hitBox[2];
                if (Actor.player.velY > 0 && this.actorType == 6 && !Actor.player.isFacingLeft()) {
                    v2 = 1;
                }
            } else if (this.velX <= 0 && this.isLeftOf(Actor.other, 20)) {
                this.posX = Actor.other.posX + Actor.other.hitBox[2] - this.hitBox[0];
                if (Actor.player.velY > 0 && this.actorType == 6 && Actor.player.isFacingLeft()) {
                    v2 = 1;
                }
            }
            // The grab needs a type-1 actor in state 2, no actor underfoot, the player's top at
            // most 10 pixels below its top, and no solid tile at the player's position.
            if (v2 != 0 && Actor.other.actorType == 1 && Actor.other.state == 2 && Actor.findBlockingActor() < 0 && Actor.player.posY + Actor.player.hitBox[1] <= Actor.other.posY + Actor.other.hitBox[1] + 10 && !Actor.isSolidTile(TileMapView.getTileAt(Actor.player.posX, Actor.player.posY))) {
                this.hitDirIndex = (this.isFacingLeft() ? 0 : 2);
                this.hitDirIndex2 = 1;
                this.hitOffset = this.randomOffset(6);
                this.hitLen = 6;
                final int v3 = Actor.player.posY + Actor.player.hitBox[this.hitDirIndex2] + this.hitLen;
                // A point 6 pixels below the player's top must lie inside the other's vertical
                // span; the player then hangs at the near edge in state 23.
                if (v3 < Actor.other.posY + Actor.other.hitBox[3] && v3 > Actor.other.posY + Actor.other.hitBox[1]) {
                    this.posX = (this.isFacingLeft() ? (Actor.other.posX + Actor.other.hitBox[2]) : (Actor.other.posX + Actor.other.hitBox[0]));
                    this.posY = Actor.other.posY + Actor.other.hitBox[1] + 4;
                    this.setAnimState(23, true);
                    return;
                }
            }
            return;
        }
    }

    /**
     * Settles this actor on or under the first solid actor it overlaps, then stops; skipped while
     * it stands on a solid tile.
     */
    private void resolveVertical() {
        if (magicCode1 != SplashScreen.codes[1]) {
            return;
        }
        if (this.flags[5] || !Actor.isSolid(this)) return;
        for (int i = MainView.actorCount - 1; i >= 0; --i) {
            if (i == this.selfIndex) continue;
            Actor.other = MainView.actors[i];
            if (Actor.other.flags[5]) continue;
            if (!Actor.isSolid(Actor.other)) continue;
            if (Actor.isSolidTile(TileMapView.getTileAt(this.posX, this.posY))) continue;
            if (!this.collidesWith(Actor.other)) continue;
            if (this.actorType == 6) {
                // The player ignores type 5 and enemies here, and lands on other actors with feet
                // 4 pixels into their top.
                if (Actor.other.actorType == 5) break;
                if (this.isAboveActor(Actor.other, 8)) {
                    if (!Actor.isEnemyType(Actor.other.actorType)) {
                        Actor.player.posY = Actor.other.posY + Actor.other.hitBox[1] + 4;
                        break;
                    }
                }
            }
            if (this.actorType == 6 && Actor.isEnemyType(Actor.other.actorType)) break;
            // Other actors rest 2 pixels above or below the one they overlap.
            if (this.isAboveActor(Actor.other, 8)) {
                this.posY = Actor.other.posY + Actor.other.hitBox[1] - this.hitBox[3] - 2;
                break;
            }
            if (this.isBelowActor(Actor.other, 8)) {
                this.posY = Actor.other.posY + Actor.other.hitBox[3] - this.hitBox[1] + 2;
                break;
            }
            break;
        }
    }

    /**
     * Tile codes 1 to 3 block movement; 0 and every other code do not.
     */
    public static boolean isSolidTile(final int tile) {
        if (magicCode3 != SplashScreen.codes[3]) {
            return false;
        }
        return tile > 0 && tile <= 3;
    }

    /**
     * Returns the tile at an edge of the freshly read box plus an offset; an edge index of -1 uses
     * the origin, so probeTile(0, 3, -4, 0) reads 4 pixels left of the left edge at the bottom.
     */
    public int probeTile(final int xEdge, final int yEdge, final int dx, final int dy) {
        if (magicCode2 != SplashScreen.codes[2]) {
            return 0;
        }
        this.getFrameHitBox();
        Actor.offsetX = ((xEdge >= 0) ? this.hitBox[xEdge] : 0);
        Actor.offsetY = ((yEdge >= 0) ? this.hitBox[yEdge] : 0);
        return TileMapView.getTileAt(this.posX + Actor.offsetX + dx, this.posY + Actor.offsetY + dy);
    }

    /**
     * Tile codes 17 to 32 map to hint indices 0 to 15.
     */
    public static boolean isHintTile(final int tile) {
        if (magicCode4 != SplashScreen.codes[4]) {
            return false;
        }
        return tile >= 17 && tile < 33;
    }

    /**
     * Ends a landing with state 45 and a sound; damage follows dangerThresholds, so a height of 35
     * costs 30 life and anything above 40 kills.
     */
    public static void applyFallDamage() {
        if (magicCode2 != SplashScreen.codes[2]) {
            return;
        }
        if (Actor.player.height > Actor.dangerThresholds[0]) {
            Actor.player.setLife(0);
        } else if (Actor.player.height > Actor.dangerThresholds[1]) {
            Actor.player.changeLife(30, -1);
        } else if (Actor.player.height > Actor.dangerThresholds[2]) {
            Actor.player.changeLife(20, -1);
        }
        GamePlay.scheduleSound(6, 1);
        Actor.player.setAnimState(45, true);
    }

    /**
     * Per-type work after wall resolution: snapping walkers to their floor row, redirecting type
     * 22 by tile, and all player landing, grabbing and level-exit logic.
     */
    private void updateByType() {
        if (magicCode5 != SplashScreen.codes[5]) {
            return;
        }
        switch (this.actorType) {
            case 0: {
                // Example with 16-pixel cells: posY 37 becomes 42 for a block; walkers below get
                // 35.
                this.posY = this.posY / TileMapView.cellHeight * TileMapView.cellHeight + 10;
                break;
            }
            case 14:
            case 17:
            case 18:
            case 19:
            case 20:
            case 11:
            case 12: {
                this.posY = this.posY / TileMapView.cellHeight * TileMapView.cellHeight + 3;
                break;
            }
            case 22: {
                Actor.tileA = TileMapView.getTileAt(this.posX, this.posY);
                if (Actor.tileA >= 11 && Actor.tileA <= 14) {
                    // Tile 13 gives pair index 4, so the velocity becomes (0, 2).
                    final int v0 = Actor.tileA - 11 << 1;
                    this.velX = Actor.offsetTable[v0];
                    this.velY = Actor.offsetTable[v0 + 1];
                }
                break;
            }
            case 6: {
                // Hint tiles: the first touch opens the matching hint popup
                if (GamePlay.hintsEnabled && !GamePlay.popupOpen) {
                    Actor.tileA = TileMapView.getTileAt(this.posX, this.posY - 16);
                    if (Actor.isHintTile(Actor.tileA)) {
                        // Example: tile 20 gives index 3; on level 1 it becomes popup 15, on level
                        // 2 popup 30; levels without a case get -100.
                        int hintIndex = Actor.tileA - 17;
                        if (!GamePlay.flags[hintIndex]) {
                            GamePlay.flags[hintIndex] = true;
                            if (hintIndex == 15) {
                                if (MainView.hasSpecialActor()) {
                                    GamePlay.openPopup(12, 4);
                                }
                            } else {
                                switch (GamePlay.level) {
                                    case 0:
                                        hintIndex += 0;
                                        break;
                                    case 1:
                                        hintIndex += 12;
                                        break;
                                    case 2:
                                        hintIndex += 27;
                                        break;
                                    case 7:
                                        hintIndex += 32;
                                        break;
                                    case 9:
                                        hintIndex += 33;
                                        break;
                                    default:
                                        hintIndex = -100;
                                        break;
                                }
                                if (0 + hintIndex > 33) {
                                    MainView.logError("CElement() 提示索引越界");
                                }
                                GamePlay.openPopup(0 + hintIndex, 4);
                            }
                        }
                    }
                }
                // Landing logic runs while falling or standing on an actor; going 80 pixels below
                // the map outside the last level starts the ending and zeroes life.
                int blocker = Actor.findBlockingActor();
                if (this.velY > 0 || blocker >= 0) {
                    if (!GamePlay.isLastLevel && this.posY > TileMapView.mapPixelHeight + 80) {
                        GamePlay.startEnding();
                        this.life = 0;
                    }
                    Actor.tileA = TileMapView.getTileAt(this.posX, this.posY);
                    // On an actor: a high fall costs life, otherwise fall states land (30 to 4, 33
                    // to 24, 42 to 45).
                    if (blocker >= 0) {
                        if (this.height > 22) {
                            Actor.applyFallDamage();
                        } else if (this.state == 30) {
                            this.setAnimState(4, true);
                        } else if (this.state == 33) {
                            this.setAnimState(24, true);
                        } else if (this.state == 42) {
                            this.setAnimState(45, true);
                        }
                    } else if (!Actor.isSolidTile(Actor.tileA)) {
                        // With no solid tile underfoot, a player outside falling and hanging
                        // states starts to fall; running states 15 and 21 over tile 2, with no
                        // ground two or three cells below, turn round and grab the ledge instead.
                        if (this.state != 30 && this.state != 26 && this.state != 13 && this.state != 33 && this.state != 42) {
                            if (this.state != 15 && this.state != 21 || TileMapView.getTileAt(this.posX - this.randomOffset(8), this.posY) != 2
                                    || Actor.isSolidTile(TileMapView.getTileAt(this.posX, this.posY + TileMapView.cellHeight * 2)) || Actor.isSolidTile(TileMapView.getTileAt(this.posX, this.posY + TileMapView.cellHeight * 3))) {
                                if (this.state == 32) {
                                    this.setAnimState(33, true);
                                } else if (this.state != 45 && this.state != 40) {
                                    int prevState = this.state;
                                    this.setAnimState(30, true);
                                    // Walking or standing off an edge drops straight down.
                                    if (prevState == 5 || prevState == 27) {
                                        this.velX = 0;
                                    }
                                }
                            } else {
                                // Ledge grab: the Y is aligned down to a multiple of the cell
                                // width plus 28, the X to the cell edge on the facing side less 20
                                // pixels in the new facing.
                                int v3 = this.randomOffset(-8);
                                int v2 = 0;
                                int ledgeY = this.posY / TileMapView.cellWidth * TileMapView.cellWidth;
                                int ledgeX;
                                if (this.isFacingLeft()) {
                                    ledgeX = (this.posX + v3) / TileMapView.cellWidth * TileMapView.cellWidth;
                                } else {
                                    ledgeX = ((this.posX + v3) / TileMapView.cellWidth + 1) * TileMapView.cellWidth;
                                }
                                this.setFacingDirection(!this.isFacingLeft());
                                this.posX = ledgeX - this.randomOffset(20);
                                this.posY = ledgeY + 28;
                                this.setAnimState(50, true);
                            }
                        }
                    } else if (Actor.isSolidTile(Actor.tileA)) {
                        // On solid ground the feet sit 2 pixels into the cell, one cell higher if
                        // that cell is solid too; e.g. posY 37 with 16-pixel cells becomes 34.
                        this.posY = this.posY / TileMapView.cellHeight * TileMapView.cellHeight + 2;
                        if (Actor.isSolidTile(TileMapView.getTileAt(this.posX, this.posY - TileMapView.cellHeight))) {
                            this.posY -= TileMapView.cellHeight;
                        }
                        if (this.height > 22) {
                            Actor.applyFallDamage();
                        } else if (this.state != 30 && this.state != 31) {
                            if (this.state == 33) {
                                this.setAnimState(24, true);
                            } else if (this.state == 42) {
                                this.setAnimState(45, true);
                            }
                        } else {
                            this.setAnimState(4, true);
                        }
                    }
                }
                // Jump and fall states (3, 30, 32, 33) try to grab edges, hang points and chains;
                // hanging state 13 drops once tile 8 or 10 is gone.
                if (this.state != 3 && this.state != 30 && this.state != 33 && this.state != 32) {
                    if (this.state == 13) {
                        Actor.tileA = Actor.player.probeTile(-1, -1, 0, 0);
                        if (Actor.tileA != 8 && Actor.tileA != 10) {
                            Actor.player.posY += Math.abs(Actor.player.hitBox[3] - Actor.player.hitBox[1]) + 10;
                            Actor.player.velY = 6;
                            this.setAnimState(30, true);
                        }
                    }
                } else {
                    // A descending player whose leading top corner, 6 pixels ahead and below,
                    // meets tile 2 with open space beneath snaps to that cell corner and hangs in
                    // state 23.
                    this.hitDirIndex = (this.isFacingLeft() ? 0 : 2);
                    this.hitDirIndex2 = 1;
                    this.hitOffset = this.randomOffset(6);
                    this.hitLen = 6;
                    if (this.probeTile(this.hitDirIndex, this.hitDirIndex2, this.hitOffset, this.hitLen) == 2 && this.velY >= 0) {
                        if (!Actor.isSolidTile(TileMapView.getTileAt(this.posX, this.posY + TileMapView.cellHeight + 4))) {
                            this.posX = (this.posX + this.hitBox[this.hitDirIndex] + this.hitOffset) / TileMapView.cellWidth * TileMapView.cellWidth;
                            if (this.isFacingLeft()) {
                                this.posX += TileMapView.cellWidth - 1;
                            }
                            this.posY = (this.posY + this.hitBox[this.hitDirIndex2] + this.hitLen) / TileMapView.cellHeight * TileMapView.cellHeight;
                            this.setAnimState(23, true);
                        }
                    } else if (this.probeTile(this.hitDirIndex, -1, this.hitOffset, 0) == 3 && this.velY >= 0 && MainView.isPressed(20) && Actor.energy > 0) {
                        this.setAnimState(8, true);
                    }
                    // Tile 7 at the top keeps X, since the cell base plus remainder equals posX,
                    // and hangs in state 46.
                    if (Actor.player.probeTile(-1, this.hitDirIndex2, 0, 0) == 7) {
                        this.posX = this.posX / TileMapView.cellWidth * TileMapView.cellWidth + this.posX % TileMapView.cellWidth;
                        this.posY = (this.posY + this.hitBox[this.hitDirIndex2]) / TileMapView.cellHeight * TileMapView.cellHeight + 4;
                        this.setAnimState(46, true);
                    } else if (Actor.player.probeTile(-1, this.hitDirIndex2, 0, 4) != 8 && Actor.player.probeTile(-1, this.hitDirIndex2, 0, 4) != 10) {
                        // With energy left, the first visible chain sprite hit at the leading top
                        // corner or the origin is grabbed and pushed 3 pixels in the direction of
                        // travel.
                        if (Actor.energy > 0) {
                            final int grabX = this.posX + this.hitBox[this.hitDirIndex];
                            final int grabY = this.posY + this.hitBox[this.hitDirIndex2];
                            SegmentChain.selectedIndex = -1;
                            for (int idx = 0; idx < GamePlay.spriteCount; ++idx) {
                                if (!GamePlay.sprites[idx].isOutOfView() && (GamePlay.sprites[idx].hitTest(grabX, grabY) || GamePlay.sprites[idx].hitTest(this.posX, this.posY))) {
                                    this.posX = grabX;
                                    this.posY = grabY;
                                    SegmentChain.selectedIndex = idx;
                                    GamePlay.sprites[idx].grabOffset = 0;
                                    final int push = (this.velX > 0) ? 3 : -3;
                                    this.setAnimState(17, true);
                                    GamePlay.sprites[idx].addVelocity(push);
                                    break;
                                }
                            }
                        }
                    } else {
                        // Tiles 8 and 10 give a corner hang in state 13 facing set by the tile;
                        // with 8-pixel half cells the snap is 10 pixels for tile 8 and 5 for tile
                        // 10.
                        int snapOffset = Actor.halfTileW + 2;
                        if (Actor.player.probeTile(-1, this.hitDirIndex2, 0, 4) == 10) {
                            Actor.player.setFacingDirection(true);
                            snapOffset = (Actor.halfTileW >> 1) + 1;
                            this.posX = (this.posX / TileMapView.cellWidth + 1) * TileMapView.cellWidth - snapOffset;
                        } else {
                            Actor.player.setFacingDirection(false);
                            this.posX = this.posX / TileMapView.cellWidth * TileMapView.cellWidth + snapOffset;
                        }
                        this.posY = (this.posY + this.hitBox[this.hitDirIndex2] + 4) / TileMapView.cellHeight * TileMapView.cellHeight + snapOffset;
                        this.setAnimState(13, true);
                    }
                }
                // A rising jump turns into a fall at the apex, and state 32 lands in 4.
                if (this.state == 3) {
                    if (this.velY >= 0) {
                        this.setAnimState(30, true);
                    }
                } else if (this.state == 32 && this.velY >= 0) {
                    this.setAnimState(4, true);
                }
                // Running state 16 steps into 7 at tile 2 ahead; state 15 goes to 6 at tile 2 two
                // cells above ahead.
                if (this.state == 16) {
                    this.hitDirIndex = (this.isFacingLeft() ? 0 : 2);
                    this.hitDirIndex2 = -1;
                    this.hitOffset = this.randomOffset(4);
                    this.hitLen = 6;
                    if (Actor.player.probeTile(this.hitDirIndex, this.hitDirIndex2, this.hitOffset, this.hitLen) == 2) {
                        this.posX += this.randomOffset(10);
                        this.setAnimState(7, true);
                    }
                } else if (this.state == 15) {
                    this.hitDirIndex = (this.isFacingLeft() ? 0 : 2);
                    this.hitDirIndex2 = -1;
                    int climbOffset = this.randomOffset(4);
                    if (Actor.player.probeTile(this.hitDirIndex, this.hitDirIndex2, climbOffset, -(TileMapView.cellHeight << 1)) == 2) {
                        this.setAnimState(6, true);
                    }
                }
                // Tile 5 at the feet or head ends the level, except on level 9 without the extra
                // item, where a popup opens once per levelReady.
                if (Actor.player.probeTile(-1, 3, 0, -TileMapView.cellHeight) == 5 || Actor.player.probeTile(-1, 1, 0, 0) == 5) {
                    if (GamePlay.level == 9 && GamePlay.extraCount == 0) {
                        if (GamePlay.levelReady) {
                            GamePlay.openPopup(40, 4);
                            GamePlay.levelReady = false;
                        }
                    } else {
                        GamePlay.finishLevel();
                    }
                }
                // The first visit to tile 13 on level 2 opens a one-time popup.
                if (GamePlay.level == 2 && !GamePlay.hasLevel && Actor.player.probeTile(-1, 3, 0, -TileMapView.cellHeight) == 13) {
                    GamePlay.hasLevel = true;
                    GamePlay.openPopup(36, 4);
                }
                break;
            }
        }
    }

    /**
     * Not forced, so asking for the current state keeps its running animation.
     */
    public static void setPlayerState(final int newState, final boolean facingLeft) {
        if (magicCode4 != SplashScreen.codes[4]) {
            return;
        }
        Actor.player.setFacingDirection(facingLeft);
        Actor.player.setAnimState(newState, false);
    }

    /**
     * Mirrors a horizontal offset by facing: with flags[0] set, 10 becomes -10.
     */
    public int randomOffset(final int offset) {
        if (magicCode7 != SplashScreen.codes[7]) {
            return 0;
        }
        return this.isFacingLeft() ? (-offset) : offset;
    }

    /**
     * Dropping needs no actor at the head and no solid tile 4 pixels to either side, 10 pixels
     * above the top.
     */
    public static boolean canDropDown() {
        if (magicCode6 != SplashScreen.codes[6]) {
            return false;
        }
        if (Actor.findHitActorType() >= 0) {
            return false;
        }
        Actor.tileA = Actor.player.probeTile(-1, 1, -4, -10);
        Actor.tileB = Actor.player.probeTile(-1, 1, 4, -10);
        return !Actor.isSolidTile(Actor.tileA) && !Actor.isSolidTile(Actor.tileB);
    }

    /**
     * Maps key masks to player state changes, one case per state; isPressed answers for a single
     * press and isHeld while the key stays down, and later checks in a case may override earlier
     * ones in the same tick.
     */
    public static void updatePlayerInput() {
        if (magicCode7 != SplashScreen.codes[7]) {
            return;
        }
        if (Actor.player == null) {
            return;
        }
        switch (Actor.player.state) {
            case 0: {
                if (MainView.isPressed(16)) {
                    Actor.player.setAnimState(43, true);
                }
                if (MainView.isPressed(1)) {
                    if (!Actor.player.isFacingLeft()) {
                        Actor.player.setAnimState(51, true);
                    }
                } else if (MainView.isPressed(2)) {
                    if (Actor.player.isFacingLeft()) {
                        Actor.player.setAnimState(51, true);
                    }
                } else if (MainView.isPressed(4) && Actor.canDropDown()) {
                    Actor.player.setAnimState(32, true);
                }
                if (MainView.isPressed(8)) {
                    Actor.player.setAnimState(1, true);
                    break;
                }
                break;
            }
            case 21: {
                if (Actor.player.isFacingLeft()) {
                    if (!MainView.isHeld(1)) {
                        Actor.setPlayerState(27, true);
                        break;
                    }
                    break;
                } else {
                    if (!MainView.isHeld(2)) {
                        Actor.setPlayerState(27, false);
                        break;
                    }
                    break;
                }
            }
            case 15: {
                if (Actor.player.isFacingLeft()) {
                    if (!MainView.isHeld(1)) {
                        Actor.setPlayerState(5, true);
                        break;
                    }
                    break;
                } else {
                    if (!MainView.isHeld(2)) {
                        Actor.setPlayerState(5, false);
                        break;
                    }
                    break;
                }
            }
            case 16: {
                if ((!MainView.isHeld(1) || Actor.energy < 0) && Actor.player.isFacingLeft()) {
                    Actor.player.setAnimState(29, true);
                }
                if ((!MainView.isHeld(2) || Actor.energy < 0) && !Actor.player.isFacingLeft()) {
                    Actor.player.setAnimState(29, true);
                }
                if (MainView.isHeld(16)) {
                    Actor.player.setAnimState(25, true);
                }
                break;
            }
            case 5: {
                if (MainView.isPressed(16)) {
                    Actor.player.setAnimState(35, true);
                }
                // The first hold of a direction starts state 15 and opens the tap window; if the
                // window is still open when the direction is held again, state 0 is chosen
                // instead.
                if (MainView.isHeld(1)) {
                    if (GamePlay.leftTapTimer <= 0) {
                        GamePlay.leftTapTimer = GamePlay.doubleTapWindow;
                        Actor.setPlayerState(15, true);
                    } else {
                        Actor.setPlayerState(0, true);
                    }
                } else if (MainView.isHeld(2)) {
                    if (GamePlay.rightTapTimer <= 0) {
                        GamePlay.rightTapTimer = GamePlay.doubleTapWindow;
                        Actor.setPlayerState(15, false);
                    } else {
                        Actor.setPlayerState(0, false);
                    }
                }
                if (MainView.isPressed(256)) {
                    Actor.setPlayerState(2, true);
                } else if (MainView.isPressed(1024)) {
                    Actor.setPlayerState(2, false);
                }
                if (MainView.isHeld(8)) {
                    Actor.setPlayerState(27, Actor.player.isFacingLeft());
                    break;
                }
                if (MainView.isPressed(4)) {
                    Actor.setPlayerState(2, Actor.player.isFacingLeft());
                    break;
                }
                if (MainView.isPressed(16384)) {
                    if (Actor.energy > 0) {
                        Actor.player.setAnimState(43, true);
                        break;
                    }
                    break;
                } else {
                    if (MainView.isHeld(65536) && Actor.energy > 0) {
                        Actor.player.setAnimState(47, true);
                        break;
                    }
                    break;
                }
            }
            // Mid-air, reversing the direction flips facing and horizontal speed.
            case 3:
            case 30: {
                if (MainView.isPressed(2)) {
                    if (Actor.player.isFacingLeft()) {
                        Actor.player.setFacingDirection(false);
                        Actor.player.velX = -Actor.player.velX;
                        break;
                    }
                    break;
                } else {
                    if (!MainView.isPressed(1)) {
                        break;
                    }
                    if (!Actor.player.isFacingLeft()) {
                        Actor.player.setFacingDirection(true);
                        Actor.player.velX = -Actor.player.velX;
                        break;
                    }
                    break;
                }
            }
            case 14: {
                if (!MainView.isHeld(4)) {
                    Actor.player.setAnimState(19, true);
                    break;
                }
                break;
            }
            case 9: {
                if (Actor.player.isFacingLeft()) {
                    if (!MainView.isHeld(1)) {
                        Actor.player.setAnimState(34, true);
                        break;
                    }
                    break;
                } else {
                    if (!MainView.isHeld(2)) {
                        Actor.player.setAnimState(34, true);
                        break;
                    }
                    break;
                }
            }
            case 10: {
                if (Actor.player.isFacingLeft()) {
                    if (!MainView.isHeld(2)) {
                        Actor.player.setAnimState(34, true);
                        break;
                    }
                    break;
                } else {
                    if (!MainView.isHeld(1)) {
                        Actor.player.setAnimState(34, true);
                        break;
                    }
                    break;
                }
            }
            // On a chain, a tap swings it by 4 while the drag offset is under 4, else by 2; key
            // mask 4 or 8 may start states 14 or 26 once the chain has stopped.
            case 17:
            case 18:
            case 19:
            case 20: {
                final int v0 = Math.abs(GamePlay.sprites[SegmentChain.selectedIndex].dragOffset);
                if (MainView.isPressed(2)) {
                    GamePlay.sprites[SegmentChain.selectedIndex].addVelocity((v0 < 4) ? 4 : 2);
                    Actor.player.setAnimState(17, true);
                } else if (MainView.isPressed(1)) {
                    GamePlay.sprites[SegmentChain.selectedIndex].addVelocity((v0 < 4) ? -4 : -2);
                    Actor.player.setAnimState(17, true);
                } else if (MainView.isHeld(4)) {
                    if (Actor.player.state == 19 && !GamePlay.sprites[SegmentChain.selectedIndex].isMoving()) {
                        Actor.player.setAnimState(14, true);
                    }
                } else if (MainView.isHeld(8)) {
                    if (Actor.player.state == 19 && !GamePlay.sprites[SegmentChain.selectedIndex].isMoving()) {
                        Actor.player.setAnimState(26, true);
                    }
                }
                // Letting go needs key mask 16, or key mask 4 with a drag offset over 10.
                if (!MainView.isPressed(16) && (!MainView.isPressed(4) || Math.abs(GamePlay.sprites[SegmentChain.selectedIndex].dragOffset) <= 10)) {
                    break;
                }
                // The player must be at least three cells from either side of the map.
                final int v2 = TileMapView.cellWidth * 3;
                if (Actor.player.posX < v2 || Actor.player.posX > TileMapView.mapPixelWidth - v2) {
                    break;
                }
                int v3 = GamePlay.sprites[SegmentChain.selectedIndex].velocity;
                final int v4 = GamePlay.sprites[SegmentChain.selectedIndex].dragOffset;
                // With a drag offset under 8 the launch follows facing rather than the chain's
                // direction.
                if (Math.abs(v4) < 8) {
                    final int v5 = Math.abs(v3);
                    v3 = (Actor.player.isFacingLeft() ? (-v5) : v5);
                }
                // The landing point two and a half cells ahead and two cells down must be open;
                // with 16-pixel cells that is 40 pixels.
                final int v6 = TileMapView.cellWidth * 2 + (TileMapView.cellWidth >> 1);
                final int v7 = (v3 < 0) ? (-v6) : v6;
                if (Actor.isSolidTile(TileMapView.getTileAt(Actor.player.posX + v7, Actor.player.posY + TileMapView.cellWidth * 2))) {
                    break;
                }
                // The box is moved with posY so later checks this tick see the dropped position
                // before the next frame refresh.
                Actor.player.posY += v2;
                Actor.player.hitBox[1] += v2;
                Actor.player.hitBox[3] += v2;
                int v8 = 0;
                final int v9 = 8;
                // Moving right with 16-pixel cells puts the player 18 pixels further right at a
                // speed of 8.
                if (v3 > 0) {
                    Actor.player.posX += 10;
                    v8 = v9;
                } else if (v3 < 0) {
                    Actor.player.posX -= 10;
                    v8 = -v9;
                } else if (v4 == 0) {
                    Actor.player.posX += Actor.player.randomOffset(20);
                    v8 = Actor.player.randomOffset(4);
                } else {
                    Actor.player.posX += ((v4 > 0) ? 10 : -10);
                }
                Actor.player.posX += v8;
                if (v4 != 0) {
                    Actor.player.setFacingDirection(v3 < 0);
                }
                Actor.player.setAnimState(3, true);
                Actor.player.velX = v8;
                // Adding the negated velocity stops the chain as the player leaves it.
                if (Actor.player.velX != 0) {
                    Actor.player.setFacingDirection(Actor.player.velX < 0);
                    final int v10 = GamePlay.sprites[SegmentChain.selectedIndex].velocity;
                    GamePlay.sprites[SegmentChain.selectedIndex].addVelocity(-v10);
                }
                SegmentChain.resetSelection();
                break;
            }
            // Hanging in state 23: key mask 4 climbs (7), key mask 8 drops by the box height, and
            // the direction keys shimmy onto tile 7 or turn round a corner at tile 10 or 8.
            case 23: {
                if (MainView.isHeld(4)) {
                    Actor.player.setAnimState(7, true);
                    break;
                }
                if (MainView.isHeld(8)) {
                    Actor.player.posX -= Actor.player.randomOffset(10);
                    Actor.player.posY += Math.abs(Actor.player.hitBox[3] - Actor.player.hitBox[1]);
                    Actor.player.setAnimState(30, true);
                    Actor.player.velX = 0;
                    break;
                }
                if (MainView.isHeld(1)) {
                    if (TileMapView.getTileAt(Actor.player.posX - Actor.halfTileW, Actor.player.posY) == 7) {
                        Actor.player.posX -= Actor.halfTileW;
                        Actor.player.posY += 2;
                        Actor.player.setAnimState(29, true);
                        break;
                    }
                    if (!Actor.player.isFacingLeft() && Actor.player.probeTile(-1, -1, -Actor.halfTileW, 18) == 10) {
                        Actor.player.posX = ((Actor.player.posX - Actor.halfTileW) / TileMapView.cellWidth + 1) * TileMapView.cellWidth - 5;
                        Actor.player.posY = (Actor.player.posY + 18) / TileMapView.cellHeight * TileMapView.cellHeight + 5;
                        Actor.player.setFacingDirection(true);
                        Actor.player.setAnimState(13, true);
                        break;
                    }
                    break;
                } else {
                    if (MainView.isHeld(2)) {
                        if (TileMapView.getTileAt(Actor.player.posX + Actor.halfTileW, Actor.player.posY) == 7) {
                            Actor.player.posX += Actor.halfTileW;
                            Actor.player.posY += 2;
                            Actor.player.setAnimState(29, true);
                            break;
                        }
                        if (Actor.player.isFacingLeft() && Actor.player.probeTile(-1, -1, Actor.halfTileW, 18) == 8) {
                            Actor.player.posX = ((Actor.player.posX + Actor.halfTileW) / TileMapView.cellWidth + 1) * TileMapView.cellWidth - Actor.halfTileW;
                            Actor.player.posY = (Actor.player.posY + 18) / TileMapView.cellHeight * TileMapView.cellHeight + Actor.halfTileW;
                            Actor.player.setFacingDirection(false);
                            Actor.player.setAnimState(13, true);
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
            }
            case 48: {
                if (!MainView.isHeld(65536)) {
                    Actor.player.setAnimState(5, true);
                    break;
                }
                break;
            }
            case 52: {
                if (MainView.isPressed(65536) && Actor.energy > 0) {
                    Actor.player.setAnimState(47, true);
                    break;
                }
                break;
            }
            case 53: {
                if (!MainView.isHeld(65536)) {
                    Actor.player.setAnimState(27, true);
                    break;
                }
                break;
            }
            case 26: {
                if (!MainView.isHeld(8)) {
                    Actor.player.setAnimState(19, true);
                    break;
                }
                break;
            }
            case 29: {
                if (MainView.isHeld(2)) {
                    Actor.setPlayerState(16, false);
                    break;
                }
                if (MainView.isHeld(1)) {
                    Actor.setPlayerState(16, true);
                    break;
                }
                if (MainView.isHeld(8)) {
                    Actor.player.posY += 45;
                    Actor.player.hitBox[1] += 45;
                    Actor.player.hitBox[3] += 45;
                    Actor.player.setAnimState(30, true);
                    Actor.player.velX = 0;
                    break;
                }
                if (MainView.isHeld(16)) {
                    Actor.player.setAnimState(25, true);
                    break;
                }
                break;
            }
            case 27: {
                if (MainView.isHeld(16)) {
                    Actor.player.setAnimState(22, true);
                }
                if (MainView.isHeld(1)) {
                    GamePlay.leftTapTimer = GamePlay.doubleTapWindow;
                    Actor.setPlayerState(21, true);
                } else if (MainView.isHeld(2)) {
                    GamePlay.rightTapTimer = GamePlay.doubleTapWindow;
                    Actor.setPlayerState(21, false);
                }
                if (MainView.isHeld(4)) {
                    if (Actor.canDropDown()) {
                        Actor.player.setAnimState(5, true);
                    }
                } else if (MainView.isPressed(8)) {
                    if (Actor.energy > 0) {
                        Actor.player.setAnimState(1, true);
                    }
                } else if (MainView.isHeld(65536) && Actor.energy > 0) {
                    Actor.player.setAnimState(53, true);
                }
                break;
            }
            // In state 34 beside a block, direction taps choose push or pull by facing, and key
            // mask 4 climbs it when the space two cells ahead and five cells up is open.
            case 34: {
                if (MainView.isPressed(2)) {
                    final int v0 = Actor.player.isFacingLeft() ? 10 : 9;
                    Actor.player.setAnimState(v0, true);
                    break;
                }
                if (MainView.isPressed(1)) {
                    final int v0 = Actor.player.isFacingLeft() ? 9 : 10;
                    Actor.player.setAnimState(v0, true);
                    break;
                }
                if (MainView.isPressed(16)) {
                    Actor.player.setAnimState(5, true);
                    break;
                }
                if (MainView.isPressed(4) && !Actor.isSolidTile(TileMapView.getTileAt(Actor.player.posX + Actor.player.randomOffset(TileMapView.cellWidth * 2), Actor.player.posY - TileMapView.cellHeight * 5))) {
                    Actor.player.posY -= 36;
                    Actor.player.posX += Actor.player.randomOffset(4);
                    Actor.player.setAnimState(7, true);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Fires a bullet in the first free slot of three, at 10 pixels per tick; if all slots are busy
     * nothing is fired.
     */
    public static void spawnBullet(int v0, int v1, final int v2, final int v3, final boolean v4) {
        if (magicCode3 != SplashScreen.codes[3]) {
            return;
        }
        for (int v5 = 0; v5 < 3; ++v5) {
            if (!Actor.slotActive[v5]) {
                Actor.slotX[v5] = v0 - v2;
                Actor.slotY[v5] = v1 + v3;
                Actor.slotDx[v5] = (v4 ? 10 : -10);
                Actor.slotDy[v5] = 0;
                Actor.slotActive[v5] = true;
                Actor.slotTimer[v5] = 0;
                Actor.slotFrame[v5] = 0;
                Actor.slotState[v5] = 2;
                break;
            }
        }
    }

    /**
     * Advances the sequence timer and, at the end of a sequence, moves to the follow-on state
     * after per-type adjustments.
     */
    private void advanceAnimation() {
        if (magicCode1 != SplashScreen.codes[1]) {
            return;
        }
        ++this.frameTimer;
        // Example: a step with duration 3 moves on every third tick.
        if (this.frameTimer < this.spriteData.pieceSequences[this.state][(this.sequenceStep << 1) + 1]) {
            return;
        }
        ++this.sequenceStep;
        if (this.sequenceStep > this.spriteData.pieceCounts[this.state] - 1) {
            // A follow-on index equal to the number of sequences ends the actor instead of
            // changing state.
            if (this.animIndex == this.spriteData.pieceSequences.length) {
                this.finished = true;
                return;
            }
            if (this.animIndex >= this.spriteData.pieceSequences.length) {
                this.animIndex = this.spriteData.pieceSequences.length - 1;
            }
            switch (this.actorType) {
                case 6: {
                    switch (this.state) {
                        case 1: {
                            if (!MainView.isHeld(8)) {
                                this.animIndex = 27;
                            }
                            break;
                        }
                        case 8:
                        case 51: {
                            this.setFacingDirection(!this.isFacingLeft());
                            break;
                        }
                        case 45: {
                            if (Actor.player.life > 0) {
                                this.animIndex = 40;
                            }
                            break;
                        }
                    }
                    // Before returning to state 5 the player checks for walls beside the head and
                    // actors above; if any block, state 27 is used instead.
                    if (this.animIndex == 5) {
                        final int v4 = Actor.airborne ? -6 : -2;
                        Actor.tileA = Actor.player.probeTile(0, 1, 4, v4);
                        Actor.tileB = Actor.player.probeTile(2, 1, -4, v4);
                        if (Actor.isSolidTile(Actor.tileA) || Actor.isSolidTile(Actor.tileB) || Actor.findHitActorType() > 0) {
                            this.animIndex = 27;
                        }
                    }
                    // Called at the end of every player sequence; only states 6, 50 and 7 move the
                    // player.
                    Actor.shiftPlayer(this.state);
                    break;
                }
                case 11: {
                    if (this.state == 1) {
                        Actor.spawnBullet(this.posX, this.posY, this.randomOffset(10), this.hitBox[1] - 4, this.isFacingLeft());
                        break;
                    }
                    // Dead enemies take a fixed follow-on state instead of recovering.
                    if (this.state == 4 && this.life <= 0) {
                        this.animIndex = 5;
                    }
                    break;
                }
                case 12: {
                    if (this.state == 2 && this.life <= 0) {
                        this.animIndex = 4;
                    }
                    break;
                }
                case 16: {
                    if (this.state == 3 && this.life <= 0) {
                        this.finished = true;
                        return;
                    }
                    break;
                }
                case 17: {
                    if (this.state == 2 && this.life <= 0) {
                        this.finished = true;
                        return;
                    }
                    break;
                }
                case 18: {
                    if (this.state == 3 && this.life <= 0) {
                        this.animIndex = 4;
                    }
                    break;
                }
                case 19: {
                    if (this.state == 2 && this.life <= 0) {
                        this.animIndex = 4;
                    }
                    break;
                }
                case 20: {
                    if (this.state == 2 && this.life <= 0) {
                        this.animIndex = 4;
                    }
                    break;
                }
                // Type 21: state 7 throws three flyers, state 2 arrives at the saved spot and
                // clears the charge, state 0 at zero life moves to 1, and the end of state 9
                // finishes the level.
                case 21: {
                    if (this.state == 7) {
                        final int v0 = this.isFacingLeft() ? 1 : -1;
                        final int v = this.isFacingLeft() ? 20 : -20;
                        // Facing left, flyer i starts with speeds (2, -8), (4, -9), (6, -12) and
                        // extra drift 0, 1, 2; the -18 floor is not reached.
                        for (int i = 0; i < 3; ++i) {
                            int v2 = -8 - i * i;
                            if (v2 < -18) {
                                v2 = -18;
                            }
                            Actor.spawnFlyer(this.posX + v, this.posY + this.hitBox[1] + 20, v0 * 2 * (i + 1), v2, v0 * i);
                        }
                        Actor.groundY = this.posY;
                        break;
                    }
                    if (this.state == 2) {
                        this.posX = Actor.savedX;
                        this.posY = Actor.savedY;
                        Actor.chargeCount = 0;
                        break;
                    }
                    if (this.state == 0) {
                        if (this.life <= 0) {
                            this.animIndex = 1;
                        }
                        break;
                    }
                    if (this.state == 9) {
                        GamePlay.finishLevel();
                    }
                    break;
                }
            }
            // Not forced, so a looping state keeps its velocities and only restarts at step 0.
            this.setAnimState(this.animIndex, false);
            this.sequenceStep = 0;
        }
        this.frameIndex = this.spriteData.getPieceByte(this.state, this.sequenceStep);
        this.frameTimer = 0;
    }

    /**
     * Starts an effect in the first free slot of five; with all busy the request is dropped.
     */
    public static void spawnEffect(final int v0, final int v1, final int v2) {
        if (magicCode4 != SplashScreen.codes[4]) {
            return;
        }
        for (int v3 = 0; v3 < 5; ++v3) {
            if (!Actor.effectActive[v3]) {
                Actor.effectActive[v3] = true;
                Actor.effectKind[v3] = (byte) v0;
                Actor.effectX[v3] = v1;
                Actor.effectY[v3] = v2;
                Actor.effectTimer[v3] = 0;
                Actor.effectFrame[v3] = 0;
                break;
            }
        }
    }

    /**
     * Paints every active effect and, unless paused, advances it, so effect timing follows draw
     * calls.
     */
    public static void drawEffects(final Graphics v0, final int v1, final int v2) {
        if (magicCode0 != SplashScreen.codes[0]) {
            return;
        }
        for (int v3 = 0; v3 < 5; ++v3) {
            if (Actor.effectActive[v3]) {
                final int v4 = Actor.effectSprite.getPieceByte(Actor.effectKind[v3], Actor.effectFrame[v3]);
                Actor.effectSprite.drawFrame(v0, Actor.effectX[v3] - v1, Actor.effectY[v3] - v2, false, false, v4);
                if (!MainView.paused) {
                    Actor.effectTimer[v3]++;
                    if (Actor.effectTimer[v3] >= Actor.effectSprite.pieceSequences[Actor.effectKind[v3]][(Actor.effectFrame[v3] << 1) + 1]) {
                        Actor.effectTimer[v3] = 0;
                        Actor.effectFrame[v3]++;
                        if (Actor.effectFrame[v3] > Actor.effectSprite.pieceCounts[Actor.effectKind[v3]] - 1) {
                            Actor.effectActive[v3] = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Paints and advances bullets, then tests flying ones against the player: a body hit deals 15
     * and turns into an impact, a touch from the player's attack box turns it aside without
     * damage, and leaving the screen frees it.
     */
    public static void drawBullets(final Graphics v0, final int v1, final int v2) {
        if (magicCode6 != SplashScreen.codes[6]) {
            return;
        }
        if (Actor.actorSpriteA == null) {
            return;
        }
        for (int v3 = 0; v3 < 3; ++v3) {
            if (Actor.slotActive[v3]) {
                final int v4 = Actor.actorSpriteA.getPieceByte(Actor.slotState[v3], Actor.slotFrame[v3]);
                Actor.actorSpriteA.drawFrame(v0, Actor.slotX[v3] - v1, Actor.slotY[v3] - v2, false, false, v4);
                if (!MainView.paused) {
                    Actor.slotTimer[v3]++;
                    // Clamping keeps the frame inside the sequence before its duration is read.
                    if (Actor.slotFrame[v3] > Actor.actorSpriteA.pieceCounts[Actor.slotState[v3]] - 1) {
                        Actor.slotFrame[v3] = Actor.actorSpriteA.pieceCounts[Actor.slotState[v3]] - 1;
                    }
                    if (Actor.slotTimer[v3] >= Actor.actorSpriteA.pieceSequences[Actor.slotState[v3]][(Actor.slotFrame[v3] << 1) + 1]) {
                        Actor.slotTimer[v3] = 0;
                        Actor.slotFrame[v3]++;
                    }
                    Actor.slotX[v3] += Actor.slotDx[v3];
                    Actor.slotY[v3] += Actor.slotDy[v3];
                }
                // Stores the drawn frame's box for the attack-box test.
                System.arraycopy(Actor.actorSpriteA.frameIndices, v4 << 2, Actor.paletteBuffer[v3], 0, 4);
                if (Actor.slotState[v3] == 2) {
                    if (Actor.canAct() && Actor.hitsActor(Actor.slotX[v3], Actor.slotY[v3], Actor.player, 0)) {
                        Actor.hurtPlayer(15, Actor.slotX[v3], Actor.slotY[v3]);
                        Actor.player.setFacingDirection(Actor.slotDx[v3] > 0);
                        Actor.slotState[v3] = 3;
                        Actor.slotTimer[v3] = 0;
                        Actor.slotFrame[v3] = 0;
                        Actor.slotDx[v3] = Actor.slotDx[v3] > 0 ? -2 : 2;
                        Actor.slotDy[v3] = 2;
                    } else if (Actor.overlapsBoxOf(Actor.slotX[v3], Actor.slotY[v3], Actor.paletteBuffer[v3], Actor.player, 2)) {
                        // The impact is moved to the player's attack edge on the facing side.
                        Actor.slotState[v3] = 3;
                        Actor.slotTimer[v3] = 0;
                        Actor.slotFrame[v3] = 0;
                        Actor.slotDx[v3] = Actor.slotDx[v3] > 0 ? -2 : 2;
                        Actor.slotDy[v3] = 2;
                        Actor.slotX[v3] = (Actor.player.isFacingLeft() ? (Actor.player.posX + Actor.player.frameBytes[0]) : (Actor.player.posX + Actor.player.frameBytes[2]));
                        Actor.spawnEffect(1, Actor.slotX[v3], Actor.slotY[v3]);
                        GamePlay.scheduleSound(6, 1);
                    } else if (Actor.slotX[v3] - v1 < 0 || Actor.slotX[v3] - v1 > MainView.screenWidth) {
                        Actor.slotActive[v3] = false;
                    }
                }
                // A flying bullet's sequence loops; an impact frees the slot when it ends.
                if (Actor.slotFrame[v3] > Actor.actorSpriteA.pieceCounts[Actor.slotState[v3]] - 1) {
                    Actor.slotFrame[v3] = 0;
                    if (Actor.slotState[v3] == 3) {
                        Actor.slotActive[v3] = false;
                    }
                }
            }
        }
    }

    /**
     * Starts a flyer in the first free slot of three in sprite state 6, with gravity 2 per tick;
     * with all busy it is dropped.
     */
    public static void spawnFlyer(final int v0, final int v1, final int v2, final int v3, final int v4) {
        if (magicCode6 != SplashScreen.codes[6]) {
            return;
        }
        for (int v5 = 0; v5 < 3; ++v5) {
            if (!Actor.flyerActive[v5]) {
                Actor.flyerX[v5] = v0;
                Actor.flyerY[v5] = v1;
                Actor.flyerDx[v5] = v2;
                Actor.flyerDy[v5] = v3;
                Actor.flyerAccelY[v5] = v4;
                Actor.flyerAccel[v5] = 2;
                Actor.flyerActive[v5] = true;
                Actor.flyerFrameTimer[v5] = 0;
                Actor.flyerFrame[v5] = 0;
                Actor.flyerTimer[v5] = 6;
                break;
            }
        }
    }

    /**
     * Paints and advances flyers: they arc under gravity, land on tile 1 at or below groundY and
     * play state 8, hurt the player for 5 while in flight, and are freed when the landing sequence
     * ends.
     */
    public static void drawEnemyShots(final Graphics v0, final int v1, final int v2) {
        if (magicCode3 != SplashScreen.codes[3]) {
            return;
        }
        if (Actor.flashSprite == null) {
            return;
        }
        for (int v3 = 0; v3 < 3; ++v3) {
            if (Actor.flyerActive[v3]) {
                final int v4 = Actor.flashSprite.getPieceByte(Actor.flyerTimer[v3], Actor.flyerFrame[v3]);
                Actor.flashSprite.drawFrame(v0, Actor.flyerX[v3] - v1, Actor.flyerY[v3] - v2, false, false, v4);
                if (!MainView.paused) {
                    Actor.flyerFrameTimer[v3]++;
                    if (Actor.flyerFrame[v3] > Actor.flashSprite.pieceCounts[Actor.flyerTimer[v3]] - 1) {
                        Actor.flyerFrame[v3] = Actor.flashSprite.pieceCounts[Actor.flyerTimer[v3]] - 1;
                    }
                    if (Actor.flyerFrameTimer[v3] >= Actor.flashSprite.pieceSequences[Actor.flyerTimer[v3]][(Actor.flyerFrame[v3] << 1) + 1]) {
                        Actor.flyerFrameTimer[v3] = 0;
                        Actor.flyerFrame[v3]++;
                    }
                    // Example: a flyer with speeds 4 and -9 and drift 1 moves 5 right per tick
                    // while its vertical speed goes -9, -7, -5 and so on.
                    Actor.flyerX[v3] += Actor.flyerDx[v3];
                    Actor.flyerY[v3] += Actor.flyerDy[v3];
                    Actor.flyerX[v3] += Actor.flyerAccelY[v3];
                    Actor.flyerDy[v3] += Actor.flyerAccel[v3];
                }
                Actor.tileA = TileMapView.getTileAt(Actor.flyerX[v3], Actor.flyerY[v3]);
                // Landing snaps to the cell top and stops all motion.
                if (Actor.flyerY[v3] >= Actor.groundY && Actor.tileA == 1 && Actor.flyerTimer[v3] == 6) {
                    Actor.flyerY[v3] = Actor.flyerY[v3] / TileMapView.cellHeight * TileMapView.cellHeight;
                    Actor.flyerTimer[v3] = 8;
                    Actor.flyerFrameTimer[v3] = 0;
                    Actor.flyerFrame[v3] = 0;
                    Actor.flyerDx[v3] = 0;
                    Actor.flyerDy[v3] = 0;
                    Actor.flyerAccelY[v3] = 0;
                    Actor.flyerAccel[v3] = 0;
                } else if (Actor.flyerTimer[v3] == 6) {
                    if (Actor.canAct() && Actor.hitsActor(Actor.flyerX[v3], Actor.flyerY[v3], Actor.player, 4)) {
                        Actor.hurtPlayer(5, Actor.flyerX[v3], Actor.flyerY[v3]);
                        Actor.player.setFacingDirection(Actor.flyerDx[v3] > 0);
                    }
                } else if (Actor.flyerX[v3] - v1 < -20 || Actor.flyerX[v3] - v1 > MainView.screenWidth + 20) {
                    Actor.flyerActive[v3] = false;
                }
                // The flight sequence loops; the landing sequence frees the slot.
                if (Actor.flyerFrame[v3] > Actor.flashSprite.pieceCounts[Actor.flyerTimer[v3]] - 1) {
                    Actor.flyerFrame[v3] = 0;
                    if (Actor.flyerTimer[v3] == 8) {
                        Actor.flyerActive[v3] = false;
                    }
                }
            }
        }
    }

    /**
     * Applies the positional jump that ends states 6, 50 and 7; the X part is mirrored by facing,
     * so state 6 facing left moves 32 left and 32 up.
     */
    public static void shiftPlayer(final int playerState) {
        if (magicCode7 != SplashScreen.codes[7]) {
            return;
        }
        Actor.shiftX = 0;
        Actor.shiftY = 0;
        switch (playerState) {
            case 6: {
                Actor.shiftX = 32;
                Actor.shiftY = -32;
                break;
            }
            case 50: {
                Actor.shiftX = 20;
                Actor.shiftY = -28;
                break;
            }
            case 7: {
                Actor.shiftX = 16;
                Actor.shiftY = 0;
                break;
            }
        }
        Actor.shiftX = Actor.player.randomOffset(Actor.shiftX);
        Actor.player.posX += Actor.shiftX;
        Actor.player.posY += Actor.shiftY;
    }

    /**
     * destroyed sets flag 2; otherwise flag 4 is set so the record marks a non-destroying removal.
     */
    public void removeFromScene(final boolean destroyed) {
        if (magicCode0 != SplashScreen.codes[0]) {
            return;
        }
        this.flags[2] = destroyed;
        this.flags[4] = !destroyed;
        Actor.game.removeActor(this);
    }

    /**
     * Writes back into the record in place: state, flag bits, X and Y as 16-bit values and the
     * parameters; the type byte and parameter count stay as loaded.
     */
    public void writeState(final byte[] v0, int v1) {
        if (magicCode2 != SplashScreen.codes[2]) {
            return;
        }
        v1 += 3;
        v0[v1++] = (byte) this.state;
        byte v2 = 0;
        if (this.flags[0]) {
            ++v2;
        }
        if (this.flags[1]) {
            v2 += 2;
        }
        if (this.flags[2]) {
            v2 += 4;
        }
        if (this.flags[3]) {
            v2 += 8;
        }
        if (this.flags[4]) {
            v2 += 16;
        }
        if (this.flags[5]) {
            v2 += 32;
        }
        v0[v1++] = v2;
        // The parameter count is read from the record, so at most that many bytes are written.
        final byte v3 = v0[v1++];
        v0[v1++] = (byte) (this.posX >> 8);
        v0[v1++] = (byte) this.posX;
        v0[v1++] = (byte) (this.posY >> 8);
        v0[v1++] = (byte) this.posY;
        // Skips the eight bytes readState() also skips.
        v1 += 8;
        if (Actor.isEnemyType(this.actorType)) {
            // Values go back in the layout readState() reads, each cut to a byte; type 21 also
            // keeps 16-bit life values.
            this.params[0] = (byte) this.life;
            this.params[1] = (byte) this.damage;
            this.params[2] = (byte) this.strength;
            if (this.actorType == 21) {
                this.params[3] = (byte) ((this.life & 0xFF00) >> 8);
                this.params[4] = (byte) (this.life & 0xFF);
                this.params[5] = (byte) ((Actor.maxLife & 0xFF00) >> 8);
                this.params[6] = (byte) (Actor.maxLife & 0xFF);
            }
        }
        switch (this.actorType) {
            case 2: {
                this.params[0] = (byte) this.damage;
                break;
            }
            case 14: {
                this.params[4] = (byte) this.life;
                break;
            }
            case 22: {
                this.params[0] = (byte) this.velX;
                this.params[1] = (byte) this.velY;
            }
        }
        if (v3 > 0) {
            for (int v5 = 0; v5 < v3; ++v5) {
                v0[v1++] = this.params[v5];
            }
        }
    }

    /**
     * Clears an actor for reuse: flags off, parameters -1, motion zero, state and slot -1.
     */
    public void reset() {
        if (magicCode6 != SplashScreen.codes[6]) {
            return;
        }
        for (int i = 0; i < 6; ++i) {
            this.flags[i] = false;
        }
        for (int i = 0; i < 8; ++i) {
            this.params[i] = -1;
        }
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.state = -1;
        this.animIndex = -1;
        this.facingFlag = 0;
        this.selfIndex = -1;
        this.finished = false;
    }

    /**
     * Returns the attack box of the current frame, mirrored like the sprite; flipping [-5, -20,
     * 10, 0] horizontally gives [-10, -20, 5, 0].
     */
    public byte[] getCurrentFrame() {
        if (magicCode3 != SplashScreen.codes[3]) {
            return null;
        }
        if (this.frameIndex != -1) {
            System.arraycopy(this.spriteData.frameFlags, this.frameIndex << 2, this.frameBytes, 0, 4);
            if (this.flags[0]) {
                Actor.tempByte = this.frameBytes[0];
                this.frameBytes[0] = (byte) -this.frameBytes[2];
                this.frameBytes[2] = (byte) -Actor.tempByte;
            }
            if (this.flags[1]) {
                final byte oldTop = this.frameBytes[1];
                this.frameBytes[1] = (byte) -this.frameBytes[3];
                this.frameBytes[3] = (byte) -oldTop;
            }
        }
        return this.frameBytes;
    }

    /**
     * Refreshes hitBox from the current frame and returns it; every caller gets the same array.
     */
    public byte[] getFrameHitBox() {
        if (magicCode7 != SplashScreen.codes[7]) {
            return null;
        }
        if (this.frameIndex != -1) {
            System.arraycopy(this.spriteData.frameIndices, this.frameIndex << 2, this.hitBox, 0, 4);
            if (this.flags[0]) {
                Actor.tempByte = this.hitBox[0];
                this.hitBox[0] = (byte) -this.hitBox[2];
                this.hitBox[2] = (byte) -Actor.tempByte;
            }
            if (this.flags[1]) {
                Actor.tempByte = this.hitBox[1];
                this.hitBox[1] = (byte) -this.hitBox[3];
                this.hitBox[3] = (byte) -Actor.tempByte;
            }
        }
        return this.hitBox;
    }

    /**
     * Tests this actor's hit box against the other's attack box; an enemy struck by the player's
     * attack sets hitFlag.
     */
    public boolean isHittingActor(final Actor actor) {
        if (magicCode4 != SplashScreen.codes[4]) {
            return false;
        }
        final boolean hit = this.overlapsBox(actor.posX, actor.posY, actor.getCurrentFrame(), 0);
        if (hit && actor.actorType == 6 && Actor.isEnemyType(this.actorType)) {
            Actor.hitFlag = true;
        }
        return hit;
    }

    /**
     * Refreshes both hit boxes and tests overlap with a 2-pixel margin.
     */
    public boolean collidesWith(final Actor actor) {
        if (magicCode3 != SplashScreen.codes[3]) {
            return false;
        }
        this.getFrameHitBox();
        return this.overlapsBox(actor.posX, actor.posY, actor.getFrameHitBox(), 2);
    }

    /**
     * True when this right edge is at most margin past the other's left edge and the boxes overlap
     * vertically by more than 4 pixels, widened by velY; hitBox must be fresh.
     */
    public boolean isRightOf(final Actor actor, final int margin) {
        if (magicCode4 != SplashScreen.codes[4]) {
            return false;
        }
        Actor.edgeRightB = this.posX + this.hitBox[2];
        Actor.edgeLeftOther = actor.posX + actor.hitBox[0];
        Actor.topEdge = this.posY + this.hitBox[1];
        Actor.bottomEdge = this.posY + this.hitBox[3];
        Actor.topEdgeOther = actor.posY + actor.hitBox[1];
        Actor.bottomEdgeOther = actor.posY + actor.hitBox[3];
        return Actor.edgeRightB - Actor.edgeLeftOther <= margin && Actor.topEdge < Actor.bottomEdgeOther - 4 - this.velY && Actor.bottomEdge > Actor.topEdgeOther + 4 + this.velY;
    }

    public boolean isLeftOf(final Actor actor, final int margin) {
        if (magicCode0 != SplashScreen.codes[0]) {
            return false;
        }
        Actor.edgeLeftB = this.posX + this.hitBox[0];
        Actor.edgeRightOther = actor.posX + actor.hitBox[2];
        Actor.topEdge = this.posY + this.hitBox[1];
        Actor.bottomEdge = this.posY + this.hitBox[3];
        Actor.topEdgeOther = actor.posY + actor.hitBox[1];
        Actor.bottomEdgeOther = actor.posY + actor.hitBox[3];
        return Actor.edgeRightOther - Actor.edgeLeftB <= margin && Actor.topEdge < Actor.bottomEdgeOther - 4 - this.velY && Actor.bottomEdge > Actor.topEdgeOther + 4 + this.velY;
    }

    /**
     * True when this bottom lies below the other's top by no more than margin and the origin is
     * within the other's width widened by margin.
     */
    public boolean isAboveActor(final Actor actor, final int margin) {
        if (magicCode7 != SplashScreen.codes[7]) {
            return false;
        }
        Actor.bottomEdge = this.posY + this.hitBox[3];
        Actor.topEdgeOther = actor.posY + actor.hitBox[1];
        Actor.edgeLeftOther = actor.posX + actor.hitBox[0];
        Actor.edgeRightOther = actor.posX + actor.hitBox[2];
        return Actor.bottomEdge - Actor.topEdgeOther <= margin && Actor.bottomEdge > Actor.topEdgeOther && this.posX < Actor.edgeRightOther + margin && this.posX > Actor.edgeLeftOther - margin;
    }

    /**
     * True when the other's bottom lies at most margin below this top and the boxes overlap
     * horizontally by more than 4 pixels each side.
     */
    public boolean isBelowActor(final Actor actor, final int margin) {
        if (magicCode1 != SplashScreen.codes[1]) {
            return false;
        }
        Actor.topEdge = this.posY + this.hitBox[1];
        Actor.bottomEdgeOther = actor.posY + actor.hitBox[3];
        Actor.edgeLeftB = this.posX + this.hitBox[0];
        Actor.edgeRightB = this.posX + this.hitBox[2];
        Actor.edgeLeftOther = actor.posX + actor.hitBox[0];
        Actor.edgeRightOther = actor.posX + actor.hitBox[2];
        return Actor.bottomEdgeOther - Actor.topEdge <= margin && Actor.edgeLeftB < Actor.edgeRightOther - 4 && Actor.edgeRightB > Actor.edgeLeftOther + 4;
    }

    /**
     * Tests a box at (x, y) against this hit box with a margin; a box of zero width never
     * overlaps, and touching edges count as overlap.
     */
    public boolean overlapsBox(final int x, final int y, final byte[] box, final int margin) {
        if (magicCode6 != SplashScreen.codes[6]) {
            return false;
        }
        if (box[0] == box[2]) {
            return false;
        }
        if (x + box[0] > this.posX + this.hitBox[2] + margin || y + box[1] > this.posY + this.hitBox[3] + margin) {
            return false;
        }
        if (x + box[2] < this.posX + this.hitBox[0] - margin || y + box[3] < this.posY + this.hitBox[1] - margin) {
            return false;
        }
        return true;
    }

    /**
     * Tests against the actor's attack box as last stored by getCurrentFrame(); it is not
     * refreshed here.
     */
    public static boolean overlapsBoxOf(final int x, final int y, final byte[] box, final Actor actor, final int margin) {
        if (magicCode7 != SplashScreen.codes[7]) {
            return false;
        }
        if (box[0] == box[2]) {
            return false;
        }
        if (x + box[0] > actor.posX + actor.frameBytes[2] + margin || y + box[1] > actor.posY + actor.frameBytes[3] + margin) {
            return false;
        }
        if (x + box[2] < actor.posX + actor.frameBytes[0] - margin || y + box[3] < actor.posY + actor.frameBytes[1] - margin) {
            return false;
        }
        return true;
    }

    /**
     * Tests whether a point lies within the actor's refreshed hit box grown by margin.
     */
    public static boolean hitsActor(final int x, final int y, final Actor actor, final int margin) {
        if (magicCode6 != SplashScreen.codes[6]) {
            return false;
        }
        final byte[] box = actor.getFrameHitBox();
        if (box[0] == box[2]) {
            return false;
        }
        if (actor.posX + box[0] > x + margin || actor.posY + box[1] > y + margin) {
            return false;
        }
        if (actor.posX + box[2] < x - margin || actor.posY + box[3] < y - margin) {
            return false;
        }
        return true;
    }

    /**
     * Changes state and loads its velocities and follow-on state.
     */
    public boolean setAnimState(final int newState, final boolean force) {
        if (magicCode4 != SplashScreen.codes[4]) {
            return false;
        }
        return this.setState(newState, force, true);
    }

    /**
     * Returns true when nothing changed (same state, not forced) and false after a change; the
     * player's airborne flag follows states 5, 24 and 27.
     */
    public boolean setState(final int newState, final boolean force, final boolean loadFrame) {
        if (magicCode3 != SplashScreen.codes[3]) {
            return false;
        }
        if (newState == this.state && !force) {
            return true;
        }
        if (this.actorType == 6) {
            if (newState == 5) {
                Actor.airborne = false;
                Actor.hitFlag = false;
            } else if (newState == 27 || newState == 24) {
                Actor.airborne = true;
            }
        }
        this.state = newState;
        this.sequenceStep = 0;
        this.frameTimer = 0;
        this.frameIndex = this.spriteData.getPieceByte(this.state, this.sequenceStep);
        if (loadFrame) {
            this.loadAnimFrame();
        }
        return false;
    }

    /**
     * Each state has four values, velX, velY, accelX, accelY, mirrored by the flip flags; type 22
     * keeps its own velocities and only loops its state.
     */
    public void loadAnimFrame() {
        if (magicCode0 != SplashScreen.codes[0]) {
            return;
        }
        if (this.actorType == 22) {
            this.animIndex = this.state;
            return;
        }
        this.velX = this.spriteData.pieceOffsets[this.state << 2];
        this.velY = this.spriteData.pieceOffsets[(this.state << 2) + 1];
        this.accelX = this.spriteData.pieceOffsets[(this.state << 2) + 2];
        this.accelY = this.spriteData.pieceOffsets[(this.state << 2) + 3];
        this.animIndex = this.spriteData.pieceTypes[this.state];
        if (this.flags[0]) {
            this.velX = -this.velX;
            this.accelX = -this.accelX;
        }
        if (this.flags[1]) {
            this.velY = -this.velY;
            this.accelY = -this.accelY;
        }
    }

    /**
     * Sets the mirror flag and its byte copy together.
     */
    public void setFacingDirection(final boolean facingLeft) {
        if (magicCode3 != SplashScreen.codes[3]) {
            return;
        }
        this.facingFlag = (byte) (facingLeft ? 1 : 0);
        this.flags[0] = facingLeft;
    }

    /**
     * Reports the horizontal mirror flag.
     */
    public boolean isFacingLeft() {
        if (magicCode2 != SplashScreen.codes[2]) {
            return false;
        }
        return this.flags[0];
    }

    /**
     * Paints the actor relative to the camera; type 9 is drawn only within a quarter screen of the
     * player, and type 21 gets a 30-pixel health bar.
     */
    public void draw(final Graphics v0, final int v1, final int v2) {
        if (magicCode0 != SplashScreen.codes[0]) {
            return;
        }
        switch (this.actorType) {
            case 6: {
                // Blink while the damage cooldown runs
                if (Actor.cooldown > 0 && Actor.cooldown % 2 == 0) {
                    return;
                }
                break;
            }
            case 9: {
                if (this.horizontalGap(Actor.player) <= MainView.halfWidth >> 1 && this.verticalGap(Actor.player) <= MainView.halfHeight >> 1) {
                    break;
                }
                return;
            }
            case 21: {
                v0.setClip(0, 0, MainView.screenWidth, MainView.screenHeight);
                // Three colours split the bar by thirds of maxLife; with maxLife 300, life above
                // 200 uses the first and above 100 the second, and life 150 fills 15 pixels.
                v0.setColor((this.life > Actor.maxLife * 2 / 3) ? 65280 : ((this.life > Actor.maxLife / 3) ? 16766548 : 16711680));
                v0.fillRect(this.posX - v1 - 15, this.posY - v2 + this.hitBox[1] - 10, 30 * this.life / Actor.maxLife, 3);
                v0.setColor(0);
                v0.drawRect(this.posX - v1 - 15, this.posY - v2 + this.hitBox[1] - 10, 30, 3);
                break;
            }
        }
        int drawX = this.posX - v1;
        int drawY = this.posY - v2;
        this.spriteData.drawFrame(v0, drawX, drawY, this.flags[0], this.flags[1], this.frameIndex);
    }
}
