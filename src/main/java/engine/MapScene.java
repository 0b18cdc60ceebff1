package engine;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A MapScene renders a map: the tile layers, the animated tiles and the
// sprites, and holds the triggers and the random-encounter table of that map.
//
// MAP LAYER FORMAT (mapdata.bin)
// ------------------------------
// int    width in tiles
// int    height in tiles
// byte   version
// width*height bytes   base layer
// width*height bytes   overlay layer (only if version > 2)
// width*height bytes   detail layer
// byte   number of tile animations, then for each animation:
//        byte n, followed by n+1 bytes (frame delay, then n tile indices)
//
// Tile values > 0 are static tile indices; values < 0 refer to an animation
// whose current tile index is looked up in animTiles.
//
// Tile size is hard-coded to 16×16 pixels (TILE_SIZE).
public class MapScene extends BaseScreen
{
   private static final int    TILE_SIZE    = 16;
   private static final int    SCREEN_WIDTH = 176;
   private static final int    SCREEN_HEIGHT = 208;

   public int                widthTiles;
   public int                heightTiles;
   public int		           mapVersion;
   public byte[]             baseLayer;
   public byte[]             overlayLayer;
   public byte[]             detailLayer;
   public byte[]             animTiles;
   private Vector            animSequences = new Vector();
   public Object[]           mapObjects;
   public String             mapPicName = "";
   public int                fightCountdown;  // steps left until the next random fight
   public int                sceneId;
   public boolean            hasTriggers;
   public int                offsetX;         // current map offset on screen
   public int                offsetY;
   private int               prevOffsetX;
   private int               prevOffsetY;
   public Graphics[]         buffers;
   public Image[]            frameImages   = {Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT), Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT) };
   private int               bufferIndex;
   private int               moveSpeed;       // >0: move slowly to target
   private Sprite            cameraTarget;    // sprite that camera tracks
   public boolean            dirty = true;    // (re-draw background)
   private boolean           panning;         // set by startMove()
   private int               targetX;
   private int               targetY;
   private int               lastDx;
   private int               lastDy;
   private byte[]            encounterThresholds; // cumulative fight probabilities
   public short[]            fightTable;          // {fight parameter, monster, odds, monster, odds, ...}
   public short[]            positions;           // {x,y,x,y,...}
   private Vector            visibleSprites;
   public Vector             sprites;
   public Vector             loadedResources = new Vector();
   private int               viewEndX,viewStartX,viewEndY,viewStartY;
   private int               animTick;
   private Object[]          triggers;
  
   public MapScene(ScriptEngine game)
   {
      super(game);
      sprites = new Vector();                      // all sprites on the map
      visibleSprites = new Vector();               // on-screen sprites, sorted by y

      // Two full-screen images alternate: one is drawn this frame while the other keeps the
      // previous frame for the shifted copy in render.
      buffers = new Graphics[] {
          frameImages[0].getGraphics(),
          frameImages[1].getGraphics()
      };
      
      dirty = true;
      bufferIndex = 0;
   }

   /* **************************************************************************
      Add a sprite to the map's sprite list.

      Arguments:
         sprite - the sprite to add
   ************************************************************************** */
   public void addSprite(Sprite sprite)
   {
      if (sprite == null) return; // Sanity
      // Add the sprite unless it's already on the list
      if (sprites.indexOf(sprite) < 0)
         sprites.addElement(sprite);
   }

   // Moves the camera one step towards the pan target; returns true when done
   private boolean stepCamera()
   {
      // The offset change that would put (targetX, targetY) at the screen centre (88, 104).
      int deltaX = SCREEN_WIDTH / 2  - offsetX - targetX;
      int deltaY = SCREEN_HEIGHT / 2  - offsetY - targetY;
      if (moveSpeed > 0)
      {
         // Panning ends when the target is reached, or when the remaining distance is unchanged
         // since the previous step. The distance stops changing once updateOffset clamps the
         // offset at a map edge.
         if ((lastDx == deltaX && lastDy == deltaY) || (deltaX == 0 && deltaY == 0))
            return true;
         int stepX, stepY;
         // Steps at most moveSpeed pixels along the longer axis and scales the other axis to keep
         // the direction. Example: delta (40, 10) at speed 4 gives step (4, 1); integer division
         // truncates the shorter axis.
         if (Math.abs(deltaX) >= Math.abs(deltaY)) {
            stepX = (Math.abs(deltaX) > moveSpeed)? GameUtils.sign(deltaX)*moveSpeed: deltaX;
            stepY = deltaY * stepX / deltaX;
         } else {
            stepY = (Math.abs(deltaY) > moveSpeed)? GameUtils.sign(deltaY)*moveSpeed: deltaY;
            stepX = deltaX * stepY / deltaY;
         }
         updateOffset(stepX, stepY);
         lastDx = deltaX;
         lastDy = deltaY;
         return false;
      } else {
         updateOffset(deltaX, deltaY);
         return true;
      }
   }

   // Centers the camera on the tracked sprite
   private void followTarget()
   {        
      // Centres the middle of the 16×24 sprite frame: half a tile (8) across and three quarters of
      // a tile (12) down.
      int deltaX = SCREEN_WIDTH / 2  - offsetX - cameraTarget.x - (TILE_SIZE / 2);
      int deltaY = SCREEN_HEIGHT / 2  - offsetY - cameraTarget.y - (TILE_SIZE * 3 / 4);
      if (deltaX != 0 || deltaY != 0)
         updateOffset(deltaX, deltaY);
   }

   public void tryRandomFight()
   {
      // Post-decrement: a fight starts only once the countdown is already below zero. A reset
      // value of n therefore allows n+1 calls without a fight.
      if (fightTable != null && fightCountdown-- < 0)
      {
         resetFightCountdown();
         // Count how many monsters shall join the fight
         int monsterCount = GameUtils.randomInt(3) + 1;
         // Set up the fight command with this info
         String[] commands = new String[5 + monsterCount];
         commands[0] = "fight";
         commands[1] = "1";
         commands[2] = "1";
         commands[3] = String.valueOf(fightTable[0]);
         commands[4] = String.valueOf(monsterCount);
         for (int monsterNum = 0; monsterNum < monsterCount; monsterNum++)
         {
            // Select the type of the monster from the cumulative odds
            int odds = GameUtils.randomInt(120 - (monsterCount * 20));
            // The first threshold above the roll selects the monster. If the roll is at or above
            // the last threshold, this slot stays null.
            for (int eMonster = 0; eMonster < encounterThresholds.length; eMonster++)
            {
               if (odds < encounterThresholds[eMonster])
               {
                  // Store for the command
                  commands[monsterNum + 5] = String.valueOf(fightTable[eMonster * 2 + 1]);
                  break;
               }
            }
         }

         Input.reset();
         game.queueCommands(commands, false);
      }
   }

   /**
    * Triggers are checked in file order, and the first one that returns commands wins.
    */
   public Object[] findTrigger(int x, int y)
   {
      if (triggers != null)
      {
         for (int i=0;i<triggers.length;i++)
         {
            Object[] commands = ((Trigger)triggers[i]).check(x, y);
            if (commands != null) return commands;
         }
         return null;
      }
      return null;
   }

   /* ***************************************************************************
   * $param gc Graphics : The context to draw into
   * $param iMap byte[]: all tiles of one map layer, row by row
   * Draws the visible animated tiles of the layer
   *************************************************************************** */
   private void drawTiles(Graphics gc, FrameImage fiMap, byte[] iMap)
   {
      // Draws only animated tiles (t < 0), since static tiles are already in the cached
      // background. Tile value t uses animTiles[-t].
      int visStartX = viewStartX * TILE_SIZE;
      int xDraw;
      int yDraw = offsetY + viewStartY * TILE_SIZE; // Current onscreen y position
      for (int t, i, x, y = viewStartY; y < viewEndY; y++)
      {
         xDraw = offsetX + visStartX;
         for (i = y * widthTiles, x = viewStartX; x < viewEndX; x++)
         {
            t = iMap[i+x];
            // Is it an animated tile?
            if (t < 0 && animTiles != null)
               fiMap.drawFrame(gc, animTiles[-t], xDraw, yDraw);
            xDraw += TILE_SIZE;
         }
         yDraw += TILE_SIZE;
      }
   }

   // Draws the visible static and animated tiles of a layer
   private void drawTilesLayer(Graphics gc, FrameImage fiMap, byte[] iMap, int layer)
   {
      int visStartX = viewStartX * TILE_SIZE;
      int xDraw;
      int yDraw = offsetY + viewStartY * TILE_SIZE; // Current onscreen y position
      for (int t, i, x, y = viewStartY; y < viewEndY; y++)
      {
         xDraw = offsetX + visStartX;
         for (i = y * widthTiles, x = viewStartX; x < viewEndX; x++)
         {
            t = iMap[i+x];
            if (t > 0)
               fiMap.drawFrame(gc, t, xDraw, yDraw);
            if (layer == 0 && t > 0)
               fiMap.drawFrame(gc, t, xDraw, yDraw);
            else if (t < 0 && animTiles != null) {
               fiMap.drawFrame(gc, animTiles[-t], xDraw, yDraw);
            }
            xDraw += TILE_SIZE;
         }
         yDraw += TILE_SIZE;
      }
   }

   /* ***************************************************************************
   * $param gc Graphics : The context to draw into
   * $param bHoriz boolean: true draws a row, false a column
   * Draws the static base layer tiles of one row or column of the map
   *************************************************************************** */
   private void drawEdge(Graphics gc, FrameImage fiMap, boolean bHoriz, int iStart, int iEnd, int iPos)
   {
      int i;
      // Draws the static base-layer tiles of row iPos (bHoriz) or column iPos, for positions
      // iStart..iEnd-1. Tile 0 and animated tiles are left untouched.
      for (int p = TILE_SIZE * iPos, n = iStart; n < iEnd; n++)
      {
         if (bHoriz)
         {
            i = baseLayer[iPos * widthTiles + n];
            if (i > 0)
               fiMap.drawFrame(gc, i, offsetX + n * TILE_SIZE, offsetY + p);
         } else {
            i = baseLayer[n * widthTiles + iPos];
            if (i > 0)
               fiMap.drawFrame(gc, i, offsetX + p, offsetY + n * TILE_SIZE);
         }
      }
   }
   
   public void setSpritesListening(boolean listening)
   {
      for (int i=0;i<sprites.size();i++)
      {
         ((Sprite)sprites.elementAt(i)).listening = listening;
      }
   }

   public Sprite findSprite(int index)
   {
      if (sprites == null) return null; // Sanity
      Sprite sprite;
      for (int i = 0; i < sprites.size(); i++)
      {
         sprite = (Sprite)sprites.elementAt(i);
         if (sprite.index == index)
            return sprite;
      }
      return null;
   }
   public void loadScene(DataInputStream stream, int id, int x, int y, int direction) {

            try {
                  //RELEASE OLD RESOURCES
                  sprites.removeAllElements();
                  animSequences.removeAllElements();
                  mapObjects = null;
                  triggers = null;
                  detailLayer = null;
                  overlayLayer = null;
                  baseLayer = null;
                  System.gc();

                  sceneId = id;
                  Vector resources = new Vector();

                  // Map Picture
                  int iMapPicN = stream.readUnsignedByte();
                  mapPicName = "mappic_"+iMapPicN;
                  resources.addElement(mapPicName);
                  
                  // Map Binary
                  GameUtils.openPackageFile("/mapdata.bin", stream.readUnsignedByte());
                  // Layers must be loaded before sprites are built, because setMap receives
                  // widthTiles, heightTiles and detailLayer from them.
                  loadLayers(GameUtils.packageStream);
                  GameUtils.packageStream = null;

                  // Map Data
                  fightTable = GameUtils.readShortArray(stream);
                  if (fightTable != null)
                  {
                        // Build a list of cumulative fight probability thresholds to speed up searching later
                        encounterThresholds = new byte[fightTable.length/2];
                        byte iOdds = 0;
                        for (int i=0; i<fightTable.length/2; i++)
                        {
                              // The sum is stored as a byte, so a running total above 127 wraps
                              // negative.
                              encounterThresholds[i] = (byte)((int)iOdds + (int)fightTable[i * 2 + 2]);
                              iOdds = encounterThresholds[i];
                        }
                  }
                  
                  hasTriggers = stream.readBoolean();
                  triggers = readTriggers(stream);
                  
                  mapObjects = GameUtils.readStringRow(stream);
                  
                  // Read sprite details
                  positions = new short[stream.readInt()*2];
                  // Each record is read field by field in a fixed order. positions keeps x,y for
                  // each map sprite in file order, without the player.
                  for (int i = 0; i < positions.length/2; i++)
                  {
                        byte index = stream.readByte();
                        String name = GameUtils.readString(stream);
                        // Store the coordinates separately as well
                        short posX = stream.readShort();
                        positions[i*2] = posX;
                        short posY = stream.readShort();
                        positions[i*2+1] = posY;
                        byte heading = stream.readByte();
                        byte mode = stream.readByte();
                        byte speedIndex = stream.readByte();
                        byte frameTicksIndex = stream.readByte();
                        Scene animation = DataCache.getScene(GameUtils.readString(stream));
                        //Map->SpriteName
                        String sheet = "sprite_"+GameUtils.readString(stream);
                        resources.addElement(sheet);
                        //Map->Behavior
                        Behavior behavior = DataCache.getBehavior(GameUtils.readString(stream));
                        FighterList path = GameUtils.readPath(stream);
                        byte kind = stream.readByte();
                        //Map->SpriteData
                        Object[] spriteData = GameUtils.readStringRow(stream);
                        Sprite sprite = new Sprite(index,name,posX,
                                posY, heading, mode, speedIndex, frameTicksIndex,
                                animation,sheet, behavior, path,  
                                kind, spriteData);
                        
                        sprite.setMap(widthTiles, heightTiles, detailLayer);
                        sprites.addElement(sprite);
                  }
                  
                  // Add the player sprite as the last entry
                  resources.addElement(game.playerSprite);
                  Sprite playerSprite = new Sprite(
                      (byte)0, ((Fighter)game.actors.elementAt(0)).name, x, y, (byte)direction, (byte)0, game.playerSpeed, 
                      (byte)2,DataCache.getScene(GameUtils.playerAnimation),game.playerSprite,DataCache.getBehavior("manual"),null,(byte)0,null);
                  playerSprite.setMap(widthTiles, heightTiles, detailLayer);
                  sprites.addElement(playerSprite);
                  
                  setCameraTarget(playerSprite);
                  followTarget();
                  
                  stream.close();
                  // Release the loaded resources the new map no longer uses
                  for (int iR=0;iR<loadedResources.size();iR++)
                  {
                     if (resources.indexOf(loadedResources.elementAt(iR)) == -1)
                     {
                        DataCache.releaseImage(((String)loadedResources.elementAt(iR)));
                        loadedResources.removeElementAt(iR--);
                     }
                  }
                  System.gc();
                  // The environment has been loaded, load the sprites' images if needed
                  for (int iRes = 0; iRes < resources.size(); iRes++)
                  {
                     String sRes = (String)resources.elementAt(iRes);
                     // Names containing "mappic" load from mappic.bin as 16×16 tiles; every other
                     // name loads from sprite.bin as 16×24 frames.
                     if (sRes.indexOf("mappic") > -1)
                        DataCache.loadSpriteSheetAndCollect("/mappic.bin", sRes, TILE_SIZE, TILE_SIZE);
                     else
                        DataCache.loadSpriteSheetAndCollect("/sprite.bin", sRes, TILE_SIZE, TILE_SIZE * 3 / 2);
                     // resources can list the same name twice when sprites share an image. This
                     // check keeps loadedResources free of duplicates.
                     if (loadedResources.indexOf(sRes) == -1)
                        loadedResources.addElement(sRes);
                  }

                  // dirty forces a full redraw on the first render, and the double buffer restarts
                  // from image 0 cleared to black.
                  resetFightCountdown();
                  dirty = true;
                  bufferIndex = 0;
                  buffers[bufferIndex].setColor(0);
                  buffers[bufferIndex].setClip(0,0,SCREEN_WIDTH, SCREEN_HEIGHT);
                  buffers[bufferIndex].fillRect(0,0,SCREEN_WIDTH, SCREEN_HEIGHT);
                  
            } catch (Exception e) {
                  // A read error is only logged, so the scene can be left with some fields from
                  // the new map and others still empty.
                  System.out.println("loadScene:"+e);
                  e.printStackTrace();
            }
   }

   // Starts panning the camera towards the given point
   public void startMove(int x, int y, int iSpeed)
   {
      // A pan request made while another pan is running is ignored.
      if (!panning)
      {
         targetX = x;
         targetY = y;
         // Set the speed, if needed
         moveSpeed = iSpeed;
         // Stop following the camera target while panning
         cameraTarget = null;
         panning = true;
         game.waitCount++;
      }
   }

   public void setCameraTarget(Sprite target)
   {
      this.cameraTarget = target;
   }

   // Moves the map offset, keeping the map on screen (or centered if it is smaller)
   private void updateOffset(int deltaX, int deltaY)
   {
      prevOffsetX = offsetX;
      prevOffsetY = offsetY;
      int mapWidth = widthTiles*TILE_SIZE;
      // A map no wider than the screen is centred and deltaX is ignored; 8 tiles (128 px) give
      // offsetX 24. A wider map is clamped to [176 - mapWidth, 0], e.g. [-304, 0] for 30 tiles.
      if (mapWidth <= SCREEN_WIDTH)
         offsetX = (SCREEN_WIDTH - mapWidth) / 2;
      else {
         offsetX += deltaX;
         if (offsetX > 0)
            offsetX = 0;
         if (offsetX + mapWidth < SCREEN_WIDTH)
            offsetX = SCREEN_WIDTH - mapWidth;
      }
      int mapHeight = heightTiles * TILE_SIZE;
      // Same rule vertically, against the 208-pixel screen height.
      if (mapHeight <= SCREEN_HEIGHT)
         offsetY = (SCREEN_HEIGHT - mapHeight) / 2;
      else {
         offsetY += deltaY;
         if (offsetY > 0)
            offsetY = 0;
         if (offsetY + mapHeight < SCREEN_HEIGHT)
            offsetY = SCREEN_HEIGHT - mapHeight;
      }
   }
   
	public void paint(Graphics g)
	{		
			FrameImage fiMap;
			
            // Any exception silently drops the rest of the frame, and bufferIndex is then not
            // swapped.
            try {
                  fiMap = DataCache.getImage(mapPicName);
                  int nextBufferIndex = (bufferIndex + 1)%buffers.length;
                  Graphics gc = buffers[bufferIndex];
                  gc.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                  gc.setColor(0);
                  gc.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                  if (fiMap != null)
                  {
                        // Update which part of the map is visible
                        viewStartX = (0 - offsetX)/TILE_SIZE;
                        if (viewStartX < 0)
                           viewStartX = 0;
                        // Last visible column plus one, so a partly shown tile is included.
                        // Example: widthTiles 30 and offsetX -40 give viewStartX 2 and viewEndX 30
                        // - (28*16 - 176)/16 + 1 = 14, so columns 2..13 span screen x -8..184 and
                        // cover all 176 pixels.
                        viewEndX = widthTiles - ((widthTiles - viewStartX) * TILE_SIZE - SCREEN_WIDTH) / TILE_SIZE + 1;
                        if (viewEndX > widthTiles)
                           viewEndX = widthTiles;
                        viewStartY = (0 - offsetY)/TILE_SIZE;
                        if (viewStartY < 0)
                           viewStartY = 0;
                        viewEndY = heightTiles - ((heightTiles - viewStartY) * TILE_SIZE - SCREEN_HEIGHT) / TILE_SIZE + 1;
                        if (viewEndY > heightTiles) viewEndY = heightTiles;
                        // Incremental scrolling repaints only two rows or columns per edge, so a
                        // move of more than one tile since the last frame is redrawn in full
                        // instead.
                        if (Math.abs(prevOffsetX - offsetX) > TILE_SIZE || Math.abs(prevOffsetY - offsetY) > TILE_SIZE)
                           dirty = true; // Jumped too much, better redraw
                        if (dirty)
                        {
                           drawTilesLayer(gc, fiMap, baseLayer, 0);
                           dirty = false;
                        } else {
                           // Reuse the previous frame shifted by the motion, then redraw the uncovered edges
                           int motionX = offsetX - prevOffsetX;
                           int motionY = offsetY - prevOffsetY;
                           gc.drawImage(frameImages[nextBufferIndex], motionX, motionY, Graphics.TOP|Graphics.LEFT);
                           if (motionX < 0) {
                              drawEdge(gc,fiMap,false,viewStartY,viewEndY,viewEndX-1);
                              drawEdge(gc,fiMap,false,viewStartY,viewEndY,viewEndX-2);
                           }
                           if (motionX > 0) {
                              drawEdge(gc,fiMap,false,viewStartY,viewEndY,viewStartX);
                              drawEdge(gc,fiMap,false,viewStartY,viewEndY,viewStartX+1);
                           }
                           if (motionY < 0) {
                              drawEdge(gc,fiMap,true,viewStartX,viewEndX,viewEndY-1);
                              drawEdge(gc,fiMap,true,viewStartX,viewEndX,viewEndY-2);
                           }
                           if (motionY > 0) {
                              drawEdge(gc,fiMap,true,viewStartX,viewEndX,viewStartY);
                              drawEdge(gc,fiMap,true,viewStartX,viewEndX,viewStartY+1);
                           }
                        }
                        prevOffsetX = offsetX;
                        prevOffsetY = offsetY;
                  } 
                  synchronized (frameImages)
                  {
                     g.drawImage(frameImages[bufferIndex], 0, 0, Graphics.TOP|Graphics.LEFT);
                  }
                  // Animated tiles are drawn straight onto the screen every frame, on top of the
                  // copied background, because update changes their frame without setting dirty.
                  drawTiles(g, fiMap, baseLayer);
                  // Draw the sprites, skipping those which outside the screen
                  int spriteWidth = TILE_SIZE, spriteHeight = TILE_SIZE * 3/2, px, py, i2;
                  Sprite sprite;
                  visibleSprites.removeAllElements();
                  for (int i = 0; i < sprites.size(); i++)
                  {
                     sprite = (Sprite)sprites.elementAt(i);
                     px = offsetX + sprite.x;
                     py = offsetY + sprite.y;
                     // A sprite is kept if any part of its 16×24 frame overlaps the screen.
                     if (px > -spriteWidth && px < SCREEN_WIDTH && py > -spriteHeight && py < SCREEN_HEIGHT)
                     {
                        // Insertion sort by pixelY. Using <= places a sprite after others with the
                        // same y, so list order (player last) decides overlap on ties, and sprites
                        // lower on screen draw over higher ones.
                        for (i2 = 0; i2 < visibleSprites.size() && ((Sprite)visibleSprites.elementAt(i2)).y <= sprite.y; i2++);
                        visibleSprites.insertElementAt(sprite, i2);
                     }
                  }
                  for (int i = 0; i < visibleSprites.size(); i++)
                  {
                     ((Sprite)visibleSprites.elementAt(i)).draw(g, offsetX, offsetY);
                  }
                  // The overlay is drawn after the sprites so its tiles cover them.
                  if (overlayLayer != null) {
                      drawTilesLayer(g, fiMap, overlayLayer, 1);
                  }
                  g.setClip(0,0,SCREEN_WIDTH, SCREEN_HEIGHT);
                  // Current backbuffer must now be the go-to image
                  bufferIndex = nextBufferIndex;  
            } catch (Exception e) {}	
			
	}

   // Reads the map layers and tile animations from the map binary
   private void loadLayers(DataInputStream binStream) {
           try {
            widthTiles = binStream.readInt();
            heightTiles = binStream.readInt();
               mapVersion = binStream.readByte();
               // Base layer
               baseLayer = new byte[widthTiles*heightTiles];
               binStream.readFully(baseLayer,0,widthTiles*heightTiles);
               // Upper layer
               if (mapVersion > 2)
               {
                  overlayLayer = new byte[widthTiles*heightTiles];
                  binStream.readFully(overlayLayer,0,widthTiles*heightTiles);
               }
               // Detail layer
               detailLayer = new byte[widthTiles*heightTiles];
               binStream.readFully(detailLayer,0,widthTiles*heightTiles);
               int iAnims = binStream.readByte();
               if (iAnims > 0)
               {
                  animSequences.removeAllElements();
                  // Slot 0 is unused: tile value -1 maps to animTiles[1], which update fills from
                  // the first sequence.
                  animTiles = new byte[iAnims+1];
                  for (int i=0;i<iAnims;i++)
                  {
                     // aAnim[0] is the frame delay in ticks and aAnim[1..n] are the tile indices,
                     // n+1 bytes in all.
                     int iframes = binStream.readByte();
                     byte[] aAnim = new byte[iframes+1];
                     for (int iF=0;iF<aAnim.length;iF++)
                        aAnim[iF] = binStream.readByte();
                     animSequences.addElement(aAnim);
                  }
               }
               binStream.close();
               System.gc();
        } catch (Exception e) {
        }
   
   }
   
   // Parses the map's triggers: "coords#commands$...", coords as "x,y/x,y/", commands as "cmd arg;cmd arg;"
   private Object[] readTriggers(DataInputStream mba) {
        String sTriggers = GameUtils.readString(mba);
        if (sTriggers != null && sTriggers.length() > 0) {
           Object[] oaTriggers = GameUtils.parseTable(sTriggers,'$','#');
            int iCount = oaTriggers.length;
            Object[] oaResult = new Object[iCount];
            for (int t=0;t<iCount;t++) {
                Object[] oaCoordinates = GameUtils.parseTable(((String[])oaTriggers[t])[0],'/',',');
                Object[] oaCombined = new Object[oaCoordinates.length];
                for (int iC = 0; iC < oaCoordinates.length; iC++)
                {
                    String[] saCoord = (String[])oaCoordinates[iC];
                    
                    short[] iaCombined = new short[2];
                    iaCombined[0]=(short)Integer.parseInt(saCoord[0]);
                    iaCombined[1]=(short)Integer.parseInt(saCoord[1]);
                    oaCombined[iC]=iaCombined;
                }
                Object[] oaCommands = GameUtils.parseTable(((String[])oaTriggers[t])[1],';',' ');
                oaResult[t]=new Trigger(oaCombined,oaCommands);
            }
            return oaResult;
        } else {
            return null;
        }
    }

   public void removeSprite(int index)
   {
      Sprite oSprite = findSprite(index);
      if (oSprite != null)
      {
         oSprite.restoreTile();
         sprites.removeElementAt(sprites.indexOf(oSprite));
      }
   }
   
   public void resetFightCountdown()
   {
      // Set up the countdown to the next fight, with some amount of randomness
      fightCountdown = GameUtils.randomInt(15) + 5;
   }
   
   public void setTile(int layer, int x, int y, int iTile)   {
      byte[] aLayer;
      switch (layer)  {
          // Layer 0 is the base layer, 1 the overlay, and any other value the detail layer. Layer
          // 1 needs a map with version > 2, since only then is overlayLayer allocated.
          case 0: 
              aLayer = baseLayer;
              // The next render redraws the whole base layer with the new tile.
              dirty = true;
              break;
          case 1:
              aLayer = overlayLayer;
              break;
          default:
              aLayer = detailLayer;
      }
      // The tile is stored as a byte, so a negative value sets an animated tile and values outside
      // -128..127 wrap.
      aLayer[y * widthTiles + x] = (byte)iTile;
   }
   
   public void setPlayerSheet(String sheet) {
      Sprite sprite = findSprite(0);
      if (sprite != null) { 
        sprite.sheet = sheet;
        // The sheet is used as the resource name as given, without the "sprite_" prefix that map
        // sprites get, and is loaded at sprite frame size.
        if (loadedResources.indexOf(sheet) == -1) {
           DataCache.loadSpriteSheetAndCollect("/sprite.bin",sheet,TILE_SIZE, TILE_SIZE * 3 / 2);
           loadedResources.addElement(sheet);
        }
      }
   }

   public void setSpriteVisible(int spriteIndex,boolean visible) {
      // The index must exist, because findSprite returns null otherwise.
      findSprite(spriteIndex).visible = visible;
   }
   public void update() {
      if (animTiles != null) {
         for (int i=0;i<animSequences.size();i++) {
            byte[] aAnim = (byte[])animSequences.elementAt(i);
            // The frame is tick / delay modulo the frame count, skipping the delay byte. Example:
            // delay 4 with 3 frames shows frame 1 for ticks 0..3, frame 2 for 4..7, frame 3 for
            // 8..11, then repeats. A delay of 0 throws ArithmeticException.
            animTiles[i+1]=aAnim[(animTick / aAnim[0])%(aAnim.length-1)+1];
         }
         animTick++;
      }
      if (panning)
      {
         // startMove incremented waitCount once, and it is decremented once here, when panning
         // ends. cameraTarget stays null afterwards, so the camera stays put until setCameraTarget
         // is called.
         if (stepCamera()) {
            panning = false;
            game.waitCount--;
         }
      } else if (cameraTarget != null)
         followTarget();
      if (sprites != null) {
         for (int i=0;i<sprites.size();i++) ((Sprite)sprites.elementAt(i)).update();
     }
   }
}
