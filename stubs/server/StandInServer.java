package server;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * A plain stand-in for the game's server, which cannot be had. It keeps the accounts registered
 * (password, session key, roles) and, per role, its map, position, bag, equipment and
 * attributes, and answers the requests the client's login, role choice, world map and bag jobs
 * send: register, log in (refused on a wrong password; it names this server's address for the
 * client's fail-over, 16906, and each answer to a logged-in account keeps the client's endpoint,
 * 16896; a network check of a role in play only reaches it), password recovery (a kept account's
 * password comes back, an unknown one is refused), the server list, the download of the
 * game tables (announced with every login), the role list, entering a role (with the game
 * settings kept for it: trade, team and duel requests), the game login, the
 * map (its tile set, the role's look and the other players on it), moves, the bag and the
 * equipment (sent whole with the role's money, use, put on, take off, drop; inlaying a gem,
 * strengthening with a stone, unbinding, refining), the attribute page and its free points,
 * the quests a role takes, lists and gives up, the way to a quest's goal (16854), a goal's beast
 * beaten and the finish (16867), which pays the quest's rewards (experience raises the role's
 * level by the game tables' first table, as the quiz's and a won fight's do), a rebirth at 孟婆
 * (16862: a new class and race from a level on, a new race for a fee, the third for 洗髓丹, at
 * level 1 again), the pet's skills (learnt at the 灵兽导师, listed in a fight), training the
 * hero's and the pet's skills (at the trainers, and with the 修炼书 of the mall's lists 510 and
 * 534, one per skill known), the NPC menus of a wedding and a divorce, the 生死状 and the 龙虎炮
 * (with the team's other member) and the guild's (from the role's guild: its figures and the
 * role's 帮贡, a gift of gold into its funds, the buildings listed and built), and the NPC
 * shop (its goods, buying and selling for the game's own gold), the town guard's fight (its
 * rounds, auto-fight, capturing the beast as a pet, the result with the gold won and the beast's
 * loot, picking the loot up; the 野狼 the game tables put on the maps fight it too), the pet
 * list (the role's pet and the beasts it captured; a devouring raises any of them a grade step), the
 * achievements the role has earned (the list and the one shown), the rankings (each kind by the
 * roles' own figures: level, equipment worn, the arena's points, which a won arena fight gives,
 * wealth, the guilds, pets, the card table, the farm), the lottery ticket (claimed once, its
 * prize into the bag), the inn's training (the role's training flag in its look, its stored
 * experience; its hours pass in seconds here, and the free one reaches the level that takes an
 * apprentice) and its partners (the hire list; a partner hired takes a seat of the team for an
 * hour, tells its time left, leaves when dismissed or when its time is up, and comes with the
 * game login), the radial menu's setting
 * switch (16818, answered with the role's notice bits), the social jobs with the resident player:
 * chat lines (the resident says a whisper back, and a map line back on its map), profiles,
 * friends, the relation lists (friends, the mentor list and the marriage page by their relation
 * bits; an apprentice taken from a chat line from level 45 on, or let go), the marriage page's
 * teleports (to the spouse, to the 月老), a team (the resident joining it comes as a notice,
 * 16808), notes listed as mails (the first win's reward comes as one, with an item and gold that
 * taking its attachments puts into the bag and the money), a guild (founded with a name of the
 * role's own, shown as its title, disbanded by its founder; an invitation is judged: the resident
 * joins; its storage, which the 仓库管理员's 查看帮会仓库 opens), and a trade (the resident takes
 * the offer and gives nothing), and the farm (entering
 * it, its plots, sowing, harvesting with the sickle once a plot has ripened by this server's
 * clock, selling the crops), and stalls: the role's own (its bag with the stall marks, listing
 * and taking off items, opening and closing it, which its look's flag shows) and another
 * player's (its goods shown and bought from it, the price paid to its owner; the resident keeps
 * one open with a 皮帽), and the consignment (its pages, an item consigned from the bag, an offer
 * that buys a listing for the seller; the resident has consigned a 回城符). Payment stays closed:
 * the recharge menu lists four channels (SMS, recharge card, online payment, a link) and shows
 * each one's page, but every order is refused (the SMS page has no number to send to, the link's
 * address answers with a refusal); nothing is ever paid.
 * <p>
 * It serves 127.0.0.1 twice, with one handler: the HTTP gateway (POST /redir.aspx?..., the body is
 * the request, the 200 answer's body the reply; port 80 by default, as the client's gateway is
 * port 80 of the server setting's host) and the raw socket (read one request, answer, close).
 * The login server and the game server are both this one: 17058 points the client back here.
 * <p>
 * Request (little-endian): u24 length, u8 3, chunks {u16 type, u16 sequence, u16 size (with
 * this 10-byte header), u32 CRC-32 of the body, body}. The first chunk is the session: type 0
 * (none yet), 16896 (S account, i key: logged in) or 16640 (i uid, i key, i frameMode: a role in
 * play; a negative uid asks for the login data). A chunk with a sequence waits for its answer.
 * Reply (big-endian): u8 count, records {s16 id, u8 type (0 data, else a status; from 16 on the
 * payload is a u16-prefixed text), u24 ref (the sequence answered, 0 for a push), u16 length,
 * payload}. A refusal of a request that shows no text of its own comes with its words beside it
 * as a pushed status, which the client shows once the wait has closed. Strings are u16 length +
 * UTF-8. A waiting request this server does not know gets an
 * empty data record, so the client's wait ends.
 */
public final class StandInServer {
    /** Status 12: the session is gone, the client asks to log in again. */
    private static final int LOST = 12;
    /** A status with a text. */
    private static final int REFUSED = 16;
    /** A status with a text that only tells the player something (the client shows it as a refusal). */
    private static final int TOLD = REFUSED;
    /** A purchase the role's money does not cover. */
    private static final int NO_MONEY = 21;
    /** An order refused (a status with a text): no recharge is ever paid here. */
    private static final int UNPAID = 66;
    /**
     * The recharge channels (16651), each {name, detail, its page}: MessageScreen.readPage's page
     * types 1 SMS, 2 recharge card, 3 online payment, 5 a link. Their forms are
     * DATA/payform_&lt;type&gt;.bin.
     */
    private static final String[][] CHANNELS = {
        {"\u77ed\u4fe1\u5145\u503c", "\u53d1\u9001\u77ed\u4fe1\u5145\u503c\u3002", "1"},
        {"\u5145\u503c\u5361", "\u7528\u5145\u503c\u5361\u5145\u503c\u3002", "2"},
        {"\u7f51\u4e0a\u652f\u4ed8", "\u5728\u7f51\u9875\u4e0a\u652f\u4ed8\u3002", "3"},
        {"WAP\u5145\u503c", "\u6253\u5f00\u5145\u503c\u9875\u9762\u3002", "5"}};
    private static final int BAG_SLOTS = 20;
    /**
     * A consumable of the game tables, 小还丹 (ids above 0x70000000 are used, not worn); new roles
     * get a stack of it.
     */
    private static final int POTION = 0x70010001;
    /** Equipment of the game tables: new roles carry the sword (木剑) in the bag and wear the clothes (布衣). */
    private static final int SWORD = 0x00010001;
    private static final int CLOTHES = 0x40005001;
    /**
     * A strengthen stone (强化石, the tables' effect 48), which new roles carry one of; a gem (红宝石,
     * gem 1: 0x7036xxxx with its number in the low byte), which the mall sells; the stone that
     * takes an item's strengthening off (去除装备的强化石, BackpackScreen mode 89 sends it as 's').
     */
    private static final int STONE = 0x70350001;
    private static final int GEM = 0x70360001;
    private static final int UNSTONE = 0x70360000;
    /**
     * Strengthening (16656 'S'): its price in gold and the points it adds to the item (a star
     * level: the tables' defenseThresholds go by 9); a strengthened item is bound to the role.
     * Refining (16656 'E') adds a star level too. Unbinding (16657) costs UNBIND_COPPER copper.
     */
    private static final int STRENGTHEN_GOLD = 10;
    private static final int STAR_POINTS = 9;
    private static final int UNBIND_COPPER = 100;
    private static final int EQUIP_SLOTS = 14;
    /**
     * The equipment slot of an item by its category, bits 12-15 of the ids from 0x40000000 on
     * (PacketHandler.checkEquip), -1 for none; lower ids are weapons (slot 11).
     */
    private static final int[] SLOT_OF_CATEGORY = {-1, 0, 1, 4, 8, 3, 6, 5, 9, 7, 12, 10, -1, 2, -1, -1};
    /** The hero's figures the attribute page shows: max hp and mp first, then the other ten. */
    private static final int[] DERIVED = {100, 50, 10, 10, 10, 10, 10, 5, 5, 5, 1, 1};
    private static final int MONEY = 1000;
    /** The nine attributes a role starts with, before points are given to them. */
    private static final short[] BASE_ATTRIBUTES = {5, 5, 5, 5, 5, 5, 0, 0, 0};
    /**
     * The NPC shops and the mall's lists by the list id asked for (16819): per good {item id, level
     * (a count for items from 0x70000000 on), price in gold}. Shop 1 is the town's merchant. A shop
     * buys any bag item back for SELL_PRICE gold apiece.
     */
    private static final Map<Integer, int[][]> SHOPS = Map.of(1, new int[][] {{POTION, 1, 5}, {SWORD, 1, 20}},
            // the mall's 热门 list (its id is GameScreen.hotRankId, from record 0x70000002):
            // 回城符 and 皮帽, then the gem and 草鞋 (of level 3, a refine's target)
            507, new int[][] {{0x70010002, 1, 10}, {0x40001001, 1, 30}, {GEM, 1, 50}, {0x40007001, 1, 40}});
    private static final int SELL_PRICE = 2;
    /**
     * The skills an NPC teaches by the list id asked for (16819): per skill {skill id, the level it
     * is learnt from, price in gold}. List 2 is the town's 武师 (火球术, skill 3 of the tables).
     */
    private static final Map<Integer, int[][]> TEACHERS = Map.of(2, new int[][] {{3, 1, 50}});
    /**
     * The skills the 灵兽导师 (action 16) teaches a pet, list 7 (as TEACHERS: 火球术); a pet knows
     * 猛击 (skill 1) at first.
     */
    private static final int PET_TEACHER = 7;
    private static final int[][] PET_LESSONS = {{3, 1, 40}};
    /**
     * The lists of the 技能导师 (action 15) and the 驯兽师 (action 17): per skill the hero or the
     * pet knows, TRAIN_GAIN more experience for it (a level at first: GameScreen.levelThresholds)
     * for TRAIN_PRICE gold.
     */
    private static final int HERO_TRAINING = 8;
    private static final int PET_TRAINING = 9;
    private static final int TRAIN_GAIN = 100;
    private static final int TRAIN_PRICE = 30;
    /**
     * The mall's lists 提升人物技能 and 提升宠物技能 (BackpackScreen.drawSkillMenu, their goods in
     * the mall's grid, mode 74): per skill the hero or the pet knows, its 修炼书 of the game tables
     * (HERO_BOOK or PET_BOOK plus the skill id) for TRAIN_PRICE gold; each one bought trains the
     * skill as the trainers do.
     */
    private static final int HERO_BOOKS = 510;
    private static final int PET_BOOKS = 534;
    private static final int HERO_BOOK = 0x70400000;
    private static final int PET_BOOK = 0x70410000;
    /**
     * The list id of the 工匠 (action 9, the guild's buildings, BackpackScreen mode 51), and per
     * building of the game tables (0 帮派大厅, 1 仓库) what building it takes from the guild's funds
     * and the 建设度 it adds.
     */
    private static final int BUILDINGS = 6;
    private static final int[][] GUILD_BUILDINGS = {{500, 10}, {300, 5}};
    /** A guild's seats (人数上限) and its level: guilds do not grow here. */
    private static final int GUILD_SEATS = 20;
    private static final int GUILD_LEVEL = 1;
    /**
     * The 月老's weddings (16678, BackpackScreen mode 95: 豪华型, 普通型, 简陋型): their fees in gold;
     * the 判官's forced divorce (16767 row 0, mode 96) costs DIVORCE_FEE gold.
     */
    private static final int[] WEDDING_FEES = {500, 200, 50};
    private static final int DIVORCE_FEE = 100;
    /**
     * The relation bits of the relation lists (16758, BackpackScreen's labelTable): 徒弟, 师傅,
     * 妻子, 丈夫, 好友. The one who asked for the wedding is the husband.
     */
    private static final int APPRENTICE = 1;
    private static final int MASTER = 2;
    private static final int WIFE = 4;
    private static final int HUSBAND = 8;
    private static final int FRIEND = 32;
    /**
     * The level from which a role takes an apprentice (16804; the chat line's 收为弟子 shows from
     * it); an apprentice of that level has finished (出师).
     */
    private static final int MASTER_LEVEL = 45;
    /** Where 传送月老殿 (16895 place 7) puts the role: map, x, y above the 月老 (action 20). */
    private static final int[] WEDDING_HALL = {0, 144, 288};
    /** The list id of the town's inn (the 店小二, action 0): its 16819 answer only ends the wait. */
    private static final int INN = 3;
    /**
     * The list id of 孟婆 (action 12, rebirth: BackpackScreen mode 72), whose 16819 answer only ends
     * the wait; a rebirth (16862) needs REBIRTH_LEVEL (for the client's caps of 50, 60 and 70 by
     * rebirths: a role here reaches 2 in two fights), a new race costs RACE_FEE gold (the client's
     * question names it), and the third rebirth takes WASH_PILLS 洗髓丹 (the client's question,
     * dialog 329, names them: "三|70|洗髓丹|60|8").
     */
    private static final int REBIRTH = 5;
    private static final int REBIRTH_LEVEL = 2;
    private static final int RACE_FEE = 888;
    /**
     * 锻骨重生 (the 孟婆 of item 521, action 22, BackpackScreen mode 97): for REFORGE_PRICE gold
     * (the client's question names it) the points given to the attributes come back free.
     */
    private static final int REFORGE = 521;
    private static final int REFORGE_PRICE = 99;
    private static final int WASH_PILL = 0x70010003;
    private static final int WASH_PILLS = 8;
    /** The inn's auto-training (修炼, 16825 'i'): per choice {cost in gold, hours}; the first is free. */
    private static final int[][] TRAINING = {{0, 1}, {10, 8}};
    /**
     * The experience a training role stores each minute, up to the hours chosen: the free hour's
     * 30000 takes a new role past the 29700 the tables' level curve asks to MASTER_LEVEL. A
     * minute of training passes in TRAINING_MINUTE_MILLIS by this server's clock (its hours go
     * by quickly here, as the farm's crops ripen).
     */
    private static final int TRAINING_EXP_PER_MINUTE = 500;
    private static final long TRAINING_MINUTE_MILLIS = 100;
    /** The flag of a training role in its look (16746) and in 16779 (PetSprite.flags 0x40). */
    private static final int TRAINING_FLAG = 0x40;
    /** The flag of a role whose stall is open, in its look and in 16779 (the nearby list's (店) mark). */
    private static final int STALL_FLAG = 2;
    /** The resident's stall: a 皮帽 (equipment of the game tables) for RESIDENT_PRICE gold. */
    private static final int RESIDENT_GOOD = 0x40001001;
    private static final int RESIDENT_PRICE = 30;
    /** The resident's consignment: a 回城符 (a consumable of the game tables) for CONSIGNED_PRICE gold at once. */
    private static final int CONSIGNED_GOOD = 0x70010002;
    private static final int CONSIGNED_PRICE = 20;
    /**
     * The partners the inn hires out (雇佣伙伴, 16792), by their id PARTNER_ID + index: those not
     * hired, one for each free seat of the role's team. A hired partner (16793) takes a seat for
     * HIRE_MINUTES, then leaves.
     */
    private static final String[] PARTNERS = {"阿福", "小翠", "石头", "铁柱"};
    private static final int PARTNER_ID = 1000;
    private static final int HIRE_MINUTES = 60;
    /**
     * The list id of the town's 车夫 (action 14, travel, 16819 and 16827): per map {fare in copper,
     * x, y where the role arrives}, by map id (0 新手村, 1 城外).
     */
    private static final int TRAVEL = 4;
    private static final int[][] STOPS = {{20, 80, 80}, {20, 32, 256}};
    /**
     * The one dungeon (id 1, 野狼洞, listed with the game login): its entrance {map, x, y}, where
     * the 副本使者's list (sendAction 10, 16859) puts the role.
     */
    private static final int[] DUNGEON_ENTRANCE = {1, 144, 304};
    /**
     * The number of the lottery ticket every role holds (the recharge menu's 我的彩票), and its
     * prize: one 小还丹 (POTION), which claiming it puts into the bag.
     */
    private static final int TICKET = 1;
    private static final String TICKET_PRIZE = "\u5c0f\u8fd8\u4e39";
    /**
     * The lottery wheel (16690): its slices' prizes in gold (a spin lands on one drawn by chance,
     * each slice as likely) and what a spin costs (the client asks 20 with dialog 296).
     */
    private static final int[] WHEEL = {50, 0, 10, 0, 20, 0, 100, 0};
    private static final int SPIN_COST = 20;
    /** The betting (16693): its one round, its two sides and their odds (1:N). */
    private static final int BET_ROUND = 1;
    private static final String[] BET_SIDES = {"\u7ea2\u65b9", "\u84dd\u65b9"};
    private static final int[] BET_ODDS = {2, 3};
    /**
     * The game tables, one file per record: stubs/data/&lt;record id, 8 lowercase hex digits&gt;.bin
     * holds the record's bytes (relative to the working directory, the project's).
     */
    private static final Path DATA = Paths.get("stubs", "data");
    /** The data block the login answer lists as changed (16976); it drops no stored icons. */
    private static final int TABLES_KEY = 1;
    /** Mails on a page of the mail list (BackpackScreen.drawMenuPage, 20 px a row). */
    private static final int MAILS_PER_PAGE = 8;
    /** Seats of a team (BackpackScreen.drawTeamMembers). */
    private static final int TEAM_SEATS = 5;
    /** The guild rank of a guild's founder (帮主, BackpackScreen.drawApprenticeList). */
    private static final int GUILD_LEADER = 30;
    /**
     * An answer the client waits for comes this late, as over a network: the client shows its wait
     * panel on its next frame (70 ms apart), and a reader of the answer that opens a dialog (e.g.
     * readRelationEvent) only stays behind the panel once the panel is up.
     */
    private static final long LATENCY_MILLIS = 100;
    /**
     * A fight (NPC service 16891) pits the role's hero (slot 0) and its pet (slot 5) against one
     * beast (slot 10). Each round the hero and the pet act as commanded, then the beast hits the
     * hero: an attack or skill on the beast takes HIT, the beast takes BEAST_HIT (GUARDED from a
     * defending hero), a skill on an ally or an item heals HEAL; the side at 0 hp loses, and a
     * victory gives EXP and BEAST_GOLD for each beast beaten. The skill CAPTURE (捉宠) takes the
     * beast as the role's pet instead (capture). Slots index Battle's arrays.
     */
    private static final int HERO = 0;
    private static final int PET = 5;
    private static final int BEAST = 10;
    private static final int HERO_HP = 100;
    private static final int PET_HP = 50;
    private static final int BEAST_HP = 30;
    /**
     * The npc table index of the pet's and the beast's models (the client draws espr 1); the
     * beast's row (8) names it, 野狼.
     */
    private static final int PET_MODEL = 2;
    private static final int BEAST_MODEL = 8;
    private static final String PET_NAME = "\u7075\u72d0";
    /** The beast's name (野狼), which quest goals count. */
    private static final String BEAST_NAME = "\u91ce\u72fc";
    /**
     * The pet list's slots (the client lays them out in one row); the role's pet is in slot 0, in
     * battle, the beasts it captured follow.
     */
    private static final int PET_SLOTS = 3;
    /** The pet's twelve figures (ItemDataTable.attributeNames: hp, mp, attack ...), and a captured beast's. */
    private static final int[] PET_FIGURES = {PET_HP, 50, 10, 5, 5, 5, 5, 5, 5, 5, 1, 1};
    private static final int[] BEAST_FIGURES = {BEAST_HP, 20, 8, 4, 4, 4, 4, 4, 4, 4, 1, 1};
    /**
     * The capture skill (捉宠, skill 25 of the tables), which every role knows; it catches a beast
     * of at most its level (the beast is BEAST_LEVEL).
     */
    private static final int CAPTURE = 25;
    private static final int BEAST_LEVEL = 1;
    /** The status a captured beast gets in the fight (捕捉, 80: BattleScreen.isLocked). */
    private static final int CAUGHT = 80;
    /** Gold a win gives for each beast beaten. */
    private static final int BEAST_GOLD = 15;
    /** The arena points a won arena fight gives. */
    private static final int ARENA_POINTS = 10;
    /**
     * The farm (开心农场, the activity of kind 11): every role has one, map FARM_MAP of the map
     * table (the client's private map), whose plots lie at PLOTS (x, y of each). A plot sown
     * (16750, with a SEED of the farm's store) ripens RIPEN_MILLIS later by this server's clock;
     * the SICKLE used on the farm (16661, container 3) harvests the first ripe plot, CROP_YIELD
     * CROPs into the store, which the farm's buyer (16828, shop FARM_BUYER) pays CROP_PRICE farm
     * coins apiece for. The store (FARM_SLOTS slots, the client's skillSlotsE) of a new farm
     * holds SEEDS seeds and the sickle. The plots' frames of the tile set: PLOT_EMPTY, PLOT_SOWN,
     * PLOT_RIPE.
     */
    private static final int FARM_MAP = 2;
    private static final int[][] PLOTS = {{72, 56}, {104, 56}, {136, 56}, {72, 88}, {104, 88}, {136, 88}};
    private static final int SEED = 0x70380001;
    private static final int CROP = 0x70370001;
    private static final int SICKLE = 0x70930001;
    private static final int SEEDS = 5;
    private static final int CROP_YIELD = 2;
    private static final int CROP_PRICE = 10;
    private static final int FARM_BUYER = 546;
    private static final int FARM_SLOTS = 8;
    private static final long RIPEN_MILLIS = 3000;
    private static final int PLOT_EMPTY = 1;
    private static final int PLOT_SOWN = 2;
    private static final int PLOT_RIPE = 3;
    /** The reward of the first win, sent as a mail: 回城符 (two) and gold. */
    private static final int FIRST_WIN_ITEM = 0x70010002;
    private static final int FIRST_WIN_COUNT = 2;
    private static final int FIRST_WIN_GOLD = 50;
    /**
     * The achievements (the tables' record 8), as the list (16669) and 16846 name them: type << 11
     * | sub << 5 | level. 初战告捷 (type 1): the role has won a fight; 初获宠物 (type 2): it has
     * captured a beast.
     */
    private static final int FIRST_WIN = 1 << 11 | 1 << 5 | 1;
    private static final int FIRST_PET = 2 << 11 | 1 << 5 | 1;
    private static final int HIT = 10;
    private static final int BEAST_HIT = 5;
    private static final int GUARDED = 2;
    private static final int HEAL = 20;
    private static final int EXP = 20;
    /**
     * What a beast beaten leaves: a 金创药, a heal usable in a fight (0x70Dxxxxx); the role picks
     * it up into the bag (16662).
     */
    private static final int LOOT = 0x70D00001;
    /** Time the hero and the pet have for their commands each round. */
    private static final int ROUND_MILLIS = 30000;

    /** A role of an account, or the resident player who always stands on map 0. */
    private static final class Role {
        final int id;
        final String name;
        final Account owner;
        int map;
        int x = 80;
        int y = 80;
        boolean online;
        final int[] bagIds = new int[BAG_SLOTS];
        final int[] bagCounts = new int[BAG_SLOTS];
        final int[] equipIds = new int[EQUIP_SLOTS];
        /**
         * Per bag and equipment slot what its item carries beyond id and count (Actor2): {the id
         * of the item it belongs to, flags (1 bound), gems (a byte each: timer), strengthen points
         * (index)}; an item put in the slot starts with none (carried).
         */
        int[][] bagState = new int[BAG_SLOTS][4];
        int[][] equipState = new int[EQUIP_SLOTS][4];
        /** The nine base attributes (PacketHandler.attrValues) and the points not yet given to them. */
        final short[] attributes = BASE_ATTRIBUTES.clone();
        int freePoints = 5;
        /** The role's gold (PacketHandler.money) and copper (points): a shop takes and pays them. */
        int money = MONEY;
        int points;
        /** The player the role is married to (16678), and the one it signed the 生死状 with (16702). */
        Role spouse;
        Role pact;
        /** The role asked for its wedding: its spouse is its wife. */
        boolean husband;
        /** The role's master and its apprentices (16804). */
        Role master;
        final List<Role> apprentices = new ArrayList<>();
        /** The side the role signed up for at the 龙虎炮 (16869, MapRenderer.campId): 1 or 2, 0 none. */
        int camp;
        /** The role's one lottery ticket (number TICKET) has been claimed. */
        boolean ticketClaimed;
        /** The inn whose revive point the role set (16821), 0 none. */
        int revivePoint;
        /** The game settings the role keeps here (16860), by kind (2 team, 3 trade, 4 duel requests): 1 off. */
        final byte[] settings = new byte[5];
        /**
         * The role's experience towards its next level (PacketHandler.experience) and its level: the
         * quiz, a won fight and a quest's reward add to it (gain).
         */
        int experience;
        int level = 1;
        /** The role's race (1 人族 ... 5 仙族), class (1 战士 ... 5 祭符师), look and rebirths. */
        int race = 1;
        int roleClass = 1;
        int look;
        int rebirths;
        /** The hours of the role's auto-training (16825 't'), 0 while it does not train, and its start. */
        int trainingHours;
        long trainingSince;
        /**
         * The role's stall: per bag slot the price the item is listed at, 0 for none, packed as
         * the client reads prices (ItemDataTable.extractField: the amount from bit 7, bits 4-6 0
         * for gold, 1 for copper); and whether it is open (STALL_FLAG in its look).
         */
        final long[] stall = new long[BAG_SLOTS];
        boolean stallOpen;
        /** The stall the role last asked to see (16689), whose owner a purchase (16827) names; null when none. */
        Role browsing;
        /** The page of the consignment the role last asked for (16802) and how many rows a page has. */
        int consignmentPage;
        int consignmentRows;
        /** Game setting 0 (PacketHandler.enabled, switched by 16818 from the radial menu), on at first. */
        boolean optionOn = true;
        /** The skills the role knows, by id: their experience (the tables' two and 捉宠 at first). */
        final Map<Integer, Integer> skills = new TreeMap<>(Map.of(1, 0, 2, 0, CAPTURE, 0));
        /** The skills the role's pet knows, by id: their experience. */
        final Map<Integer, Integer> petSkills = new TreeMap<>(Map.of(1, 0));
        /** The grade steps of the role's pet (nine to a grade), one more for each devouring (16787 'p'). */
        int petGrade;
        /** The beasts the role captured (each its npc table index), its pets after the first, and their grade steps. */
        final List<Integer> captured = new ArrayList<>();
        final List<Integer> capturedGrades = new ArrayList<>();
        /** The fights the role has won. */
        int wins;
        /** The points the role's arena fights gave (ARENA_POINTS a win), and what its card table hands won and lost. */
        int arenaPoints;
        int cardScore;
        /** The achievement the role shows under its name (16846), 0 none. */
        int shownAchievement;
        /** Records about the other players, sent with this role's next answer. */
        final List<byte[]> pushes = new ArrayList<>();
        /** The fight the role is in, null when none. */
        Battle battle;
        /** The loot of the last fight won, waiting to be picked up (16662): item ids, one each. */
        final List<Integer> loot = new ArrayList<>();
        /** The ids of the quests the role has taken (16864), in the order taken. */
        final List<Integer> quests = new ArrayList<>();
        /** Per quest taken, by id: how much of each of its goals is done. */
        final Map<Integer, int[]> questDone = new HashMap<>();
        /** The players the role has made friends (16686), in the order added. */
        final List<Role> friends = new ArrayList<>();
        /** The team the role leads (its id is the leader's): the leader first; null when none. */
        List<Role> team;
        /** The partners the role hired (16793), by their index in PARTNERS: when each one's hire ends. */
        final Map<Integer, Long> hired = new TreeMap<>();
        /** The notes other players left the role (16774), newest last. */
        final List<Mail> mails = new ArrayList<>();
        /** The guild the role belongs to (16643 founds one), null when none. */
        Guild guild;
        /** When each plot of the role's farm was sown (0: empty); null until the farm is first entered. */
        long[] sown;
        /** The farm's store: ids and counts by slot. */
        final int[] farmIds = new int[FARM_SLOTS];
        final int[] farmCounts = new int[FARM_SLOTS];
        /** The farm coins the role has (PacketHandler.counters[2]). */
        int farmCoins;
        /** The farm the role last entered (16877), its owner; null when none. */
        Role visiting;
        /**
         * The trade with the resident (16810): what the role offers (16813), per bag slot how many
         * of it (0 none), and the gold and copper; null while it has offered nothing.
         */
        byte[] offer;
        int offerGold;
        int offerCopper;

        Role(int id, String name, Account owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
        }
    }

    /**
     * A note one player left another (16774), or a reward, listed as a mail; a reward's item
     * (count of it) and money come with it until taken (16668).
     */
    private static final class Mail {
        final int id;
        final String subject;
        boolean read;
        int item;
        int count;
        int gold;
        int copper;

        Mail(int id, String subject) {
            this.id = id;
            this.subject = subject;
        }

        /** The attachment page's cells that hold something: bit 0 the item, bit 6 the money. */
        int attachments() {
            return (this.item != 0 ? 1 : 0) | (this.gold != 0 || this.copper != 0 ? 1 << 6 : 0);
        }
    }

    /**
     * An item consigned (16800) by a seller: count of it (its level for equipment), the price it
     * starts at and the price that buys it at once (0: none), in gold.
     */
    private static final class Listing {
        final int id;
        final Role seller;
        final int item;
        final int count;
        final int start;
        final int buyout;

        Listing(int id, Role seller, int item, int count, int start, int buyout) {
            this.id = id;
            this.seller = seller;
            this.item = item;
            this.count = count;
            this.start = start;
            this.buyout = buyout;
        }
    }

    /**
     * A guild (16643): its name and members, the founder (its leader) first, its funds (帮派资金),
     * 建设度, the buildings built (ids of GUILD_BUILDINGS), what each member has given (帮贡) and
     * its storage (the 仓库管理员's 查看帮会仓库, BackpackScreen.bagItems: ids and counts by slot).
     */
    private static final class Guild {
        final String name;
        final List<Role> members = new ArrayList<>();
        int funds;
        int construction;
        final List<Integer> buildings = new ArrayList<>();
        final Map<Role, Integer> given = new HashMap<>();
        final int[] storeIds = new int[BAG_SLOTS];
        final int[] storeCounts = new int[BAG_SLOTS];

        Guild(String name, Role leader) {
            this.name = name;
            this.members.add(leader);
        }
    }

    private static final class Account {
        final String password;
        int key;
        /** The game server chosen from the list (17067 on the login server). */
        int server;
        final List<Role> roles = new ArrayList<>();

        Account(String password) {
            this.password = password;
        }
    }

    /** A fight of a role's hero against one beast, played a round at a time. */
    private static final class Battle {
        final int token;
        /** Rounds played. */
        int round;
        /** Per slot: hp, max hp, and the command for the next round (16881: 1 attack, 2 skill, 3 item, 4 defend, 5 escape; 0 none yet) with its cell and skill id or bag slot. */
        final int[] hp = new int[20];
        final int[] maxHp = new int[20];
        final int[] command = new int[20];
        final int[] cell = new int[20];
        final int[] arg = new int[20];
        boolean auto;
        long deadline = System.currentTimeMillis() + ROUND_MILLIS;
        /** 0 while it runs, then the client's result: 1 won, 2 lost, 3 escaped. */
        int result;
        /** The npc table index of the beast captured, 0 none. */
        int captured;
        /** An arena fight (16695): a win gives ARENA_POINTS. */
        boolean arena;

        Battle(int token) {
            this.token = token;
            this.hp[HERO] = this.maxHp[HERO] = HERO_HP;
            this.hp[PET] = this.maxHp[PET] = PET_HP;
            this.hp[BEAST] = this.maxHp[BEAST] = BEAST_HP;
        }

        /** The hero's command is in, and the pet's while it stands. */
        boolean commanded() {
            return this.command[HERO] != 0 && (this.command[PET] != 0 || this.hp[PET] <= 0);
        }
    }

    /**
     * The loopback address served: 127.0.0.1, or the one the system property standin.host names,
     * so that several runs can each serve port 80.
     */
    private final InetAddress host;
    private final int httpPort;
    private final int wantedSocketPort;
    private HttpServer http;
    private ServerSocket socket;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Integer, Role> roles = new HashMap<>();
    private final Role resident;
    private int nextRoleId = 1;
    /** The gold bet on the betting's round so far. */
    private int betPool;
    private int nextMailId = 1;
    /** The consignment's listings (16802), oldest first. */
    private final List<Listing> listings = new ArrayList<>();
    private int nextListing = 1;
    private int nextBattle = 1;
    /** Draws the lottery wheel's slices. */
    private final java.util.Random chance = new java.util.Random();

    /** The session of the request being answered. */
    private Account account;
    private Role role;
    private List<byte[]> reply;

    public StandInServer(int httpPort, int socketPort) throws IOException {
        this.host = InetAddress.getByName(System.getProperty("standin.host", "127.0.0.1"));
        this.httpPort = httpPort;
        this.wantedSocketPort = socketPort;
        this.resident = new Role(9999, "\u8def\u4eba", null);
        this.resident.x = 112;
        this.resident.online = true;
        this.resident.bagIds[0] = RESIDENT_GOOD;
        this.resident.bagCounts[0] = 1;
        this.resident.stall[0] = (long) RESIDENT_PRICE << 7;
        this.resident.stallOpen = true;
        this.listings.add(new Listing(this.nextListing++, this.resident, CONSIGNED_GOOD, 1, CONSIGNED_PRICE, CONSIGNED_PRICE));
    }

    public void start() throws IOException {
        this.socket = bindSocket(this.wantedSocketPort);
        this.http = HttpServer.create(new InetSocketAddress(this.host, this.httpPort), 0);
        this.http.createContext("/redir.aspx", exchange -> {
            byte[] answer = this.answer(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        // the recharge link's address (a payment channel's page): every order refused
        this.http.createContext("/pay", exchange -> {
            byte[] answer = "\u5145\u503c\u6682\u4e0d\u53ef\u7528".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        this.http.start();
        Thread thread = new Thread(this::serveSocket, "stand-in socket");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        this.http.stop(0);
        try {
            this.socket.close();
        } catch (IOException e) {
        }
    }

    public int httpPort() {
        return this.http.getAddress().getPort();
    }

    public int socketPort() {
        return this.socket.getLocalPort();
    }

    /**
     * The client keeps ports as a short (ConnectionInfo, the port of 17058), so "any free port"
     * is one below 32768.
     */
    private ServerSocket bindSocket(int port) throws IOException {
        if (port != 0) {
            return new ServerSocket(port, 50, this.host);
        }
        for (port = 20000 + (int) (System.nanoTime() % 10000); ; ++port) {
            try {
                return new ServerSocket(port, 50, this.host);
            } catch (BindException e) {
                if (port == 32767) {
                    throw e;
                }
            }
        }
    }

    private void serveSocket() {
        while (!this.socket.isClosed()) {
            try (Socket client = this.socket.accept()) {
                client.setSoTimeout(30000);
                DataInputStream in = new DataInputStream(client.getInputStream());
                byte[] head = new byte[4];
                in.readFully(head);
                byte[] payload = new byte[4 + ((head[0] & 255) | (head[1] & 255) << 8 | (head[2] & 255) << 16)];
                System.arraycopy(head, 0, payload, 0, 4);
                in.readFully(payload, 4, payload.length - 4);
                client.getOutputStream().write(this.answer(payload));
            } catch (IOException | RuntimeException e) {
                // a broken or malformed exchange ends that connection only; a closed server ends the loop
            }
        }
    }

    /** Answers one request payload with the reply bytes. */
    synchronized byte[] answer(byte[] payload) throws IOException {
        this.account = null;
        this.role = null;
        this.reply = new ArrayList<>();
        int end = payload.length < 4 ? 0 : 4 + ((payload[0] & 255) | (payload[1] & 255) << 8 | (payload[2] & 255) << 16);
        if (end > payload.length || payload[3] != 3) {
            end = 0;
        }
        ByteBuffer in = ByteBuffer.wrap(payload, 0, end).order(ByteOrder.LITTLE_ENDIAN);
        in.position(Math.min(4, end));
        boolean session = true;
        boolean waits = false;
        while (in.remaining() >= 10) {
            int type = in.getShort() & 0xFFFF;
            int sequence = in.getShort() & 0xFFFF;
            int size = in.getShort() & 0xFFFF;
            int crc = in.getInt();
            if (size < 10 || size - 10 > in.remaining()) {
                break;
            }
            byte[] body = new byte[size - 10];
            in.get(body);
            CRC32 check = new CRC32();
            check.update(body);
            if ((int) check.getValue() != crc) {
                continue;
            }
            ByteBuffer chunk = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
            if (session) {
                session = false;
                this.session(type, chunk);
            } else {
                waits |= sequence != 0;
                this.handle(type, sequence, chunk);
            }
        }
        if (!waits) {
            this.fillTable();
        }
        if (this.role != null && this.role.online) {
            this.reply.addAll(this.role.pushes);
            this.role.pushes.clear();
        }
        if (waits) {
            try {
                Thread.sleep(LATENCY_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int count = Math.min(255, this.reply.size());
        bytes.write(count);
        for (int i = 0; i < count; ++i) {
            bytes.write(this.reply.get(i));
        }
        return bytes.toByteArray();
    }

    /** The session chunk: who sends the request. */
    private void session(int type, ByteBuffer in) throws IOException {
        if (type == 16896) {
            Account named = this.accounts.get(text(in));
            if (named != null && named.key == in.getInt()) {
                this.account = named;
                // this login server answers: the client keeps its endpoint (PacketHandler2.dismiss;
                // after a request left unanswered it switches to the other one, 16906)
                this.reply.add(record(16896, 0, 0, new byte[0]));
            }
        } else if (type == 16640) {
            int uid = in.getInt();
            Role playing = this.roles.get(Math.abs(uid));
            if (playing != null && playing.owner.key == in.getInt()) {
                this.role = playing;
                this.account = playing.owner;
                if (uid < 0) {
                    this.reply.add(record(16640, 0, 0, this.loginData(playing)));
                }
            } else {
                // no such role in play here (e.g. this server restarted): a status on the session
                // chunk tells the client that its session is gone, whatever the request was
                this.reply.add(record(16640, LOST, 0, new byte[0]));
            }
        }
    }

    private void handle(int type, int sequence, ByteBuffer in) throws IOException {
        switch (type) {
            case 16904: {
                // register: S account, S password
                String name = text(in);
                String password = text(in);
                if (name.isEmpty() || this.accounts.containsKey(name)) {
                    this.refuse(type, sequence, "\u5e10\u53f7\u5df2\u5b58\u5728");
                    return;
                }
                Account created = new Account(password);
                this.accounts.put(name, created);
                Role first = new Role(this.nextRoleId++, name, created);
                first.bagIds[0] = POTION;
                first.bagCounts[0] = 5;
                first.bagIds[1] = SWORD;
                first.bagIds[2] = STONE;
                first.bagCounts[2] = 1;
                first.equipIds[3] = CLOTHES;
                created.roles.add(first);
                this.roles.put(first.id, first);
                this.reply.add(record(type, 0, sequence, new byte[0]));
                return;
            }
            case 16901: {
                // log in: S account, S password, i session key
                String account = text(in);
                if (account.isEmpty() || this.role != null) {
                    // the network check (BackpackScreen mode 3) sends the login with no account yet,
                    // or from a role in play, which stays in play: reaching this server is all it asks
                    this.reply.add(record(type, 0, sequence, new Out().utf(this.role == null ? "" : this.role.owner.password).bytes()));
                    return;
                }
                Account named = this.accounts.get(account);
                if (named == null || !named.password.equals(text(in))) {
                    this.refuse(type, sequence, "\u5e10\u53f7\u6216\u5bc6\u7801\u9519\u8bef");
                    return;
                }
                named.key = in.getInt();
                this.reply.add(record(16644, 0, 0, new byte[0]));
                // the login server's address for the client's fail-over (PacketHandler2.toggleEndpoint,
                // first octet in the low byte): this server's own, the host of the server setting
                this.reply.add(record(16906, 0, 0, new Out().s32(ByteBuffer.wrap(this.host.getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt()).bytes()));
                this.reply.add(record(16989, 0, 0, serverList()));
                // u8 n, n x u8 key: the client's copy of the tables is unknown here, so they are
                // always offered (the client then asks with 16905)
                this.reply.add(record(16976, 0, 0, new byte[] {1, TABLES_KEY}));
                this.reply.add(record(type, 0, sequence, new Out().utf(named.password).bytes()));
                return;
            }
            case 16905:
                // the game tables (no body): u8 n, n x {s32 record id, u16 length, bytes}
                this.reply.add(record(type, 0, sequence, tables()));
                return;
            case 16902: {
                // password recovery: S account. An account kept here gets its password back as the
                // login answer has it (16901, which the client keeps for the next login) and a
                // text; an unknown one is refused
                Account named = this.accounts.get(text(in));
                if (named == null) {
                    this.refuse(type, sequence, "\u6ca1\u6709\u8fd9\u4e2a\u5e10\u53f7");
                    return;
                }
                this.reply.add(record(16901, 0, 0, new Out().utf(named.password).bytes()));
                this.reply.add(record(type, TOLD, sequence, new Out().utf("\u5bc6\u7801\u5df2\u627e\u56de").bytes()));
                return;
            }
            case 17067:
                // i server id: the role list on the login server, the game login on the game server
                if (this.role != null) {
                    this.enterWorld(sequence);
                } else if (this.account != null) {
                    this.account.server = in.getInt();
                    this.reply.add(record(type, 0, sequence, this.login(this.account.roles)));
                } else {
                    this.lost(type, sequence);
                }
                return;
            case 17058: {
                // enter a role: i server id, i role id
                int server = in.getInt();
                Role chosen = this.roles.get(in.getInt());
                if (this.account == null) {
                    this.lost(type, sequence);
                } else if (chosen == null || chosen.owner != this.account || server != this.account.server) {
                    this.refuse(type, sequence, "\u6ca1\u6709\u8fd9\u4e2a\u89d2\u8272");
                } else {
                    String host = this.host.getHostAddress();
                    this.reply.add(record(type, 0, sequence, new Out().utf(chosen.name).utf(host).utf(host).s16(this.socketPort()).bytes()));
                }
                return;
            }
            case 16850:
                // the image cache asks for pictures and models: this server has none
                return;
            case 16648:
                // the recharge menu (BackpackScreen.readRewardDialog): s8 0 rewards to claim,
                // s32 0 points, utf the wish text (none)
                this.reply.add(record(type, 0, sequence, new Out().u8(0).s32(0).utf("").bytes()));
                return;
            case 16651: {
                // the recharge channels (MessageScreen.readState): s8 n, n x {s16 code, utf name,
                // utf detail}; the code is the channel's index in CHANNELS
                Out out = new Out().u8(CHANNELS.length);
                for (int i = 0; i < CHANNELS.length; ++i) {
                    out.s16(i).utf(CHANNELS[i][0]).utf(CHANNELS[i][1]);
                }
                this.reply.add(record(type, 0, sequence, out.bytes()));
                return;
            }
            case 16653:
                // a channel's page (s16 code, b key), for a role in play
                if (this.role == null) {
                    this.lost(type, sequence);
                } else {
                    this.paymentPage(in.getShort(), sequence);
                }
                return;
            case 16655: {
                // an order (s16 x: the channel, s16 y, s16 width, utf title, b 0, the page's
                // fields): refused, nothing is paid; 66 is the refusal the card page shows with its
                // text, then its failed page (CardBindScreen.drawSending); the online page's wait
                // shows none, so there the words come beside it (as refuseAloud's)
                int channel = in.getShort();
                byte[] text = new Out().utf("\u5145\u503c\u6682\u4e0d\u53ef\u7528").bytes();
                this.reply.add(record(type, UNPAID, sequence, text));
                if (channel >= 0 && channel < CHANNELS.length && CHANNELS[channel][2].equals("3")) {
                    this.reply.add(record(type, TOLD, 0, text));
                }
                return;
            }
            case 16692:
            case 16892:
            case 16661:
            case 16658:
            case 16664:
            case 16772:
            case 16659:
            case 16660:
            case 16666:
            case 16667:
            case 16644:
            case 16891:
            case 16881:
            case 16882:
            case 16883:
            case 16884:
            case 16885:
            case 16819:
            case 16827:
            case 16828:
            case 16646:
            case 16647:
            case 16690:
            case 16693:
            case 16864:
            case 16866:
            case 16870:
            case 16854:
            case 16867:
            case 16862:
            case 16678:
            case 16767:
            case 16702:
            case 16869:
            case 16783:
            case 16773:
            case 16833:
            case 16847:
            case 16686:
            case 16758:
            case 16752:
            case 16754:
            case 16757:
            case 16769:
            case 16774:
            case 16844:
            case 16845:
            case 16810:
            case 16812:
            case 16813:
            case 16784:
            case 16787:
            case 16805:
            case 16821:
            case 16822:
            case 16825:
            case 16826:
            case 16859:
            case 16669:
            case 16846:
            case 16818:
            case 16792:
            case 16793:
            case 16643:
            case 16775:
            case 16672:
            case 16804:
            case 16673:
            case 16895:
            case 16668:
            case 16877:
            case 16751:
            case 16750:
            case 16662:
            case 16656:
            case 16657:
            case 16807:
            case 16809:
            case 16663:
            case 16689:
            case 16802:
            case 16800:
            case 16803:
                if (this.role != null && this.role.online) {
                    this.play(type, sequence, in);
                } else if (sequence != 0) {
                    this.lost(type, sequence);
                }
                return;
            case 16701:
            case 16703:
            case 16688:
            case 16681:
            case 16732:
            case 16714:
            case 16715:
            case 16718:
            case 16719:
            case 16706:
            case 16860:
            case 16695:
                // the activities, the quiz, the card table, the game settings and the arena, of a
                // role in play
                if (this.role != null && this.role.online) {
                    this.pastime(type, sequence, in);
                } else if (sequence != 0) {
                    this.lost(type, sequence);
                }
                return;
            default:
                // not known here: an empty answer ends the client's wait
                if (sequence != 0) {
                    this.reply.add(record(type, 0, sequence, new byte[0]));
                }
                return;
        }
    }

    /** The requests of a role in play on the game server. */
    private void play(int type, int sequence, ByteBuffer in) throws IOException {
        // a partner whose hire has ended leaves (16793: i id, b 2, which the client tells in chat)
        for (java.util.Iterator<Map.Entry<Integer, Long>> each = this.role.hired.entrySet().iterator(); each.hasNext(); ) {
            Map.Entry<Integer, Long> partner = each.next();
            if (partner.getValue() <= System.currentTimeMillis()) {
                each.remove();
                this.reply.add(record(16793, 0, 0, new Out().s32(PARTNER_ID + partner.getKey()).u8(2).bytes()));
            }
        }
        switch (type) {
            case 16818: {
                // the radial menu's switch of game setting 0 (s16 0, b on): kept, told back as a
                // setting (16860: b 0, b 0, b on, PacketHandler.readSetting); the answer
                // (PacketHandler.readFlagBits) is s8 the role's notice bits: 1 free attribute
                // points, 2 unread mails
                in.getShort();
                this.role.optionOn = in.get() != 0;
                boolean unread = this.role.mails.stream().anyMatch(mail -> !mail.read);
                this.reply.add(record(16860, 0, 0, new byte[] {0, 0, (byte) (this.role.optionOn ? 1 : 0)}));
                this.reply.add(record(type, 0, sequence, new byte[] {(byte) ((this.role.freePoints > 0 ? 1 : 0) | (unread ? 2 : 0))}));
                return;
            }
            case 16792: {
                // the inn's hire list (b 1), read by BackpackScreen.readQuestionList: 9 x s16 0, then
                // the partners for hire (forHire)
                in.get();
                Out out = new Out();
                for (int i = 0; i < 9; ++i) {
                    out.s16(0);
                }
                this.reply.add(record(type, 0, sequence, this.forHire(out).bytes()));
                return;
            }
            case 16793: {
                // a partner (BackpackScreen.createPacket(int, int, boolean)): i id, b 0 or 2, b hire.
                // The answer (BackpackScreen.readPartnerChange) is i id, b what: 0 hired (it takes a
                // free seat of the team; the partners still for hire follow, forHire), 3 the minutes
                // its hire has left (s32), 1 dismissed (its seat is free again)
                int id = in.getInt();
                int what = in.get();
                boolean hire = in.get() != 0;
                Integer index = id - PARTNER_ID;
                if (hire ? !this.offered().contains(index) : !this.role.hired.containsKey(index)) {
                    this.refuse(type, sequence, "\u73b0\u5728\u4e0d\u80fd\u8fd9\u6837\u505a");
                } else if (hire) {
                    this.role.hired.put(index, System.currentTimeMillis() + HIRE_MINUTES * 60000L);
                    this.reply.add(record(type, 0, sequence, this.forHire(new Out().s32(id).u8(0)).bytes()));
                } else if (what == 0) {
                    long left = this.role.hired.get(index) - System.currentTimeMillis();
                    this.reply.add(record(type, 0, sequence, new Out().s32(id).u8(3).s32((int) ((left + 59999) / 60000)).bytes()));
                } else {
                    this.role.hired.remove(index);
                    this.reply.add(record(type, 0, sequence, new Out().s32(id).u8(1).bytes()));
                }
                return;
            }
            case 16833:
                this.chat(sequence, in);
                return;
            case 16847:
                this.profile(sequence, in);
                return;
            case 16686: {
                // befriend (b 0) or drop (b 1) a player: i id, b drop; every player agrees at once.
                // The answer (PacketHandler.readRelationEvent): b 1 added or 0 dropped, utf name, i id
                Role other = this.findPlayer(in.getInt());
                boolean drop = in.get() != 0;
                if (other == null || other == this.role) {
                    this.refuse(type, sequence, "\u4e0d\u80fd\u5bf9\u6b64\u73a9\u5bb6\u64cd\u4f5c");
                    return;
                }
                this.role.friends.remove(other);
                if (!drop) {
                    this.role.friends.add(other);
                }
                this.reply.add(record(type, 0, sequence, new Out().u8(drop ? 0 : 1).utf(other.name).s32(other.id).bytes()));
                return;
            }
            case 16643: {
                // found a guild: S name (BackpackScreen.setTitle). A role in a guild, an empty name
                // or one another guild has is refused; the answer (PacketHandler.readTitle) is
                // s16 the role's rank in it, s32 its contribution, s32 0, utf the title the role
                // shows from now on: the guild's name
                String name = text(in).trim();
                if (this.role.guild != null) {
                    this.refuse(type, sequence, "\u4f60\u5df2\u6709\u5e2e\u4f1a");
                    return;
                }
                if (name.isEmpty() || this.guildNamed(name) != null) {
                    this.refuse(type, sequence, name.isEmpty() ? "\u5e2e\u4f1a\u540d\u5b57\u4e0d\u80fd\u4e3a\u7a7a" : "\u5e2e\u4f1a\u540d\u5b57\u5df2\u5b58\u5728");
                    return;
                }
                this.role.guild = new Guild(name, this.role);
                this.reply.add(record(type, 0, sequence, new Out().s16(GUILD_LEADER).s32(0).s32(0).utf(name).bytes()));
                return;
            }
            case 16775: {
                // disband the own guild (no body; only its founder may): its members leave it, the
                // role's title goes (16759, PacketHandler.clearTitle), and an empty answer ends the wait
                Guild guild = this.role.guild;
                if (guild == null || guild.members.get(0) != this.role) {
                    this.refuse(type, sequence, "\u4f60\u4e0d\u662f\u5e2e\u4e3b");
                    return;
                }
                for (Role member : guild.members) {
                    member.guild = null;
                }
                this.reply.add(record(16759, 0, 0, new byte[0]));
                this.reply.add(record(type, 0, sequence, new byte[0]));
                return;
            }
            case 16672: {
                // invite a player into the own guild: b 0 or 1 and i id (from a chat line), or b 2
                // or 3 and S name (the social menu). Refused for a role with no guild, a player not
                // known here, one already in a guild or one who does not answer (any but the
                // resident, who joins at once); an empty answer tells the client the invitation went
                int kind = in.get();
                Role other = kind < 2 ? this.findPlayer(in.getInt()) : this.playerNamed(text(in));
                if (this.role.guild == null) {
                    this.refuse(type, sequence, "\u4f60\u8fd8\u6ca1\u6709\u5e2e\u4f1a");
                } else if (other == null) {
                    this.refuse(type, sequence, "\u6ca1\u6709\u8fd9\u4e2a\u73a9\u5bb6");
                } else if (other.guild != null) {
                    this.refuse(type, sequence, "\u5bf9\u65b9\u5df2\u6709\u5e2e\u4f1a");
                } else if (other != this.resident) {
                    this.refuse(type, sequence, "\u5bf9\u65b9\u6ca1\u6709\u56de\u5e94");
                } else {
                    other.guild = this.role.guild;
                    other.guild.members.add(other);
                    this.reply.add(record(type, 0, sequence, new byte[0]));
                }
                return;
            }
            case 16877: {
                // where a role's farm is: i owner, b visit. MapRenderer.readMapU: s32 owner, u16 the
                // farm's map; the role is on that farm from now on (16751, 16750, 16661). Its own
                // farm is made on the first visit, its store with seeds and the sickle; the store
                // comes along (farmStore)
                Role owner = this.roles.get(in.getInt());
                if (owner == null || owner != this.role && owner.sown == null) {
                    this.refuse(type, sequence, "\u6ca1\u6709\u8fd9\u4e2a\u519c\u573a");
                    return;
                }
                if (owner.sown == null) {
                    owner.sown = new long[PLOTS.length];
                    owner.farmIds[0] = SEED;
                    owner.farmCounts[0] = SEEDS;
                    owner.farmIds[1] = SICKLE;
                    owner.farmCounts[1] = 1;
                }
                this.role.visiting = owner;
                if (owner == this.role) {
                    this.reply.add(record(16664, 0, 0, this.farmStore()));
                }
                this.reply.add(record(type, 0, sequence, new Out().s32(owner.id).s16(FARM_MAP).bytes()));
                return;
            }
            case 16751: {
                // the points of a map: u16 map. On the farm the role is on, the tile set (16855,
                // the plots' frames) comes first, then MapRenderer.readMapH: u16 map, utf the
                // owner, u8 n, n x {u8 plot, s16 x, s16 y, u8 frame}; other maps have none
                int map = in.getShort() & 0xFFFF;
                Role owner = this.role.visiting;
                Out out = new Out().s16(map);
                if (map != FARM_MAP || owner == null) {
                    out.utf("").u8(0);
                } else {
                    this.reply.add(record(16855, 0, 0, tileSet()));
                    out.utf(owner.name).u8(PLOTS.length);
                    for (int plot = 0; plot < PLOTS.length; ++plot) {
                        out.u8(plot).s16(PLOTS[plot][0]).s16(PLOTS[plot][1]).u8(plotFrame(owner, plot));
                    }
                }
                this.reply.add(record(type, 0, sequence, out.bytes()));
                return;
            }
            case 16750: {
                // sow: i the sower, s16 map, s16 the store's slot of the seed, into the first empty
                // plot of the role's own farm; one seed is taken (farmStore). MapRenderer.readMapG:
                // u8 plot, u8 its frame, utf a text
                in.getInt();
                in.getShort();
                int slot = in.getShort();
                long[] sown = this.role.sown;
                if (sown == null || this.role.visiting != this.role || slot < 0 || slot >= FARM_SLOTS || this.role.farmIds[slot] != SEED) {
                    this.refuse(type, sequence, "\u8fd9\u91cc\u4e0d\u80fd\u64ad\u79cd");
                    return;
                }
                int plot = 0;
                while (plot < sown.length && sown[plot] != 0) {
                    ++plot;
                }
                if (plot == sown.length) {
                    this.refuse(type, sequence, "\u6ca1\u6709\u7a7a\u5730\u4e86");
                    return;
                }
                sown[plot] = System.currentTimeMillis();
                if (--this.role.farmCounts[slot] == 0) {
                    this.role.farmIds[slot] = 0;
                }
                this.reply.add(record(16664, 0, 0, this.farmStore()));
                this.reply.add(record(type, 0, sequence, new Out().u8(plot).u8(PLOT_SOWN).utf("\u79cd\u4e0b\u4e86\u83dc\u79cd").bytes()));
                return;
            }
            case 16752:
                // found a team (no body): PacketHandler.readTeamCreated: i team id
                if (this.role.team == null) {
                    this.role.team = new ArrayList<>();
                    this.role.team.add(this.role);
                }
                this.reply.add(record(type, 0, sequence, new Out().s32(this.role.id).bytes()));
                return;
            case 16754: {
                // invite into the own team (b 1) or ask to join a team (b 0): i id. The resident
                // comes along at once; a team of the resident's or of another role is not kept.
                boolean invite = in.get() != 0;
                Role other = this.findPlayer(in.getInt());
                if (!invite && (other == null || other.team == null)) {
                    this.refuseAloud(type, sequence, "\u5bf9\u65b9\u6ca1\u6709\u961f\u4f0d");
                    return;
                }
                if (!invite || other != this.resident || this.role.team == null) {
                    this.refuseAloud(type, sequence, "\u5bf9\u65b9\u6ca1\u6709\u56de\u5e94");
                    return;
                }
                if (!this.role.team.contains(other) && this.role.team.size() + this.role.hired.size() < TEAM_SEATS) {
                    this.role.team.add(other);
                    // the resident arrives in the team: a notice (16808: utf text)
                    this.reply.add(record(16808, 0, 0, new Out().utf(other.name + "\u52a0\u5165\u4e86\u961f\u4f0d").bytes()));
                }
                this.reply.add(record(type, 0, sequence, new byte[0]));
                this.reply.add(record(16753, 0, 0, new Out().s32(this.role.id).raw(this.teamMembers()).bytes()));
                return;
            }
            case 16757: {
                // put a member out of the own team: i id; the members as they are now (16761)
                Role other = this.findPlayer(in.getInt());
                if (sequence != 0) {
                    this.reply.add(record(type, 0, sequence, new byte[0]));
                }
                if (this.role.team != null && other != this.role) {
                    this.role.team.remove(other);
                    this.reply.add(record(16761, 0, 0, this.teamMembers()));
                }
                return;
            }
            case 16769:
                // leave the team (no body); the answer has none (PacketHandler.leaveTeam)
                this.role.team = null;
                this.reply.add(record(type, 0, sequence, new byte[0]));
                return;
            case 16774: {
                // a note to a player (s16 kind 0; other kinds end relations, not kept here): i id,
                // s16 kind, S text. It comes as a mail; the resident leaves the same note back.
                Role other = this.findPlayer(in.getInt());
                int kind = in.getShort();
                String note = text(in);
                if (sequence != 0) {
                    this.reply.add(record(type, 0, sequence, new byte[0]));
                }
                if (kind == 0 && other != null) {
                    Role to = other == this.resident ? this.role : other;
                    Role from = other == this.resident ? this.resident : this.role;
                    to.mails.add(new Mail(this.nextMailId++, from.name + "\uff1a" + note));
                }
                return;
            }
            case 16844: {
                // a page of the mails: i page. BackpackScreen.readStateFrom: u8 n (0: no such page),
                // s16 page, n x {i id, utf subject, b attachments (Mail.attachments), b 0, b 0, b 0,
                // b 8 read or 0}
                int page = in.getInt();
                List<Mail> box = this.role.mails;
                int first = Math.max(0, page) * MAILS_PER_PAGE;
                int n = Math.max(0, Math.min(MAILS_PER_PAGE, box.size() - first));
                Out out = new Out().u8(n);
                if (n > 0) {
                    out.s16(page);
                }
                for (int i = first; i < first + n; ++i) {
                    Mail mail = box.get(box.size() - 1 - i);
                    out.s32(mail.id).utf(mail.subject).u8(mail.attachments()).u8(0).u8(0).u8(0).u8(mail.read ? 8 : 0);
                }
                this.reply.add(record(type, 0, sequence, out.bytes()));
                return;
            }
            case 16845: {
                // a mail read: i id (the client marks it itself). BackpackScreen.readMail: b 0, utf
                // the text, the attachments (u8 6, 6 x slot: the item in the first), s32 copper,
                // s32 gold
                Mail read = this.mail(in.getInt());
                if (read == null) {
                    this.refuse(type, sequence, "\u6ca1\u6709\u8fd9\u5c01\u90ae\u4ef6");
                    return;
                }
                read.read = true;
                Out out = new Out().u8(0).utf(read.subject).u8(6);
                for (int cell = 0; cell < 6; ++cell) {
                    slot(out, cell == 0 ? read.item : 0, cell == 0 ? read.count : 0);
                }
                this.reply.add(record(type, 0, sequence, out.s32(read.copper).s32(read.gold).bytes()));
                return;
            }
            case 16668: {
                // take a mail's attachments: i id. The item goes into the bag (16665, as a trade
                // changes it) and the money to the role (the client adds it itself once the
                // empty answer comes); a mail with none, or a bag without room, is refused
                Mail taken = this.mail(in.getInt());
                if (taken == null || taken.attachments() == 0) {
                    this.refuseAloud(type, sequence, "\u6ca1\u6709\u9644\u4ef6");
                    return;
                }
                List<Integer> changed = taken.item == 0 ? List.of() : this.putInBag(taken.item, 1, taken.count);
                if (changed == null) {
                    this.refuseAloud(type, sequence, "\u80cc\u5305\u5df2\u6ee1");
                    return;
                }
                this.role.money += taken.gold;
                this.role.points += taken.copper;
                taken.item = 0;
                taken.gold = 0;
                taken.copper = 0;
                this.reply.add(record(16665, 0, 0, this.bagUpdate(changed)));
                this.reply.add(record(type, 0, sequence, new byte[0]));
                return;
            }
            case 16810: {
                // trade with a player: i id; the resident accepts at once (no other player is
                // asked here). PacketHandler.readTradeStart: i, i (the two sides' ids, sent back
                // with 16812 and 16813), s32 gold, s32 copper, the bag
                Role other = this.findPlayer(in.getInt());
                if (other != this.resident) {
                    this.refuse(type, sequence, "\u5bf9\u65b9\u6ca1\u6709\u56de\u5e94");
                    return;
                }
                this.role.offer = null;
                Out out = new Out().s32(this.role.id).s32(other.id).s32(this.role.money).s32(this.role.points);
                slots(out, this.role.bagIds, this.role.bagCounts);
                this.reply.add(record(type, 0, sequence, out.bytes()));
                return;
            }
            case 16813: {
                // the offer: i, i, u8 n, n x b how many of the bag slot (1 for an item), s32 gold,
                // s32 copper. PacketHandler.readTradeOffer: s32 gold, s32 copper, the items offered
                // (u8 n, n x slot); the answer is the offer taken, then the resident's comes
                // (pushed, a negative id): nothing
                in.getInt();
                in.getInt();
                byte[] offer = new byte[in.get() & 255];
                in.get(offer);
                int gold = in.getInt();
                int copper = in.getInt();
                Out out = new Out().s32(gold).s32(copper);
                List<Integer> offered = new ArrayList<>();
                for (int slot = 0; slot < Math.min(offer.length, BAG_SLOTS); ++slot) {
                    if (offer[slot] > 0 && this.role.bagIds[slot] != 0) {
                        offered.add(slot);
                    } else {
                        offer[slot] = 0;
                    }
                }
                if (gold < 0 || copper < 0 || gold > this.role.money || copper > this.role.points) {
                    this.refuse(type, sequence, "\u91d1\u5e01\u4e0d\u8db3");
                    return;
                }
                out.u8(offered.size());
                for (int slot : offered) {
                    boolean stacks = this.role.bagIds[slot] > 0x70000000;
                    offer[slot] = (byte) (stacks ? Math.min(offer[slot], this.role.bagCounts[slot]) : 1);
                    slot(out, this.role.bagIds[slot], stacks ? offer[slot] : this.role.bagCounts[slot]);
                }
                this.role.offer = offer;
                this.role.offerGold = gold;
                this.role.offerCopper = copper;
                this.reply.add(record(type, 0, sequence, out.bytes()));
                this.reply.add(record(-type, 0, 0, new Out().s32(0).s32(0).u8(0).bytes()));
                return;
            }
            case 16812: {
                // b state (6 confirm, 4 leave), i, i. When the role confirms its offer the resident
                // confirms too (16811, PacketHandler.readTradeState: b the role's state, b the
                // resident's); the resident takes the offer: the role's money (16805: s32 gold,
                // s32 copper) and the bag slots given (16665) as they are then
                int state = in.get();
                if (sequence != 0) {
                    this.reply.add(record(type, 0, sequence, new byte[0]));
                }
                byte[] offer = this.role.offer;
                this.role.offer = null;
                if (state != 6 || offer == null) {
                    return;
                }
                this.reply.add(record(16811, 0, 0, new byte[] {6, 6}));
                this.role.money -= this.role.offerGold;
                this.role.points -= this.role.offerCopper;
                this.resident.money += this.role.offerGold;
                this.resident.points += this.role.offerCopper;
                this.reply.add(record(16805, 0, 0, new Out().s32(this.role.money).s32(this.role.points).bytes()));
                Out out = new Out();
                int given = 0;
                for (int slot = 0; slot < Math.min(offer.length, BAG_SLOTS); ++slot) {
                    if (offer[slot] > 0) {
                        this.role.bagCounts[slot] = this.role.bagIds[slot] > 0x70000000 ? this.role.bagCounts[slot] - offer[slot] : 0;
                        if (this.role.bagCounts[slot] <= 0) {
                            this.role.bagIds[slot] = 0;
                        }
                        slot(out.u8(slot), this.role.bagIds[slot], this.role.bagCounts[slot]);
                        ++given;
                    }
                }
                this.reply.add(record(16665, 0, 0, new Out().u8(given).raw(out.bytes()).u8(0).bytes()));
                return;
            }
            case 16758: {
                // a relation list: b relation bits (FRIEND the friends, the main menu's; MASTER |
                // APPRENTICE the mentor list, WIFE | HUSBAND the marriage page): the players the
                // role has one of them with. PacketHandler.readSideTable: s16 n, n x the row
                List<Role> related = new ArrayList<>(this.role.friends);
                related.add(this.role.spouse);
                related.add(this.role.master);
                related.addAll(this.role.apprentices);
                int kind = in.get();
                List<Role> listed = related.stream().distinct().filter(other -> (relation(this.role, other) & kind) != 0).toList();
                Out out = new Out().s16(listed.size());
                for (Role other : listed) {
                    relationRow(out, this.role, other);
                }
                this.reply.add(record(type, 0, sequence, out.bytes()));
                return;
            }
            case 16804: {
                // take an apprentice (the chat line's 收为弟子): i id. From MASTER_LEVEL on, a
                // player below it with no master yet who answers (the resident; others are not
                // asked here); the answer (PacketHandler.readSideEntry) is b 1 and its relation row
                Role other = this.findPlayer(in.getInt());
                if (this.role.level < MASTER_LEVEL) {
                    this.refuseAloud(type, sequence, "\u7b49\u7ea7\u4e0d\u8db3" + MASTER_LEVEL + "\u7ea7");
                } else if (other == null || other == this.role) {
                    this.refuseAloud(type, sequence, "\u6ca1\u6709\u8fd9\u4e2a\u73a9\u5bb6");
                } else if (other.level >= MASTER_LEVEL || other.master != null) {
                    this.refuseAloud(type, sequence, "\u5bf9\u65b9\u4e0d\u80fd\u62dc\u5e08");
                } else if (other != this.resident) {
                    this.refuseAloud(type, sequence, "\u5bf9\u65b9\u6ca1\u6709\u56de\u5e94");
                } else {
                    other.master = this.role;
                    this.role.apprentices.add(other);
                    this.reply.add(record(type, 0, sequence, relationRow(new Out().u8(1), this.role, other).bytes()));
                }
                return;
            }
            case 16673: {
                // end a master's or an apprentice's relation (the mentor list's 解除关系): i id; the
                // answer (PacketHandler.clearSideFlagsLow) is i id
                Role other = this.findPlayer(in.getInt());
                if (other == null || (relation(this.role, other) & (MASTER | APPRENTICE)) == 0) {
                    this.refuse(type, sequence, "\u6ca1\u6709\u5e08\u5f92\u5173\u7cfb");
                    return;
                }
                Role master = other.master == this.role ? this.role : other;
                Role apprentice = master == this.role ? other : this.role;
                apprentice.master = null;
                master.apprentices.remove(apprentice);
                this.reply.add(record(type, 0, sequence, new Out().s32(other.id).bytes()));
                return;
            }
            case 16895: {
                // a teleport from the marriage page (MapRenderer.teleport: b place, s32 0): place 4
                // (夫妻相会) to where the role's spouse stands, online; 7 (传送月老殿) to
                // WEDDING_HALL. The answer (MapRenderer.readMapY) is the switch; on another map
                // its tile set and the players there follow, on the same one the others see it move
                int place = in.get();
                Role spouse = this.role.spouse;
                int[] to = place == 7 ? WEDDING_HALL : place == 4 && spouse != null && spouse.online ? new int[] {spouse.map, spouse.x, spouse.y} : null;
                if (to == null) {
                    this.refuse(type, sequence, "\u65e0\u6cd5\u524d\u5f80");
                    return;
                }
                boolean otherMap = to[0] != this.role.map;
                this.role.map = to[0];
                this.role.x = to[1];
                this.role.y = to[2];
                this.reply.add(record(type, 0, sequence, this.mapSwitch(this.role)));
                if (otherMap) {
                    this.reply.add(record(16855, 0, 0, tileSet()));
                    this.reply.add(record(16746, 0, 0, this.player(this.role)));
                    this.addPlayersAround(this.role);
                } else {
                    this.tell(this.role, record(16699, 0, 0, new Out().s32(this.role.id).s16(this.role.x).s16(this.role.y).bytes()));
                }
                return;
            }
            case 16784: {
                // the pets (PacketHandler.readUnits, no prices)
                this.reply.add(record(type, 0, sequence, this.pets(new Out()).bytes()));
                return;
            }
            case 16787: {
                // a pet action: b 'p' devour or 'i' digest, b slot (one that holds a pet). A devouring
                // always succeeds and raises the pet a grade step; a digest leaves it as it is (no
                // devouring fails here). The answer (PacketHandler.readUnitEvent): b the action, b 1
                // (the pet follows), s32 gold, s32 copper, b slot, the pet
                int action = in.get();
                int slot = in.get();
                if (slot < 0 || slot > this.role.captured.size()) {
                    this.refuse(type, sequence, "\u6ca1\u6709\u8fd9\u53ea\u5ba0\u7269");
                    return;
                }
                if (action == 'p' && slot == 0) {
                    ++this.role.petGrade;
                } else if (action == 'p') {
                    this.role.capturedGrades.set(slot - 1, this.role.capturedGrades.get(slot - 1) + 1);
                }
                Out out = new Out().u8(action).u8(1).s32(this.role.money).s32(this.role.points).u8(slot);
                this.reply.add(record(type, 0, sequence, this.pet(out, slot).bytes()));
                return;
            }
            case 16669: {
                // the achievements page (PacketHandler.readEffects): s16 n, n x s16 the achievements
                // the role has earned
                List<Integer> earned = achievements(this.role);
                Out out = new Out().s16(earned.size());
                for (int each : earned) {
                    out.s16(each);
                }
                this.reply.add(record(type, 0, sequence, out.bytes()));
                return;
            }
            case 16656: {
                // an item worked on (BackpackScreen.drawFarm): b kind, b 1 (the first slot is the
                // bag's; 0: worn, the refining of mode 115), s16 first, s16 second: inlay 'G'
                // (the bag's equipment, a gem), strengthen 'S' (the equipment, a stone) or 's'
                // (the equipment, the stone that takes it off), refine 'E' (the item refined, the
                // bag's equipment it takes in)
                int kind = in.get();
                boolean inBag = in.get() != 0;
                int first = in.getShort();
                this.workOn(kind, inBag, first, in.getShort(), sequence);
                return;
            }
            case 16657: {
                // unbind a bag item (b 0, s16 slot, b 0): UNBIND_COPPER copper; the answer
                // (PacketHandler.readSlotState): b 0 (the bag), s16 slot, b its flags, s32 copper
                in.get();
                int slot = in.getShort();
                int[] state = slot < 0 || slot >= BAG_SLOTS ? new int[4] : carried(this.role.bagState, slot, this.role.bagIds[slot]);
                if ((state[1] & 1) == 0 || this.role.bagIds[slot] == 0) {
                    this.refuseAloud(type, sequence, "\u7269\u54c1\u672a\u7ed1\u5b9a");
                    return;
                }
                if (this.role.points < UNBIND_COPPER) {
                    this.refuseAloud(type, sequence, "\u94dc\u5e01\u4e0d\u8db3");
                    return;
                }
                this.role.points -= UNBIND_COPPER;
                state[1] &= ~1;
                this.reply.add(record(type, 0, sequence, new Out().u8(0).s16(slot).u8(state[1]).s32(this.role.points).bytes()));
                return;
            }
            case 16662: {
                // the pick-up (BackpackScreen mode 50): i -1, s16 n, n x b marks, mark i for the
                // loot's item i. The items marked go into the bag while it has room (16665, the
                // bag's updates, then the second bag's: none), the rest is left behind; the answer
                // ends the wait (a refusal when an item marked found no room)
                in.getInt();
                byte[] marks = new byte[in.getShort()];
                in.get(marks);
                List<Integer> changed = new ArrayList<>();
                boolean full = false;
                for (int i = 0; i < Math.min(marks.length, this.role.loot.size()) && !full; ++i) {
                    List<Integer> put = marks[i] == 0 ? List.of() : this.putInBag(this.role.loot.get(i), 1, 1);
                    full = put == null;
                    changed.addAll(full ? List.of() : put);
                }
                this.role.loot.clear();
                Out out = new Out().u8(changed.size());
                for (int slot : changed) {
                    slot(out.u8(slot), this.role.bagIds[slot], this.role.bagCounts[slot]);
                }
                this.reply.add(record(16665, 0, 0, out.u8(0).bytes()));
                if (full) {
                    this.refuse(type, sequence, "\u80cc\u5305\u5df2\u6ee1");
                } else {
                    this.reply.add(record(type, 0, sequence, new byte[0]));
                }
                return;
            }
            case 16846: {
                // show an achievement under the role's name (s16, one it has earned), or none (0);
                // a status answer (BackpackScreen.subrender_20)
                int shown = in.getShort();
                if (shown != 0 && !achievements(this.role).contains(shown)) {
                    this.refuse(type, sequence, "\u5c1a\u672a\u83b7\u5f97\u6b64\u6210\u5c31");
                    return;
                }
                this.role.shownAchievement = shown;
                this.reply.add(record(type, 0, sequence, new byte[0]));
                return;
            }
            case 16692:
                // where am I: the map switch and the players on it
                this.sendMap(sequence);
                return;
            case 16859:
                // to a dungeon's entrance (b 10, b dungeon id; MapRenderer.readMapR): utf the
                // banner, u16 map, s16 x, s16 y under the request's sequence, then what entering
                // a map sends
                if (in.get() != 10 || in.get() != 1) {
                    this.refuse(type, sequence, "\u65e0\u6cd5\u524d\u5f80");
                    return;
                }
                this.role.map = DUNGEON_ENTRANCE[0];
                this.role.x = DUNGEON_ENTRANCE[1];
                this.role.y = DUNGEON_ENTRANCE[2];
                this.reply.add(record(type, 0, sequence, new Out().utf("\u91ce\u72fc\u6d1e").s16(this.role.map).s16(this.role.x).s16(this.role.y).bytes()));
                this.sendMap(0);
                return;
            case 16826: {
                // a ranking (s16 kind, BackpackScreen.drawRankings): every role known and the
                // resident, or the guilds by their founders (kind 4), by their figures (ranked), the
                // highest first. BackpackScreen.readMenu: s32 own place (from 1; 0 none), u8 n, n x
                // {s32 id, utf name, s32, s32 the figures}
                int kind = in.getShort();
                List<Role> ranked = new ArrayList<>();
                for (Role each : this.roles.values()) {
                    if (kind != 4 || each.guild != null && each.guild.members.get(0) == each) {
                        ranked.add(each);
                    }
                }
                if (kind != 4) {
                    ranked.add(this.resident);
                }
                ranked.sort((a, b) -> {
                    int[] x = ranked(a, kind);
                    int[] y = ranked(b, kind);
                    return x[0] != y[0] ? Integer.compare(y[0], x[0]) : x[1] != y[1] ? Integer.compare(y[1], x[1]) : Integer.compare(a.id, b.id);
                });
                Role own = kind != 4 ? this.role : this.role.guild == null ? null : this.role.guild.members.get(0);
                Out out = new Out().s32(ranked.indexOf(own) + 1).u8(ranked.size());
                for (Role each : ranked) {
                    int[] figures = ranked(each, kind);
                    out.s32(each.id).utf(kind == 4 ? each.guild.name : each.name).s32(figures[0]).s32(figures[1]);
                }
                this.reply.add(record(type, 0, sequence, out.bytes()));
                return;
            }
            case 16892: {
                // a move: i x, i y; accepted as it is
                this.role.x = in.getInt();
                this.role.y = in.getInt();
                this.tell(this.role, record(16699, 0, 0, new Out().s32(this.role.id).s16(this.role.x).s16(this.role.y).bytes()));
                if (sequence != 0) {
                    this.reply.add(record(type, 0, sequence, new Out().s16(this.role.x).s16(this.role.y).bytes()));
                }
                return;
            }
            case 16661: {
                // use a bag item: b container (0 the bag; 3 a tool on the farm, farmUse), s slot, b count
                int container = in.get();
                int slot = in.getShort();
                int count = in.get();
                Role user = this.role;
                if (container == 3) {
                    this.farmUse(slot, sequence);
                    return;
                }
                if (container != 0 || slot < 0 || slot >= BAG_SLOTS || count <= 0 || user.bagIds[slot] == 0 || user.bagCounts[slot] < count) {
                    this.refuse(type, sequence, "\u6ca1\u6709\u53ef\u4f7f\u7528\u7684\u7269\u54c1");
                    return;
                }
                user.bagCounts[slot] -= count;
                if (user.bagCounts[slot] == 0) {
                    user.bagIds[slot] = 0;
                }
                this.reply.add(record(type, 0, sequence, new Out().utf("\u4f7f\u7528\u6210\u529f").bytes()));
                // the use answer carries only its message; the bag comes again as login data
                this.reply.add(record(16640, 0, 0, this.loginData(user)));
                return;
            }
            case 16664:
                // the storage of the role's guild, refused without one (BackpackScreen.readGameState,
                // 16654): the storage, s32, s32, the second bag (empty), s32 gold, s32 gold kept in
                // the storage; then the empty answer, which the duplicate filter keeps from
                // readContainers but which ends the wait (-> mode 66)
                if (this.role.guild == null) {
                    this.refuse(type, sequence, "\u4f60\u8fd8\u6ca1\u6709\u52a0\u5165\u5e2e\u4f1a");
                    return;
                }
                this.reply.add(record(16654, 0, sequence, this.storage().bytes()));
                this.reply.add(record(type, 0, sequence, new byte[0]));
                return;
            case 16772: {
                // deposit (b 1, s bag slot) into the first free slot of the guild's storage, or
                // withdraw (b 0, s storage slot) into the first free bag slot; BackpackScreen.
                // applyTransfer: b deposit, s bag slot, s storage slot (the two slots swap)
                boolean deposit = in.get() > 0;
                int slot = in.getShort();
                Guild guild = this.role.guild;
                if (guild == null) {
                    return;
                }
                int[] fromIds = deposit ? this.role.bagIds : guild.storeIds;
                int[] fromCounts = deposit ? this.role.bagCounts : guild.storeCounts;
                int[] toIds = deposit ? guild.storeIds : this.role.bagIds;
                int[] toCounts = deposit ? guild.storeCounts : this.role.bagCounts;
                int free = 0;
                while (free < BAG_SLOTS && toIds[free] != 0) {
                    ++free;
                }
                if (slot < 0 || slot >= BAG_SLOTS || fromIds[slot] == 0 || free == BAG_SLOTS) {
                    return;
                }
                toIds[free] = fromIds[slot];
                toCounts[free] = fromCounts[slot];
                fromIds[slot] = 0;
                fromCounts[slot] = 0;
                Out out = new Out().u8(deposit ? 1 : 0);
                this.reply.add(record(type, 0, 0, (deposit ? out.s16(slot).s16(free) : out.s16(free).s16(slot)).bytes()));
                return;
            }
            case 16658:
                // containers: b mask of the ones asked for, b, b, b, s
                this.reply.add(record(type, 0, sequence, this.containers(in.get())));
                return;
            case 16659: {
                // put on: s bag slot; or -1 and the whole equipment (u8 n, n x 13-byte slot) after
                // the client took items off into the first free bag slots, as done here too
                Role user = this.role;
                int slot = in.getShort();
                // (PacketHandler.readEquipResult) s16 result, s8 tier, s8 level, s32 experience, s32 hp,
                // s32 max hp, s32 mp, s32 max mp, s8 status; then the slot and the changes
                Out out = new Out().s16(0).u8(0).u8(user.level).s32(user.experience).s32(DERIVED[0]).s32(DERIVED[0]).s32(DERIVED[1]).s32(DERIVED[1]).u8(0);
                if (slot < 0) {
                    int n = in.get();
                    for (int i = 0; i < n && i < EQUIP_SLOTS; ++i) {
                        int id = in.getInt();
                        in.position(in.position() + 9);
                        for (int free = 0; id == 0 && user.equipIds[i] != 0 && free < BAG_SLOTS; ++free) {
                            if (user.bagIds[free] == 0) {
                                user.bagIds[free] = user.equipIds[i];
                                user.equipIds[i] = 0;
                                user.bagState[free] = user.equipState[i];
                                user.equipState[i] = new int[4];
                            }
                        }
                        user.equipIds[i] = id;
                    }
                    this.reply.add(record(type, 0, sequence, out.u8(0).u8(0).u8(0).bytes()));
                    return;
                }
                int id = slot < BAG_SLOTS ? user.bagIds[slot] : 0;
                int to = id <= 0 || id > 0x70000000 ? -1 : id < 0x40000000 ? 11 : SLOT_OF_CATEGORY[id >> 12 & 15];
                if (to < 0) {
                    this.refuse(type, sequence, "\u65e0\u6cd5\u88c5\u5907");
                    return;
                }
                user.bagIds[slot] = user.equipIds[to];
                user.equipIds[to] = id;
                int[] carried = user.bagState[slot];
                user.bagState[slot] = user.equipState[to];
                user.equipState[to] = carried;
                // the equipment slot, then the changed bag slot and the changed equipment slot
                slot(out.u8(to).u8(1).u8(slot), user.bagIds[slot], 0, user.bagState[slot]);
                slot(out.u8(1).u8(to), id, 0, user.equipState[to]);
                this.reply.add(record(type, 0, sequence, out.bytes()));
                return;
            }
            case 16660: {
                // drop: b container (0 the bag), s slot, b; the bag slot comes back empty (16665:
                // bag updates, then second-bag updates)
                int container = in.get();
                int slot = in.getShort();
                if (container != 0 || slot < 0 || slot >= BAG_SLOTS || this.role.bagIds[slot] == 0) {
                    this.refuse(type, sequence, "\u6ca1\u6709\u8fd9\u4e2a\u7269\u54c1");
                    return;
                }
                this.role.bagIds[slot] = 0;
                this.role.bagCounts[slot] = 0;
                this.reply.add(record(type, 0, sequence, new byte[0]));
                this.reply.add(record(16665, 0, 0, slot(new Out().u8(1).u8(slot), 0, 0).u8(0).bytes()));
                return;
            }
            case 16666:
                // the attribute page (i mask of the blocks asked for): attributes and free points
                // (1), level and experience (8), hp, mp and the twelve figures (2), money (16)
                in.getInt();
                this.reply.add(record(type, 0, sequence, this.attributes(27).bytes()));
                return;
            case 16667: {
                // the points given (s16 count 9, 9 x s16): added when they are no more than the free
                // points; answered with the attributes (1)
                short[] given = new short[this.role.attributes.length];
                in.getShort();
                int sum = 0;
                for (int i = 0; i < given.length; ++i) {
                    given[i] = in.getShort();
                    sum += given[i] < 0 ? this.role.freePoints + 1 : given[i];
                }
                if (sum > this.role.freePoints) {
                    this.refuse(type, sequence, "\u70b9\u6570\u4e0d\u8db3");
                    return;
                }
                for (int i = 0; i < given.length; ++i) {
                    this.role.attributes[i] += given[i];
                }
                this.role.freePoints -= sum;
                this.reply.add(record(type, 0, sequence, this.attributes(1).bytes()));
                return;
            }
            case 16644: {
                // back to the role list: the role leaves the map
                this.role.online = false;
                this.tell(this.role, record(16700, 0, 0, new Out().s32(this.role.id).bytes()));
                this.reply.add(record(type, 0, sequence, new byte[0]));
                return;
            }
            case 16864: {
                // take a quest: b quest id (its id in the quest table); the answer has no body
                int quest = in.get();
                if (!this.role.quests.contains(quest) && quest(quest) != null) {
                    this.role.quests.add(quest);
                    this.role.questDone.put(quest, new int[quest(quest).goals.size()]);
                }
                this.reply.add(record(type, 0, sequence, new byte[0]));
                return;
            }
            case 16870: {
                // give a quest up: s16 map, b quest id; answered with the quests left, as 16866
                in.getShort();
                int quest = in.get();
                this.role.quests.remove(Integer.valueOf(quest));
                this.role.questDone.remove(quest);
                this.reply.add(record(type, 0, sequence, this.questList(this.role)));
                return;
            }
            case 16854: {
                // the way to a quest's goal (QuestManager.requestPathTo): u16 map, s16 x, s16 y, b now.
                // The place of a goal of a quest taken: on the role's map the answer is the goal
                // (MapRenderer.readMapO: u16 map, s16 x, s16 y, utf the goal's name), which the
                // client walks to; on the other map it is refused with a question (the client then
                // asks again with now, without a wait), and asked with now the role is put on that
                // map where travel arrives (sendMap), then the goal follows
                int map = in.getShort() & 0xFFFF;
                int x = in.getShort();
                int y = in.getShort();
                boolean now = in.get() != 0;
                String goal = null;
                for (int id : this.role.quests) {
                    Quest quest = quest(id);
                    for (int i = 0; i < quest.goals.size(); ++i) {
                        int[] place = quest.goals.get(i);
                        if (place[3] == map && place[4] == x && place[5] == y) {
                            goal = quest.goalNames.get(i);
                        }
                    }
                }
                if (goal == null || map >= STOPS.length) {
                    this.refuse(type, sequence, "\u6ca1\u6709\u8fd9\u4e2a\u76ee\u6807");
                    return;
                }
                if (map != this.role.map && !now) {
                    this.refuse(type, sequence, "\u76ee\u6807\u4e0d\u5728\u672c\u5730\u56fe\uff0c\u786e\u5b9a\u76f4\u63a5\u524d\u5f80\u5417\uff1f");
                    return;
                }
                if (map != this.role.map) {
                    this.role.map = map;
                    this.role.x = STOPS[map][1];
                    this.role.y = STOPS[map][2];
                    this.sendMap(0);
                }
                this.reply.add(record(type, 0, sequence, new Out().s16(map).s16(x).s16(y).utf(goal).bytes()));
                return;
            }
            case 16678: {
                // a wedding at the 月老 (b row: 豪华型, 普通型, 简陋型; status only): the role leads a
                // team of two whose other member is the spouse, neither married yet, and pays the
                // row's fee; the money follows (16805) and the wedding is told to the role
                // (PacketHandler.readWedding, 16685: b 1 (a banner), i id, utf name, i id, utf name,
                // utf "")
                int row = in.get();
                Role partner = this.partner();
                if (partner == null || this.role.spouse != null || partner.spouse != null || row < 0 || row >= WEDDING_FEES.length) {
                    this.refuseAloud(type, sequence, partner == null ? "\u9700\u8981\u4e24\u4eba\u7ec4\u961f" : "\u5df2\u7ecf\u7ed3\u5a5a");
                    return;
                }
                if (WEDDING_FEES[row] > this.role.money) {
                    this.refuseAloud(type, sequence, "\u91d1\u5e01\u4e0d\u8db3");
                    return;
                }
                this.role.money -= WEDDING_FEES[row];
                this.role.spouse = partner;
                partner.spouse = this.role;
                this.role.husband = true;
                partner.husband = false;
                this.reply.add(record(type, 0, sequence, new byte[0]));
                this.reply.add(record(16805, 0, 0, new Out().s32(this.role.money).s32(this.role.points).bytes()));
                this.reply.add(record(16685, 0, 0, new Out().u8(1).s32(this.role.id).utf(this.role.name).s32(partner.id).utf(partner.name).utf("").bytes()));
                return;
            }
            case 16767: {
                // a divorce at the 判官 (b row: 0 forced, for DIVORCE_FEE gold; 1 by agreement, with
                // the spouse in the role's team; status only), the money following (16805)
                int row = in.get();
                Role spouse = this.role.spouse;
                if (spouse == null || row == 1 && (this.role.team == null || !this.role.team.contains(spouse))) {
                    this.refuseAloud(type, sequence, spouse == null ? "\u8fd8\u6ca1\u6709\u7ed3\u5a5a" : "\u9700\u8981\u4e0e\u914d\u5076\u7ec4\u961f");
                    return;
                }
                int fee = row == 0 ? DIVORCE_FEE : 0;
                if (fee > this.role.money) {
                    this.refuseAloud(type, sequence, "\u91d1\u5e01\u4e0d\u8db3");
                    return;
                }
                this.role.money -= fee;
                spouse.spouse = null;
                this.role.spouse = null;
                this.reply.add(record(type, 0, sequence, new byte[0]));
                this.reply.add(record(16805, 0, 0, new Out().s32(this.role.money).s32(this.role.points).bytes()));
                return;
            }
            case 16702: {
                // the 生死状 at the 擂台官 (no body; status only): signed with the other member of
                // the role's team of two, once
                Role partner = this.partner();
                if (partner == null || this.role.pact != null) {
                    this.refuse(type, sequence, partner == null ? "\u9700\u8981\u4e24\u4eba\u7ec4\u961f" : "\u5df2\u7ecf\u7b7e\u8ba2");
                    return;
                }
                this.role.pact = partner;
                partner.pact = this.role;
                this.reply.add(record(type, 0, sequence, new byte[0]));
                return;
            }
            case 16869: {
                // signing up at the 龙虎炮 (MapRenderer.createToggle: b the cannon is the other
                // side's, i 0): the role takes the side that attacks it (1) or holds it (2), once;
                // the answer (MapRenderer.readMapT) is s8 the side
                boolean attack = in.get() != 0;
                if (this.role.camp != 0) {
                    this.refuse(type, sequence, "\u5df2\u7ecf\u62a5\u540d");
                    return;
                }
                this.role.camp = attack ? 1 : 2;
                this.reply.add(record(type, 0, sequence, new byte[] {(byte) this.role.camp}));
                return;
            }
            case 16783: {
                // the 帮会总管's 查看帮会信息 (no body), refused for a role with no guild: the guild's
                // figures come first (16825, BackpackScreen.readGuildEvent; kind 'g' reads nothing
                // after them), which the guild's page (mode 78) shows; the answer (PacketHandler.readStatus)
                // is b 0, s16 0, s16 0, s32 0, s32 0, s32 0, b 0 bytes, s32 the role's 帮贡
                Guild guild = this.role.guild;
                if (guild == null) {
                    this.refuse(type, sequence, "\u4f60\u8fd8\u6ca1\u6709\u52a0\u5165\u5e2e\u4f1a");
                    return;
                }
                this.reply.add(record(16825, 0, 0, guildFigures(new Out().u8('g'), guild).bytes()));
                this.reply.add(record(type, 0, sequence, new Out().u8(0).s16(0).s16(0).s32(0).s32(0).s32(0).u8(0)
                        .s32(guild.given.getOrDefault(this.role, 0)).bytes()));
                return;
            }
            case 16773: {
                // a gift to the role's guild (捐献帮会: b 0, s32 0, s32 the most to give): the
                // role's gold, up to that, goes into the guild's funds and the role's 帮贡; the money
                // (16805) and the guild's figures (16825) follow, an empty answer ends the wait
                in.get();
                in.getInt();
                int gift = Math.min(this.role.money, in.getInt());
                Guild guild = this.role.guild;
                if (guild == null || gift <= 0) {
                    this.refuse(type, sequence, guild == null ? "\u4f60\u8fd8\u6ca1\u6709\u52a0\u5165\u5e2e\u4f1a" : "\u91d1\u5e01\u4e0d\u8db3");
                    return;
                }
                this.role.money -= gift;
                guild.funds += gift;
                guild.given.merge(this.role, gift, Integer::sum);
                this.reply.add(record(16805, 0, 0, new Out().s32(this.role.money).s32(this.role.points).bytes()));
                this.reply.add(record(16825, 0, 0, guildFigures(new Out().u8('g'), guild).bytes()));
                this.reply.add(record(type, 0, sequence, new byte[0]));
                return;
            }
            case 16862: {
                // rebirth (GameMenuPanel's confirm after BackpackScreen mode 72, 107 or 110): b class,
                // b race, b look, sent without a wait. Below REBIRTH_LEVEL it is refused (a notice); a
                // new race costs RACE_FEE gold, the third rebirth WASH_PILLS 洗髓丹 from the bag. The
                // role is then reborn at level 1 with what it chose: the answer
                // (PacketHandler.readRoleReset) is b class, b race, b look, then b 0, b level, s32
                // experience, s32 hp, s32 max hp, s32 mp, s32 max mp; its new look (16746), money
                // (16805) and the bag slots the pills leave (16665) follow
                int chosenClass = in.get();
                int chosenRace = in.get();
                int chosenLook = in.get();
                int fee = chosenRace != this.role.race ? RACE_FEE : 0;
                int pills = this.role.rebirths == 2 ? WASH_PILLS : 0;
                int held = 0;
                for (int slot = 0; slot < BAG_SLOTS; ++slot) {
                    held += this.role.bagIds[slot] == WASH_PILL ? this.role.bagCounts[slot] : 0;
                }
                if (this.role.level < REBIRTH_LEVEL) {
                    this.refuse(type, sequence, "\u7b49\u7ea7\u4e0d\u591f");
                    return;
                }
                if (chosenClass < 1 || chosenClass > 5 || chosenRace < 1 || chosenRace > 5 || fee > this.role.money || held < pills) {
                    this.refuse(type, sequence, fee > this.role.money ? "\u91d1\u5e01\u4e0d\u8db3"
                            : held < pills ? "\u6d17\u9ad3\u4e39\u4e0d\u8db3" : "\u65e0\u6cd5\u8f6c\u751f");
                    return;
                }
                this.role.money -= fee;
                List<Integer> taken = new ArrayList<>();
                for (int slot = 0; slot < BAG_SLOTS && pills > 0; ++slot) {
                    if (this.role.bagIds[slot] == WASH_PILL) {
                        int take = Math.min(pills, this.role.bagCounts[slot]);
                        pills -= take;
                        if ((this.role.bagCounts[slot] -= take) == 0) {
                            this.role.bagIds[slot] = 0;
                        }
                        taken.add(slot);
                    }
                }
                this.role.roleClass = chosenClass;
                this.role.race = chosenRace;
                this.role.look = chosenLook;
                ++this.role.rebirths;
                this.role.level = 1;
                this.role.experience = 0;
                this.reply.add(record(type, 0, sequence, new Out().u8(chosenClass).u8(chosenRace).u8(chosenLook).u8(0).u8(1).s32(0)
                        .s32(DERIVED[0]).s32(DERIVED[0]).s32(DERIVED[1]).s32(DERIVED[1]).bytes()));
                this.reply.add(record(16746, 0, 0, this.player(this.role)));
                this.reply.add(record(16805, 0, 0, new Out().s32(this.role.money).s32(this.role.points).bytes()));
                if (!taken.isEmpty()) {
                    this.reply.add(record(16665, 0, 0, this.bagUpdate(taken)));
                }
                return;
            }
            case 16867: {
                // finish a quest (QuestManager.finishQuest: s16 quest id, b 0): a quest taken whose
                // goals are met pays its rewards into the role (type 3 experience, 1 copper) and
                // is done. The answer (QuestManager.readRewardUpdate): s8 n, n reward rows
                // (BackpackScreen.drawReward: s8 type, s32, s32 amount, s8 1 when a level was
                // gained), s8 1 quest state {s8 3 (done), u8 id}, s16 the quest's map, u8 its id;
                // then the money (16805) and, after a level gained, the level and experience
                // (16666, 8), which the reward rows leave to the server then
                int id = in.getShort();
                Quest quest = quest(id);
                if (quest == null || !this.role.quests.contains(id) || !goalsMet(quest, this.role.questDone.get(id))) {
                    this.refuse(type, sequence, "\u4efb\u52a1\u8fd8\u6ca1\u6709\u5b8c\u6210");
                    return;
                }
                this.role.quests.remove(Integer.valueOf(id));
                this.role.questDone.remove(id);
                Out out = new Out().u8(quest.rewards.length);
                int level = this.role.level;
                for (int[] reward : quest.rewards) {
                    int gained = reward[0] == 3 ? gain(this.role, reward[2]) : 0;
                    if (reward[0] == 1) {
                        this.role.points += reward[2];
                    }
                    out.u8(reward[0]).s32(reward[1]).s32(reward[2]).u8(gained > 0 ? 1 : 0);
                }
                this.reply.add(record(type, 0, sequence, out.u8(1).u8(3).u8(id).s16(quest.map).u8(id).bytes()));
                this.reply.add(record(16805, 0, 0, new Out().s32(this.role.money).s32(this.role.points).bytes()));
                if (this.role.level != level) {
                    this.reply.add(record(16666, 0, 0, this.attributes(8).bytes()));
                }
                return;
            }
            case 16866:
                // the quest log (no body): the quests taken
                this.reply.add(record(type, 0, sequence, this.questList(this.role)));
                return;
            case 16891:
                // an NPC's fight (its service action 8): i the fight's id; the answer ends the
                // wait, and the battle begins (16887)
                this.reply.add(record(type, 0, sequence, new byte[0]));
                if (this.role.battle == null) {
                    this.role.battle = new Battle(this.nextBattle++);
                    this.reply.add(record(16887, 0, 0, this.battleBegin(this.role)));
                }
                return;
            case 16881: {
                // a command: b command, b cell, s skill id or bag slot, b 1 for the pet's
                Battle fight = this.role.battle;
                int command = in.get();
                int cell = in.get();
                int arg = in.getShort();
                int slot = in.get() == 0 ? HERO : PET;
                if (fight != null && fight.result == 0) {
                    fight.command[slot] = command;
                    fight.cell[slot] = cell;
                    fight.arg[slot] = arg;
                }
                return;
            }
            case 16882: {
                // the poll for round i (the client sends it while it waits for the round)
                Battle fight = this.role.battle;
                if (fight != null && fight.result == 0 && in.getInt() == fight.round + 1) {
                    this.reply.add(record(type, 0, 0, this.round(fight)));
                }
                return;
            }
            case 16883: {
                // auto-fight: b on; answered with the flag (and two texts when it is on)
                boolean on = in.get() > 0;
                if (this.role.battle != null) {
                    this.role.battle.auto = on;
                }
                Out out = new Out().u8(on ? 1 : 0);
                if (on) {
                    out.utf("").utf("");
                }
                this.reply.add(record(type, 0, 0, out.bytes()));
                return;
            }
            case 16884:
                // the client has played the last round back: the result
                if (this.role.battle != null && this.role.battle.result != 0) {
                    int level = this.role.level;
                    this.reply.add(record(type, 0, 0, this.battleResult(this.role.battle)));
                    this.role.battle = null;
                    if (this.role.level != level) {
                        // a level gained: the level and the experience left (the result only adds)
                        this.reply.add(record(16666, 0, 0, this.attributes(8).bytes()));
                    }
                }
                return;
            case 16885:
                // the client cannot start the fight (a side without a live unit): it is dropped
                this.role.battle = null;
                this.reply.add(record(type, 0, 0, new byte[0]));
                return;
            case 16807: {
                // the own stall (PacketHandler.packetByteFlag: b kind, b flag); its state comes as
                // 16684 (PacketHandler.readPartyState: b kind, b flag, then by kind). Kind 0 shows
                // it: with flag 1 the pets and their prices (readUnits with prices: none are sold
                // here) for the pets' set-up (BackpackScreen mode 93), with 0 the bag with its stall
                // marks (ItemDataTable.loadSlots mode 1: per slot s64 the price, s8 1 when listed)
                // for the set-up over the bag (mode 86). 1 opens it once an item is listed and 2
                // closes it, dropping its listings: the client sets and clears the role's stall
                // flag, which the others on its map are told (16779). The answer
                // (PacketHandler.readEvent256) is b 0, b kind
                int kind = in.get();
                boolean pets = kind == 0 && in.get() != 0;
                Role owner = this.role;
                Out state = new Out().u8(kind).u8(pets ? 1 : 0);
                if (pets) {
                    this.pets(state);
                    for (int i = 0; i < PET_SLOTS; ++i) {
                        state.s32(0).s32(0);
                    }
                } else if (kind == 0) {
                    slots(state, owner.bagIds, owner.bagCounts);
                    for (long price : owner.stall) {
                        state.s64(price).u8(price != 0 ? 1 : 0);
                    }
                } else if (kind == 1 && Arrays.stream(owner.stall).allMatch(price -> price == 0) || kind != 1 && kind != 2) {
                    this.refuseAloud(type, sequence, "\u8fd8\u6ca1\u6709\u4e0a\u67b6\u7684\u7269\u54c1");
                    return;
                } else {
                    owner.stallOpen = kind == 1;
                    if (!owner.stallOpen) {
                        Arrays.fill(owner.stall, 0);
                    }
                    this.tell(owner, record(16779, 0, 0, new Out().s32(owner.id).u8((owner.trainingHours > 0 ? TRAINING_FLAG : 0) | (owner.stallOpen ? STALL_FLAG : 0)).bytes()));
                }
                this.reply.add(record(16684, 0, 0, state.bytes()));
                this.reply.add(record(type, 0, sequence, new byte[] {0, (byte) kind}));
                return;
            }
            case 16809: {
                // list a bag item on the own stall (GameMenuPanel popup 65, no wait): b 0 (1 a pet:
                // no pets are sold here), b slot, b 1, b 0 for gold or 1 for copper, s32 price (each,
                // for a stack). Its stall mark comes back (16663, PacketHandler.readBagEntryFlag:
                // b 0, u8 slot, b 1)
                boolean pet = in.get() != 0;
                int slot = in.get() & 255;
                in.get();
                int copper = in.get();
                int price = in.getInt();
                if (pet || slot >= BAG_SLOTS || this.role.bagIds[slot] == 0 || price <= 0) {
                    this.refuse(type, sequence, "\u4e0d\u80fd\u4e0a\u67b6");
                    return;
                }
                this.role.stall[slot] = (long) price << 7 | (copper != 0 ? 1 : 0) << 4;
                this.reply.add(record(16663, 0, 0, new byte[] {0, (byte) slot, 1}));
                return;
            }
            case 16663: {
                // take a listing off the own stall: b 1 for a pet, s slot. The answer
                // (PacketHandler.readBagEntryFlag) is b 0, u8 slot, b 0 (its mark gone); for a pet
                // (none are kept here) b 1, and the client clears its price itself
                boolean pet = in.get() != 0;
                int slot = in.getShort();
                if (pet) {
                    this.reply.add(record(type, 0, sequence, new byte[] {1}));
                    return;
                }
                if (slot < 0 || slot >= BAG_SLOTS || this.role.stall[slot] == 0) {
                    this.refuse(type, sequence, "\u6ca1\u6709\u4e0a\u67b6");
                    return;
                }
                this.role.stall[slot] = 0;
                this.reply.add(record(type, 0, sequence, new byte[] {0, (byte) slot, 0}));
                return;
            }
            case 16689: {
                // a player's stall (GameMenuPanel's 查看摊位, BackpackScreen.newRequest: i id, b 0):
                // its listings (stallGoods); a purchase (16827) then names its owner. A player
                // without an open stall is refused
                Role owner = this.findPlayer(in.getInt());
                if (owner == null || owner == this.role || !owner.stallOpen) {
                    this.refuse(type, sequence, "\u5bf9\u65b9\u6ca1\u6709\u6446\u644a");
                    return;
                }
                this.role.browsing = owner;
                this.reply.add(record(type, 0, sequence, this.stallGoods(owner)));
                return;
            }
            case 16802:
                // a page of the consignment (PacketHandler.searchItems: s16 page, b rows a page, b
                // flags, the search's fields, all listings shown here)
                this.role.consignmentPage = in.getShort();
                this.reply.add(record(type, 0, sequence, this.consignment(in.get())));
                return;
            case 16800: {
                // consign a bag item (BackpackScreen mode 45, PacketHandler.auctionItem): s16 slot, b,
                // s32 level, s32 the price it starts at, b 0 sold at that price at once (一口价) or
                // 1 by offers (竞价), s16 its hours, b 1. The whole slot leaves the bag into a new
                // listing; the answer (PacketHandler.readMessage) is utf a text and the bag slot
                // changed (u8 1, u8 slot, the empty slot), and the role's page of the list comes
                // again (16802)
                int slot = in.getShort();
                in.get();
                in.getInt();
                int price = in.getInt();
                boolean offers = in.get() != 0;
                if (slot < 0 || slot >= BAG_SLOTS || this.role.bagIds[slot] == 0 || price < 0 || this.role.stall[slot] != 0) {
                    this.refuse(type, sequence, "\u4e0d\u80fd\u5bc4\u5356");
                    return;
                }
                this.listings.add(new Listing(this.nextListing++, this.role, this.role.bagIds[slot], this.role.bagCounts[slot], price, offers ? 0 : price));
                this.role.bagIds[slot] = 0;
                this.role.bagCounts[slot] = 0;
                this.reply.add(record(type, 0, sequence, slot(new Out().utf("\u7269\u54c1\u5df2\u5bc4\u5356").u8(1).u8(slot), 0, 0).bytes()));
                this.reply.add(record(16802, 0, 0, this.consignment(this.role.consignmentRows)));
                return;
            }
            case 16803: {
                // an offer for a listing (GameMenuPanel popup 53, no wait): s32 listing, s32 gold. An
                // offer of the listing's buyout, or of at least its start when it has none (no other
                // offer is kept here), buys it: the gold goes to the seller, the item into the bag
                // (16665) and the money (16805) and the role's page of the list (16802) come again;
                // the role's own listings, a lower offer or too little gold are refused
                int id = in.getInt();
                int offer = in.getInt();
                Listing listing = this.listings.stream().filter(each -> each.id == id).findFirst().orElse(null);
                if (listing == null || listing.seller == this.role || offer < (listing.buyout != 0 ? listing.buyout : listing.start)) {
                    this.refuse(type, sequence, "\u65e0\u6cd5\u8d2d\u4e70");
                    return;
                }
                int paid = listing.buyout != 0 ? listing.buyout : offer;
                if (paid > this.role.money) {
                    this.refuse(type, sequence, "\u91d1\u5e01\u4e0d\u8db3");
                    return;
                }
                List<Integer> changed = this.putInBag(listing.item, listing.count, listing.item > 0x70000000 ? listing.count : 1);
                if (changed == null) {
                    this.refuse(type, sequence, "\u80cc\u5305\u5df2\u6ee1");
                    return;
                }
                this.listings.remove(listing);
                this.role.money -= paid;
                listing.seller.money += paid;
                this.reply.add(record(16665, 0, 0, this.bagUpdate(changed)));
                this.reply.add(record(16805, 0, 0, new Out().s32(this.role.money).s32(this.role.points).bytes()));
                this.reply.add(record(16802, 0, 0, this.consignment(this.role.consignmentRows)));
                return;
            }
            case 16819: {
                // an NPC's list (s16 list id): a shop's goods (or a teacher's skills) come as
                // 16689, then the list's own (empty: it has no reader) answer ends the wait
                this.role.browsing = null;
                if (TEACHERS.containsKey((int) in.getShort(in.position()))) {
                    this.reply.add(record(16689, 0, 0, this.teacher(1, TEACHERS.get((int) in.getShort()))));
                    this.reply.add(record(type, 0, sequence, new byte[0]));
                    return;
                }
                int list = in.getShort(in.position());
                if (list == PET_TEACHER || list == HERO_TRAINING || list == PET_TRAINING) {
                    // the 灵兽导师's skills (kind 16), the skills to train (kinds 15 and 17)
                    this.reply.add(record(16689, 0, 0, list == PET_TEACHER ? this.teacher(16, PET_LESSONS) : this.training(list == PET_TRAINING)));
                    this.reply.add(record(type, 0, sequence, new byte[0]));
                    return;
                }
                if (list == HERO_BOOKS || list == PET_BOOKS) {
                    // the mall's skill goods, listed as a shop's
                    this.reply.add(record(16689, 0, 0, this.shop(this.books(list == PET_BOOKS))));
                    this.reply.add(record(type, 0, sequence, new byte[0]));
                    return;
                }
                if (in.getShort(in.position()) == TRAVEL) {
                    // the destinations (BackpackScreen.readItemData kind 14, mode 73): s8 14, s8 0,
                    // s8 0, the money as in shop, s16 n, n x s64 fare, s8 the row left out (the
                    // role's own map), utf the names split by '|'
                    Out out = new Out().u8(14).u8(0).u8(0).s32(this.role.money).s32(this.role.points).s32(0).s32(0).s32(0).s32(0);
                    out.s16(STOPS.length);
                    for (int[] stop : STOPS) {
                        out.s64(stop[0]);
                    }
                    this.reply.add(record(16689, 0, 0, out.u8(this.role.map).utf("\u65b0\u624b\u6751|\u57ce\u5916").bytes()));
                    this.reply.add(record(type, 0, sequence, new byte[0]));
                    return;
                }
                if (in.getShort(in.position()) == BUILDINGS) {
                    // the buildings (BackpackScreen.readItemData kind 12, mode 51): s8 12, s8 0,
                    // s8 0, s32 0, s32 0, s32 0, s32 0, s16 n, then per building the role's guild
                    // has not built (none without a guild) {s64 建设度 << 35 | funds << 7 | 1 << 4
                    // (ItemDataTable.extractField 5 and 1), s8 0, s32 building, s8 1}
                    Guild guild = this.role.guild;
                    Out rows = new Out();
                    int count = 0;
                    for (int building = 0; guild != null && building < GUILD_BUILDINGS.length; ++building) {
                        if (!guild.buildings.contains(building)) {
                            rows.s64((long) GUILD_BUILDINGS[building][1] << 35 | (long) GUILD_BUILDINGS[building][0] << 7 | 1 << 4).u8(0).s32(building).u8(1);
                            ++count;
                        }
                    }
                    this.reply.add(record(16689, 0, 0, new Out().u8(12).u8(0).u8(0).s32(0).s32(0).s32(0).s32(0).s16(count).raw(rows.bytes()).bytes()));
                    this.reply.add(record(type, 0, sequence, new byte[0]));
                    return;
                }
                if (in.getShort(in.position()) == INN || in.getShort(in.position()) == REBIRTH) {
                    // the inn's menu (BackpackScreen mode 36) and 孟婆's classes (mode 72) need no list
                    this.reply.add(record(type, 0, sequence, new byte[0]));
                    return;
                }
                int[][] goods = SHOPS.get((int) in.getShort());
                if (goods == null) {
                    this.refuse(type, sequence, "\u6ca1\u6709\u8fd9\u4e2a\u5546\u5e97");
                    return;
                }
                this.reply.add(record(16689, 0, 0, this.shop(goods)));
                this.reply.add(record(type, 0, sequence, new byte[0]));
                return;
            }
            case 16827: {
                Role stall = this.role.browsing;
                if (stall != null && in.getShort(in.position()) == (short) stall.id) {
                    in.getShort();
                    this.buyFromStall(stall, in.getInt(), in.getShort(), sequence);
                    return;
                }
                if (in.getShort(in.position()) == TRAVEL) {
                    // travel: s16 list, s32 row (the map), s16 0, b 0; the fare is taken in
                    // copper (16805), then the role is on the other map as when entering one
                    // (sendMap, its switch under the request's sequence) and an empty 16827 ends
                    // the wait
                    in.getShort();
                    int to = in.getInt();
                    if (to < 0 || to >= STOPS.length || to == this.role.map) {
                        this.refuse(type, sequence, "\u65e0\u6cd5\u524d\u5f80");
                        return;
                    }
                    if (STOPS[to][0] > this.role.points) {
                        this.refuse(type, sequence, "\u94dc\u5e01\u4e0d\u8db3");
                        return;
                    }
                    this.role.points -= STOPS[to][0];
                    this.role.map = to;
                    this.role.x = STOPS[to][1];
                    this.role.y = STOPS[to][2];
                    this.reply.add(record(16805, 0, 0, new Out().s32(this.role.money).s32(this.role.points).bytes()));
                    this.sendMap(sequence);
                    this.reply.add(record(type, 0, sequence, new byte[0]));
                    return;
                }
                if (TEACHERS.containsKey((int) in.getShort(in.position())) || in.getShort(in.position()) == PET_TEACHER) {
                    int list = in.getShort();
                    this.learn(list == PET_TEACHER ? 16 : 1, list == PET_TEACHER ? PET_LESSONS : TEACHERS.get(list), in.getInt(), sequence);
                    return;
                }
                if (in.getShort(in.position()) == HERO_TRAINING || in.getShort(in.position()) == PET_TRAINING) {
                    // s16 list, s32 skill, s16 the experience (TRAIN_GAIN), b 1 for the pet: the
                    // list again (training) under the request's sequence, then an empty 16827
                    // that ends the wait
                    boolean pet = in.getShort() == PET_TRAINING;
                    if (this.train(pet, in.getInt(), 1, sequence)) {
                        this.reply.add(record(16689, 0, sequence, this.training(pet)));
                        this.reply.add(record(type, 0, sequence, new byte[0]));
                    }
                    return;
                }
                if (in.getShort(in.position()) == HERO_BOOKS || in.getShort(in.position()) == PET_BOOKS) {
                    // a 修炼书 bought: s16 list, s32 the book, s16 amount, b 0. Its skill is trained
                    // once for each; the hero's skills (16671, PacketHandler.readSkillUpdate) or
                    // the pet (16784) come along, and the money as a purchase's (16828)
                    boolean pet = in.getShort() == PET_BOOKS;
                    int skill = in.getInt() - (pet ? PET_BOOK : HERO_BOOK);
                    if (this.train(pet, skill, in.getShort(), sequence)) {
                        this.reply.add(pet ? record(16784, 0, 0, this.pets(new Out()).bytes())
                                : record(16671, 0, 0, this.known(new Out(), false).bytes()));
                        this.reply.add(record(16828, 0, sequence, this.shopUpdate(List.of())));
                        this.reply.add(record(type, 0, sequence, new byte[0]));
                    }
                    return;
                }
                if (in.getShort(in.position()) == BUILDINGS) {
                    // build (the 工匠's list): s16 list, s32 building, s16 1, b 0. One the role's
                    // guild has not built, which its funds cover: they pay for it and its 建设度 is
                    // added; the guild's figures (16825) under the request's sequence, then an
                    // empty 16827 that ends the wait
                    in.getShort();
                    int building = in.getInt();
                    Guild guild = this.role.guild;
                    if (guild == null || building < 0 || building >= GUILD_BUILDINGS.length || guild.buildings.contains(building)) {
                        this.refuseAloud(type, sequence, "\u65e0\u6cd5\u4fee\u5efa");
                        return;
                    }
                    if (GUILD_BUILDINGS[building][0] > guild.funds) {
                        this.refuseAloud(type, sequence, "\u5e2e\u6d3e\u8d44\u91d1\u4e0d\u8db3");
                        return;
                    }
                    guild.funds -= GUILD_BUILDINGS[building][0];
                    guild.construction += GUILD_BUILDINGS[building][1];
                    guild.buildings.add(building);
                    this.reply.add(record(16825, 0, sequence, guildFigures(new Out().u8('g'), guild).bytes()));
                    this.reply.add(record(type, 0, sequence, new byte[0]));
                    return;
                }
                // buy: s16 shop, s32 item, s16 amount, b 0; paid in gold, the goods go into the bag
                int[][] goods = SHOPS.getOrDefault((int) in.getShort(), new int[0][]);
                int item = in.getInt();
                int amount = in.getShort();
                for (int[] good : goods) {
                    if (good[0] == item && amount > 0) {
                        if (good[2] * amount > this.role.money) {
                            // status 21: the mall (BackpackScreen mode 74) then says 钱不够
                            this.reply.add(record(type, NO_MONEY, sequence, new Out().utf("\u91d1\u5e01\u4e0d\u8db3").bytes()));
                            return;
                        }
                        List<Integer> changed = this.putInBag(item, good[1], amount);
                        if (changed == null) {
                            this.refuse(type, sequence, "\u80cc\u5305\u5df2\u6ee1");
                            return;
                        }
                        this.role.money -= good[2] * amount;
                        // the reader of 16827 takes a consignment listing, which a shop has not:
                        // the money and the bag come as a sale's answer (16828) under this
                        // request's sequence, so the client reads only that one and the empty
                        // 16827 after it just ends the wait (one data record per sequence)
                        this.reply.add(record(16828, 0, sequence, this.shopUpdate(changed)));
                        this.reply.add(record(type, 0, sequence, new byte[0]));
                        return;
                    }
                }
                this.refuse(type, sequence, "\u6ca1\u6709\u8fd9\u4e2a\u5546\u54c1");
                return;
            }
            case 16646:
                // the lottery tickets (BackpackScreen.readRandomState): s8 n, n x {s32 number,
                // s8 0, s16 the year it runs out (over 9000: never; below 0: claimed), s8 month,
                // s8 day, utf name, utf prize}
                this.reply.add(record(type, 0, sequence, new Out().u8(1).s32(TICKET).u8(0).s16(this.role.ticketClaimed ? -1 : 9999)
                        .u8(0).u8(0).utf("\u5e78\u8fd0\u5f69\u7968").utf("\u5956\u54c1\uff1a" + TICKET_PRIZE).bytes()));
                return;
            case 16690:
                // the lottery wheel (BackpackScreen.readPetList), i value: not 0 opens it: s32 gold,
                // s8 1, s8 the cost of a spin, s8 n slices {s32 prize, utf name}, u16 0 (no icon
                // strip); 0 spins it: the cost is taken (16805: s32 gold, s32 copper), then
                // s32 gold with the prize, s8 0, s8 the slice it lands on (the prize is the
                // client's to add when the wheel stops there)
                if (in.getInt() != 0) {
                    Out out = new Out().s32(this.role.money).u8(1).u8(SPIN_COST).u8(WHEEL.length);
                    for (int prize : WHEEL) {
                        out.s32(prize).utf(prize == 0 ? "\u8c22\u8c22\u53c2\u4e0e" : prize + "\u91d1\u5e01");
                    }
                    this.reply.add(record(type, 0, sequence, out.s16(0).bytes()));
                } else if (this.role.money < SPIN_COST) {
                    this.refuse(type, sequence, "\u91d1\u5e01\u4e0d\u8db3");
                } else {
                    int slice = this.chance.nextInt(WHEEL.length);
                    this.role.money -= SPIN_COST;
                    this.reply.add(record(16805, 0, 0, new Out().s32(this.role.money).s32(this.role.points).bytes()));
                    this.role.money += WHEEL[slice];
                    this.reply.add(record(type, 0, sequence, new Out().s32(this.role.money).u8(0).u8(slice).bytes()));
                }
                return;
            case 16693:
                // the betting: b 0, i round: the round (BackpackScreen.readBetting): s32 round,
                // s32 pool, s8 0, s32 fee (the round, sent back with a bet), s8 0 (open), utf
                // title, s8 n sides {s32 side, s32 odds, utf name, utf odds}; b 1, i round, i side,
                // i gold: a bet, its gold taken (16805), then an empty 16693 ends the wait (as for a
                // purchase: the reader of 16693 would rebuild the round and drop the notice)
                if (in.get() == 0) {
                    if (in.getInt() != BET_ROUND) {
                        this.refuse(type, sequence, "\u6ca1\u6709\u8fd9\u573a\u7ade\u731c");
                        return;
                    }
                    Out out = new Out().s32(BET_ROUND).s32(this.betPool).u8(0).s32(BET_ROUND).u8(0)
                            .utf("\u7ade\u731c").u8(BET_SIDES.length);
                    for (int i = 0; i < BET_SIDES.length; ++i) {
                        out.s32(i).s32(BET_ODDS[i]).utf(BET_SIDES[i]).utf("" + BET_ODDS[i]);
                    }
                    this.reply.add(record(type, 0, sequence, out.bytes()));
                    return;
                }
                in.getInt();
                in.getInt();
                int stake = in.getInt();
                if (stake <= 0 || stake > this.role.money) {
                    this.refuse(type, sequence, "\u91d1\u5e01\u4e0d\u8db3");
                    return;
                }
                this.role.money -= stake;
                this.betPool += stake;
                this.reply.add(record(16805, 0, sequence, new Out().s32(this.role.money).s32(this.role.points).bytes()));
                this.reply.add(record(type, 0, sequence, new byte[0]));
                return;
            case 16647: {
                // claim a ticket: s16 number, s32 0. Its prize goes into the bag (16665) and is told
                // (the client has no reader of this answer: a status with a text, shown as a
                // refusal's is); the ticket counts as claimed from now on
                if (in.getShort() != TICKET || this.role.ticketClaimed) {
                    this.refuse(type, sequence, "\u5f69\u7968\u5df2\u9886\u53d6");
                    return;
                }
                List<Integer> changed = this.putInBag(POTION, 1, 1);
                if (changed == null) {
                    this.refuse(type, sequence, "\u80cc\u5305\u5df2\u6ee1");
                    return;
                }
                this.role.ticketClaimed = true;
                this.reply.add(record(16665, 0, 0, this.bagUpdate(changed)));
                this.reply.add(record(type, TOLD, sequence, new Out().utf("\u83b7\u5f97" + TICKET_PRIZE).bytes()));
                return;
            }
            case 16821:
                // the inn's revive point: s16 inn; status only
                this.role.revivePoint = in.getShort();
                this.reply.add(record(type, 0, sequence, new byte[0]));
                return;
            case 16822:
                // rest at the inn: s16 inn; the fee the client names (5 gold a level, level 1) is
                // taken (16805: s32 gold, s32 copper); the client fills its hp and mp itself
                if (this.role.money < 5) {
                    this.refuse(type, sequence, "\u91d1\u5e01\u4e0d\u8db3");
                    return;
                }
                this.role.money -= 5;
                this.reply.add(record(16805, 0, 0, new Out().s32(this.role.money).s32(this.role.points).bytes()));
                this.reply.add(record(type, 0, sequence, new byte[0]));
                return;
            case 16825: {
                // the inn's auto-training: b kind, s32 value; the answer (BackpackScreen.
                // readGuildEvent) is b kind, the role's guild's figures (guildFigures), then by
                // kind: 'i' (value 0) the choices, one row {s16 0, s32 stored experience, s8 n,
                // 8 x s32 cost << 8 | hours};
                // 't' (value the hours) starts the choice with those hours, its cost taken, and
                // sets the role's training flag; 'e' ends the training: s32 the stored experience,
                // which the role gets, and the flag is cleared; other kinds are refused
                int kind = in.get();
                int hours = in.getInt();
                Out out = guildFigures(new Out().u8(kind), this.role.guild);
                if (kind == 'i') {
                    out.s16(0).s32(storedExperience(this.role)).u8(TRAINING.length);
                    for (int i = 0; i < 8; ++i) {
                        out.s32(i < TRAINING.length ? TRAINING[i][0] << 8 | TRAINING[i][1] : 0);
                    }
                } else if (kind == 't') {
                    int[] chosen = Arrays.stream(TRAINING).filter(t -> t[1] == hours).findFirst().orElse(null);
                    if (chosen == null || chosen[0] > this.role.money || this.role.trainingHours > 0) {
                        this.refuse(type, sequence, "\u65e0\u6cd5\u4fee\u70bc");
                        return;
                    }
                    this.role.money -= chosen[0];
                    this.role.trainingHours = hours;
                    this.role.trainingSince = System.currentTimeMillis();
                    this.reply.add(record(16805, 0, 0, new Out().s32(this.role.money).s32(this.role.points).bytes()));
                    this.tell(this.role, record(16779, 0, 0, new Out().s32(this.role.id).u8(TRAINING_FLAG).bytes()));
                } else if (kind == 'e' && this.role.trainingHours > 0) {
                    int stored = storedExperience(this.role);
                    gain(this.role, stored);
                    this.role.trainingHours = 0;
                    out.s32(stored);
                    this.reply.add(record(16666, 0, 0, this.attributes(8).bytes()));
                    this.tell(this.role, record(16779, 0, 0, new Out().s32(this.role.id).u8(0).bytes()));
                } else {
                    this.refuse(type, sequence, "\u65e0\u6cd5\u4fee\u70bc");
                    return;
                }
                this.reply.add(record(type, 0, sequence, out.bytes()));
                return;
            }
            case 16805: {
                // the inn's exchange: s32 inn, s8 n: n gold for 100 copper each; or 锻骨重生: s32
                // REFORGE, s8 0; the figures come back in the same layout
                // (PacketHandler.readMoneyUpdate: s32 gold, s32 copper)
                if (in.getInt() == REFORGE) {
                    if (this.role.money < REFORGE_PRICE) {
                        this.refuse(type, sequence, "\u91d1\u5e01\u4e0d\u8db3");
                        return;
                    }
                    this.role.money -= REFORGE_PRICE;
                    for (int i = 0; i < BASE_ATTRIBUTES.length; ++i) {
                        this.role.freePoints += this.role.attributes[i] - BASE_ATTRIBUTES[i];
                        this.role.attributes[i] = BASE_ATTRIBUTES[i];
                    }
                }
                int gold = in.get();
                if (gold > 0 && gold <= this.role.money) {
                    this.role.money -= gold;
                    this.role.points += 100 * gold;
                }
                this.reply.add(record(type, 0, sequence, new Out().s32(this.role.money).s32(this.role.points).bytes()));
                return;
            }
            case 16828: {
                // sell: s16 shop, s16 bag slot, b count; paid in gold (at the farm's buyer: farmSell)
                int shop = in.getShort();
                int slot = in.getShort();
                int count = in.get();
                Role seller = this.role;
                if (shop == FARM_BUYER) {
                    this.farmSell(slot, count, sequence);
                    return;
                }
                if (slot < 0 || slot >= BAG_SLOTS || seller.bagIds[slot] == 0 || count <= 0
                        || (seller.bagIds[slot] > 0x70000000 ? seller.bagCounts[slot] < count : count != 1)) {
                    this.refuse(type, sequence, "\u6ca1\u6709\u8fd9\u4e2a\u7269\u54c1");
                    return;
                }
                seller.bagCounts[slot] = seller.bagIds[slot] > 0x70000000 ? seller.bagCounts[slot] - count : 0;
                if (seller.bagCounts[slot] == 0) {
                    seller.bagIds[slot] = 0;
                }
                seller.money += SELL_PRICE * count;
                this.reply.add(record(type, 0, sequence, this.shopUpdate(List.of(slot))));
                return;
            }
        }
    }

    /**
     * 16689 for a shop (BackpackScreen.readItemData): s8 list kind 2 (the shop), s8 -1 (the NPC's
     * own shop: its title image), s8 0 (the bag, not the storage), the money (s32 gold, s32 copper,
     * 3 x s32 other counters), s32 0, s16 n goods {s64 price (ItemDataTable.extractField: bits 7
     * on the price, bits 4-6 0 for gold), s8 0, s32 item, s16 level}, the bag (u8 n, n x slot) and
     * what the shop pays for each bag slot (s64 price as above, 0 for an empty slot).
     */
    private byte[] shop(int[][] goods) throws IOException {
        Out out = new Out().u8(2).u8(-1).u8(0).s32(this.role.money).s32(this.role.points).s32(0).s32(0).s32(0).s32(0);
        out.s16(goods.length);
        for (int[] good : goods) {
            out.s64((long) good[2] << 7).u8(0).s32(good[0]).s16(good[1]);
        }
        slots(out, this.role.bagIds, this.role.bagCounts);
        for (int id : this.role.bagIds) {
            out.s64(id == 0 ? 0 : (long) SELL_PRICE << 7);
        }
        return out.bytes();
    }

    /**
     * 16802 (BackpackScreen.readSlots): s16 the role's page, s8 n, n x {s32 listing, utf seller,
     * s32 start, s32 current price, s32 buyout (0 none), s8 0 (gold), s8 0} and the item (slot),
     * then s32 gold, s32 copper. rows is how many a page holds, as the client asked.
     */
    private byte[] consignment(int rows) throws IOException {
        Role viewer = this.role;
        viewer.consignmentRows = rows;
        int first = Math.max(0, viewer.consignmentPage) * rows;
        int n = Math.max(0, Math.min(rows, this.listings.size() - first));
        Out out = new Out().s16(viewer.consignmentPage).u8(n);
        for (Listing each : this.listings.subList(first, first + n)) {
            slot(out.s32(each.id).utf(each.seller.name).s32(each.start).s32(each.start).s32(each.buyout).u8(0).u8(0), each.item, each.count);
        }
        return out.s32(viewer.money).s32(viewer.points).bytes();
    }

    /**
     * 16689 with a player's stall (BackpackScreen.readItemData kind 10, mode 88): s8 10, s8 -1 (no
     * title), s8 0 (the bag beside it), the money as in shopUpdate, s32 0, s16 n listings {s64
     * price (as kept in Role.stall), s8 0, s32 item, s8 count, s8 0, s32 0, s16 0, s8 0 (the
     * item's flags, timer, index and tier), s16 its slot in the owner's bag}, then the role's bag.
     */
    private byte[] stallGoods(Role owner) throws IOException {
        Out out = new Out().u8(10).u8(-1).u8(0).s32(this.role.money).s32(this.role.points).s32(0).s32(this.role.farmCoins).s32(0).s32(0);
        int listed = (int) Arrays.stream(owner.stall).filter(price -> price != 0).count();
        out.s16(listed);
        for (int slot = 0; slot < BAG_SLOTS; ++slot) {
            if (owner.stall[slot] != 0) {
                out.s64(owner.stall[slot]).u8(0).s32(owner.bagIds[slot]).u8(owner.bagCounts[slot]).u8(0).s32(0).s16(0).u8(0).s16(slot);
            }
        }
        slots(out, this.role.bagIds, this.role.bagCounts);
        return out.bytes();
    }

    /**
     * 16827 at a player's stall (s16 its owner, s32 item, s16 amount, b 0): the first listing of
     * the item, amount of a stack (its price each) or the item itself, for its price in gold or
     * copper, which the owner gets; the goods go from the owner's bag into the role's, and a
     * listing sold out leaves the stall. The answer is the stall again (stallGoods, with the
     * role's money and bag) under the request's sequence, then an empty 16827 that ends the wait.
     */
    private void buyFromStall(Role owner, int item, int amount, int sequence) throws IOException {
        int slot = 0;
        while (slot < BAG_SLOTS && (owner.stall[slot] == 0 || owner.bagIds[slot] != item)) {
            ++slot;
        }
        boolean stacks = item > 0x70000000;
        if (slot == BAG_SLOTS || amount <= 0 || stacks && amount > owner.bagCounts[slot]) {
            this.refuse(16827, sequence, "\u6ca1\u6709\u8fd9\u4e2a\u5546\u54c1");
            return;
        }
        int count = stacks ? amount : 1;
        boolean copper = (owner.stall[slot] >> 4 & 7) != 0;
        int cost = (int) (owner.stall[slot] >> 7) * count;
        if (cost > (copper ? this.role.points : this.role.money)) {
            this.refuse(16827, sequence, copper ? "\u94dc\u5e01\u4e0d\u8db3" : "\u91d1\u5e01\u4e0d\u8db3");
            return;
        }
        if (this.putInBag(item, owner.bagCounts[slot], count) == null) {
            this.refuse(16827, sequence, "\u80cc\u5305\u5df2\u6ee1");
            return;
        }
        if (copper) {
            this.role.points -= cost;
            owner.points += cost;
        } else {
            this.role.money -= cost;
            owner.money += cost;
        }
        owner.bagCounts[slot] = stacks ? owner.bagCounts[slot] - count : 0;
        if (owner.bagCounts[slot] == 0) {
            owner.bagIds[slot] = 0;
            owner.stall[slot] = 0;
        }
        this.reply.add(record(16689, 0, sequence, this.stallGoods(owner)));
        this.reply.add(record(16827, 0, sequence, new byte[0]));
    }

    /**
     * 16827 at a teacher: s16 list, s32 skill, s16 level, b 0 (1 for a pet: the 灵兽导师's list,
     * kind 16). A skill of the list the role (or its pet) does not know yet is learnt for its price
     * in gold; the answer is the list again (16689, teacher: the money and the skills the role or
     * the pet knows) under the request's sequence, then an empty 16827 that ends the wait (as for
     * a purchase).
     */
    private void learn(int kind, int[][] rows, int skill, int sequence) throws IOException {
        Map<Integer, Integer> known = kind == 16 ? this.role.petSkills : this.role.skills;
        for (int[] row : rows) {
            if (row[0] == skill && !known.containsKey(skill)) {
                if (row[2] > this.role.money) {
                    this.refuseAloud(16827, sequence, "\u91d1\u5e01\u4e0d\u8db3");
                    return;
                }
                this.role.money -= row[2];
                known.put(skill, 0);
                this.reply.add(record(16689, 0, sequence, this.teacher(kind, rows)));
                this.reply.add(record(16827, 0, sequence, new byte[0]));
                return;
            }
        }
        this.refuseAloud(16827, sequence, "\u65e0\u6cd5\u5b66\u4e60");
    }

    /**
     * 16827 on a training list (the trainers' or the mall's): a skill the hero (or the pet) knows
     * gets TRAIN_GAIN more experience for TRAIN_PRICE gold, times over. False when it is refused
     * (a skill not known, gold that does not cover it); the caller answers a training done.
     */
    private boolean train(boolean pet, int skill, int times, int sequence) throws IOException {
        Map<Integer, Integer> known = pet ? this.role.petSkills : this.role.skills;
        if (!known.containsKey(skill) || times <= 0) {
            this.refuseAloud(16827, sequence, "\u6ca1\u6709\u8fd9\u4e2a\u6280\u80fd");
            return false;
        }
        if (TRAIN_PRICE * times > this.role.money) {
            this.refuseAloud(16827, sequence, "\u91d1\u5e01\u4e0d\u8db3");
            return false;
        }
        this.role.money -= TRAIN_PRICE * times;
        known.put(skill, known.get(skill) + TRAIN_GAIN * times);
        return true;
    }

    /**
     * The mall's skill goods, as SHOPS lists goods: per skill the hero (or the pet) knows, its
     * 修炼书 for TRAIN_PRICE gold.
     */
    private int[][] books(boolean pet) {
        Map<Integer, Integer> known = pet ? this.role.petSkills : this.role.skills;
        return known.keySet().stream().map(skill -> new int[] {(pet ? PET_BOOK : HERO_BOOK) + skill, 1, TRAIN_PRICE})
                .toArray(int[][]::new);
    }

    /**
     * 16689 for a teacher (BackpackScreen.readItemData kind 1, the player's learn list, mode 38, or
     * 16, the pet's, mode 79): s8 kind, s8 0, s8 0, the money and s32 0 as in shop, s16 n skills
     * {s64 price (as in shop), s8 0, s32 skill, s16 the level it is learnt from}, then the skills
     * the role knows (PacketHandler.readSkillUpdate: s8 n, {s16 id, s32 experience}) or the pet
     * list (as 16784).
     */
    private byte[] teacher(int kind, int[][] skills) throws IOException {
        Out out = new Out().u8(kind).u8(0).u8(0).s32(this.role.money).s32(this.role.points).s32(0).s32(0).s32(0).s32(0);
        out.s16(skills.length);
        for (int[] row : skills) {
            out.s64((long) row[2] << 7).u8(0).s32(row[0]).s16(row[1]);
        }
        return this.known(out, kind == 16).bytes();
    }

    /**
     * 16689 for a training list (BackpackScreen.readItemData kind 15, the hero's, mode 80; or 17,
     * the pet's, mode 81): as teacher, with a row per skill the hero
     * (or the pet) knows: s64 TRAIN_PRICE (as in shop), s8 0, s32 skill, s16 TRAIN_GAIN.
     */
    private byte[] training(boolean pet) throws IOException {
        Out out = new Out().u8(pet ? 17 : 15).u8(0).u8(0).s32(this.role.money).s32(this.role.points).s32(0).s32(0).s32(0).s32(0);
        Map<Integer, Integer> known = pet ? this.role.petSkills : this.role.skills;
        out.s16(known.size());
        for (int skill : known.keySet()) {
            out.s64((long) TRAIN_PRICE << 7).u8(0).s32(skill).s16(TRAIN_GAIN);
        }
        return this.known(out, pet).bytes();
    }

    /** The skills the role knows (s8 n, {s16 id, s32 experience}), or the pet list (as 16784). */
    private Out known(Out out, boolean pet) throws IOException {
        if (pet) {
            return this.pet(out.u8(PET_SLOTS).u8(0).u8(1).u8(0), PET_MODEL, PET_NAME, this.role.petGrade, PET_FIGURES, this.role.petSkills);
        }
        out.u8(this.role.skills.size());
        for (Map.Entry<Integer, Integer> known : this.role.skills.entrySet()) {
            out.s16(known.getKey()).s32(known.getValue());
        }
        return out;
    }

    /**
     * 16656: works on an item (Role.bagState) with another bag item. Inlay ('G', a gem): the
     * gem goes into the item's first free socket of four (a byte of its gems), at the price and
     * with the chance the tables give for the sockets filled (record 0x70000002: expThresholds
     * and the inlay rates; BackpackScreen mode 47 asks with them); the gem is used either way.
     * Strengthen ('S', a STONE): STRENGTHEN_GOLD gold, STAR_POINTS more points, and the item is
     * bound. 's' (an UNSTONE) takes the points off. Refine ('E'): the second, bag equipment, is
     * used up, and the first (in the bag or worn) gains STAR_POINTS. The answer
     * (PacketHandler.readSlotUpdate): b the first slot is the bag's, s16 that slot, the
     * container's updates (u8 n, {u8 slot, slot}), then s8 tier, s8 level, s32 experience, s32
     * hp, s32 max hp, s32 mp, s32 max mp; the money comes before it (16805) and a bag slot of
     * the other container as 16665.
     */
    private void workOn(int kind, boolean inBag, int first, int second, int sequence) throws IOException {
        Role r = this.role;
        int[] ids = inBag ? r.bagIds : r.equipIds;
        int[][] states = inBag ? r.bagState : r.equipState;
        boolean found = first >= 0 && first < ids.length && second >= 0 && second < BAG_SLOTS && (!inBag || first != second)
                && ids[first] > 0 && ids[first] < 0x70000000;
        int tool = found ? r.bagIds[second] : 0;
        boolean fits = kind == 'G' ? (tool & 0xFFFF0000) == (UNSTONE & 0xFFFF0000) && (tool & 255) != 0
                : kind == 'S' ? tool == STONE : kind == 's' ? tool == UNSTONE : kind == 'E' && tool > 0 && tool < 0x70000000;
        if (!fits) {
            this.refuse(16656, sequence, "\u65e0\u6cd5\u4f7f\u7528");
            return;
        }
        int[] state = carried(states, first, ids[first]);
        int price = kind == 'S' ? STRENGTHEN_GOLD : 0;
        int gems = 0;
        while (gems < 4 && (state[2] >>> gems * 8 & 255) != 0) {
            ++gems;
        }
        ByteBuffer tables = ByteBuffer.wrap(Files.readAllBytes(DATA.resolve("70000002.bin")));
        tables.position(6);
        int[] costs = new int[0];
        for (int table = 0; table < 6; ++table) {
            int[] values = new int[(tables.get() & 255) + 1];
            for (int i = 0; i < values.length; ++i) {
                values[i] = tables.getInt();
            }
            costs = table == 2 ? values : costs;
        }
        if (kind == 'G') {
            if (gems == 4) {
                this.refuse(16656, sequence, "\u5df2\u8fbe\u5230\u6700\u9ad8\u7b49\u7ea7");
                return;
            }
            price = costs[gems + 1] - costs[gems];
        }
        if (price > r.money) {
            this.refuse(16656, sequence, "\u91d1\u5e01\u4e0d\u8db3");
            return;
        }
        r.money -= price;
        if (--r.bagCounts[second] <= 0 || kind == 'E') {
            r.bagIds[second] = 0;
            r.bagCounts[second] = 0;
        }
        if (kind == 'G' && this.chance.nextInt(100) < (tables.get(tables.position() + 32 + gems) & 255)) {
            state[2] |= (tool & 255) << gems * 8;
        } else if (kind == 'S') {
            state[3] += STAR_POINTS;
            state[1] |= 1;
        } else if (kind == 's') {
            state[3] = 0;
        } else if (kind == 'E') {
            state[3] += STAR_POINTS;
        }
        this.reply.add(record(16805, 0, 0, new Out().s32(r.money).s32(r.points).bytes()));
        Out out = new Out().u8(inBag ? 1 : 0).s16(first).u8(inBag ? 2 : 1);
        slot(out.u8(first), ids[first], inBag ? r.bagCounts[first] : 0, state);
        if (inBag) {
            slot(out.u8(second), r.bagIds[second], r.bagCounts[second], r.bagState[second]);
        } else {
            this.reply.add(record(16665, 0, 0, slot(new Out().u8(1).u8(second), r.bagIds[second], r.bagCounts[second]).u8(0).bytes()));
        }
        out.u8(0).u8(r.level).s32(r.experience).s32(DERIVED[0]).s32(DERIVED[0]).s32(DERIVED[1]).s32(DERIVED[1]);
        this.reply.add(record(16656, 0, sequence, out.bytes()));
    }

    /**
     * 16828 (PacketHandler.readBattleItems, after a 16689 shop): the money as in shop (the farm
     * coins the third counter), then the bag slots changed (u8 n, n x {u8 slot, slot}).
     */
    private byte[] shopUpdate(List<Integer> changed) throws IOException {
        Out out = new Out().s32(this.role.money).s32(this.role.points).s32(0).s32(this.role.farmCoins).s32(0).u8(changed.size());
        for (int slot : changed) {
            slot(out.u8(slot), this.role.bagIds[slot], this.role.bagCounts[slot]);
        }
        return out.bytes();
    }

    /**
     * Puts amount of item into the bag: items from 0x70000000 on stack up to 99 on one slot of
     * that item or a free one, any other takes a free slot each (its count the level). Returns the
     * slots changed, null (and the bag unchanged) when it has no room.
     */
    private List<Integer> putInBag(int item, int level, int amount) {
        return putIn(this.role.bagIds, this.role.bagCounts, item, level, amount);
    }

    /** Puts amount of item into a container (ids and counts by slot) as putInBag does. */
    private static List<Integer> putIn(int[] into, int[] intoCounts, int item, int level, int amount) {
        List<Integer> changed = new ArrayList<>();
        boolean stacks = item > 0x70000000;
        int[] ids = into.clone();
        int[] counts = intoCounts.clone();
        for (int slot = 0; slot < ids.length && amount > 0; ++slot) {
            if (stacks && ids[slot] == item && counts[slot] + amount <= 99) {
                counts[slot] += amount;
                amount = 0;
                changed.add(slot);
            }
        }
        for (int slot = 0; slot < ids.length && amount > 0; ++slot) {
            if (ids[slot] == 0) {
                ids[slot] = item;
                counts[slot] = stacks ? Math.min(amount, 99) : level;
                amount -= stacks ? counts[slot] : 1;
                changed.add(slot);
            }
        }
        if (amount > 0) {
            return null;
        }
        System.arraycopy(ids, 0, into, 0, ids.length);
        System.arraycopy(counts, 0, intoCounts, 0, counts.length);
        return changed;
    }

    /**
     * 16658 / 16664 (PacketHandler.readContainers): u8 mask of the containers sent, u8 mask of
     * those sent whole (the same), u8 0, u8 1 (the money follows); then by mask the equipment (1),
     * the bag (8) and the second bag (2, kept empty here), then s32 gold, s32 copper (the bag and
     * the lottery wheel show them).
     */
    private byte[] containers(int asked) throws IOException {
        int mask = asked & 11;
        Out out = new Out().u8(mask).u8(mask).u8(0).u8(1);
        if ((mask & 1) != 0) {
            out.u8(EQUIP_SLOTS);
            for (int i = 0; i < EQUIP_SLOTS; ++i) {
                slot(out, this.role.equipIds[i], 0, this.role.equipState[i]);
            }
        }
        if ((mask & 8) != 0) {
            out.u8(BAG_SLOTS);
            for (int i = 0; i < BAG_SLOTS; ++i) {
                slot(out, this.role.bagIds[i], this.role.bagCounts[i], this.role.bagState[i]);
            }
        }
        if ((mask & 2) != 0) {
            slots(out, new int[BAG_SLOTS], new int[BAG_SLOTS]);
        }
        return out.s32(this.role.money).s32(this.role.points).bytes();
    }

    /**
     * 16654 (BackpackScreen.readGameState): the storage of the role's guild, s32 0, s32 0, the
     * second bag (empty), s32 gold, s32 gold kept in the storage (none here).
     */
    private Out storage() throws IOException {
        Out out = new Out();
        slots(out, this.role.guild.storeIds, this.role.guild.storeCounts);
        slots(out.s32(0).s32(0), new int[BAG_SLOTS], new int[BAG_SLOTS]);
        return out.s32(this.role.money).s32(0);
    }

    /** A container (ItemDataTable.readSlots): u8 n, n x slot. */
    private static void slots(Out out, int[] ids, int[] counts) throws IOException {
        out.u8(ids.length);
        for (int i = 0; i < ids.length; ++i) {
            slot(out, ids[i], counts[i]);
        }
    }

    /** A slot (Actor2.load): s32 id, s8 count (or level), s8 flags, s32 timer, u16 index, s8 tier. */
    private static Out slot(Out out, int id, int count) throws IOException {
        return out.s32(id).u8(count).u8(0).s32(0).s16(0).u8(0);
    }

    /** A slot with what its item carries (Role.bagState): flags, gems as the timer, points as the index. */
    private static Out slot(Out out, int id, int count, int[] state) throws IOException {
        boolean kept = id != 0 && state[0] == id;
        return out.s32(id).u8(count).u8(kept ? state[1] : 0).s32(kept ? state[2] : 0).s16(kept ? state[3] : 0).u8(0);
    }

    /** What the item id in a slot carries, none when the slot's state belonged to another item. */
    private static int[] carried(int[][] states, int slot, int id) {
        if (states[slot][0] != id) {
            states[slot] = new int[] {id, 0, 0, 0};
        }
        return states[slot];
    }

    /**
     * 16666 / 16667 (PacketHandler.readAttributes): s32 mask, then by block: 1 the nine
     * attributes and the free points (s16 each), 8 s8 tier, s8 level, s32 experience, s32 stored
     * experience, 2 s32 hp, s32 mp, 12 x s32 figures, 16 s32 money, s32 points.
     */
    private Out attributes(int mask) throws IOException {
        Out out = new Out().s32(mask);
        if ((mask & 1) != 0) {
            for (short each : this.role.attributes) {
                out.s16(each);
            }
            out.s16(this.role.freePoints);
        }
        if ((mask & 8) != 0) {
            out.u8(0).u8(this.role.level).s32(this.role.experience).s32(0);
        }
        if ((mask & 2) != 0) {
            out.s32(DERIVED[0]).s32(DERIVED[1]);
            for (int each : DERIVED) {
                out.s32(each);
            }
        }
        if ((mask & 16) != 0) {
            out.s32(this.role.money).s32(this.role.points);
        }
        return out;
    }

    /** The game login: the role in play, then its map with the players on it. */
    private void enterWorld(int sequence) throws IOException {
        List<Role> one = new ArrayList<>();
        one.add(this.role);
        this.role.online = true;
        this.role.pushes.clear();
        // a fight left running is over (the client would rejoin it with 17057, not sent here)
        this.role.battle = null;
        this.reply.add(record(17067, 0, sequence, this.login(one)));
        // the equipment, the bag and the second bag come with the game login
        this.reply.add(record(16664, 0, 0, this.containers(11)));
        // the partners the role hired (PacketHandler.readNpcs)
        this.reply.add(record(16789, 0, 0, this.partners(new Out(), this.role.hired.keySet()).bytes()));
        // the dungeon list (BackpackScreen.readPartnerState, shown by the 副本使者, action 5, mode
        // 34): u8 n, n x {b id, utf name, b level, b rebirths, b status (0 可进入)}
        this.reply.add(record(16863, 0, 0, new Out().u8(1).u8(1).utf("\u91ce\u72fc\u6d1e").u8(1).u8(0).u8(0).bytes()));
        // the game settings kept for the role, as 16860 tells them (PacketHandler.readSetting)
        for (int kind = 2; kind <= 4; ++kind) {
            this.reply.add(record(16860, 0, 0, new byte[] {0, (byte) kind, this.role.settings[kind]}));
        }
        this.sendMap(0);
        this.tell(this.role, record(16746, 0, 0, this.player(this.role)));
    }

    /**
     * The map of the role in play: the switch (16692, answering ref), the map's tile set (16855),
     * the role's own look and the players on the map (16746).
     */
    private void sendMap(int ref) throws IOException {
        this.reply.add(record(16692, 0, ref, this.mapSwitch(this.role)));
        this.reply.add(record(16855, 0, 0, tileSet()));
        this.reply.add(record(16746, 0, 0, this.player(this.role)));
        this.addPlayersAround(this.role);
    }

    /**
     * A chat line (16833): b channel (0 world, 1 map, 2 private, 3 team, 4 guild), i addressee, u8 n,
     * n x {b kind, S text}. The world line's wait ends with an empty answer (the client then shows
     * its own line); world and map lines go to the others on the map, a private one to its
     * addressee, and the resident says a private line back, and a map line back on its map (so
     * the map line offers the team invite). Team and guild lines go no further: the resident,
     * the only teammate kept here, does not answer them.
     * Delivered as 16832: b channel, i sender, b class, i addressee, utf sender's name, the parts.
     */
    private void chat(int sequence, ByteBuffer in) throws IOException {
        int channel = in.get();
        int to = in.getInt();
        int count = in.get() & 255;
        Out parts = new Out().u8(count);
        for (int i = 0; i < count; ++i) {
            parts.u8(in.get()).utf(text(in));
        }
        if (sequence != 0) {
            this.reply.add(record(16833, 0, sequence, new byte[0]));
        }
        byte[] body = parts.bytes();
        Role peer = this.roles.get(to);
        if (channel == 0 || channel == 1) {
            this.tell(this.role, chatLine(channel, this.role, to, body));
            if (channel == 1 && this.role.map == this.resident.map) {
                this.reply.add(chatLine(1, this.resident, 0, body));
            }
        } else if (channel == 2 && to == this.resident.id) {
            this.reply.add(chatLine(2, this.resident, this.role.id, body));
        } else if (channel == 2 && peer != null && peer.online) {
            peer.pushes.add(chatLine(2, this.role, to, body));
        }
    }

    /**
     * Another player's profile (16847: i id, s16 mask of the blocks asked for), read by
     * BackpackScreen.readLayout: utf name, utf "", s32 the mask with bit 28 (the equipment table
     * follows), by mask the blocks of s32 (bits 0, 3, 1, 5, 6, 7, 8, 9: 9, 3, 14, 7, 1, 9, 3, 1
     * values), then the equipment. Filled in: the nine attributes (block 0) and the level (block 3,
     * value 1: 1, as in the look); the rest is 0, race and class (block 7, values 1 and 2) too.
     */
    private void profile(int sequence, ByteBuffer in) throws IOException {
        int id = in.getInt();
        int mask = in.getShort() & 0x3FF;
        Role viewed = this.findPlayer(id);
        if (viewed == null) {
            this.refuse(16847, sequence, "\u6ca1\u6709\u8fd9\u4e2a\u73a9\u5bb6");
            return;
        }
        Out out = new Out().utf(viewed.name).utf("").s32(mask | 0x10000000);
        int[] bits = {0, 3, 1, 5, 6, 7, 8, 9};
        int[] sizes = {9, 3, 14, 7, 1, 9, 3, 1};
        for (int b = 0; b < bits.length; ++b) {
            for (int i = 0; (mask & 1 << bits[b]) != 0 && i < sizes[b]; ++i) {
                out.s32(bits[b] == 0 ? viewed.attributes[i] : bits[b] == 3 && i == 1 ? 1 : 0);
            }
        }
        slots(out, viewed.equipIds, new int[EQUIP_SLOTS]);
        this.reply.add(record(16847, 0, sequence, out.bytes()));
    }

    /** The partners the role can hire: those of PARTNERS not hired, one for each free seat of its team. */
    private List<Integer> offered() {
        int free = TEAM_SEATS - (this.role.team == null ? 1 : this.role.team.size()) - this.role.hired.size();
        List<Integer> offered = new ArrayList<>();
        for (int i = 0; i < PARTNERS.length && offered.size() < free; ++i) {
            if (!this.role.hired.containsKey(i)) {
                offered.add(i);
            }
        }
        return offered;
    }

    /**
     * The partners for hire (offered): their looks (partners), then a row {s8, s16, s8, s16, s8}
     * each (partnerTable, which nothing shows: 0).
     */
    private Out forHire(Out out) throws IOException {
        List<Integer> offered = this.offered();
        this.partners(out, offered);
        for (int i = 0; i < offered.size(); ++i) {
            out.u8(0).s16(0).u8(0).s16(0).u8(0);
        }
        return out;
    }

    /** Partners by their index in PARTNERS: s8 n, n x {s32 id, the look as in 16746 after the position}, at level 1. */
    private Out partners(Out out, java.util.Collection<Integer> which) throws IOException {
        out.u8(which.size());
        for (int i : which) {
            byte[] look = this.player(new Role(PARTNER_ID + i, PARTNERS[i], null));
            out.s32(PARTNER_ID + i).raw(Arrays.copyOfRange(look, 8, look.length));
        }
        return out;
    }

    /**
     * The own team (PacketHandler.readTeamMembers): b the role's place (0 leader), b n, n x {b seat,
     * i id, b class, b 0, b level, utf name, b state 0}.
     */
    private byte[] teamMembers() throws IOException {
        Out out = new Out().u8(0).u8(this.role.team.size());
        for (int seat = 0; seat < this.role.team.size(); ++seat) {
            Role member = this.role.team.get(seat);
            out.u8(seat).s32(member.id).u8(0).u8(0).u8(1).utf(member.name).u8(0);
        }
        return out.bytes();
    }

    /**
     * The guild's figures (PacketHandler.readFrom, with every 16825): s32 members, s32 funds, s32 0,
     * s32 建设度, s32 seats, u8 level, u8 n, n x b building; all 0 for no guild.
     */
    private static Out guildFigures(Out out, Guild guild) throws IOException {
        if (guild == null) {
            return out.s32(0).s32(0).s32(0).s32(0).s32(0).u8(0).u8(0);
        }
        out.s32(guild.members.size()).s32(guild.funds).s32(0).s32(guild.construction).s32(GUILD_SEATS).u8(GUILD_LEVEL).u8(guild.buildings.size());
        for (int building : guild.buildings) {
            out.u8(building);
        }
        return out;
    }

    /** The relation bits other has for of (16758): FRIEND, WIFE or HUSBAND, MASTER, APPRENTICE. */
    private static int relation(Role of, Role other) {
        if (other == null) {
            return 0;
        }
        return (of.friends.contains(other) ? FRIEND : 0) | (of.spouse == other ? of.husband ? WIFE : HUSBAND : 0)
                | (of.master == other ? MASTER : 0) | (of.apprentices.contains(other) ? APPRENTICE : 0);
    }

    /**
     * A relation row (PacketHandler.sideTable): i id, utf name, b race, b class, b sex (0 男), b 0,
     * b 0, b level, s16 map (0 for a player offline), b the relation bits other has for of.
     */
    private static Out relationRow(Out out, Role of, Role other) throws IOException {
        return out.s32(other.id).utf(other.name).u8(other.race).u8(other.roleClass).u8(0).u8(0).u8(0).u8(other.level)
                .s16(other.online ? other.map : 0).u8(relation(of, other));
    }

    /** The other member of the team of two the role leads, null when it leads none such. */
    private Role partner() {
        List<Role> team = this.role.team;
        return team != null && team.size() == 2 && team.get(0) == this.role ? team.get(1) : null;
    }

    /** The role or the resident player of the id, null when there is none. */
    private Role findPlayer(int id) {
        return id == this.resident.id ? this.resident : this.roles.get(id);
    }

    /**
     * A tool of the farm's store used on the farm the role is on (16661, container 3: s slot): the
     * sickle harvests the first ripe plot of the role's own farm, CROP_YIELD crops into the store
     * (farmStore), the plot is empty again (16749, MapRenderer.readMapF: u8 plot, u8 frame, utf a
     * text), and the answer (GameMenuPanel.readFarmA) is the text the client shows.
     */
    private void farmUse(int slot, int sequence) throws IOException {
        long[] sown = this.role.sown;
        if (slot < 0 || slot >= FARM_SLOTS || this.role.farmIds[slot] != SICKLE || sown == null || this.role.visiting != this.role) {
            this.refuseAloud(16661, sequence, "\u8fd9\u91cc\u4e0d\u80fd\u4f7f\u7528");
            return;
        }
        int plot = 0;
        while (plot < sown.length && plotFrame(this.role, plot) != PLOT_RIPE) {
            ++plot;
        }
        if (plot == sown.length) {
            this.refuseAloud(16661, sequence, "\u6ca1\u6709\u6210\u719f\u7684\u4f5c\u7269");
            return;
        }
        if (putIn(this.role.farmIds, this.role.farmCounts, CROP, 1, CROP_YIELD) == null) {
            this.refuseAloud(16661, sequence, "\u4ed3\u5e93\u5df2\u6ee1");
            return;
        }
        sown[plot] = 0;
        String text = "\u6536\u83b7\u4e86\u767d\u83dcx" + CROP_YIELD;
        this.reply.add(record(16664, 0, 0, this.farmStore()));
        this.reply.add(record(16749, 0, 0, new Out().u8(plot).u8(PLOT_EMPTY).utf(text).bytes()));
        this.reply.add(record(16661, 0, sequence, new Out().utf(text).bytes()));
    }

    /**
     * The crops of a slot of the farm's store sold to its buyer (16828, shop FARM_BUYER: s16 slot,
     * b count), CROP_PRICE farm coins apiece: the store (farmStore), then the answer as a shop's
     * (shopUpdate: the farm coins the third counter; no bag slot changed).
     */
    private void farmSell(int slot, int count, int sequence) throws IOException {
        Role seller = this.role;
        if (seller.sown == null || slot < 0 || slot >= FARM_SLOTS || seller.farmIds[slot] != CROP || count <= 0 || seller.farmCounts[slot] < count) {
            this.refuse(16828, sequence, "\u8fd9\u91cc\u53ea\u6536\u519c\u4f5c\u7269");
            return;
        }
        seller.farmCounts[slot] -= count;
        if (seller.farmCounts[slot] == 0) {
            seller.farmIds[slot] = 0;
        }
        seller.farmCoins += CROP_PRICE * count;
        this.reply.add(record(16664, 0, 0, this.farmStore()));
        this.reply.add(record(16828, 0, sequence, this.shopUpdate(List.of())));
    }

    /**
     * 16664 with the farm's store (PacketHandler.readContainers): u8 4 (the store, skillSlotsE),
     * u8 4 (whole), u8 3 (a price per slot follows), u8 0, the store (u8 n, n x slot), then per
     * slot s64 what the buyer pays (ItemDataTable.extractField: kind 2, farm coins, in bits 35 on).
     */
    private byte[] farmStore() throws IOException {
        Out out = new Out().u8(4).u8(4).u8(3).u8(0);
        slots(out, this.role.farmIds, this.role.farmCounts);
        for (int id : this.role.farmIds) {
            out.s64(id == CROP ? (long) CROP_PRICE << 35 | 2 : 0);
        }
        return out.bytes();
    }

    /** The frame of a plot of owner's farm by this server's clock: empty, sown or ripe. */
    private static int plotFrame(Role owner, int plot) {
        long sown = owner.sown[plot];
        return sown == 0 ? PLOT_EMPTY : System.currentTimeMillis() - sown < RIPEN_MILLIS ? PLOT_SOWN : PLOT_RIPE;
    }

    /** 16665 (PacketHandler.readBagAndStorage): the bag slots changed (u8 n, {u8 slot, slot}), no second bag. */
    private byte[] bagUpdate(List<Integer> changed) throws IOException {
        Out out = new Out().u8(changed.size());
        for (int slot : changed) {
            slot(out.u8(slot), this.role.bagIds[slot], this.role.bagCounts[slot]);
        }
        return out.u8(0).bytes();
    }

    /** The role's mail of the id, null when it has none. */
    private Mail mail(int id) {
        for (Mail each : this.role.mails) {
            if (each.id == id) {
                return each;
            }
        }
        return null;
    }

    /** The role or the resident player of the name, null when there is none. */
    private Role playerNamed(String name) {
        if (this.resident.name.equals(name)) {
            return this.resident;
        }
        for (Role each : this.roles.values()) {
            if (each.name.equals(name)) {
                return each;
            }
        }
        return null;
    }

    /** The guild of the name, null when there is none. */
    private Guild guildNamed(String name) {
        for (Role each : this.roles.values()) {
            if (each.guild != null && each.guild.name.equals(name)) {
                return each.guild;
            }
        }
        return null;
    }

    private static byte[] chatLine(int channel, Role from, int to, byte[] parts) throws IOException {
        return record(16832, 0, 0, new Out().u8(channel).s32(from.id).u8(0).s32(to).utf(from.name).raw(parts).bytes());
    }

    /** Queues a record for the other roles in play on center's map. */
    private void tell(Role center, byte[] record) {
        for (Role other : this.around(center)) {
            if (other != this.resident) {
                other.pushes.add(record);
            }
        }
    }

    private void addPlayersAround(Role center) throws IOException {
        for (Role other : this.around(center)) {
            this.reply.add(record(16746, 0, 0, this.player(other)));
        }
    }

    /** The players online on center's map, the resident one on map 0 too. */
    private List<Role> around(Role center) {
        List<Role> found = new ArrayList<>();
        if (center.map == this.resident.map) {
            found.add(this.resident);
        }
        for (Role other : this.roles.values()) {
            if (other != center && other.online && other.map == center.map) {
                found.add(other);
            }
        }
        return found;
    }

    private void refuse(int type, int sequence, String text) throws IOException {
        this.reply.add(record(type, REFUSED, sequence, new Out().utf(text).bytes()));
    }

    /**
     * A refusal of a request that shows no text of its own (its wait passes no message on): the
     * words come beside it as a pushed status (ref 0), which the client queues
     * (DialogScreen.addHistoryText) and shows once the wait has closed.
     */
    private void refuseAloud(int type, int sequence, String text) throws IOException {
        this.refuse(type, sequence, text);
        this.reply.add(record(type, TOLD, 0, new Out().utf(text).bytes()));
    }

    private void lost(int type, int sequence) throws IOException {
        this.reply.add(record(type, LOST, sequence, new byte[0]));
    }

    // ---- the activities (16701, 16703), the quiz (16688, 16681) and the card table (167xx) ----

    /**
     * The activities the list offers (16701): each row asks for its page with 16703 {b kind 2, i
     * the row's value, its index here}; the page's kind is what BackpackScreen.drawActionBar joins
     * (0 the quiz, 9 the card table, 11 the farm) and its fee the quiz's or the table's number.
     */
    private static final String[] ACTIVITIES = {"\u6bcf\u65e5\u7b54\u9898", "\u6597\u5730\u4e3b", "\u5f00\u5fc3\u519c\u573a"};
    private static final int[] ACTIVITY_KINDS = {0, 9, 11};
    private static final String[] ACTIVITY_TEXTS = {
        "\u6bcf\u65e5\u7b54\u9898:\u7b54\u5bf9\u4e00\u9898\u5f9710\u7ecf\u9a8c",
        "\u6597\u5730\u4e3b:\u4e09\u4eba\u4e00\u684c,\u4e0e\u8def\u4eba\u5bf9\u5c40",
        "\u5f00\u5fc3\u519c\u573a:\u79cd\u4e0b\u79cd\u5b50,\u6536\u83b7\u679c\u5b9e"};
    /** The quiz: per question its text, the answers, then the index of the right answer. */
    private static final String[][] QUESTIONS = {
        {"\u4e00\u5e74\u6709\u51e0\u4e2a\u6708?", "\u5341\u4e2a", "\u5341\u4e8c\u4e2a", "\u5341\u4e09\u4e2a", "1"},
        {"\u4e09\u52a0\u56db\u7b49\u4e8e\u51e0?", "\u4e03", "\u516b", "\u4e5d", "0"}};
    private static final int EXP_PER_ANSWER = 10;
    /** The card table's one room (GameRoomScreen's room list: s16 id, s8 currency, s16 chips, s16 threshold, name). */
    private static final int ROOM = 1;
    private static final int STAKE = 10;
    /** Tiles: suit << 4 | rank (1 ace .. 13 king), 14 and 15 the jokers; ORDER lists them from the lowest. */
    private static final byte[] ORDER = new byte[54];
    static {
        int[] ranks = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 1, 2};
        int n = 0;
        for (int rank : ranks) {
            for (int suit = 0; suit < 4; ++suit) {
                ORDER[n++] = (byte) (suit << 4 | rank);
            }
        }
        ORDER[n++] = 14;
        ORDER[n] = 15;
    }
    /** The hud stages (CardGameScreen modes) the client reports in 16719 and the server sets with 16704. */
    private static final int WAITING = 0;
    private static final int SCOREBOARD = 4096;
    private static final int CALL = 12545;
    private static final int LANDLORD = 13057;
    private static final int PLAY = 16384;

    /** A role's quiz and card table. */
    private static final class Pastime {
        int question;
        int right;
        /** The table, null when the role sits at none. */
        Table table;
    }

    /**
     * A card table: the role in seat 0, two resident seats that pass or play their lowest card
     * that beats a single one (no other rule is kept: any cards the role holds may be played).
     */
    private static final class Table {
        /** Per seat the counts of each tile (64). */
        final byte[][] hands = new byte[3][64];
        final byte[] extra = new byte[3];
        /**
         * The stage reached: WAITING for the seats, SCOREBOARD seated, CALL dealt, LANDLORD chosen,
         * PLAY, -1 over.
         */
        int stage = WAITING;
        int landlord;
        int bid;
        /** The single card to beat, -1 when the seat to play leads. */
        int toBeat = -1;
        int lastSeat;
        int passes;
    }

    private final Map<Role, Pastime> pastimes = new HashMap<>();
    private int nextDeal;

    private void pastime(int type, int sequence, ByteBuffer in) throws IOException {
        Pastime mine = this.pastimes.computeIfAbsent(this.role, r -> new Pastime());
        switch (type) {
            case 16701: {
                // the activity list (s16 screen width, s16 0): u8 n, n x {u8 kind, s32 value, utf name}
                Out out = new Out().u8(ACTIVITIES.length + 3);
                for (int i = 0; i < ACTIVITIES.length; ++i) {
                    out.u8(2).s32(i).utf(ACTIVITIES[i]);
                }
                // then the lottery wheel and the betting: kind 8 asks for the wheel with 16690,
                // kind 14 for the round (its value) with 16693, instead of a page
                out.u8(8).s32(0).utf("\u5e78\u8fd0\u8f6c\u76d8");
                out.u8(14).s32(BET_ROUND).utf("\u7ade\u731c");
                // kind 28, the arena, asks for its opponents with 16695 (s16 0)
                out.u8(28).s32(0).utf("\u7ade\u6280\u573a");
                this.reply.add(record(type, 0, sequence, out.bytes()));
                return;
            }
            case 16695: {
                // the arena (s16 0 the opponents, -1 others, else the id of the one to fight):
                // BackpackScreen.readRebirthData: s32 0, s16 0, s16 0 (the price of other
                // opponents: none), u8 n, n x {s32 id, the look and the rest as in 16746}: every
                // other role known and the resident. A fight: s32 1 (no list), and the stand-in's
                // one fight begins (16887), as an NPC's does.
                int which = in.getShort();
                if (which > 0) {
                    this.reply.add(record(type, 0, sequence, new Out().s32(1).bytes()));
                    if (this.role.battle == null) {
                        this.role.battle = new Battle(this.nextBattle++);
                        this.role.battle.arena = true;
                        this.reply.add(record(16887, 0, 0, this.battleBegin(this.role)));
                    }
                    return;
                }
                List<Role> opponents = new ArrayList<>(this.roles.values());
                opponents.remove(this.role);
                opponents.add(this.resident);
                Out out = new Out().s32(0).s16(0).s16(0).u8(opponents.size());
                for (Role each : opponents) {
                    looks(out.s32(each.id), each);
                    out.s16(0).u8(0).u8(0).s32(0).utf("").s16(0).s16(0).s32(0).s32(0).u8(0).u8(0);
                }
                this.reply.add(record(type, 0, sequence, out.bytes()));
                return;
            }
            case 16703: {
                // an activity's page (b kind, i value): b page kind, i fee, b choice (0), b 0, utf text
                in.get();
                int which = in.getInt();
                if (which < 0 || which >= ACTIVITIES.length) {
                    this.refuse(type, sequence, "\u6ca1\u6709\u8fd9\u4e2a\u6d3b\u52a8");
                    return;
                }
                this.reply.add(record(type, 0, sequence, new Out().u8(ACTIVITY_KINDS[which]).s32(which == 1 ? ROOM : which).u8(0).u8(0).utf(ACTIVITY_TEXTS[which]).bytes()));
                return;
            }
            case 16860: {
                // a game setting the server keeps (b kind / 100, b kind % 100, b on: 2 team, 3
                // trade, 4 duel requests): kept for the role, and told back the same way
                byte[] setting = {in.get(), in.get(), in.get()};
                if (setting[0] == 0 && setting[1] >= 2 && setting[1] <= 4) {
                    this.role.settings[setting[1]] = setting[2];
                }
                this.reply.add(record(type, 0, sequence, setting));
                return;
            }
            case 16688:
                // start the quiz (i fee): s8 0, s8 questions, the first question
                mine.question = 0;
                mine.right = 0;
                this.reply.add(record(type, 0, sequence, question(new Out().u8(0).u8(QUESTIONS.length), 0).bytes()));
                return;
            case 16681: {
                // an answer (i fee, i mask of the answer): s8 0 and the next question, or s8 1, s8
                // right answers, s8 1 (experience), s32 0, s8 the experience, s8 0; after the last
                // answer the role's new experience follows as the attributes (8) of 16666
                in.getInt();
                int mask = in.getInt();
                if (mine.question >= QUESTIONS.length) {
                    this.refuse(type, sequence, "\u7b54\u9898\u5df2\u7ed3\u675f");
                    return;
                }
                String[] asked = QUESTIONS[mine.question++];
                if (mask == 1 << Integer.parseInt(asked[asked.length - 1])) {
                    ++mine.right;
                }
                Out out = mine.question < QUESTIONS.length ? question(new Out().u8(0), mine.question)
                        : new Out().u8(1).u8(mine.right).u8(1).s32(0).u8(EXP_PER_ANSWER * mine.right).u8(0);
                this.reply.add(record(type, 0, sequence, out.bytes()));
                if (mine.question == QUESTIONS.length) {
                    gain(this.role, EXP_PER_ANSWER * mine.right);
                    this.reply.add(record(16666, 0, 0, this.attributes(8).bytes()));
                }
                return;
            }
            default:
                this.cards(mine, type, sequence, in);
                return;
        }
    }

    /** utf question, s8 n, n x utf answer. */
    private static Out question(Out out, int index) throws IOException {
        String[] asked = QUESTIONS[index];
        out.utf(asked[0]).u8(asked.length - 2);
        for (int i = 1; i < asked.length - 1; ++i) {
            out.utf(asked[i]);
        }
        return out;
    }

    /** The card table's requests (GameRoomScreen, CardGameScreen). */
    private void cards(Pastime mine, int type, int sequence, ByteBuffer in) throws IOException {
        Table table = mine.table;
        switch (type) {
            case 16732:
                // the room list (b zone, i 0): u8 rows, u8 0, s32 score, the rows
                this.reply.add(record(type, 0, sequence, new Out().u8(1).u8(0).s32(0)
                        .s16(ROOM).u8(1).s16(STAKE).s16(0).utf("\u65b0\u624b\u573a").bytes()));
                return;
            case 16714:
                // the own state (i zone): utf name, s8 look, s32 gold, s32 copper, u8 n, n x utf
                this.reply.add(record(type, 0, sequence, new Out().utf(this.role.name).u8(0).s32(this.role.money).s32(this.role.points)
                        .u8(1).utf("\u7b49\u7ea7:\u8d2b\u519c").bytes()));
                return;
            case 16715:
                // sit down (s16 room): the table has the role alone (16731 s8 -1); the two resident
                // seats join with the role's next poll (fillTable)
                mine.table = new Table();
                this.reply.add(record(type, 0, sequence, new byte[0]));
                this.reply.add(record(16731, 0, 0, new byte[] {-1}));
                return;
            case 16718:
                // leave the table or the room (b what, b 0): s8 1 (no room list follows)
                mine.table = null;
                this.reply.add(record(type, 0, sequence, new byte[] {1}));
                return;
            case 16719: {
                // the table stage the client shows (s16 stage, b done): deal once the seats have
                // been shown, play once the landlord has been
                int stage = in.getShort();
                boolean done = in.get() != 0;
                if (table == null || !done || stage != table.stage) {
                    return;
                }
                if (stage == SCOREBOARD) {
                    this.deal(table);
                } else if (stage == LANDLORD) {
                    table.stage = PLAY;
                    this.playResidents(table, table.landlord);
                }
                return;
            }
            case 16706: {
                // s16 CALL and b bid (1-3; 4 none), or s16 PLAY, s16 n and the n tiles played (none: pass)
                int what = in.getShort();
                if (table == null || what != table.stage) {
                    this.refuse(type, sequence, "\u8fd8\u6ca1\u6709\u8f6e\u5230\u4f60");
                    return;
                }
                if (what == CALL) {
                    int bid = in.get();
                    // a bid makes the role the landlord; with none the first resident seat is
                    table.landlord = bid >= 1 && bid <= 3 ? 0 : 1;
                    table.bid = table.landlord == 0 ? bid : 1;
                    this.reply.add(record(type, 0, sequence, new Out().s16(CALL).u8(0).u8(table.landlord == 0 ? bid : 0).bytes()));
                    for (int i = 0; i < 3; ++i) {
                        ++table.hands[table.landlord][table.extra[i]];
                    }
                    table.stage = LANDLORD;
                    this.reply.add(record(16704, 0, 0, new Out().u8(table.landlord).s16(LANDLORD).u8(table.bid)
                            .u8(table.extra[0]).u8(table.extra[1]).u8(table.extra[2]).bytes()));
                    return;
                }
                byte[] tiles = new byte[in.getShort()];
                in.get(tiles);
                byte[] left = table.hands[0].clone();
                for (byte tile : tiles) {
                    if (tile < 0 || tile >= 64 || --left[tile] < 0) {
                        this.refuse(type, sequence, "\u6ca1\u6709\u8fd9\u5f20\u724c");
                        return;
                    }
                }
                if (tiles.length > 0 && !playable(table, tiles)) {
                    // the play's wait shows the refusal's words
                    this.refuse(type, sequence, "\u4e0d\u80fd\u8fd9\u6837\u51fa\u724c");
                    return;
                }
                table.hands[0] = left;
                // the own hand loses the tiles with 16707; the play itself is answered as every
                // seat's (16706)
                this.reply.add(record(16707, 0, 0, new Out().u8(moveType(tiles)).s16(tiles.length).raw(tiles).bytes()));
                this.played(table, 0, tiles, sequence);
                return;
            }
            default:
                return;
        }
    }

    /**
     * The resident seats join the table the role sits at alone with its next poll, a request that
     * waits for no answer (the client polls every few seconds while it waits; a leave waits for
     * one, so the role leaves first): 16731 with the seats.
     */
    private void fillTable() throws IOException {
        Pastime mine = this.pastimes.get(this.role);
        if (mine != null && mine.table != null && mine.table.stage == WAITING) {
            mine.table.stage = SCOREBOARD;
            this.reply.add(record(16731, 0, 0, this.seats()));
        }
    }

    /**
     * 16731 with the seats: s8 3, s8 1 (the three-seat game), s8 0 (gold shown), s32 0, s8 own
     * seat 0, per seat {s8 seat, s16 rank 1, s32 0, s16 win and s16 drop rate, s32 gold, s32
     * copper, u8 look, s32 0, utf name}.
     */
    private byte[] seats() throws IOException {
        Out out = new Out().u8(3).u8(1).u8(0).s32(0).u8(0);
        String[] names = {this.role.name, "\u8def\u4eba\u7532", "\u8def\u4eba\u4e59"};
        for (int seat = 0; seat < 3; ++seat) {
            out.u8(seat).s16(1).s32(0).s16(0).s16(0).s32(seat == 0 ? this.role.money : 0).s32(seat == 0 ? this.role.points : 0).u8(0).s32(0).utf(names[seat]);
        }
        return out.bytes();
    }

    /**
     * Deals 17 cards to each seat and keeps 3 for the landlord: 16710 (the role's counts, ORDER as
     * the order to show them in, the seats' card counts), then the call turns to the role (16704).
     */
    private void deal(Table table) throws IOException {
        List<Byte> deck = new ArrayList<>();
        for (byte tile : ORDER) {
            deck.add(tile);
        }
        java.util.Collections.shuffle(deck, new java.util.Random(this.nextDeal++));
        for (int i = 0; i < 51; ++i) {
            ++table.hands[i % 3][deck.get(i)];
        }
        for (int i = 0; i < 3; ++i) {
            table.extra[i] = deck.get(51 + i);
        }
        table.stage = CALL;
        this.reply.add(record(16710, 0, 0, new Out().s16(64).raw(table.hands[0]).s16(ORDER.length).raw(ORDER).u8(17).u8(17).u8(17).bytes()));
        this.reply.add(record(16704, 0, 0, new Out().u8(0).s16(CALL).bytes()));
    }

    /** 0 a pass, 1 one card, 2 two, 3 more. */
    private static int moveType(byte[] tiles) {
        return Math.min(tiles.length, 3);
    }

    /**
     * The rule the seats play by, for the role's play: cards of one rank (moveType tells one, two
     * or more), and, when it does not lead, one card that beats the single card to beat.
     */
    private static boolean playable(Table table, byte[] tiles) {
        for (byte tile : tiles) {
            if (strength(tile) != strength(tiles[0])) {
                return false;
            }
        }
        return table.toBeat < 0 || moveType(tiles) == 1 && strength(tiles[0]) > table.toBeat;
    }

    /** The rank of a tile in ORDER's sense: 0 for a three .. 14 for the big joker. */
    private static int strength(int tile) {
        for (int i = 0; i < ORDER.length; ++i) {
            if (ORDER[i] == tile) {
                return tile == 14 || tile == 15 ? tile - 1 : i / 4;
            }
        }
        return -1;
    }

    /**
     * Seat's play (no tiles: a pass), 16706 {s16 PLAY, s8 seat, s8 move, s16 n, n tiles, s8 round
     * over}: the second pass after a play ends the round, the table is cleared and the seat that
     * played last leads (s8 1, s8 that seat, s8 0). Then the next seat plays.
     */
    private void played(Table table, int seat, byte[] tiles, int ref) throws IOException {
        boolean roundEnds = tiles.length == 0 && table.passes == 1;
        Out out = new Out().s16(PLAY).u8(seat).u8(moveType(tiles)).s16(tiles.length).raw(tiles).u8(roundEnds ? 1 : 0);
        if (roundEnds) {
            out.u8(table.lastSeat).u8(0);
        }
        this.reply.add(record(16706, 0, ref, out.bytes()));
        if (tiles.length > 0) {
            table.toBeat = tiles.length == 1 ? strength(tiles[0]) : Integer.MAX_VALUE;
            table.lastSeat = seat;
            table.passes = 0;
        } else if (++table.passes == 2) {
            table.toBeat = -1;
            table.passes = 0;
        }
        if (isEmpty(table.hands[seat])) {
            this.score(table, seat);
            return;
        }
        this.playResidents(table, (seat + 1) % 3);
    }

    /**
     * Seat's turn: a resident seat plays its lowest card that beats the single card to beat (any
     * card when it leads) or passes; the role's turn is told with 16704.
     */
    private void playResidents(Table table, int seat) throws IOException {
        if (table.stage != PLAY) {
            return;
        }
        if (seat == 0) {
            this.reply.add(record(16704, 0, 0, new Out().u8(0).s16(PLAY).bytes()));
            return;
        }
        byte[] tiles = new byte[0];
        for (byte tile : ORDER) {
            if (table.hands[seat][tile] > 0 && strength(tile) > table.toBeat) {
                tiles = new byte[] {tile};
                --table.hands[seat][tile];
                break;
            }
        }
        this.played(table, seat, tiles, 0);
    }

    private static boolean isEmpty(byte[] hand) {
        for (byte count : hand) {
            if (count > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The hand is over (16711): u8 1, the result line, then per seat s8 seat, s32 score, s32 gold
     * 0, s32 copper won or lost (STAKE times the bid, the landlord's twice; nothing is paid out).
     */
    private void score(Table table, int winner) throws IOException {
        table.stage = -1;
        boolean landlordWins = winner == table.landlord;
        Out out = new Out().u8(1).utf(landlordWins ? "\u5730\u4e3b\u80dc\u5229" : "\u519c\u6c11\u80dc\u5229");
        for (int seat = 0; seat < 3; ++seat) {
            int won = STAKE * table.bid * (seat == table.landlord ? 2 : 1) * ((seat == table.landlord) == landlordWins ? 1 : -1);
            out.u8(seat).s32(won).s32(0).s32(won);
            if (seat == 0) {
                this.role.cardScore += won;
            }
        }
        this.reply.add(record(16711, 0, 0, out.bytes()));
    }

    /** 16989: u8 groups, {s8 servers, s16 id, utf name} per group, then {s16 id, s8 busy, utf name}. */
    private static byte[] serverList() throws IOException {
        return new Out().u8(1).u8(1).s16(1).utf("\u4e00\u533a").s16(1).u8(0).utf("\u670d\u52a1\u5668\u4e00").bytes();
    }

    /** 16905: every table file of DATA, in file name order. */
    private static byte[] tables() throws IOException {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> found = Files.newDirectoryStream(DATA, "[0-9a-f][0-9a-f][0-9a-f][0-9a-f][0-9a-f][0-9a-f][0-9a-f][0-9a-f].bin")) {
            found.forEach(files::add);
        }
        files.sort(null);
        Out out = new Out().u8(files.size());
        for (Path file : files) {
            byte[] data = Files.readAllBytes(file);
            out.s32(Integer.parseUnsignedInt(file.getFileName().toString().substring(0, 8), 16)).s16(data.length).raw(data);
        }
        return out.bytes();
    }

    /**
     * 17067: u8 n, n x {s16 role id, utf name, s8 rebirths, s8 level, s8 sex, s8 race, s8 class,
     * s8 look, 5 x s16 looks}, then i32 server time, u8 mode (0), i32 skills, {s16 skill id, s32
     * experience} each (GameScreen.handleBattleAction: the skills of the role in play; none on
     * the role list).
     */
    private byte[] login(List<Role> list) throws IOException {
        Out out = new Out().u8(list.size());
        for (Role each : list) {
            out.s16(each.id);
            looks(out, each);
        }
        Map<Integer, Integer> skills = this.role == null ? Map.of() : this.role.skills;
        out.s32((int) (System.currentTimeMillis() / 1000)).u8(0).s32(skills.size());
        for (Map.Entry<Integer, Integer> known : skills.entrySet()) {
            out.s16(known.getKey()).s32(known.getValue());
        }
        return out.bytes();
    }

    private static void looks(Out out, Role each) throws IOException {
        out.utf(each.name).u8(each.rebirths).u8(each.level).u8(0).u8(each.race).u8(each.roleClass).u8(each.look);
        for (int i = 0; i < 5; ++i) {
            out.s16(0);
        }
    }

    /**
     * 16746: s32 id, s16 x, s16 y, the look as above, s16 summon, s8 growth, s8 flags
     * (TRAINING_FLAG while the role trains, STALL_FLAG while its stall is open, with s32 0 action
     * bits after it), s32, utf title (the guild's name), s16 red alert, s16 subtitle (the
     * achievement shown), s32 weapon, s32 mount, s8 tier, s8 emote.
     */
    private byte[] player(Role each) throws IOException {
        Out out = new Out().s32(each.id).s16(each.x).s16(each.y);
        looks(out, each);
        out.s16(0).u8(0).u8((each.trainingHours > 0 ? TRAINING_FLAG : 0) | (each.stallOpen ? STALL_FLAG : 0));
        if (each.stallOpen) {
            out.s32(0);
        }
        return out.s32(0).utf(each.guild == null ? "" : each.guild.name).s16(0).s16(each.shownAchievement).s32(0).s32(0).u8(0).u8(0).bytes();
    }

    /** The experience a training role has stored so far: a share per whole minute, up to its hours. */
    private static int storedExperience(Role each) {
        if (each.trainingHours == 0) {
            return 0;
        }
        long minutes = (System.currentTimeMillis() - each.trainingSince) / TRAINING_MINUTE_MILLIS;
        return (int) Math.min(minutes, each.trainingHours * 60L) * TRAINING_EXP_PER_MINUTE;
    }

    /**
     * 16855: s32 tile set id, s32 version, u16 length, the tile set (DATA/tileset_0.bin: palette,
     * edge rules, frames, PNG sheet); every map here uses tile set 0.
     */
    private static byte[] tileSet() throws IOException {
        byte[] data = Files.readAllBytes(DATA.resolve("tileset_0.bin"));
        return new Out().s32(0).s32(0).s16(data.length).raw(data).bytes();
    }

    /** 16692: u16 map, s16 x, s16 y. */
    private byte[] mapSwitch(Role each) throws IOException {
        return new Out().s16(each.map).s16(each.x).s16(each.y).bytes();
    }

    /**
     * 16640 sub-type 1: u8 1, s8 skills, {s16 skill id, s32 experience} each (the skills the role
     * knows), the bag (u8 slots, {i32 id, s8 count, s8 flags, i32 timer,
     * u16 index, s8 tier} each), s8 specials {s16 skill id, s32 experience}: the pet's skills,
     * which its skill grid in a fight lists (BattleScreen.readBattleInit).
     */
    private byte[] loginData(Role each) throws IOException {
        Out out = new Out().u8(1).u8(each.skills.size());
        for (Map.Entry<Integer, Integer> known : each.skills.entrySet()) {
            out.s16(known.getKey()).s32(known.getValue());
        }
        out.u8(BAG_SLOTS);
        for (int i = 0; i < BAG_SLOTS; ++i) {
            slot(out, each.bagIds[i], each.bagCounts[i], each.bagState[i]);
        }
        out.u8(each.petSkills.size());
        for (Map.Entry<Integer, Integer> known : each.petSkills.entrySet()) {
            out.s16(known.getKey()).s32(known.getValue());
        }
        return out.bytes();
    }

    /**
     * 16887 (BattleScreen.readBattleBegin): s32 token, u16 rounds played, s8 own slot (0), s8 auto,
     * the login data after its sub-type byte (skills, bag, specials: readBattleInit), u8 phrases
     * (one, empty), then the units (readUnits): s16 mask of the allies (the hero, slot 0, and its
     * pet, slot 5) and s16 mask of the enemies (the beast, slot 10).
     */
    /**
     * A pet of the role (MapObjectDef.readHeader), the fight's 灵狐 or a beast captured: s32 model
     * (npc table index), utf name, s32 0, s32 0, s8 flags 0 (1 bound, 2 a failed devouring), s8
     * grade steps, s32 experience 0, s32 intimacy 0, s8 level 1, s8 rebirths 0, s8 0, 12 x {s32
     * figure, s16 0}, s8 skills {s16 id, s32 experience} (a beast captured knows none).
     */
    /**
     * The pet list (PacketHandler.readUnits): u8 slots, s8 the pet in battle, u8 pets sent, then
     * each pet's u8 slot and the pet; the role's own, in battle, then the beasts it captured.
     */
    private Out pets(Out out) throws IOException {
        this.pet(out.u8(PET_SLOTS).u8(0).u8(1 + this.role.captured.size()).u8(0), 0);
        for (int i = 0; i < this.role.captured.size(); ++i) {
            this.pet(out.u8(1 + i), 1 + i);
        }
        return out;
    }

    /** The pet of a slot of the pet list: the role's own (0) or a beast it captured. */
    private Out pet(Out out, int slot) throws IOException {
        return slot == 0 ? this.pet(out, PET_MODEL, PET_NAME, this.role.petGrade, PET_FIGURES, this.role.petSkills)
                : this.pet(out, this.role.captured.get(slot - 1), BEAST_NAME, this.role.capturedGrades.get(slot - 1), BEAST_FIGURES, Map.of());
    }

    private Out pet(Out out, int model, String name, int grade, int[] figures, Map<Integer, Integer> skills) throws IOException {
        out.s32(model).utf(name).s32(0).s32(0).u8(0).u8(grade).s32(0).s32(0).u8(1).u8(0).u8(0);
        for (int figure : figures) {
            out.s32(figure).s16(0);
        }
        out.u8(skills.size());
        for (Map.Entry<Integer, Integer> known : skills.entrySet()) {
            out.s16(known.getKey()).s32(known.getValue());
        }
        return out;
    }

    private byte[] battleBegin(Role each) throws IOException {
        Battle fight = each.battle;
        byte[] init = this.loginData(each);
        Out out = new Out().s32(fight.token).s16(fight.round).u8(HERO).u8(0).raw(Arrays.copyOfRange(init, 1, init.length)).u8(1).utf("");
        unit(out.s16(1 | 1 << PET), 1, each.id, fight, HERO, each.name);
        out.u8(0).u8(0).u8(0).u8(0).s16(0).s16(0).s16(0).s16(0).s16(0).s16(0);
        unit(out, 2, PET_MODEL, fight, PET, PET_NAME);
        unit(out.s16(1), 3, BEAST_MODEL, fight, BEAST, BEAST_NAME);
        return out.bytes();
    }

    /**
     * A unit (BattleUnit.read): s8 kind (1 the player, 2 its pet, 3 a monster), s32 state (the role
     * id, or the npc table index of the model), s32 hp, max hp, mp, max mp, utf name, s8 effect
     * tier, s8 rank, s8 phrase, s8 status count (0); a player then has s8 sex, race, variant, look,
     * 5 x s16 equipment and s16 summon, which the caller writes.
     */
    private static void unit(Out out, int kind, int state, Battle fight, int slot, String name) throws IOException {
        out.u8(kind).s32(state).s32(fight.hp[slot]).s32(fight.maxHp[slot]).s32(50).s32(50).utf(name).u8(0).u8(0).u8(0).u8(0);
    }

    /**
     * 16882 (BattleScreen.readBattleStart): u8 actions, s32 millis left for the next commands,
     * s32 the slots whose command is in (bits), then (with actions) u16 rounds played and the
     * actions. The round is played once the commands are in (Battle.commanded), their time is up
     * or the fight is on auto; until then only the time left is answered.
     */
    private byte[] round(Battle fight) throws IOException {
        long now = System.currentTimeMillis();
        if (!fight.commanded() && !fight.auto && now < fight.deadline) {
            int given = (fight.command[HERO] != 0 ? 1 << HERO : 0) | (fight.command[PET] != 0 ? 1 << PET : 0);
            return new Out().u8(0).s32((int) (fight.deadline - now)).s32(given).bytes();
        }
        List<byte[]> actions = new ArrayList<>();
        for (int slot : new int[] {HERO, PET}) {
            if (fight.auto && fight.command[slot] == 0) {
                fight.command[slot] = 1;
            }
            if (fight.hp[slot] > 0 && fight.result == 0) {
                this.act(fight, slot, actions);
            }
        }
        if (fight.result == 0 && fight.hp[BEAST] > 0) {
            int hit = fight.command[HERO] == 4 ? GUARDED : BEAST_HIT;
            actions.add(action(1, BEAST, HERO, 0, 0, hpPart(fight, HERO, -hit)));
        }
        if (fight.result == 0 && fight.hp[BEAST] <= 0) {
            fight.result = 1;
        } else if (fight.result == 0 && fight.hp[HERO] <= 0) {
            fight.result = 2;
        }
        if (fight.result != 0) {
            // the end: type 6 with a level above 10 makes the client ask for the result (16884),
            // 16 or more lets its last animations finish first
            actions.add(action(6, HERO, HERO, 16, 0));
        }
        ++fight.round;
        Arrays.fill(fight.command, 0);
        fight.deadline = now + ROUND_MILLIS;
        Out out = new Out().u8(actions.size()).s32(ROUND_MILLIS).s32(0).s16(fight.round);
        for (byte[] each : actions) {
            out.raw(each);
        }
        return out.bytes();
    }

    /** The action of the hero's or the pet's command (none when it gave none in time). */
    private void act(Battle fight, int slot, List<byte[]> actions) throws IOException {
        int cell = fight.cell[slot];
        int arg = fight.arg[slot];
        switch (fight.command[slot]) {
            case 1:
                if (fight.hp[BEAST] > 0) {
                    actions.add(action(1, slot, BEAST, 0, 0, hpPart(fight, BEAST, -HIT)));
                }
                return;
            case 2:
                // a skill hits the beast, or heals the ally it is aimed at; 捉宠 tries a capture
                if (arg == CAPTURE) {
                    this.capture(fight, slot, cell, actions);
                } else if (cell >= BEAST) {
                    actions.add(action(2, slot, BEAST, arg, 0, hpPart(fight, BEAST, -HIT)));
                } else if (cell == HERO || cell == PET) {
                    actions.add(action(2, slot, cell, arg, 0, hpPart(fight, cell, HEAL)));
                }
                return;
            case 3:
                // a bag item heals the ally it is aimed at; an empty slot is refused (error 2: no
                // such item)
                if (arg < 0 || arg >= BAG_SLOTS || this.role.bagCounts[arg] <= 0 || (cell != HERO && cell != PET)) {
                    actions.add(action(3, slot, slot, arg, 2));
                    return;
                }
                if (--this.role.bagCounts[arg] == 0) {
                    this.role.bagIds[arg] = 0;
                }
                actions.add(action(3, slot, cell, arg, 0, hpPart(fight, cell, HEAL)));
                return;
            case 4:
                actions.add(action(4, slot, slot, 0, 0));
                return;
            case 5:
                // escaping always works here
                fight.result = 3;
                actions.add(action(5, slot, slot, 0, 0));
                return;
        }
    }

    /**
     * A capture (skill CAPTURE) aimed at a cell: refused while the role's pet slots are full (the
     * action's error 8, 宠物位已满); else a status part (type 3) of the cell tells the outcome:
     * flag 8 (目标无法被捕捉) for a cell that holds no beast on its feet, flag 6 (捉宠技能等级不够)
     * for a beast above the skill's level, else flag 1 with the status CAUGHT: the beast becomes
     * the role's pet, and the fight is won.
     */
    private void capture(Battle fight, int slot, int cell, List<byte[]> actions) throws IOException {
        if (1 + this.role.captured.size() >= PET_SLOTS) {
            actions.add(action(2, slot, cell, CAPTURE, 8));
            return;
        }
        Integer experience = this.role.skills.get(CAPTURE);
        int flag = cell != BEAST || fight.hp[BEAST] <= 0 ? 8 : experience == null || skillLevel(experience) < BEAST_LEVEL ? 6 : 1;
        actions.add(action(2, slot, cell, CAPTURE, 0, new Out().u8(3).u8(cell).s32(flag == 1 ? CAUGHT : 0).u8(flag).u8(0).bytes()));
        if (flag == 1) {
            this.role.captured.add(BEAST_MODEL);
            this.role.capturedGrades.add(0);
            fight.captured = BEAST_MODEL;
            fight.result = 1;
        }
    }

    /** The level of a skill of this experience: the tables' levelThresholds, 50 n (n + 1) from level n + 1 on. */
    private static int skillLevel(int experience) {
        int level = 1;
        while (50 * level * (level + 1) <= experience) {
            ++level;
        }
        return level;
    }

    /**
     * A role's figures in the ranking of a kind (16826, as BackpackScreen.drawRankings shows
     * them): 0 level (its rebirths, its level), 1 equipment (the items it wears, each 1 and its
     * star levels), 2 the arena (the points its arena fights gave), 3 wealth (gold, copper), 4 its
     * guild's (建设度, funds), 5 evil (nothing here raises it: 0), 6 its strongest pet (the sum of
     * the pet's figures, 10 more a grade step; the client takes it in units of 1024), 7 the card
     * table (what its hands won and lost), 8 the farm (its farm coins); 0, 0 for any other.
     */
    private static int[] ranked(Role each, int kind) {
        switch (kind) {
            case 0:
                return new int[] {each.rebirths, each.level};
            case 1: {
                int power = 0;
                for (int slot = 0; slot < EQUIP_SLOTS; ++slot) {
                    if (each.equipIds[slot] != 0) {
                        power += 1 + (each.equipState[slot][0] == each.equipIds[slot] ? each.equipState[slot][3] / STAR_POINTS : 0);
                    }
                }
                return new int[] {power, 0};
            }
            case 2:
                return new int[] {each.arenaPoints, 0};
            case 3:
                return new int[] {each.money, each.points};
            case 4:
                return new int[] {each.guild.construction, each.guild.funds};
            case 6: {
                int power = petPower(PET_FIGURES, each.petGrade);
                for (int i = 0; i < each.captured.size(); ++i) {
                    power = Math.max(power, petPower(BEAST_FIGURES, each.capturedGrades.get(i)));
                }
                return new int[] {power << 10, 0};
            }
            case 7:
                return new int[] {each.cardScore, 0};
            case 8:
                return new int[] {each.farmCoins, 0};
            default:
                return new int[] {0, 0};
        }
    }

    private static int petPower(int[] figures, int grade) {
        return Arrays.stream(figures).sum() + 10 * grade;
    }

    /** The achievements the role has earned (FIRST_WIN, FIRST_PET). */
    private static List<Integer> achievements(Role each) {
        List<Integer> earned = new ArrayList<>();
        if (each.wins > 0) {
            earned.add(FIRST_WIN);
        }
        if (!each.captured.isEmpty()) {
            earned.add(FIRST_PET);
        }
        return earned;
    }

    /**
     * One action (FormationData): s8 type (1 attack, 2 skill, 3 item, 4 defend, 5 escape, 6 end),
     * s8 actor slot, s8 target slot, s32 level (skill id, bag slot, or the end's kind), s8 error,
     * s8 sizes (0), u8 parts, each part 8 bytes.
     */
    private static byte[] action(int type, int actor, int target, int level, int error, byte[]... parts) throws IOException {
        Out out = new Out().u8(type).u8(actor).u8(target).s32(level).u8(error).u8(0).u8(parts.length);
        for (byte[] part : parts) {
            out.raw(part);
        }
        return out.bytes();
    }

    /**
     * Changes the hp of a slot (kept within 0 and its max) and returns the part that tells it:
     * s8 1 (hp), s8 slot, s32 change, s8 flags (1 a hit, 2 a heal; 0x80 the unit falls), s8 0.
     */
    private static byte[] hpPart(Battle fight, int slot, int change) throws IOException {
        change = Math.max(-fight.hp[slot], Math.min(change, fight.maxHp[slot] - fight.hp[slot]));
        fight.hp[slot] += change;
        return new Out().u8(1).u8(slot).s32(change).u8((change < 0 ? 1 : 2) | (fight.hp[slot] <= 0 ? 0x80 : 0)).u8(0).bytes();
    }

    /**
     * 16884 (BattleScreen.readBattleResult): s32 token, s8 1 (always show the panel), s8 result,
     * s8 0, s32 gold won, s32 0, s8 level before, s32 exp, s8 level after, s32 hp, s32 mp, s8 pet
     * level before, s32 pet exp, s8 pet level after, s16 evil 0, s8 arena points won, s16 the beast
     * captured (npc table index, 0 none), s8 items, {s32 id, s8 count} each (the levels before and
     * after as gain leaves them; a win counts for the quests' goals, beaten), then
     * PacketHandler.readContainers: u8 the containers present (16: the loot, when there is any, or
     * 0), u8 the same (sent whole), u8 0, s8 1 (the money follows), the loot: u8 n, n x slot (as
     * the login data has it), and s32 gold, s32 copper. A win gives BEAST_GOLD and one LOOT for
     * each beast beaten (at 0 hp); the loot waits for the role to pick it up (16662), and the
     * client opens its pick-up screen (BackpackScreen mode 50).
     */
    private byte[] battleResult(Battle fight) throws IOException {
        int exp = fight.result == 1 ? EXP : 0;
        int gold = 0;
        this.role.loot.clear();
        for (int beast = BEAST; beast < 20 && fight.result == 1; ++beast) {
            if (fight.maxHp[beast] > 0 && fight.hp[beast] <= 0) {
                gold += BEAST_GOLD;
                this.role.loot.add(LOOT);
            }
        }
        int level = this.role.level;
        int points = fight.arena && fight.result == 1 ? ARENA_POINTS : 0;
        gain(this.role, exp);
        this.role.money += gold;
        this.role.arenaPoints += points;
        if (fight.result == 1) {
            this.beaten(BEAST_NAME);
        }
        if (fight.result == 1 && ++this.role.wins == 1) {
            // the first win's reward comes as a mail (its achievement, 初战告捷)
            Mail reward = new Mail(this.nextMailId++, "\u521d\u6218\u544a\u6377\u7684\u5956\u52b1");
            reward.item = FIRST_WIN_ITEM;
            reward.count = FIRST_WIN_COUNT;
            reward.gold = FIRST_WIN_GOLD;
            this.role.mails.add(reward);
        }
        Out out = new Out().s32(fight.token).u8(1).u8(fight.result).u8(0).s32(gold).s32(0).u8(level).s32(exp).u8(this.role.level)
                .s32(Math.max(fight.hp[HERO], 1)).s32(50).u8(0).s32(0).u8(0).s16(0).u8(points).s16(fight.captured);
        Out items = new Out().u8(this.role.loot.size());
        Out loot = new Out().u8(this.role.loot.size());
        for (int id : this.role.loot) {
            items.s32(id).u8(1);
            slot(loot, id, 1);
        }
        int present = this.role.loot.isEmpty() ? 0 : 16;
        out.raw(items.bytes()).u8(present).u8(present).u8(0).u8(1);
        return (present == 0 ? out : out.raw(loot.bytes())).s32(this.role.money).s32(this.role.points).bytes();
    }

    /**
     * 16653, a channel's page (MessageScreen.readPage): utf title, s16 x (the channel), s16 y,
     * u16 0, s16 width, u8 the page type, its form (Widget.read), then the page's fields: SMS: utf
     * number (none: the phone cannot send it, the page says 发送失败), utf text; card: utf the
     * text over the fields; online: utf, utf texts, utf the link shown while paying, utf the
     * order, utf, utf; a link: utf text, utf the address (this server's /pay, which refuses).
     */
    private void paymentPage(int code, int sequence) throws IOException {
        if (code < 0 || code >= CHANNELS.length) {
            this.refuse(16653, sequence, "\u6ca1\u6709\u8fd9\u4e2a\u5145\u503c\u65b9\u5f0f");
            return;
        }
        int kind = Integer.parseInt(CHANNELS[code][2]);
        String pay = "http://" + this.host.getHostAddress() + ":" + this.httpPort() + "/pay";
        Out out = new Out().utf(CHANNELS[code][0]).s16(code).s16(0).s16(0).s16(0).u8(kind)
                .raw(Files.readAllBytes(DATA.resolve("payform_" + kind + ".bin")));
        switch (kind) {
            case 1:
                out.utf("").utf(this.role.name);
                break;
            case 2:
                out.utf("\u8bf7\u8f93\u5165\u5361\u53f7\u548c\u5bc6\u7801");
                break;
            case 3:
                out.utf(CHANNELS[code][0]).utf(CHANNELS[code][1]).utf(pay).utf("\u8ba2\u5355" + this.role.id).utf("").utf("");
                break;
            default:
                out.utf(CHANNELS[code][1]).utf(pay);
                break;
        }
        this.reply.add(record(16653, 0, sequence, out.bytes()));
    }

    /** One reply record: s16 id, u8 type, u24 ref, u16 length, payload. */
    private static byte[] record(int id, int type, int ref, byte[] payload) throws IOException {
        return new Out().s16(id).u8(type).u8(ref >> 16).s16(ref).s16(payload.length).raw(payload).bytes();
    }

    /**
     * 16866: u8 n, then per quest taken MissionData.loadFrom: s8 state (1 taken, 2 its goals met),
     * s8 kind, s16 map, s8 id, s8 type, s8 mode, 3 x s16 the hand-in place, utf title, utf text,
     * s8 goals {s8 type, utf name, 5 x s16, s16 done}, s8 rewards {s8 type, s32, s32}.
     */
    private byte[] questList(Role each) throws IOException {
        Out out = new Out().u8(each.quests.size());
        for (int id : each.quests) {
            Quest quest = quest(id);
            int[] done = each.questDone.get(id);
            out.u8(goalsMet(quest, done) ? 2 : 1).u8(quest.kind).s16(quest.map).u8(quest.id).u8(quest.type).u8(quest.mode);
            out.s16(quest.place[0]).s16(quest.place[1]).s16(quest.place[2]).utf(quest.title).utf(quest.text).u8(quest.goals.size());
            for (int i = 0; i < quest.goals.size(); ++i) {
                int[] goal = quest.goals.get(i);
                out.u8(goal[0]).utf(quest.goalNames.get(i));
                for (int j = 1; j < goal.length; ++j) {
                    out.s16(goal[j]);
                }
                out.s16(done[i]);
            }
            out.u8(quest.rewards.length);
            for (int[] reward : quest.rewards) {
                out.u8(reward[0]).s32(reward[1]).s32(reward[2]);
            }
        }
        return out.bytes();
    }

    /** A quest of the quest table (MissionData.loadFromStream). */
    private static final class Quest {
        int kind;
        int map;
        int id;
        int type;
        int mode;
        final int[] place = new int[3];
        /** Per goal: its type, then its five values (a count, 0, and the map, x and y of its way). */
        final List<int[]> goals = new ArrayList<>();
        final List<String> goalNames = new ArrayList<>();
        String title;
        String text;
        /** Per reward: its type (1 copper, 3 experience), then its two values (the amount second). */
        int[][] rewards;
    }

    /**
     * The quest of the id in the quest table (DATA/7000000d.bin: s16 n, then per quest s8 kind,
     * s16 map, s8 id, s8 type, 3 x s16, s8 goals {s8 type, utf name, 5 x s16}, s8 mode, 2 bytes,
     * s8 n x {s16, s8} earlier quests, utf title, utf text, s8 rewards {s8 type, s32, s32}), null
     * when there is none.
     */
    private static Quest quest(int id) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(DATA.resolve("7000000d.bin")));
        for (int n = in.getShort(); n > 0; --n) {
            Quest quest = new Quest();
            quest.kind = in.get();
            quest.map = in.getShort();
            quest.id = in.get();
            quest.type = in.get();
            for (int i = 0; i < quest.place.length; ++i) {
                quest.place[i] = in.getShort();
            }
            for (int goals = in.get(); goals > 0; --goals) {
                int[] goal = new int[6];
                goal[0] = in.get();
                quest.goalNames.add(text(in));
                for (int j = 1; j < goal.length; ++j) {
                    goal[j] = in.getShort();
                }
                quest.goals.add(goal);
            }
            quest.mode = in.get();
            in.position(in.position() + 2 + 3 * in.get(in.position() + 2) + 1);
            quest.title = text(in);
            quest.text = text(in);
            quest.rewards = new int[in.get()][];
            for (int i = 0; i < quest.rewards.length; ++i) {
                quest.rewards[i] = new int[] {in.get(), in.getInt(), in.getInt()};
            }
            if (quest.id == id) {
                return quest;
            }
        }
        return null;
    }

    /** Every goal of the quest is done as far as its count. */
    private static boolean goalsMet(Quest quest, int[] done) {
        for (int i = 0; i < quest.goals.size(); ++i) {
            if (done[i] < quest.goals.get(i)[1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A beast of the name beaten: it counts for the goals of type 1 of the quests taken that name
     * it; a quest whose goals are all met by it is told to the client (16865, QuestManager.
     * readQuestComplete: u16 the quest's map, u8 its id, utf).
     */
    private void beaten(String beast) throws IOException {
        for (int id : this.role.quests) {
            Quest quest = quest(id);
            int[] done = this.role.questDone.get(id);
            boolean met = goalsMet(quest, done);
            for (int i = 0; i < quest.goals.size(); ++i) {
                if (quest.goals.get(i)[0] == 1 && quest.goalNames.get(i).equals(beast) && done[i] < quest.goals.get(i)[1]) {
                    ++done[i];
                }
            }
            if (!met && goalsMet(quest, done)) {
                this.reply.add(record(16865, 0, 0, new Out().s16(quest.map).u8(quest.id).utf(quest.title).bytes()));
            }
        }
    }

    /**
     * Adds experience to the role: while it reaches what its level needs for the next (the game
     * tables' first table, DATA/70000002.bin: u8, u8, s16, s16, u8 n, n + 1 x s32, GameScreen.
     * hpThresholds), the role goes up a level with the rest. Returns the levels gained.
     */
    private static int gain(Role each, int amount) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(DATA.resolve("70000002.bin")));
        int last = in.get(6) & 255;
        int before = each.level;
        each.experience += amount;
        while (each.level < last && each.experience >= in.getInt(7 + 4 * each.level)) {
            each.experience -= in.getInt(7 + 4 * each.level);
            ++each.level;
        }
        return each.level - before;
    }

    /** A request string: u16 length (little-endian) + UTF-8. */
    private static String text(ByteBuffer in) {
        byte[] bytes = new byte[in.getShort() & 0xFFFF];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Big-endian reply payload writer. */
    private static final class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(this.bytes);

        Out u8(int value) throws IOException {
            this.out.writeByte(value);
            return this;
        }

        Out s16(int value) throws IOException {
            this.out.writeShort(value);
            return this;
        }

        Out s32(int value) throws IOException {
            this.out.writeInt(value);
            return this;
        }

        Out s64(long value) throws IOException {
            this.out.writeLong(value);
            return this;
        }

        Out utf(String text) throws IOException {
            byte[] encoded = text.getBytes(StandardCharsets.UTF_8);
            this.out.writeShort(encoded.length);
            this.out.write(encoded);
            return this;
        }

        Out raw(byte[] data) throws IOException {
            this.out.write(data);
            return this;
        }

        byte[] bytes() {
            return this.bytes.toByteArray();
        }
    }

    /** Runs the server by hand: java server.StandInServer [httpPort [socketPort]] (80 and 888). */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 80, args.length > 1 ? Integer.parseInt(args[1]) : 888);
        server.start();
        System.out.println("stand-in server: HTTP gateway 127.0.0.1:" + server.httpPort() + ", socket 127.0.0.1:" + server.socketPort()
                + " (run the client with -Dserver=127.0.0.1:" + server.socketPort() + ")");
    }
}
