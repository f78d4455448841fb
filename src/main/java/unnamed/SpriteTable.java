/*
 * Keeps per-type x, y origin offsets for sprite images, read once from a stream, and turns them
 * into a draw position for a corner or rotation mode. The constructor fills seven lists, one for
 * each type 0 to 6, plus a width and height box per type. computePosition picks the list by type,
 * with banked types indexed by bankB. It takes the region size from resources.bigImages,
 * resources.miscCache or the box, according to the mode from compareThreshold, and mirrors the
 * origin within the box. The static helpers map a type and bank to mirror modes, id bases and size
 * modes.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Per-type sprite origin table read from a data stream.
 */
public final class SpriteTable {
   /**
    * Base image ids per group, used by getBaseOffset when a group has no banked cases.
    */
   private static short[] defaultFrameIds = {324, 162, 0, 354, 0, 523, 685};
   /**
    * Per-type bank thresholds for compareThreshold; index 0 is never compared, because type 0
    * returns before the comparison.
    */
   private static int[] defaultFrameSizes = 
   {1000,53,53,168,168,53,53};
   private int entryCount;
   private short[] entryX;
   private short[] entryY;

   private int groupCount;
   private short[] groupX;
   private short[] groupY;

   private int stepCount;
   private short[] stepX;
   private short[] stepY;

   private int frameCount;
   private short[] frameX;
   private short[] frameY;

   private int markerCount;
   private short[] markerX;
   private short[] markerY;

   private int tileCount;
   private short[] tileX;
   private short[] tileY;
   private int iconCount;
   private short[] iconX;
   private short[] iconY;
   private byte[] anchorTypes;
   private byte[] anchorModes;
   private GameScreen resources;
   public SpriteTable(DataInputStream in, GameScreen resources)
   {
      // Each of the seven lists is a signed short count followed by that many x, y short pairs,
      // read in type order 0 to 6. Any exception, such as the stream ending early, stops reading
      // and is ignored, so arrays not yet reached stay null.
      try {
         entryCount = in.readShort();
         entryX = new short[entryCount];
         entryY = new short[entryCount];

         for (int i = 0; i < entryCount; i++) {
            entryX[i] = in.readShort();
            entryY[i] = in.readShort();
         }

         groupCount = in.readShort();
         groupX = new short[groupCount];
         groupY = new short[groupCount];
         for (int i = 0; i < groupCount; i++) {
            groupX[i] = in.readShort();
            groupY[i] = in.readShort();
         }

         stepCount = in.readShort();
         stepX = new short[stepCount];
         stepY = new short[stepCount];
         for (int i = 0; i < stepCount; i++) {
            stepX[i] = in.readShort();
            stepY[i] = in.readShort();
         }

         frameCount = in.readShort();
         frameX = new short[frameCount];
         frameY = new short[frameCount];
         for (int i = 0; i < frameCount; i++) {
            frameX[i] = in.readShort();
            frameY[i] = in.readShort();
         }

         markerCount = in.readShort();
         markerX = new short[markerCount];
         markerY = new short[markerCount];
         for (int i = 0; i < markerCount; i++) {
            markerX[i] = in.readShort();
            markerY[i] = in.readShort();
         }

         tileCount = in.readShort();
         tileX = new short[tileCount];
         tileY = new short[tileCount];
         for (int i = 0; i < tileCount; i++) {
            tileX[i] = in.readShort();
            tileY[i] = in.readShort();
         }

         iconCount = in.readShort();
         iconX = new short[iconCount];
         iconY = new short[iconCount];
         for (int i = 0; i < iconCount; i++) {
            iconX[i] = in.readShort();
            iconY[i] = in.readShort();
         }

         // After the lists come one width byte and one height byte per type; computePosition
         // mirrors within this box.
         anchorTypes = new byte[7];
         anchorModes = new byte[7];

         for (int i = 0; i < 7; i++) {
            anchorTypes[i] = in.readByte();
            anchorModes[i] = in.readByte();
         }

      } catch (Exception e) {

      }

      this.resources = resources;
   }

   /**
    * Gives mirror mode 0, 1 or 2 from the type. Types 1 and 5 give 2, type 2 gives 1, type 4 gives
    * 0 for bank 0 and 2 otherwise, and type 3 and all other types give 0.
    */
   public static int spriteMirrorMode(int type, int bank)
   {
      return type == 3 ? 0 : (type == 1 ? 2 : (type == 5 ? 2 : (type == 2 ? 1 : (type == 4 ? (bank == 0 ? 0 : 2) : 0))));
   }

   /**
    * Groups 1, 2, 5 and 6 add 54 per mirror mode to their base; for example, group 5 with type 2
    * gives mode 1 and 577. Because spriteMirrorMode returns only 0 to 2, those groups always
    * return inside their switch. Other groups use defaultFrameIds, and values outside 0 to 6 throw
    * ArrayIndexOutOfBoundsException.
    */
   public static int getBaseOffset(int groupB, int type, int bank)
   {
      int mirrorMode = spriteMirrorMode(type, bank);

      if (groupB == 1) {
         switch (mirrorMode) {
            case 0:
               return 162;
            case 1:
               return 216;
            case 2:
               return 270;
         }
      }
      if (groupB == 2) {
         switch (mirrorMode) {
            case 0:
               return 0;
            case 1:
               return 54;
            case 2:
               return 108;
         }
      }

      if (groupB == 5) {
         switch (mirrorMode) {
            case 0:
               return 523;
            case 1:
               return 577;
            case 2:
               return 631;
         }
      }

      if (groupB == 6) {
         switch (mirrorMode) {
            case 0:
               return 685;
            case 1:
               return 739;
            case 2:
               return 793;
         }
      }

      return defaultFrameIds[groupB];
   }
   /**
    * Returns -1 for type 4 or for types outside 0 to 6, and 0 for type 0. Otherwise it returns 1
    * when bank exceeds the type's threshold, else 0; for example, type 3 with bank 200 gives 1,
    * since 200 > 168.
    */
   public static int compareThreshold(int type, int bank) {
      if (type >= defaultFrameSizes.length || type < 0) {
         return -1;
      }
      return type == 4
            ? (-1) 
            : (type == 0
                  ? 0 
                  : (bank > defaultFrameSizes[type]
                           ? 1 
                           : 0));
   }
   /**
    * Returns the x or y at which to draw image groupA of a type in bank bankB. It returns 0 when
    * groupA is -1, when the type is 4, or when the index passes its list's count.
    */
   public int computePosition(int type, int groupA, int cornerMode, boolean returnX, int bankB)
   {
      int baseX = 0, baseY = 0;
      int regionWidth = 0, regionHeight = 0;

      if (groupA == -1) {
         return 0;
      } else {
         byte animationWidth = 0;
         byte animationHeight= 0;

         if (type >= 0 && type < 7) {
            animationWidth = anchorTypes[type];
            animationHeight = anchorModes[type];
         } else  {
            animationWidth = 0;
            animationHeight= 0;
         }
         // The mode picks where the size comes from: 0 reads bigImages below, 1 reads miscCache,
         // and -1 uses the box bytes.
         int mode = compareThreshold(type,groupA);
         if (type == 0) {
            if (groupA >= entryCount) {
               return 0;
            }

            baseX = entryX[groupA];
            baseY = entryY[groupA];
            // compareThreshold gives 0 for type 0, so its size always comes from bigImages id 324
            // + groupA.
            regionWidth = resources.bigImages.widthOf(324 + groupA);
            regionHeight= resources.bigImages.heightOf(324 + groupA);
         } else if (type == 1) {
            // Banked lists hold three equal banks of count / 3 entries; for example, groupCount
            // 30, bankB 2 and groupA 4 read index 24.
            int variant = groupCount / 3 * bankB + groupA;
            if (variant >= groupCount) {
               return 0;
            }

            baseX = groupX[variant];
            baseY = groupY[variant];
            if (mode == 0) {
               int cell = bankB * 54 + groupA;

               regionWidth = resources.bigImages.widthOf(162 + cell);
               regionHeight= resources.bigImages.heightOf(162 + cell);
            }

         } else if (type == 2) {
            int variant = stepCount / 3 * bankB + groupA;
            if (variant >= stepCount) {
               return 0;
            }

            baseX = stepX[variant];
            baseY = stepY[variant];
            if (mode == 0) {
               int cell = bankB * 54 + groupA;

               regionWidth = resources.bigImages.widthOf(0 + cell);
               regionHeight= resources.bigImages.heightOf(0 + cell);
            }

         } else if (type == 3) {
            if (groupA >= frameCount) {
               return 0;
            }

            baseX = frameX[groupA];
            baseY = frameY[groupA];
            if (mode == 0) {
               regionWidth = resources.bigImages.widthOf(354 + groupA);
               regionHeight= resources.bigImages.heightOf(354 + groupA);
            }

            
         } else if (type == 4) {
            return 0;
         } else if (type == 5) {
            int variant = tileCount / 3 * bankB + groupA;
            if (variant >= tileCount) {
               return 0;
            }

            baseX = tileX[variant];
            baseY = tileY[variant];
            if (mode == 0) {
               int cell = bankB * 54 + groupA;

               regionWidth = resources.bigImages.widthOf(523 + cell);
               regionHeight= resources.bigImages.heightOf(523 + cell);
            }

         } else if (type == 6) {
            int variant = iconCount / 3 * bankB + groupA;
            if (variant >= iconCount) {
               return 0;
            }

            baseX = iconX[variant];
            baseY = iconY[variant];
            if (mode == 0) {
               int cell = bankB * 54 + groupA;

               regionWidth = resources.bigImages.widthOf(685 + cell);
               regionHeight= resources.bigImages.heightOf(685 + cell);
            }

         }

         if (mode < 0 && type != 0) {
            regionWidth = animationWidth;
            regionHeight= animationHeight;
         }


         if (mode == 1) {
            // The cache key packs type, bank and group; for example, type 5, bank 1, group 7 gives
            // 20480 + 1024 + 8 = 21512. Type 3 uses 4 * 4096 + groupA + 1 instead.
            int imageKey = type == 3 ? groupA + 4096 * 4 + 1 : type * 4096 + bankB * 1024 + groupA + 1;
            BitmapImage img = resources.miscCache.get(imageKey, resources.bigImages.getEntry(847));
            regionWidth = img.getWidth();
            regionHeight= img.getHeight();
         }

         int finalX;
         int finalY;
         // The origin is mirrored inside the type's box; for example, box width 40, region width
         // 10 and baseX 5 in mode 2 give 40 - 10 - 5 = 25. Mode 1 flips y the same way, and mode 3
         // flips both axes. Modes 4 to 7 swap axes: one coordinate comes from baseY against the
         // box height (from baseX against the width in mode 5), and the other is derived from that
         // result.
         switch (cornerMode) {
            case 0:
               finalX = baseX;
               finalY = baseY;
               break;
            case 1:
               finalY =  animationHeight - regionHeight - baseY;
               finalX = baseX;
               break;
            case 2:
               finalX = animationWidth - regionWidth - baseX;
               finalY = baseY;
               break;
            case 3:
               finalY = animationHeight - regionHeight - baseY;
               finalX = animationWidth - regionWidth - baseX;
               break;
            case 4:
               finalX = animationHeight - regionHeight + baseY;
               finalY = animationWidth - regionWidth + finalX;
               break;
            case 5:
               finalY = animationWidth - regionWidth + baseX;
               finalX = animationHeight - regionHeight - finalY;
               break;
            case 6:
               finalX = animationHeight - regionHeight + baseY;
               finalY = animationWidth - regionWidth - finalX;
               break;
            case 7:
               finalX = animationHeight - regionHeight - baseY;
               finalY = animationWidth - regionWidth - finalX;
               break;
            default:
               finalX = baseX;
               finalY = baseY;
               break;
         }

         return returnX ? finalX : finalY;
      }
   }
}
