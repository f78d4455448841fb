/*
 * Keeps the client's copy of the player's state and converts it to and from network messages. The
 * state covers stats, money, skills, worn and carried item containers, the team, the relation
 * list, trade and guild data. The static builders each create a PacketChunk of one message type
 * and write its arguments in a fixed order, and that order is the wire layout. The instance
 * builders also pull in state such as areaX/areaY or team-row ids. The read methods take numbers
 * from the big-endian DataInputStream and strings from the ResourceReader, whose hasText() picks
 * optional branches, then update these fields and the shared GameScreen objects. Some reads need
 * an earlier call: readUnits before readUnit or readUnitEvent, resetTrade before readTradeOffer,
 * and a skill list before skill lookups.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PacketHandler {

   /**
    * Set by readSetting key 1 and by readSettings; static, so one value serves every instance.
    */
   public static byte timeOfDay;
   /**
    * statsA and extraStats are filled by readSettings, while baseStats and bonusStats are only
    * sent, by packet16890. Each constructor replaces all four arrays with fresh five-element ones,
    * so constructing another handler discards values held by an earlier one.
    */
   public static int[] statsA;
   public static int[] baseStats;
   public static int[] extraStats;
   public static int[] bonusStats;
   /**
    * Replaced from the first byte of readSettings or by readSetting key 0; a byte greater than
    * zero means true.
    */
   static boolean enabled = true;
   public boolean hasUpdate;
   /**
    * accountId and guildName are filled only by the first readGuildInvite that carries text.
    */
   public int accountId;
   public String guildName;
   /**
    * Number of entries in the skill list. itemIds and levelValues are parallel arrays of this
    * length, holding one skill id and its experience at each index.
    */
   public int itemCount;
   public short[] itemIds;
   /**
    * Readers only ever OR bits into this; bit 0 is cleared by readAttributes when no free points
    * remain.
    */
   byte flagBits;
   /**
    * Index into units of the active unit, as sent by readUnits; readSkillUpdate and readUnitEvent
    * use it.
    */
   int activeIndex;
   /**
    * Recreated by each readUnits; readUnit and readUnitEvent index it with an index taken from the
    * stream, so readUnits must come first.
    */
   MapObjectDef[] units;
   /**
    * slotHits and slotTotals hold one pair of ints per unit; they are allocated only by readUnits
    * when withTotals is set, and readPartyState action 3 zeroes them.
    */
   int[] slotHits;
   int[] slotTotals;
   public int rank;
   /**
    * Both trade tables are null until resetTrade, which packet16810 calls; readTradeOffer fills
    * the own table without text and the partner table with text.
    */
   ItemDataTable ownTradeSlots;
   ItemDataTable partnerTradeSlots;
   /**
    * phaseStartA/B come with the player's own offer, and timerX/Y with the partner's offer.
    */
   int phaseStartA;
   int phaseStartB;
   int timerX;
   int timerY;
   /**
    * lastState is set by outgoing packet16812 (except state 6) and by readTradeState; lastAction
    * is set by readTradeState, by readTradeOffer (2) and by resetTrade (0).
    */
   byte lastState;
   byte lastAction;
   /**
    * Replaced as a whole by readEffects, with a short count followed by that many short ids.
    */
   public short[] effectIds;
   private String playerName;
   private String targetName;
   /**
    * Experience of each skill, parallel to itemIds; getSkillLevel turns it into a level through
    * GameScreen.levelThresholds.
    */
   private int[] levelValues;
   private int unitCount;
   /**
    * areaX and areaY come from readTradeStart and are echoed at the head of packet16812 and
    * packet16813.
    */
   int areaX;
   int areaY;
   /** Gold and copper the hero offers in a trade (GameMenuPanel popup 32; sent with packet16813; none again with each new trade, resetTrade). */
   int tradeGold;
   int tradeSilver;
   /** Set mask (computeSetMask) of the equipment in the last viewed profile (reply 16843/16847). */
   int bagPlacement;
   /** Round and pool of the last betting offer (BackpackScreen.readBetting, reply 16693). */
   int betRound;
   int betPool;
   /**
    * Its length is the byte that precedes it in readAttributes block 4.
    */
   public int[] extraValues;
   /**
    * hp and mp are written by readLevelInfo and by readAttributes block 2; experience by
    * readLevelInfo and block 8; freePoints only by block 1.
    */
   public int hp;
   public int mp;
   public int experience;
   public int freePoints;
   /**
    * Positive while in a team; isTeamMember returns false at 0 or below, and leaving or disbanding
    * sets it to 0.
    */
   int teamId;
   /**
    * statusByte, delayTicks, rewardIndex and bufferBytes are written only by readStatus.
    */
   byte statusByte;
   byte[] bufferBytes;
   /**
    * A bit index: hasLevelFlag tests bit currentLevelFlag of a mask. It is written by readTitle,
    * readLevelEvent and readLevelChange.
    */
   int currentLevelFlag;
   int tickCount;
   int delayTicks;
   /**
    * Written by readStatus, by the short form of readCounters and by readBagAndMoves, always from
    * the second int of its group.
    */
   int moveCount;
   int rewardIndex;
   /**
    * money and points always arrive together, as two ints in that order. points starts at 10 in
    * the constructor.
    */
   public int money;
   public int points;
   int rewardGold;
   int rewardItem;
   /**
    * Once true, readGuildInvite ignores further invites; no code here sets it back to false.
    */
   public boolean infoLoaded;
   /**
    * Set-bonus bits of the worn equipment, from computeSetMask. It is recomputed after every
    * change to a worn slot that passes through equipFromBag, readSlotUpdate or readEquipResult.
    */
   int buffMask;
   /**
    * 1 when the last readSlotUpdate changed the id in its slot; readFullEquipment stores a raw
    * byte here instead.
    */
   byte stateChanged;
   String lastMessage;
   private String mapTitle = "";
   private GameScreen game;
   private MapRenderer world;
   /**
    * Nine attribute shorts from readAttributes block 1.
    */
   public short[] attrValues;
   /**
    * Twelve ints from readAttributes block 2; readLevelInfo also writes [0] right after hp and [1]
    * right after mp.
    */
   public int[] attrSlots;
   /**
    * Five bytes read as a group by readAttributes block 32.
    */
   private byte[] extraBytes;
   /**
    * skillSlotsA holds the worn items: equipFromBag, updateAppearance, computeSetMask and itemAt
    * index it by equipment slot 0 to 13. readContainers loads the five containers under present
    * bits A=1, C=2, E=4, bag=8 and D=16.
    */
   ItemDataTable skillSlotsA;
   ItemDataTable bag;
   ItemDataTable skillSlotsC;
   ItemDataTable skillSlotsD;
   ItemDataTable skillSlotsE;
   /**
    * Team table. Column 0 is the member id, 1 a byte copied from player.stats[0], 3 the level and
    * 4 the name, with the leader in row 0. Five rows are allocated up front, and clearTeamMembers
    * zeroes ids in those five rows.
    */
   RecordTable skillBag;
   /**
    * Relation list. Column 0 is the id, 1 the name, 2 to 4 race, class and gender bytes, 7 a byte
    * shown after the name, 8 a name id for MapRenderer.lookupName, and 9 the flag byte.
    */
   RecordTable sideTable;
   /**
    * Column 0 is a kind byte: 0 marks a free row that readEquipBagUpdate reuses, and -1 a removed
    * row. Column 1 is an int id and columns 2 to 6 hold the values updated by action 3.
    */
   public RecordTable equipBag;
   /**
    * Index 0 is never written here. readCounters fills [1] to [3]; [1] is also set by readTitle,
    * readLevelEvent and readStatus, and [3] by readAttributes block 8 and readFullEquipment.
    */
   public int[] counters;
   /**
    * Only index 1 is ever written.
    */
   int[] counterPair;
   /**
    * Up to four pets from readNpcs; a null entry is an empty slot.
    */
   public PetSprite[] partySlots;
   /** Money kept in the storage, read with it by BackpackScreen.readGameState; nothing shows it yet. */
   int bankMoney;
   /** Points of the recharge account, shown by the recharge menu (BackpackScreen.readRewardDialog). */
   int rewardPoints;
   /** Coins when the lottery wheel session began (BackpackScreen.readPetList); later gains are measured against it. */
   int coinsSnapshot;
   /** The player's guild (BackpackScreen.drawGuildInfo), as readFrom last read it. */
   int memberCount;
   int fund;
   /** Build levels of the guild; drawGuildInfo shows [1], the construction points. */
   int[] buildLevels = new int[2];
   int memberLimit;
   int guildLevel;
   /** Ids of the guild's buildings (their names: BackpackScreen.attributeNames). */
   byte[] buildings = new byte[0];


   /**
    * game must be assigned before world, because world is taken from game.mapRenderer. From then
    * on both names reach the same renderer and are used interchangeably.
    */
   public PacketHandler ( GameScreen game ) {
      this.money = 0;
      this.points = 10;
      this.rewardGold = 0;
      this.rewardItem = 0;
      this.infoLoaded = false;
      this.buffMask = 0;
      this.stateChanged = 0;
      this.lastMessage = "";
      this.game = game;
      this.world = this.game.mapRenderer;
      this.attrValues = new short[9];
      this.attrSlots = new int[12];
      this.extraBytes = new byte[5];
      this.skillSlotsA = new ItemDataTable(0, false);
      this.bag = new ItemDataTable(0, false);
      this.skillSlotsC = new ItemDataTable(0, false);
      this.skillSlotsD = new ItemDataTable(0, true);
      this.skillSlotsE = new ItemDataTable(0, false);
      this.skillBag = new RecordTable(new byte[]{3, 1, 1, 1, 0, 1});
      this.skillBag.allocate(5);
      this.sideTable = new RecordTable(new byte[]{3, 0, 1, 1, 1, 1, 1, 1, 2, 1});
      this.equipBag = new RecordTable(new byte[]{1, 3, 2, 1, 1, 1, 1});
      this.equipBag.allocate(0);
      statsA = new int[5];
      extraStats = new int[5];
      baseStats = new int[5];
      bonusStats = new int[5];
      this.counters = new int[4];
      this.counterPair = new int[2];
      this.partySlots = new PetSprite[4];
   }

   /**
    * Each builder below writes its body in exactly the order shown, and the receiver expects that
    * order; a chunk with no writes is a message made of its type alone.
    */
   public static PacketChunk packet16804 ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16804)).writeInt(value);
      return packet;
   }

   /** Takes the attachments of mail value (BackpackScreen mail page, wait 1048698); answered by status only. */
   public static PacketChunk takeAttachment ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16668)).writeInt(value);
      return packet;
   }

   /** Divorce, value the row of the divorce options (0 forced, 1 by agreement; wait 1049037); status only. */
   public static PacketChunk packetIntZ ( int value ) {
      // The row is written as a single byte.
      PacketChunk packet;
      (packet = new PacketChunk(16767)).writeByte(value);
      return packet;
   }

   public static PacketChunk packetThreeBytes ( byte first, byte second, byte third ) {
      PacketChunk packet;
      (packet = new PacketChunk(16862)).writeByte(first);
      packet.writeByte(second);
      packet.writeByte(third);
      return packet;
   }

   /**
    * Like toggleRequest, packetIntsFlag, packet16820 and listRequest, this builder sets buffered
    * to false on its chunk; the other builders leave the field as PacketChunk sets it.
    */
   public static PacketChunk createUsePacket ( byte kind, int shortValue, int byteValue ) {
      PacketChunk packet;
      (packet = new PacketChunk(16661)).buffered = false;
      packet.writeByte(kind);
      packet.writeShort(shortValue);
      packet.writeByte(byteValue);
      return packet;
   }

   /**
    * The flag goes as a byte of 1 or 0, while packetCharFlagInts uses writeBoolean.
    */
   public static PacketChunk packetByteIntFlag ( byte kind, int shortValue, boolean flag ) {
      PacketChunk packet;
      (packet = new PacketChunk(16657)).writeByte(kind);
      packet.writeShort(shortValue);
      packet.writeByte(flag?1:0);
      return packet;
   }

   public static PacketChunk packetByteFlag ( byte kind, boolean flag ) {
      PacketChunk packet;
      (packet = new PacketChunk(16807)).writeByte(kind);
      packet.writeByte(flag?1:0);
      return packet;
   }

   /**
    * Both the slot and the value are written as single bytes.
    */
   public static PacketChunk packetCharInt ( char slot, int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16787)).writeByte(slot);
      packet.writeByte(value);
      return packet;
   }

   public static PacketChunk packetCharFlagInts ( char slot, boolean flag, int first, int second ) {
      PacketChunk packet;
      (packet = new PacketChunk(16656)).writeByte(slot);
      packet.writeBoolean(flag);
      packet.writeShort(first);
      packet.writeShort(second);
      return packet;
   }

   public static PacketChunk toggleRequest ( int shortValue, byte kind ) {
      PacketChunk packet;
      (packet = new PacketChunk(16818)).buffered = false;
      packet.writeShort(shortValue);
      packet.writeByte(kind);
      return packet;
   }

   /**
    * The second field is ListLayout.pageSize rather than an argument. Both strings come last,
    * after the three trailing bytes.
    */
   public static PacketChunk searchItems ( int shortValue, int byteValue, int firstInt, int secondInt, int firstByte, int secondByte, int thirdByte, String firstText, String secondText ) {
      PacketChunk packet;
      (packet = new PacketChunk(16802)).writeShort(shortValue);
      packet.writeByte(ListLayout.pageSize);
      packet.writeByte(byteValue);
      packet.writeInt(firstInt);
      packet.writeInt(secondInt);
      packet.writeByte(firstByte);
      packet.writeByte(secondByte);
      packet.writeByte(thirdByte);
      packet.writeString(firstText);
      packet.writeString(secondText);
      return packet;
   }

   /**
    * Body: short, byte, int, int, byte, short, then the flag as a 1 or 0 byte.
    */
   public static PacketChunk auctionItem ( int firstShort, int firstByte, int firstInt, int secondInt, int secondByte, int secondShort, boolean flag ) {
      PacketChunk packet;
      (packet = new PacketChunk(16800)).writeShort(firstShort);
      packet.writeByte(firstByte);
      packet.writeInt(firstInt);
      packet.writeInt(secondInt);
      packet.writeByte(secondByte);
      packet.writeShort(secondShort);
      packet.writeByte(flag?1:0);
      return packet;
   }

   public static PacketChunk packetIntsFlag ( int firstShort, int intValue, int secondShort, boolean flag ) {
      PacketChunk packet;
      (packet = new PacketChunk(16827)).buffered = false;
      packet.writeShort(firstShort);
      packet.writeInt(intValue);
      packet.writeShort(secondShort);
      packet.writeByte(flag?1:0);
      return packet;
   }

   /**
    * The short is written before the text, even though the parameters list the text first.
    */
   public static PacketChunk packet16774 ( int intValue, String text, int shortValue ) {
      PacketChunk packet;
      (packet = new PacketChunk(16774)).writeInt(intValue);
      packet.writeShort(shortValue);
      packet.writeString(text);
      return packet;
   }

   public static PacketChunk packet16771 ( int value, boolean flag ) {
      PacketChunk packet;
      (packet = new PacketChunk(16771)).writeInt(value);
      packet.writeByte(flag?1:0);
      return packet;
   }

   public static PacketChunk packet16768 ( String text ) {
      PacketChunk packet;
      (packet = new PacketChunk(16768)).writeString(text);
      return packet;
   }

   /**
    * Shares type 16672 with the int overload below. This form leads with byte 3 or 2 and the other
    * with 1 or 0, so the first byte shows which body follows.
    */
   public static PacketChunk packet16672 ( String text, boolean flag ) {
      PacketChunk packet;
      (packet = new PacketChunk(16672)).writeByte(flag?3:2);
      packet.writeString(text);
      return packet;
   }

   /**
    * Body is the useBase byte, kind, then five ints taken from baseStats when useBase is true and
    * from bonusStats otherwise. That makes 2 + 5 × 4 = 22 bytes.
    */
   public static PacketChunk packet16890 ( boolean useBase, byte kind ) {
      PacketChunk packet;
      (packet = new PacketChunk(16890)).writeByte(useBase?1:0);
      packet.writeByte(kind);

      for(int index = 0; index < 5; ++index) {
         if(useBase) {
            packet.writeInt(baseStats[index]);
         } else {
            packet.writeInt(bonusStats[index]);
         }
      }

      return packet;
   }

   public static PacketChunk packetFlagInt ( boolean flag, int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16663)).writeBoolean(flag);
      packet.writeShort(value);
      return packet;
   }

   /**
    * The five-argument form of type 16809: flag byte, three bytes, then an int. The two-argument
    * overload below sends only three bytes.
    */
   public static PacketChunk packet16809 ( boolean flag, int first, int second, byte third, int intValue ) {
      PacketChunk packet;
      (packet = new PacketChunk(16809)).writeByte(flag?1:0);
      packet.writeByte(first);
      packet.writeByte(second);
      packet.writeByte(third);
      packet.writeInt(intValue);
      return packet;
   }

   /**
    * The data bytes follow the int with no length prefix, so the receiver must know their count; a
    * null array fails at data.length.
    */
   public static PacketChunk createPickupPacket ( byte[] data, int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16662)).writeInt(value);
      packet.writeBytes(data, 0, data.length);
      return packet;
   }

   public static PacketChunk packet16788 ( byte value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16788)).writeByte(value);
      return packet;
   }

   /**
    * Splits value into hundreds and remainder, for example 1234 becomes bytes 12 and 34 and 307
    * becomes 3 and 7, followed by kind.
    */
   public static PacketChunk packetDivModByte ( int value, byte kind ) {
      PacketChunk packet;
      (packet = new PacketChunk(16860)).writeByte(value / 100);
      packet.writeByte(value % 100);
      packet.writeByte(kind);
      return packet;
   }

   public static PacketChunk buildNamePacket ( String text ) {
      PacketChunk packet;
      (packet = new PacketChunk(16643)).writeString(text);
      return packet;
   }

   public static PacketChunk packet16665 ( boolean flag, int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16665)).writeByte(flag?1:0);
      packet.writeShort(value);
      return packet;
   }

   public static PacketChunk createSellPacket ( int first, int second, int third ) {
      PacketChunk packet;
      (packet = new PacketChunk(16828)).writeShort(first);
      packet.writeShort(second);
      packet.writeByte(third);
      return packet;
   }

   public static PacketChunk packet16686 ( int value, boolean flag ) {
      PacketChunk packet;
      (packet = new PacketChunk(16686)).writeInt(value);
      packet.writeByte(flag?1:0);
      return packet;
   }

   /**
    * Sends the flag, value and a zero byte, with no trailing int, unlike the five-argument
    * overload.
    */
   public static PacketChunk packet16809 ( boolean flag, int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16809)).writeByte(flag?1:0);
      packet.writeByte(value);
      packet.writeByte(0);
      return packet;
   }

   public static PacketChunk packet16820 ( int shortValue, int intValue ) {
      PacketChunk packet;
      (packet = new PacketChunk(16820)).buffered = false;
      packet.writeShort(shortValue);
      packet.writeInt(intValue);
      return packet;
   }

   /**
    * The int form of 16672, with leading byte 1 or 0; see the text form above.
    */
   public static PacketChunk packet16672 ( int value, boolean flag ) {
      PacketChunk packet;
      (packet = new PacketChunk(16672)).writeByte(flag?1:0);
      packet.writeInt(value);
      return packet;
   }

   /**
    * The relation list whose side-table flags (column 9) hold kind, 32 the friends (main menu, wait
    * 1048815 -> mode 49); answered by readSideTable (16758).
    */
   public static PacketChunk createFilteredRequest ( int kind ) {
      PacketChunk packet;
      (packet = new PacketChunk(16758)).writeByte(kind);
      return packet;
   }

   public static PacketChunk packet16770 ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16770)).writeInt(value);
      return packet;
   }

   /**
    * No body; the message type alone is the request.
    */
   public static PacketChunk packet16769 () {
      return new PacketChunk(16769);
   }

   public static PacketChunk statusRequest ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16666)).writeInt(value);
      return packet;
   }

   /**
    * The third field is ListLayout.pageSize, as in searchItems.
    */
   public static PacketChunk packet16801 ( int intValue, int shortValue ) {
      PacketChunk packet;
      (packet = new PacketChunk(16801)).writeInt(intValue);
      packet.writeShort(shortValue);
      packet.writeByte(ListLayout.pageSize);
      return packet;
   }

   /**
    * Sends the given short; the instance overload of the same type sends -1 followed by the worn
    * table.
    */
   public static PacketChunk packet16659 ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16659)).writeShort(value);
      return packet;
   }

   /** A bid of second on consignment listing first, or its buyout (GameMenuPanel popup 53); status only. */
   public static PacketChunk packet16803 ( int first, int second ) {
      PacketChunk packet;
      (packet = new PacketChunk(16803)).writeInt(first);
      packet.writeInt(second);
      return packet;
   }

   public static PacketChunk packet16847 ( int intValue, int shortValue ) {
      PacketChunk packet;
      (packet = new PacketChunk(16847)).writeInt(intValue);
      packet.writeShort(shortValue);
      return packet;
   }

   /**
    * Body is an int followed by a byte.
    */
   public static PacketChunk packetIntByte ( int intValue, int byteValue ) {
      PacketChunk packet;
      (packet = new PacketChunk(16805)).writeInt(intValue);
      packet.writeByte(byteValue);
      return packet;
   }

   /** The storage (wait 1048915 -> BackpackScreen mode 66); its contents come in 16654 (BackpackScreen.readGameState). */
   public static PacketChunk packetEmptyP () {
      return new PacketChunk(16664);
   }

   public static PacketChunk packet16671 () {
      return new PacketChunk(16671);
   }

   public static PacketChunk petRequest () {
      return new PacketChunk(16784);
   }

   public static PacketChunk packet16826 ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16826)).writeShort(value);
      return packet;
   }

   public static PacketChunk packetEmptyM () {
      return new PacketChunk(16783);
   }

   /** Sets the revive point at the inn of NPC function value (wait 1048714); status only. */
   public static PacketChunk packetIntM ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16821)).writeShort(value);
      return packet;
   }

   /**
    * Restores health and mana at the inn of NPC function value for a fee (wait 1048718); status only.
    * No builder in the tree sends this: the type is the one after packetIntM's.
    */
   public static PacketChunk packetIntN ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16822)).writeShort(value);
      return packet;
   }

   /**
    * Shows achievement value as the player's title, or none with 0 (waits 1049147 / 1049146); status
    * only. No builder in the tree sends this: the type is a free one beside the profile requests.
    */
   public static PacketChunk displayAchievement ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16846)).writeShort(value);
      return packet;
   }

   public static PacketChunk packet16775 () {
      return new PacketChunk(16775);
   }

   /**
    * Unbuffered like createUsePacket; the body is a single short.
    */
   public static PacketChunk listRequest ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16819)).buffered = false;
      packet.writeShort(value);
      return packet;
   }

   public static PacketChunk packet16776 () {
      return new PacketChunk(16776);
   }

   public static PacketChunk packet16845 ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16845)).writeInt(value);
      return packet;
   }

   public static PacketChunk packet16777 () {
      return new PacketChunk(16777);
   }

   public static PacketChunk packet16843 ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16843)).writeShort(value);
      return packet;
   }

   public static PacketChunk packet16684 () {
      return new PacketChunk(16684);
   }

   public static PacketChunk mailPage ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16844)).writeInt(value);
      return packet;
   }

   public static PacketChunk packet16789 ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16789)).writeShort(value);
      return packet;
   }

   public static PacketChunk packet16785 ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16785)).writeByte(value);
      return packet;
   }

   /**
    * Returns null, not a chunk; any caller that sends the result has to accept null.
    */
   public static PacketChunk emptyPacket () {
      return null;
   }

   public static PacketChunk packet16786 ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16786)).writeByte(value);
      return packet;
   }

   public static PacketChunk packet16669 () {
      return new PacketChunk(16669);
   }

   public static PacketChunk packet16687 ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16687)).writeInt(value);
      return packet;
   }

   public static PacketChunk packet16683 ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16683)).writeInt(value);
      return packet;
   }

   public static PacketChunk packet16673 ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16673)).writeInt(value);
      return packet;
   }

   public static PacketChunk packet16674 ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16674)).writeInt(value);
      return packet;
   }

   /** Wedding, value the row of the wedding options (0 to 2; wait 1049033); status only. */
   public static PacketChunk packetIntY ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16678)).writeByte(value);
      return packet;
   }

   public static PacketChunk packet16679 ( int value ) {
      PacketChunk packet;
      (packet = new PacketChunk(16679)).writeByte(value);
      return packet;
   }

   /**
    * Clears all trade state first, so the trade tables exist and hold nothing before the partner's
    * answers reach readTradeOffer.
    */
   public PacketChunk packet16810 ( int value ) {
      this.resetTrade();
      PacketChunk packet;
      (packet = new PacketChunk(16810)).writeInt(value);
      return packet;
   }

   /**
    * The first byte selects the action and the second is a count; action 1 ignores the count.
    * Unknown actions read nothing more, but the flag at the end still runs.
    */
   public void readEquipBagUpdate ( ResourceReader reader, DataInputStream stream ) throws IOException {
      byte action = stream.readByte();
      byte amount = stream.readByte();
      switch(action) {
      case 0:
         this.equipBag.allocate(amount);
         this.equipBag.readRows(reader, stream);
         break;
      case 1:
         boolean placed = false;
         // Reuses the first row whose kind is 0, otherwise grows the table by one and reads into
         // the new last row. Removed rows carry -1, not 0, so they are never reused here.
         int row = 0;

         // reuse the first empty row, otherwise append a new one
         while(true) {
            if(row >= this.equipBag.rowCount) {
               if(!placed) {
                  this.equipBag.resize(this.equipBag.rowCount + 1);
                  this.equipBag.readRow(reader, stream, this.equipBag.rowCount - 1);
               }
               break;
            }

            if(this.equipBag.getByte((byte)0, row) == 0) {
               this.equipBag.readRow(reader, stream, row);
               placed = true;
               break;
            }

            ++row;
         }
         break;
      case 2:
         // Each (kind, id) pair marks only the first matching row as removed. Pairs with no match
         // are still read and dropped, which keeps the stream aligned.
         for(int remaining = amount; remaining > 0; --remaining) {
            byte kind = stream.readByte();
            int id = stream.readInt();

            for(int index = 0; index < this.equipBag.rowCount; ++index) {
               if(this.equipBag.getByte((byte)0, index) == kind && this.equipBag.getIntValue(1, index) == id) {
                  this.equipBag.setByteValue((byte)0, index, -1);
                  break;
               }
            }
         }
         break;
      case 3:
         // All seven fields are read before the search, so an unmatched entry still consumes its
         // bytes; only the first match is updated.
         for(int remaining = amount; remaining > 0; --remaining) {
            byte kind = stream.readByte();
            int id = stream.readInt();
            short shortValue = stream.readShort();
            byte value3 = stream.readByte();
            byte value4 = stream.readByte();
            byte value5 = stream.readByte();
            byte value6 = stream.readByte();

            for(int index = 0; index < this.equipBag.rowCount; ++index) {
               if(this.equipBag.getByte((byte)0, index) == kind && this.equipBag.getIntValue(1, index) == id) {
                  this.equipBag.setShort((short)2, index, shortValue);
                  this.equipBag.setByte((byte)3, index, value3);
                  this.equipBag.setByte((byte)4, index, value4);
                  this.equipBag.setByte((byte)5, index, value5);
                  this.equipBag.setByte((byte)6, index, value6);
                  break;
               }
            }
         }
         break;
      default:
         break;
      }

      // Player flag 4 ends up set exactly when some row has kind 10. OR-ing first and then
      // subtracting clears it without disturbing the other bits.
      this.game.mapRenderer.player.flags |= 4;
      if(this.equipBag.findByte((byte)0, 10) < 0) {
         this.game.mapRenderer.player.flags -= 4;
      }

   }

   /**
    * The first byte is the action and the second a flag for a full or partial body. Actions other
    * than 0 to 3 change nothing.
    */
   public void readPartyState ( ResourceReader reader, DataInputStream stream ) throws IOException {
      byte action = stream.readByte();
      boolean full;
      if(stream.readByte() > 0) {
         full = true;
      } else {
         full = false;
      }

      if(action == 0) {
         if(full) {
            this.readUnits(reader, stream, true);
         } else {
            // Without the full flag, action 0 carries bag slots instead, loaded with replace set
            // and mode 1.
            this.bag.loadSlots(reader, stream, true, 1);
         }
      }

      if(action == 1) {
         this.game.mapRenderer.player.flags |= 2;
      }

      if(action == 2) {
         // Setting bit 2 and then subtracting it clears the bit whatever its earlier state.
         this.game.mapRenderer.player.flags |= 2;
         this.game.mapRenderer.player.flags -= 2;
      }

      if(action == 3 && full) {
         for(int index = 0; index < this.slotHits.length; ++index) {
            this.slotHits[index] = 0;
            this.slotTotals[index] = 0;
         }
      }

   }

   public void readBattleData ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // The token int precedes the battle body and must be read first.
      this.game.battle.battleToken = stream.readInt();
      this.game.battle.readBattleInit(reader, stream);
   }

   /**
    * The name comes from the reader and the bag changes from the stream.
    */
   public void readBagWithName ( ResourceReader reader, DataInputStream stream ) throws IOException {
      this.game.mapRenderer.player.name = reader.readUtf();
      this.bag.readUpdates(stream);
   }

   /**
    * ItemDataTable.linkIds holds sets of 14 entries, one per equipment slot; a negative entry
    * means the set does not need that slot. Integer division drops any incomplete trailing group.
    * The result ORs the bits of every set that is complete.
    */
   public int computeSetMask ( ItemDataTable container ) {
      short slot12Template = container.slots[12].tableIndex;
      short slot13Template = container.slots[13].tableIndex;
      int setCount = ItemDataTable.linkIds.length / 14;
      int offset = 0;
      int set = 0;

      int mask;
      for(mask = 0; set < setCount; ++set) {
         int matched = 0;

         for(int slot = 0; slot < 14; ++slot) {
            // A required piece worn in its own slot sets that slot's bit. Worn in slot 13 instead,
            // it sets bit 13 (8192); worn in slot 12, bit 12 (4096). Anywhere else, the whole set
            // scores 0, including bits gained earlier. Example: a set needs piece 5 in slot 0 and
            // piece 9 in slot 3. Wearing 5 and 9 there gives 1 | 8 = 9. With 9 in slot 12 instead,
            // it gives 1 | 4096. With 9 in neither, it gives 0.
            if(ItemDataTable.linkIds[offset + slot] >= 0) {
               short piece = ItemDataTable.linkIds[offset + slot];
               if(container.slots[slot].tableIndex != piece) {
                  if(slot13Template == piece) {
                     matched |= 8192;
                  } else {
                     if(slot12Template != piece) {
                        matched = 0;
                        break;
                     }

                     matched |= 4096;
                  }
               } else {
                  matched |= 1 << slot;
               }
            }
         }

         mask |= matched;
         offset += 14;
      }

      return mask;
   }

   public PacketChunk packet16754 ( int byteValue, int intValue ) {
      PacketChunk packet;
      (packet = new PacketChunk(16754)).writeByte(byteValue);
      packet.writeInt(intValue);
      return packet;
   }

   /**
    * The second byte is written before the int, which differs from the parameter order.
    */
   public PacketChunk packet16756 ( int firstByte, int intValue, int secondByte ) {
      PacketChunk packet;
      (packet = new PacketChunk(16756)).writeByte(firstByte);
      packet.writeByte(secondByte);
      packet.writeInt(intValue);
      return packet;
   }

   /**
    * Body: areaX, areaY, a count byte, one byte per slot, then two ints. Slots {2, 5} travel as 2,
    * 2, 5.
    */
   public PacketChunk packet16813 ( byte[] slots, int first, int second ) {
      PacketChunk packet;
      (packet = new PacketChunk(16813)).writeInt(this.areaX);
      packet.writeInt(this.areaY);
      packet.writeByte(slots.length);

      for(int index = 0; index < slots.length; ++index) {
         packet.writeByte(slots[index]);
      }

      packet.writeInt(first);
      packet.writeInt(second);
      return packet;
   }

   /**
    * Rows beyond the table draw nothing. A row draws an 80-pixel frame and three text lines at y +
    * 10, y + 30 and y + 50.
    */
   public void drawSideEntry ( CanvasPainter painter, int y, int row ) {
      boolean hasName = false;
      if(row < this.sideTable.rowCount) {
         this.game.drawFrame(painter, 0, y, Display.width, 80);
         y += 10;
         painter.setColor(16777096);
         byte first = this.sideTable.getByte((byte)2, row);
         byte second = this.sideTable.getByte((byte)3, row);
         byte third = this.sideTable.getByte((byte)4, row);
         if(this.sideTable.getShort((short)8, row) > 0) {
            hasName = true;
         }

         short nameId = this.sideTable.getShort((short)8, row);
         // The name, a space, the column 7 number and the gender name run together with no
         // separator between the number and the gender name.
         String line = this.sideTable.getString(1, row) + " " + (int)this.sideTable.getByte((byte)7, row) + "" + this.game.backpackScreen.getGenderName(third);
         painter.drawString(line, 10, y, 20);
         y += 20;
         line = this.game.backpackScreen.getRaceName(first) + " " + this.game.backpackScreen.getClassName(second);
         painter.drawString(line, 10, y, 20);
         y += 20;
         // The third line shows the name from column 8 only when that id is positive and
         // lookupName gives a non-empty string; otherwise an empty string is drawn.
         if(!hasName) {
            painter.drawString("", 10, y, 20);
         } else if(this.game.mapRenderer.lookupName(nameId).equals("")) {
            painter.drawString("", 10, y, 20);
         } else {
            painter.drawString(this.game.mapRenderer.lookupName(nameId), 10, y, 20);
         }

      }
   }

   /**
    * Reads only a string and adds it to the dialog history.
    */
   public void readNotice ( ResourceReader reader ) throws IOException {
      String text = reader.readUtf();
      this.game.dialogs.addHistory(text);
   }

   public void readTeam ( ResourceReader reader, DataInputStream stream ) throws IOException {
      int id = stream.readInt();
      // Id 0 means a change to one member: read that row, then close the open dialog. Any other id
      // is a team joined, with the full member list following.
      if(id == 0) {
         byte row = stream.readByte();
         this.skillBag.readRow(reader, stream, row);
         this.game.dialogs.dismiss();
      } else {
         this.teamId = id;
         this.readTeamMembers(reader, stream);
         int leaderId = this.skillBag.getIntValue(0, 0);
         PetSprite leader;
         // As in readTeamUpdate: only a member follows the leader, the leader itself walks on.
         if(leaderId != this.world.player.id && (leader = this.world.findPet(leaderId)) != null) {
            this.world.cursorIndex = this.world.cellIndex(leader.x, leader.y);
         }
      }

   }

   /**
    * Every unit starts from a fresh MapObjectDef. Only the units named in the changed list get a
    * header from the stream, and each named index must be below unitCount. With totals, two ints
    * per unit follow in unit order.
    */
   public void readUnits ( ResourceReader reader, DataInputStream stream, boolean withTotals ) throws IOException {
      this.unitCount = stream.readByte();
      this.activeIndex = stream.readByte();
      this.units = new MapObjectDef[this.unitCount];

      byte index;
      for(index = 0; index < this.unitCount; index = (byte)(index + 1)) {
         this.units[index] = new MapObjectDef(this.world);
      }

      byte changed = stream.readByte();

      for(index = 0; index < changed; ++index) {
         byte unit = stream.readByte();
         this.units[unit].readHeader(reader, stream);
      }

      if(withTotals) {
         this.slotHits = new int[this.unitCount];
         this.slotTotals = new int[this.unitCount];

         for(index = 0; index < this.unitCount; ++index) {
            this.slotHits[index] = stream.readInt();
            this.slotTotals[index] = stream.readInt();
         }
      }

   }

   public void readSkillUpdate ( ResourceReader reader, DataInputStream stream, boolean announce, boolean unitUpdate ) throws IOException {
      // Announce branch, taken only when the reader has text. It spawns an effect sprite 4 pixels
      // below the player, facing the player's action, stores the new experience and shows the
      // skill name with a level title. Without text it falls through to the unit and list
      // branches.
      if(announce && reader.hasText()) {
         short skillId = stream.readShort();
         int value = stream.readInt();
         short spriteIndex = this.world.findFreeSlot();
         Monster effect = new Monster(this.world, spriteIndex, 3, (byte)6);
         effect.placeAt(this.game.mapRenderer.player.x, this.game.mapRenderer.player.y + 4, 0);
         effect.direction = this.game.mapRenderer.player.action;
         this.world.sprites[spriteIndex] = effect;
         this.setSkillValue(skillId, value);
         int level = this.getSkillLevel(skillId, false);
         // four characters per skill level title
         String levelName = "初学乍练粗通皮毛半生不熟马马虎虎初窥门径略有小成驾轻就熟出类拔萃炉火纯青登峰造极出神入化神乎其技举世无双一代宗师超凡入圣深不可测"
               .substring((level - 1) * 4, (level - 1) * 4 + 4);
         this.game.dialogs.showDialog(213, GameScreen.guildNames[skillId] + "|" + levelName, 1, 0);
      } else if(unitUpdate) {
         // Replaces the id list of the active unit only.
         this.units[this.activeIndex].readIds(stream);
      } else {
         // Replaces the whole skill list: a count byte, then a short id and an int of experience
         // for each skill.
         this.itemCount = stream.readByte();
         this.itemIds = new short[this.itemCount];
         this.levelValues = new int[this.itemCount];

         for(int index = 0; index < this.itemCount; ++index) {
            this.itemIds[index] = stream.readShort();
            this.levelValues[index] = stream.readInt();
         }
      }

   }

   /**
    * The skill list of the login answer, whose count (itemCount) the caller has read already:
    * per skill a short id and an int experience, as readSkillUpdate reads them after its own count.
    */
   public void readItems ( ResourceReader reader, DataInputStream stream ) throws IOException {
      this.itemIds = new short[this.itemCount];
      this.levelValues = new int[this.itemCount];

      for(int index = 0; index < this.itemCount; ++index) {
         this.itemIds[index] = stream.readShort();
         this.levelValues[index] = stream.readInt();
      }

   }

   /**
    * Fixed layout of 2 bytes and 5 ints, 22 bytes in all. readSlotUpdate, readEquipResult,
    * readFullEquipment and readRoleReset reuse it.
    */
   public void readLevelInfo ( DataInputStream stream ) throws IOException {
      this.game.mapRenderer.player.tier = stream.readByte();
      this.game.mapRenderer.player.level = stream.readByte();
      this.experience = stream.readInt();
      this.hp = stream.readInt();
      this.attrSlots[0] = stream.readInt();
      this.mp = stream.readInt();
      this.attrSlots[1] = stream.readInt();
   }

   /**
    * The full form reads 5 ints: money, points and counters[1] to [3]. The short form reads 3
    * ints: a skipped one, moveCount and counterPair[1], because that loop runs once. Callers
    * choose the form from the backpack mode.
    */
   public void readCounters ( DataInputStream stream, boolean full ) throws IOException {
      int index;
      if(full) {
         this.money = stream.readInt();
         this.points = stream.readInt();

         for(index = 1; index <= 3; ++index) {
            this.counters[index] = stream.readInt();
         }
      } else {
         stream.readInt();
         this.moveCount = stream.readInt();

         for(index = 1; index <= 1; ++index) {
            this.counterPair[index] = stream.readInt();
         }
      }

   }

   public boolean hasNpcs () {
      for(int index = 0; index < this.partySlots.length; ++index) {
         if(this.partySlots[index] != null) {
            return true;
         }
      }

      return false;
   }

   public boolean isTeamMember ( int id ) {
      // Outside a team this returns false without searching; otherwise it checks whether the id
      // appears in column 0 of the team table.
      return this.teamId <= 0?false:this.skillBag.findInt(0, id) >= 0;
   }

   /**
    * Scans the skill list for skillId; an absent skill gives 0 in both modes. With progress it
    * returns experience beyond the threshold at index level - 1. For example, if findIndex gives 2
    * for 150 experience and levelThresholds[1] is 100, progress is 50.
    */
   public int getSkillLevel ( int skillId, boolean progress ) {
      for(int index = 0; index < this.game.playerState.itemCount; ++index) {
         if(this.itemIds[index] == skillId) {
            int level = GameScreen.findIndex(GameScreen.levelThresholds, GameScreen.levelCount, this.levelValues[index]);
            if(progress) {
               level = this.levelValues[index] - GameScreen.levelThresholds[level - 1];
            }

            return level;
         }
      }

      return 0;
   }

   /**
    * Level (or, with progress, the experience past that level) of skill skillId of pet unit, from
    * the pet's skill list (actions: ids, bonePhases: experience), as getSkillLevel for the player.
    */
   public int getPetSkillLevel ( int skillId, boolean progress, int unit ) {
      MapObjectDef pet = this.units[unit];

      for(int index = 0; index < pet.actions.length; ++index) {
         if(pet.actions[index] == skillId) {
            int level = GameScreen.findIndex(GameScreen.levelThresholds, GameScreen.levelCount, pet.bonePhases[index]);
            if(progress) {
               level = pet.bonePhases[index] - GameScreen.levelThresholds[level - 1];
            }

            return level;
         }
      }

      return 0;
   }

   public PacketChunk packet16752 () {
      return new PacketChunk(16752);
   }

   /**
    * Sends the id from column 0 of a team row; packet16764 has the same shape with a different
    * type.
    */
   public PacketChunk packet16757 ( int row ) {
      PacketChunk packet;
      (packet = new PacketChunk(16757)).writeInt(this.skillBag.getIntValue(0, row));
      return packet;
   }

   public PacketChunk packet16660 ( int firstByte, int shortValue, int secondByte ) {
      PacketChunk packet;
      (packet = new PacketChunk(16660)).writeByte(firstByte);
      packet.writeShort(shortValue);
      packet.writeByte(secondByte);
      return packet;
   }

   /**
    * The set mask is recomputed after the swap because it reads skillSlotsA. Unlike
    * readSlotUpdate, this path does not call equipWeapon.
    */
   public void equipFromBag ( int slot, int bagIndex ) {
      this.skillSlotsA.swapSlot(slot, this.bag, bagIndex);
      this.updateAppearance(slot);
      this.buffMask = this.computeSetMask(this.skillSlotsA);
   }

   public void readReward ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // First byte 1 means a gold reward with dialog 22; any other value means an item reward with
      // dialog 245. Each is followed by a text.
      if(stream.readByte() == 1) {
         this.rewardGold = stream.readInt();
         String text = reader.readUtf();
         this.game.dialogs.showDialog(22, text, 1, 1);
      } else {
         this.rewardItem = stream.readInt();
         String text = reader.readUtf();
         this.game.dialogs.showDialog(245, text, 1, 1);
      }

   }

   /**
    * The player becomes the only member. The table is reset and row 0 is filled from the player's
    * own id, stats[0], level and name, with role 0.
    */
   public void readTeamCreated ( DataInputStream stream ) throws IOException {
      this.teamId = stream.readInt();
      this.game.mapRenderer.player.teamRole = 0;
      this.skillBag.reset(0);
      this.skillBag.setInt(0, 0, this.world.player.id);
      this.skillBag.setByte((byte)1, 0, (byte)this.game.mapRenderer.player.stats[0]);
      this.skillBag.setByte((byte)3, 0, this.world.player.level);
      this.skillBag.setString(4, 0, this.world.player.name);
   }

   /**
    * A short count followed by that many ids. With refresh, the achievement view is reselected at
    * typeIds[0] so it shows the new list.
    */
   public void readEffects ( DataInputStream stream, boolean refresh ) throws IOException {
      short count = stream.readShort();
      this.effectIds = new short[count];

      for(int index = 0; index < count; ++index) {
         this.effectIds[index] = stream.readShort();
      }

      if(refresh) {
         this.game.backpackScreen.selectAchievementCategory(this.game.typeIds[0]);
      }

   }

   /**
    * Returns 0 when the item may go in the slot; otherwise the first failing check decides the
    * result. rarityCodes 2 gives 1 for sex 0, and rarityCodes 1 gives 1 for any other sex. A level
    * above the player's gives 2, a missing position bit in typeCodes gives 3, a missing stance bit
    * in subtypeCodes gives 4, and a wrong category gives 5. For example, a level-20 item offered
    * to a level-15 player returns 2 even if its slot is also wrong.
    */
   public int checkEquip ( int templateIndex, int slot ) {
      int code = ItemDataTable.ids[templateIndex];
      if(this.world.player.sex == 0) {
         if(ItemDataTable.rarityCodes[templateIndex] == 2) {
            return 1;
         }
      } else if(ItemDataTable.rarityCodes[templateIndex] == 1) {
         return 1;
      }

      if(ItemDataTable.levels[templateIndex] > this.game.mapRenderer.player.level) {
         return 2;
      } else if(((1 << this.world.player.position) & ItemDataTable.typeCodes[templateIndex]) == 0) {
         return 3;
      } else if(((1 << this.world.player.stance) & ItemDataTable.subtypeCodes[templateIndex]) == 0) {
         return 4;
      } else {
         int category = ItemDataTable.maskHighBits(code);
         switch(slot) {
         case 0:
            if(category != 1073745920) {
               return 5;
            }
            break;
         case 1:
            if(category != 1073750016) {
               return 5;
            }
            break;
         case 2:
            if(category != 1073795072) {
               return 5;
            }
            break;
         case 3:
            if(category != 1073762304) {
               return 5;
            }
            break;
         case 4:
            if(category != 1073754112) {
               return 5;
            }
            break;
         case 5:
            if(category != 1073770496) {
               return 5;
            }
            break;
         case 6:
            if(category != 1073766400) {
               return 5;
            }
            break;
         case 7:
            if(category != 1073778688) {
               return 5;
            }
            break;
         case 8:
            if(category != 1073758208) {
               return 5;
            }
            break;
         case 9:
            if(category != 1073774592) {
               return 5;
            }
            break;
         case 10:
            if(category != 1073786880) {
               return 5;
            }
            break;
         case 11:
            // Slot 11 accepts codes up to 1073741824, not a category match; a code whose
            // mask30Bits equals 268435456 returns 8.
            if(code > 1073741824) {
               return 5;
            }

            if(ItemDataTable.mask30Bits(code) == 268435456) {
               return 8;
            }
            break;
         case 12:
         case 13:
            if(category != 1073782784) {
               return 5;
            }
            break;
         // Slots above 13 skip the category test and return 0 once the earlier checks pass.
         default:
            break;
         }

         return 0;
      }
   }

   public PacketChunk packet16812 ( byte state ) {
      PacketChunk packet = new PacketChunk(16812);
      // State 6 is sent without being stored, so lastState keeps the previous state.
      if(state != 6) {
         this.lastState = state;
      }

      packet.writeByte(state);
      packet.writeInt(this.areaX);
      packet.writeInt(this.areaY);
      return packet;
   }

   public PacketChunk packet16764 ( int row ) {
      PacketChunk packet;
      (packet = new PacketChunk(16764)).writeInt(this.skillBag.getIntValue(0, row));
      return packet;
   }

   public void leaveTeam () {
      this.teamId = 0;
      this.clearTeamMembers();
      this.game.dialogs.showDialog(134, (String)null, 1, 0);
   }

   /**
    * The role byte, then a count and, for each member, the row it occupies. Rows not named stay as
    * reset(0) left them.
    */
   public void readTeamMembers ( ResourceReader reader, DataInputStream stream ) throws IOException {
      this.game.mapRenderer.player.teamRole = stream.readByte();
      this.skillBag.reset(0);
      byte memberCount = stream.readByte();

      for(int index = 0; index < memberCount; ++index) {
         byte row = stream.readByte();
         this.skillBag.readRow(reader, stream, row);
      }

   }

   public void skipByte ( DataInputStream stream ) throws IOException {
      stream.readByte();
   }

   void clearTeamMembers () {
      // Only the id column is cleared, in the five allocated rows; names and levels remain until
      // the next read.
      for(int index = 0; index < 5; ++index) {
         this.skillBag.setInt(0, index, 0);
      }

   }

   public void readTeamEvent ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // 0 ends the team without a dialog, 1 is a member leaving, and 2 ends it with dialog 133;
      // other values read nothing more.
      switch(stream.readByte()) {
      case 0:
         this.teamId = 0;
         this.clearTeamMembers();
         this.game.mapRenderer.resetTarget();
         break;
      case 1:
         byte row = stream.readByte();
         // The leaving member's name is captured before readTeamMembers overwrites the table.
         // Dialog 136 is shown if the player's role dropped from non-zero to 0, otherwise dialog
         // 135.
         String name = this.skillBag.getString(4, row);
         byte oldRole = this.game.mapRenderer.player.teamRole;
         this.readTeamMembers(reader, stream);
         if(oldRole != 0 && this.game.mapRenderer.player.teamRole == 0) {
            this.game.dialogs.showDialog(136, name, 1, 0);
            break;
         }
         this.game.dialogs.showDialog(135, name, 1, 0);
         break;
      case 2:
         this.teamId = 0;
         this.clearTeamMembers();
         this.game.mapRenderer.resetTarget();
         this.game.dialogs.showDialog(133, (String)null, 1, 0);
         break;
      default:
         break;
      }
   }

   /**
    * Blocks are read in the fixed order 1, 8, 2, 16, 32, 64, 4, not in bit order, and the stream
    * must match. Mask 18 (2 | 16) reads hp, mp and 12 attrSlots, then money and points. Block 1
    * also resets backpackScreen.levels to nine zeros.
    */
   public void readAttributes ( DataInputStream stream ) throws IOException {
      int mask;
      if(((mask = stream.readInt()) & 1) != 0) {
         for(int index = 0; index < 9; ++index) {
            this.attrValues[index] = stream.readShort();
         }

         this.freePoints = stream.readShort();
         // With no free points, bit 0 of playerState.flagBits is cleared: OR-ing in 1 and then
         // subtracting 1 clears it whatever its previous value.
         if(this.freePoints == 0) {
            this.game.playerState.flagBits |= 1;
            --this.game.playerState.flagBits;
         }

         this.game.backpackScreen.levels = new short[9];
      }

      if((mask & 8) != 0) {
         this.game.mapRenderer.player.tier = stream.readByte();
         this.game.mapRenderer.player.level = stream.readByte();
         this.experience = stream.readInt();
         this.counters[3] = stream.readInt();
      }

      if((mask & 2) != 0) {
         this.hp = stream.readInt();
         this.mp = stream.readInt();

         for(int index = 0; index < 12; ++index) {
            this.attrSlots[index] = stream.readInt();
         }
      }

      if((mask & 16) != 0) {
         this.money = stream.readInt();
         this.points = stream.readInt();
      }

      if((mask & 32) != 0) {
         // Five bytes into extraBytes, then two more that are discarded.
         stream.read(this.extraBytes);
         stream.readByte();
         stream.readByte();
      }

      if((mask & 64) != 0) {
         this.world.player.reputation = stream.readShort();
      }

      if((mask & 4) != 0) {
         this.extraValues = new int[stream.readByte()];

         for(int index = 0; index < this.extraValues.length; ++index) {
            this.extraValues[index] = stream.readInt();
         }
      }

   }

   public boolean hasLevelFlag ( int flags ) {
      // currentLevelFlag 3 tests bit 8 of flags.
      return ((1 << this.currentLevelFlag) & flags) != 0;
   }

   /**
    * Only the first matching entry changes; an unknown skill id is ignored.
    */
   public void setSkillValue ( int skillId, int value ) {
      for(int index = 0; index < this.game.playerState.itemCount; ++index) {
         if(this.itemIds[index] == skillId) {
            this.levelValues[index] = value;
            break;
         }
      }

   }

   public void readSystemMessage ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // The leading int is skipped.
      stream.readInt();
      String text = reader.readUtf();
      this.game.dialogs.showDialog(200, text, 1, 0);
   }

   public void readSlotUpdate ( DataInputStream stream ) throws IOException {
      boolean fromBag = stream.readBoolean();
      short slot = stream.readShort();
      // Reads a boolean and a slot, where true means the bag. The slot's id is saved before
      // readUpdates so stateChanged can report whether it changed. Level info follows the
      // container data.
      ItemDataTable container = fromBag?this.bag:this.skillSlotsA;
      int oldCode = container.slots[slot].id;
      container.readUpdates(stream);
      this.stateChanged = (byte)(oldCode == container.slots[slot].id?0:1);
      this.readLevelInfo(stream);
      if(!fromBag) {
         // The weapon sprite is replaced only when the id in worn slot 2 actually changed.
         if(slot == 2) {
            int newCode = this.skillSlotsA.slots[2].id;
            if(newCode != oldCode) {
               this.game.mapRenderer.player.equipWeapon(newCode);
            }
         }

         this.updateAppearance(slot);
         this.buffMask = this.computeSetMask(this.skillSlotsA);
      }

   }

   public void readTeamUpdate ( ResourceReader reader, DataInputStream stream ) throws IOException {
      this.readTeamMembers(reader, stream);
      int leaderId = this.skillBag.getIntValue(0, 0);
      // Only another player's leader is followed: if that leader is on the map, the cursor moves
      // to its cell.
      if(leaderId != this.world.player.id) {
         PetSprite leader;
         if((leader = this.world.findPet(leaderId)) != null) {
            this.world.cursorIndex = this.world.cellIndex(leader.x, leader.y);
         }
      }

   }

   public void readEquipResult ( DataInputStream stream ) throws IOException {
      short result = stream.readShort();
      this.game.playerState.readLevelInfo(stream);
      this.game.mapRenderer.player.status = stream.readByte();
      // Level info and status always come first. Equipment changes follow only for a non-negative
      // result, so a negative result ends the body after the status byte.
      if(result >= 0) {
         int oldCode = this.skillSlotsA.slots[2].id;
         byte slot = stream.readByte();
         this.bag.readUpdates(stream);
         this.skillSlotsA.readUpdates(stream);
         int newCode = this.skillSlotsA.slots[2].id;
         if(newCode != oldCode) {
            this.game.mapRenderer.player.equipWeapon(newCode);
         }

         this.updateAppearance(slot);
         this.buffMask = this.computeSetMask(this.skillSlotsA);
      }

   }

   public void clearTitle () {
      this.game.mapRenderer.player.title = "";
   }

   public void readTitle ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // Layout: short flag, int into counters[1], a skipped int, then the title text.
      this.currentLevelFlag = stream.readShort();
      this.counters[1] = stream.readInt();
      stream.readInt();
      this.game.mapRenderer.player.title = reader.readUtf();
   }

   /**
    * Guild block at the head of reply 16825 (BackpackScreen.readGuildEvent), big-endian: i members,
    * i fund, i build level 0, i build level 1, i member limit, u8 guild level, u8 n, n x s8
    * building id. No code in the tree fixes this layout; it carries what drawGuildInfo shows.
    */
   public void readFrom ( DataInputStream stream ) throws IOException {
      this.memberCount = stream.readInt();
      this.fund = stream.readInt();
      this.buildLevels[0] = stream.readInt();
      this.buildLevels[1] = stream.readInt();
      this.memberLimit = stream.readInt();
      this.guildLevel = stream.readUnsignedByte();
      this.buildings = new byte[stream.readUnsignedByte()];
      stream.readFully(this.buildings);
   }

   public void readMoney ( DataInputStream stream ) throws IOException {
      this.money = stream.readInt();
      this.points = stream.readInt();
   }

   public PacketChunk packet16667 () {
      PacketChunk packet;
      (packet = new PacketChunk(16667)).writeShorts(this.game.backpackScreen.levels, 0, this.game.backpackScreen.levels.length);
      return packet;
   }

   /**
    * The look is the low 8 bits of the item's extraShorts, or 0 when the id is not in the table;
    * 786 & 255 gives 18. Only slots 0, 3, 8 and 11 change the player's visible stats.
    */
   public void updateAppearance ( int slot ) {
      short template = ItemDataTable.indexOfId(this.skillSlotsA.slots[slot].id);
      short look;
      if(template >= 0) {
         look = (short)(ItemDataTable.extraShorts[template] & 255);
      } else {
         look = 0;
      }

      if(slot == 0) {
         this.game.mapRenderer.player.stats[1] = look;
      }

      if(slot == 3) {
         this.game.mapRenderer.player.stats[2] = look;
      }

      if(slot == 8) {
         this.game.mapRenderer.player.stats[5] = look;
         this.game.mapRenderer.player.stats[6] = look;
      }

      if(slot == 11) {
         this.game.mapRenderer.player.stats[3] = look;
      }

   }

   public void readGuildInvite ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // Only the first invite that carries text is taken. Later ones return without reading
      // anything from the stream.
      if(reader.hasText() && !this.infoLoaded) {
         this.accountId = stream.readInt();
         this.playerName = reader.readUtf();
         this.guildName = reader.readUtf();
         this.infoLoaded = true;
         this.game.dialogs.showDialog(44, this.game.playerState.playerName + "|" + this.game.playerState.guildName, 1, 1);
      }

   }

   public void readSlotState ( DataInputStream stream ) throws IOException {
      // 0 selects the bag and any other value the worn table. The slot's flag byte is replaced and
      // points follow.
      byte which = stream.readByte();
      short slot = stream.readShort();
      ItemDataTable container = which == 0?this.bag:this.skillSlotsA;
      container.slots[slot].flags = stream.readByte();
      this.points = stream.readInt();
   }

   public PacketChunk packet16659 () {
      PacketChunk packet;
      (packet = new PacketChunk(16659)).writeShort(-1);
      // Sends the whole worn table after the -1 short.
      this.skillSlotsA.writeTo(packet);
      return packet;
   }

   /**
    * Collects the indices of bag items whose id lies strictly between 0 and 1879048192 and that
    * pass checkEquip, each stored as the char with that code. Passing indices 2 and 7 give the
    * chars 2 and 7.
    */
   public StringBuffer findEquippable ( int slot ) {
      StringBuffer buffer = new StringBuffer();

      for(int index = 0; index < this.bag.count; ++index) {
         if(this.bag.slots[index].id > 0 && this.bag.slots[index].id < 1879048192 && this.checkEquip(this.bag.slots[index].tableIndex, slot) == 0) {
            buffer.append((char)index);
         }
      }

      return buffer;
   }

   public void readLevelEvent ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // Case 0 sets the flag and clears counters[1], with a tick count following only for a
      // non-zero flag. Case 1 shows dialog 56 with a name, and case 2 shows dialog 201.
      switch(stream.readByte()) {
      case 0:
         this.currentLevelFlag = stream.readUnsignedByte();
         this.counters[1] = 0;
         if(this.currentLevelFlag > 0) {
            this.tickCount = stream.readInt();
         }
         break;
      case 1:
         this.targetName = reader.readUtf();
         this.game.dialogs.showDialog(56, this.game.playerState.targetName, 1, 0);
         break;
      case 2:
         this.game.dialogs.showDialog(201, (String)null, 1, 0);
         break;
      default:
         break;
      }
   }

   public void readBagAndStorage ( DataInputStream stream ) throws IOException {
      // Bag changes come first, then skillSlotsC, always in that order.
      this.bag.readUpdates(stream);
      this.skillSlotsC.readUpdates(stream);
   }

   /** The item worn in equipment slot slot. */
   public Actor2 itemAt ( int slot ) {
      return this.skillSlotsA.slots[slot];
   }

   /**
    * Returns the first equipment slot whose category matches the code, or -1. Slots 12 and 13
    * share a category, so 12 is returned. Slot 11 accepts any code below 1073741824.
    */
   public int getSlotIndex ( int code ) {
      int category = ItemDataTable.maskHighBits(code);

      for(int slot = 0; slot <= 13; ++slot) {
         switch(slot) {
         case 0:
            if(category == 1073745920) {
               return slot;
            }
            break;
         case 1:
            if(category == 1073750016) {
               return slot;
            }
            break;
         case 2:
            if(category == 1073795072) {
               return slot;
            }
            break;
         case 3:
            if(category == 1073762304) {
               return slot;
            }
            break;
         case 4:
            if(category == 1073754112) {
               return slot;
            }
            break;
         case 5:
            if(category == 1073770496) {
               return slot;
            }
            break;
         case 6:
            if(category == 1073766400) {
               return slot;
            }
            break;
         case 7:
            if(category == 1073778688) {
               return slot;
            }
            break;
         case 9:
            if(category == 1073774592) {
               return slot;
            }
         case 8:
            if(category == 1073758208) {
               return slot;
            }
            break;
         case 10:
            if(category == 1073786880) {
               return slot;
            }
            break;
         case 11:
            if(code < 1073741824) {
               return slot;
            }
            break;
         case 12:
         case 13:
            if(category == 1073782784) {
               return slot;
            }
            break;
         default:
            break;
         }
      }

      return -1;
   }

   /**
    * Four header bytes: present mask, replace mask, mode and a money flag. Containers are read in
    * the order A(1), bag(8), D(16), C(2), E(4), and each present container's own replace bit
    * decides how it loads. Present 9 with replace 8 loads A without replace, then the bag with
    * replace. Money and points come last when flagged. The present mask is returned to the caller.
    */
   public int readContainers ( ResourceReader reader, DataInputStream stream ) throws IOException {
      int present = stream.readUnsignedByte();
      int replace = stream.readUnsignedByte();
      int mode = stream.readUnsignedByte();
      boolean withMoney = stream.readByte() > 0;

      if(GameView.hasBit(present, 1)) {
         this.skillSlotsA.loadSlots(reader, stream, GameView.hasBit(replace, 1), mode);
      }

      if(GameView.hasBit(present, 8)) {
         this.bag.loadSlots(reader, stream, GameView.hasBit(replace, 8), mode);
      }

      if(GameView.hasBit(present, 16)) {
         this.skillSlotsD.loadSlots(reader, stream, GameView.hasBit(replace, 16), mode);
      }

      if(GameView.hasBit(present, 2)) {
         this.skillSlotsC.loadSlots(reader, stream, GameView.hasBit(replace, 2), mode);
      }

      if(GameView.hasBit(present, 4)) {
         this.skillSlotsE.loadSlots(reader, stream, GameView.hasBit(replace, 4), mode);
      }

      if(withMoney) {
         this.readMoney(stream);
      }

      return present;
   }

   public void readBattleItems ( DataInputStream stream ) throws IOException {
      // Counters are in full form except in backpack mode 12. Modes 2, 3, 13 and 19 are followed
      // by updates to skillSlotsD when containerKind is 3, otherwise to the bag; other modes read
      // nothing more.
      this.readCounters(stream, this.game.backpackScreen.mode != 12);
      switch(this.game.backpackScreen.mode) {
      case 2:
      case 3:
      case 13:
      case 19:
         if(this.game.backpackScreen.containerKind == 3) {
            this.skillSlotsD.readUpdates(stream);
            break;
         }
         this.bag.readUpdates(stream);
         break;
      default:
         break;
      }

   }

   public void readBattleResult ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // After the counters, the body depends on the backpack mode. Modes 1 and 15 carry a full
      // skill list, modes 2, 3 and 19 load slots without replace using mode 3, mode 13 carries
      // updates, mode 14 only marks the renderer ready, and modes 16 and 17 carry the active
      // unit's ids.
      this.readCounters(stream, this.game.backpackScreen.mode != 12);
      switch(this.game.backpackScreen.mode) {
      case 1:
      case 15:
         this.readSkillUpdate(reader, stream, false, false);
         break;
      case 2:
      case 3:
      case 19:
         if(this.game.backpackScreen.containerKind == 3) {
            this.skillSlotsD.loadSlots(reader, stream, false, 3);
            break;
         }
         this.bag.loadSlots(reader, stream, false, 3);
         break;
      case 13:
         if(this.game.backpackScreen.containerKind == 3) {
            this.skillSlotsD.readUpdates(stream);
            break;
         }
         this.bag.readUpdates(stream);
         break;
      case 14:
         this.game.mapRenderer.ready = true;
         break;
      case 16:
      case 17:
         this.readSkillUpdate(reader, stream, false, true);
         break;
      default:
         break;
      }

   }

   public void readFullEquipment ( DataInputStream stream ) throws IOException {
      // The first byte and the boolean are skipped. Order: the stateChanged byte, bag, worn table,
      // status, money, level info, then counters[3]. Appearance and set mask are not recomputed
      // here.
      stream.readByte();
      stream.readBoolean();
      this.stateChanged = stream.readByte();
      this.bag.readUpdates(stream);
      this.skillSlotsA.readUpdates(stream);
      this.game.mapRenderer.player.status = stream.readByte();
      this.readMoney(stream);
      this.readLevelInfo(stream);
      this.counters[3] = stream.readInt();
   }

   public boolean hasSetBonus ( int bit ) {
      // Bits 0 to 13 are the slots scored by computeSetMask, bits 12 and 13 included.
      return (this.buffMask & (1 << bit)) != 0;
   }

   /** Whether the item in equipment slot slot of the last viewed profile completes a set (bagPlacement). */
   public boolean checkSlot ( int slot ) {
      return (this.bagPlacement & (1 << slot)) != 0;
   }

   public void readBattleLoot ( ResourceReader reader, DataInputStream stream ) throws IOException {
      this.money = stream.readInt();
      this.points = stream.readInt();
      // The reward goes into row 0 of guildMemberList. When that list is empty it gets one row,
      // and a new one-slot items table is created, so an existing list reuses the items table
      // already present.
      if(this.game.backpackScreen.guildMemberList.rowCount > 0) {
         this.game.backpackScreen.guildMemberList.readRow(reader, stream, 0);
      } else {
         this.game.backpackScreen.guildMemberList.allocate(1);
         this.game.backpackScreen.guildMemberList.readRow(reader, stream, 0);
         this.game.backpackScreen.items = new ItemDataTable(1, false);
      }

      this.game.backpackScreen.items.slots[0] = new Actor2(stream);
      this.bag.readUpdates(stream);
   }

   public void readMoneyUpdate ( DataInputStream stream ) throws IOException {
      this.money = stream.readInt();
      this.points = stream.readInt();
   }

   public void readNpcs ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // All four slots are cleared first, then filled in order; the count must be at most 4.
      byte npcCount = stream.readByte();

      int index;
      for(index = 0; index < 4; ++index) {
         this.partySlots[index] = null;
      }

      for(index = 0; index < npcCount; index = (short)(index + 1)) {
         this.partySlots[index] = new PetSprite(this.game.mapRenderer, (byte)15, (short)index, stream.readInt());
         this.partySlots[index].load(reader, stream, false, false);
      }

   }

   public void readFlagBits ( DataInputStream stream ) throws IOException {
      // Bits are only added here; readAttributes is the only place that removes one.
      this.flagBits |= stream.readByte();
   }

   public void readUnitEvent ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // Event byte, data flag, money and points, unit index, then the unit header when flagged.
      // Event 112 with data copies the active unit's kind into player.reserved; without data it
      // sets bit 2 of the unit's flags.
      byte event = stream.readByte();
      boolean hasData;
      if(stream.readByte() > 0) {
         hasData = true;
      } else {
         hasData = false;
      }

      this.readMoney(stream);
      byte unit = stream.readByte();
      if(hasData) {
         this.units[unit].readHeader(reader, stream);
      }

      switch(event) {
      case 112:
         if(hasData) {
            if(unit == this.game.playerState.activeIndex) {
               this.game.mapRenderer.player.reserved = this.units[unit].kind;
            }
         } else {
            this.units[unit].flags |= 2;
         }
         break;
      default:
         break;
      }
   }

   public void readStatus ( DataInputStream stream ) throws IOException {
      // Layout: byte, short, short, a skipped int, moveCount, counterPair[1], a byte-length
      // buffer, then counters[1].
      this.statusByte = stream.readByte();
      this.delayTicks = stream.readShort();
      this.rewardIndex = stream.readShort();
      stream.readInt();
      this.moveCount = stream.readInt();
      this.counterPair[1] = stream.readInt();
      byte length = stream.readByte();
      this.bufferBytes = new byte[length];

      for(int index = 0; index < length; ++index) {
         this.bufferBytes[index] = stream.readByte();
      }

      this.counters[1] = stream.readInt();
   }

   public void readUnit ( ResourceReader reader, DataInputStream stream ) throws IOException {
      byte unit = stream.readByte();
      this.units[unit].readHeader(reader, stream);
   }

   public void clearSideFlagsLow ( DataInputStream stream ) throws IOException {
      // Clears bits 1 and 2 of the flag column for the row with this id; flags 7 become 7 | 3 - 3
      // = 4. An unknown id is ignored.
      int id = stream.readInt();
      int row;
      if((row = this.sideTable.findInt(0, id)) >= 0) {
         int flags = this.sideTable.getByte((byte)9, row) | 3;
         this.sideTable.setByteValue((byte)9, row, flags - 3);
      }

   }

   public void readMessage ( ResourceReader reader, DataInputStream stream ) throws IOException {
      this.lastMessage = reader.readUtf();
      this.bag.readUpdates(stream);
   }

   public void clearSideFlag32 ( DataInputStream stream ) throws IOException {
      // Clears bit 32 of the flag column; flags 33 become 1, and an unknown id is ignored.
      int id = stream.readInt();
      int row;
      if((row = this.sideTable.findInt(0, id)) >= 0) {
         int flags = this.sideTable.getByte((byte)9, row) | 32;
         this.sideTable.setByteValue((byte)9, row, flags - 32);
      }

   }

   public void readLevelChange ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // With text: the flag byte and a skipped text, then dialog 51 for flag 0, 189 for flag 3,
      // and 55 otherwise. Without text: a member id and a value for column 6 of that member's row.
      if(reader.hasText()) {
         this.currentLevelFlag = stream.readUnsignedByte();
         reader.readUtf();
         if(this.currentLevelFlag == 0) {
            this.game.dialogs.showDialog(51, this.game.playerState.guildName, 1, 0);
         } else if(this.currentLevelFlag == 3) {
            this.game.dialogs.showDialog(189, this.game.playerState.guildName, 1, 0);
         } else {
            this.game.dialogs.showDialog(55, this.game.playerState.guildName, 1, 0);
         }
      } else {
         int id = stream.readInt();
         byte value = stream.readByte();
         int row = this.game.backpackScreen.guildMemberList.findInt(0, id);
         if(row >= 0) {
            this.game.backpackScreen.guildMemberList.setByte((byte)6, row, value);
         }

         // A value of 30 also sets column 6 of row 0 to 25, whether or not the id was found.
         if(value == 30) {
            this.game.backpackScreen.guildMemberList.setByteValue((byte)6, 0, 25);
         }
      }

   }

   public void readTradeState ( DataInputStream stream ) throws IOException {
      this.lastState = stream.readByte();
      this.lastAction = stream.readByte();
      // State or action 4 cancels the backpack view and shows dialog 159.
      if(this.lastState == 4 || this.lastAction == 4) {
         this.game.backpackScreen.cancel();
         this.game.dialogs.showDialog(159, (String)null, 1, 0);
      }

      // Skipped only when both bytes are 6. Action 1 answers with state 4 if the world is not
      // ready, which also stores lastState 4 through packet16812; otherwise it queues mode 53.
      if(this.lastState != 6 || this.lastAction != 6) {
         switch(this.lastAction) {
         case 1:
            if(!this.world.isReady()) {
               this.game.send(this.game.playerState.packet16812((byte)4), true);
               break;
            }

            this.game.backpackScreen.setPendingMode(53);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Gives both sides empty tables and zeroes every trade value, including the offered gold and
    * copper.
    */
   public void resetTrade () {
      this.ownTradeSlots = new ItemDataTable(0, false);
      this.partnerTradeSlots = new ItemDataTable(0, false);
      this.phaseStartA = 0;
      this.phaseStartB = 0;
      this.timerX = 0;
      this.timerY = 0;
      this.lastState = 0;
      this.lastAction = 0;
      this.tradeGold = 0;
      this.tradeSilver = 0;
   }

   public void readRank ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // Without text nothing is read.
      if(reader.hasText()) {
         this.rank = stream.readInt();
         stream.readUnsignedByte();
         String text = reader.readUtf();
         this.game.dialogs.showDialog(233, text, 1, 1);
      }

   }

   public void readSetting ( DataInputStream stream ) throws IOException {
      // The key is first × 100 + second. Bytes 1 and 50 give 150, and because the second byte
      // keeps its sign, 2 and -50 also give 150. Keys 2 to 4, 150 and 250 consume one more byte,
      // and unknown keys consume nothing.
      switch(stream.readByte() * 100 + (short)stream.readByte()) {
      case 0:
         enabled = stream.readByte() > 0;
         break;
      case 1:
         timeOfDay = stream.readByte();
         break;
      case 2:
         stream.readByte();
         break;
      case 3:
         stream.readByte();
         break;
      case 4:
         stream.readByte();
         break;
      case 150:
         stream.readUnsignedByte();
         break;
      case 250:
         stream.readUnsignedByte();
         break;
      default:
         break;
      }

   }

   /**
    * With text, only a name follows: dialog 234 for kind 1, otherwise 236. Without text, a name
    * and a skipped int follow: dialog 235 for kind 1, otherwise 236.
    */
   public void readRelationEvent ( ResourceReader reader, DataInputStream stream ) throws IOException {
      byte kind = stream.readByte();
      if(reader.hasText()) {
         String name = reader.readUtf();
         if(kind == 1) {
            this.game.dialogs.showDialog(234, name, 1, 0);
         } else {
            this.game.dialogs.showDialog(236, name, 1, 0);
         }
      } else if(kind == 1) {
         String name = reader.readUtf();
         stream.readInt();
         this.game.dialogs.showDialog(235, name, 1, 0);
      } else {
         String name = reader.readUtf();
         stream.readInt();
         this.game.dialogs.showDialog(236, name, 1, 0);
      }

   }

   /**
    * Layout: enabled, time of day, four skipped bytes, a skipped unsigned byte, five ints into
    * statsA, a skipped byte and unsigned byte, then five ints into extraStats.
    */
   public void readSettings ( DataInputStream stream ) throws IOException {
      enabled = stream.readByte() > 0;
      timeOfDay = stream.readByte();
      stream.readByte();
      stream.readByte();
      stream.readByte();
      stream.readByte();
      stream.readUnsignedByte();

      int index;
      for(index = 0; index < 5; ++index) {
         statsA[index] = stream.readInt();
      }

      stream.readByte();
      stream.readUnsignedByte();

      for(index = 0; index < 5; ++index) {
         extraStats[index] = stream.readInt();
      }

   }

   public boolean hasEquipEntries () {
      // True when findByte for kind 10 in column 0 returns a positive row.
      return this.equipBag.findByte((byte)0, 10) > 0;
   }

   public void readEvent256 ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // Only kind 2 shows dialog 256, with the name when one is sent and with an empty string
      // otherwise.
      boolean withName = stream.readByte() > 0;
      byte kind = stream.readByte();
      if(withName) {
         String name = reader.readUtf();
         switch(kind) {
         case 2:
            this.game.dialogs.showDialog(256, name, 1, 0);
            break;
         default:
            break;
         }
      } else {
         if(kind != 2) {
            return;
         }

         this.game.dialogs.showDialog(256, "", 1, 0);
      }
   }

   public void readBagEntryFlag ( DataInputStream stream ) throws IOException {
      // A non-zero first byte ends the body; otherwise an index and a value follow for column 1 of
      // the bag decoder.
      boolean skip = stream.readByte() > 0;
      if(!skip) {
         int index = stream.readUnsignedByte();
         byte value = stream.readByte();
         this.bag.decoder.setByte((byte)1, index, value);
      }

   }

   public void readSideEntry ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // A positive byte appends one row at the end of the relation list.
      if(stream.readByte() > 0) {
         this.sideTable.resize(this.sideTable.rowCount + 1);
         this.sideTable.readRow(reader, stream, this.sideTable.rowCount - 1);
      }

   }

   public void readBagAndMoves ( DataInputStream stream ) throws IOException {
      // Bag changes first, then a skipped int and moveCount.
      this.bag.readUpdates(stream);
      stream.readInt();
      this.moveCount = stream.readInt();
   }

   public void readSideTable ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // Replaces the whole relation list: a short count, then the rows.
      short count = stream.readShort();
      this.sideTable.allocate(count);
      this.sideTable.readRows(reader, stream);
   }

   public void readRoleReset ( DataInputStream stream ) throws IOException {
      // The renderer is marked ready, then stance, position and stats[0] are read. The worn-item
      // looks in stats 1 to 6 are cleared, and the shadow and weapon sprites are reset and dropped
      // before loadFromTable rebuilds the player. Level info follows last.
      this.game.mapRenderer.ready = true;
      this.game.mapRenderer.player.stance = stream.readByte();
      this.game.mapRenderer.player.position = stream.readByte();
      this.game.mapRenderer.player.stats[0] = (short)stream.readByte();
      this.game.mapRenderer.player.stats[1] = 0;
      this.game.mapRenderer.player.stats[2] = 0;
      this.game.mapRenderer.player.stats[4] = 0;
      this.game.mapRenderer.player.stats[3] = 0;
      this.game.mapRenderer.player.stats[5] = 0;
      this.game.mapRenderer.player.stats[6] = 0;
      if(this.game.mapRenderer.player.shadowSprite != null) {
         this.game.mapRenderer.player.shadowSprite.reset();
      }

      this.game.mapRenderer.player.shadowSprite = null;
      if(this.game.mapRenderer.player.weaponSprite != null) {
         this.game.mapRenderer.player.weaponSprite.reset();
      }

      this.game.mapRenderer.player.weaponSprite = null;
      this.game.mapRenderer.player.loadFromTable();
      this.game.mapRenderer.player.resetAction(false);
      this.readLevelInfo(stream);
   }

   public void skipRecord ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // Without text nothing is read; with text, an int and a string are discarded.
      if(reader.hasText()) {
         stream.readInt();
         reader.readUtf();
      }

   }

   public void readWedding ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // Reads a kind byte, then two int-and-name pairs, then a third text that is discarded. Kind
      // 0 shows the banner and queues world mode 5, kind 1 only shows the banner, and other kinds
      // still consume the whole body.
      byte kind = stream.readByte();
      stream.readInt();
      String firstName = reader.readUtf();
      stream.readInt();
      String secondName = reader.readUtf();
      reader.readUtf();
      String message = "" + firstName + "" + secondName + "新婚大喜，百年好合！";
      switch(kind) {
      case 0:
         this.game.mapRenderer.showBanner(message);
         this.world.setPendingMode(5);
         break;
      case 1:
         this.game.mapRenderer.showBanner(message);
         break;
      default:
         break;
      }
   }

   public void readTradeStart ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // Reads area, money, points and the bag slots. With text, a title follows and is shown in
      // dialog 155.
      this.areaX = stream.readInt();
      this.areaY = stream.readInt();
      this.money = stream.readInt();
      this.points = stream.readInt();
      this.bag.readSlots(stream);
      if(reader.hasText()) {
         this.mapTitle = reader.readUtf();
         this.game.dialogs.showDialog(155, this.game.playerState.mapTitle, 1, 1);
      }

   }

   public void readTradeOffer ( ResourceReader reader, DataInputStream stream ) throws IOException {
      // With text, the body is the partner's offer and lastAction becomes 2; without text, it is
      // the player's own. Both tables must already exist, which resetTrade ensures.
      if(reader.hasText()) {
         this.timerX = stream.readInt();
         this.timerY = stream.readInt();
         this.partnerTradeSlots.readSlots(stream);
         this.lastAction = 2;
      } else {
         this.phaseStartA = stream.readInt();
         this.phaseStartB = stream.readInt();
         this.ownTradeSlots.readSlots(stream);
      }

   }
}
