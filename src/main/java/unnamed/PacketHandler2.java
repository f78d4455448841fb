/*
 * Receives server packets for a GameScreen and hands each one, by its absolute id, to the screen
 * or state object that reads it, after dropping packets whose sequence number is not newer than
 * the last one accepted. Outgoing requests get a base session chunk chosen by the network state,
 * plus one extra chunk for each of flag bits 4, 16 and 128 set in the static flags. Some packets
 * change that state: 16644 moves to 16896, while 17056, 17058 and 17061 move to 16640. In state
 * 16896, dismiss and toggleEndpoint switch the shared ping address between a stored IP and the
 * configured server host, and packet 16896 resets the guard on the first dismiss.
 */
package unnamed;

import g.Gamelet;
import java.io.DataInputStream;
import java.io.IOException;
import ww.mmoxy_.R;

/**
 * Each instance serves one GameScreen and keeps its own toggled and firstTick values, while flags
 * and the ConnectionManager sequence counters are static and shared by every instance.
 */
public final class PacketHandler2 implements ClientHost {
    /**
     * Bit set read by setSession: bit 4 adds a map chunk, bit 16 a next-round battle chunk and bit
     * 128 a game-room state chunk, and other bits add nothing. Zero or a negative value adds no
     * extra chunk, because the loop condition fails at once.
     */
    public static int flags = 0;
    /**
     * Set again by packet 16896, so the next dismiss in that state keeps the endpoint.
     */
    private boolean firstTick = true;
    /**
     * Flipped on every toggleEndpoint call, so it is true after an odd number of calls, when the
     * endpoint holds the stored IP or its fallback host.
     */
    private boolean toggled = false;
    /**
     * Screen whose subsystems read the incoming packets and whose net.currentState selects the
     * behaviour of dismiss and setSession.
     */
    private GameScreen client;

    public PacketHandler2(GameScreen game) {
        this.client = game;
    }

    /**
     * In state 16896 the first call only clears firstTick, and each later call switches the
     * endpoint between the stored IP and the host name. Other states do nothing.
     */
    @Override
    public void dismiss() {
        switch (this.client.net.currentState) {
            case 16896:
                if (!this.firstTick) {
                    // pollRequest builds each new request from this same pingAddress, so the
                    // switch changes the host of later polls.
                    toggleEndpoint(PacketRequest.pingAddress);
                }
                this.firstTick = false;
                return;
            default:
                return;
        }
    }

    /**
     * Codes 0 to 9 pick a text from NetTask.errorMessages and add it to chat as a message created
     * with type byte 2. Codes of 10 or more show nothing.
     */
    @Override
    public void showStatus(byte code) {
        if (code < 10) {
            this.client.chatScreen.addMessage(DialogueBox.create(this.client.playerState, (byte) 2, NetTask.errorMessages[code]));
        }
    }

    /**
     * Passes the id and text to the dialog handler unchanged.
     */
    @Override
    public void showMessage(byte id, String text) {
        this.client.dialogs.onAction(id, text);
    }

    /**
     * Only type 0 packets reach the id dispatcher. Other types are either logged to dialog history
     * or dropped.
     */
    @Override
    public void handlePacket(ResourceReader packet) throws IOException {
        if (packet.type != 0) {
            // Root packets of type 16 or more add their name to history with "|||" appended and
            // every underscore turned into '|', so "a_b" becomes "a|b|||". Types 1 to 15 and
            // non-root packets are discarded silently.
            if (packet.type >= 16 && packet.isRoot()) {
                this.client.dialogs.addHistoryText((packet.name + "|||").replace('_', '|'));
            }
            return;
        }
        // drop stale or repeated packets by their sequence number
        if (!packet.isRoot()) {
            // Packets with text are checked against receivedCount and the rest against sentCount.
            // A refNumber is accepted only if it is strictly greater than the stored count, which
            // it then replaces: after 5, a 5 or a 3 is dropped and a 6 is kept. Root packets skip
            // the check and leave both counters alone.
            if (packet.hasText()) {
                if (ConnectionManager.receivedCount >= packet.refNumber) {
                    return;
                }
                ConnectionManager.receivedCount = packet.refNumber;
            } else if (ConnectionManager.sentCount >= packet.refNumber) {
                return;
            } else {
                ConnectionManager.sentCount = packet.refNumber;
            }
        }
        // The whole body is read sequentially from this one stream. Where a case reads more fields
        // after calling a handler (16776, 17057), those reads depend on the handler consuming
        // exactly its own part first.
        int f1 = packet.absId();
        DataInputStream s = packet.openStream();
        switch (f1) {
            case 16640:
                // The uid is made non-negative before the sub-type byte is read. Sub-type 1 starts
                // a battle from the rest of the stream, 2 applies a battle action, and any other
                // value stops after the uid change.
                Account.instance.uid = Math.abs(Account.instance.uid);
                switch (s.readByte()) {
                    case 1:
                        this.client.battle.readBattleInit(packet, s);
                        return;
                    case 2:
                        this.client.handleBattleAction(packet, s);
                        return;
                    default:
                        return;
                }
            case 16643:
                this.client.playerState.readTitle(packet, s);
                return;
            // Entering state 16896 changes the session chunk setSession sends and makes dismiss
            // start toggling the endpoint.
            case 16644:
                this.client.net.setState(16896);
                return;
            case 16646:
                this.client.backpackScreen.readRandomState(packet, s);
                return;
            case 16648:
                this.client.backpackScreen.readRewardDialog(packet, s);
                return;
            case 16651:
                this.client.messageScreen.readState(packet, s);
                return;
            case 16653:
                this.client.messageScreen.readPage(packet, s);
                return;
            // Although it is listed among the cases, default is taken only when no case matches,
            // so unknown ids are read from nowhere and ignored.
            default:
                return;
            case 16654:
                this.client.backpackScreen.readGameState(s);
                return;
            case 16656:
                this.client.playerState.readSlotUpdate(s);
                return;
            case 16657:
                this.client.playerState.readSlotState(s);
                return;
            case 16658:
                this.client.playerState.readContainers(packet, s);
                return;
            case 16659:
                this.client.playerState.readEquipResult(s);
                return;
            case 16661:
                this.client.farmScreen.readFarmA(packet, s);
                return;
            case 16663:
                this.client.playerState.readBagEntryFlag(s);
                return;
            // Same reader as 16658, so both ids carry the same layout.
            case 16664:
                this.client.playerState.readContainers(packet, s);
                return;
            case 16665:
                this.client.playerState.readBagAndStorage(s);
                return;
            // Both ids are parsed as the same attribute block.
            case 16666:
            case 16667:
                this.client.playerState.readAttributes(s);
                return;
            case 16669:
                this.client.playerState.readEffects(s, true);
                return;
            case 16670:
                this.client.playerState.readEquipBagUpdate(packet, s);
                return;
            case 16671:
                this.client.playerState.readSkillUpdate(packet, s, true, false);
                return;
            case 16672:
                this.client.playerState.readGuildInvite(packet, s);
                return;
            case 16673:
                this.client.playerState.clearSideFlagsLow(s);
                return;
            case 16674:
                this.client.playerState.readPartyState(packet, s);
                return;
            case 16677:
                this.client.backpackScreen.readRegistration(packet, s);
                return;
            case 16679:
                this.client.playerState.readBattleData(packet, s);
                return;
            case 16681:
                this.client.backpackScreen.readMenuState(packet, s);
                return;
            case 16683:
                this.client.playerState.clearSideFlag32(s);
                return;
            case 16684:
                this.client.playerState.readPartyState(packet, s);
                return;
            case 16685:
                this.client.playerState.readWedding(packet, s);
                return;
            case 16686:
                this.client.playerState.readRelationEvent(packet, s);
                return;
            case 16687:
                this.client.playerState.readBagWithName(packet, s);
                return;
            case 16688:
                this.client.backpackScreen.readMessage(packet, s);
                return;
            case 16689:
                this.client.backpackScreen.readItemData(packet, s);
                return;
            case 16690:
                this.client.backpackScreen.readPetList(packet, s);
                return;
            case 16691:
                this.client.backpackScreen.readRecordList(packet, s);
                return;
            case 16692:
                this.client.mapRenderer.readMapA(s);
                return;
            case 16693:
                this.client.backpackScreen.readBetting(packet, s);
                return;
            // Unlike 16688, only the packet is passed, so this reader does not receive the opened
            // stream.
            case 16694:
                this.client.backpackScreen.readMessage(packet);
                return;
            case 16695:
                this.client.backpackScreen.readRebirthData(packet, s);
                return;
            case 16698:
                this.client.backpackScreen.readInitialState(packet, s);
                return;
            case 16699:
                this.client.mapRenderer.readMapB(s);
                return;
            case 16700:
                this.client.mapRenderer.readMapC(s);
                return;
            case 16701:
                this.client.backpackScreen.readOptions(packet, s);
                return;
            case 16703:
                this.client.backpackScreen.readScript(packet, s);
                return;
            case 16704:
                this.client.gameRoomScreen.readSeatUpdate(s);
                return;
            case 16705:
                this.client.gameRoomScreen.readInit(packet, s);
                return;
            case 16706:
                this.client.gameRoomScreen.readActionUpdate(packet, s);
                return;
            case 16707:
                this.client.gameRoomScreen.readPlayedCards(packet, s);
                return;
            case 16708:
                this.client.gameRoomScreen.readHandUpdate(packet, s);
                return;
            case 16709:
                this.client.gameRoomScreen.resetRound();
                return;
            case 16710:
                this.client.gameRoomScreen.readPlayResult(packet, s);
                return;
            case 16711:
                this.client.gameRoomScreen.readScores(packet, s);
                return;
            case 16714:
                this.client.gameRoomScreen.readRoomInfo(packet, s);
                return;
            // Winner data comes first in the stream, and the room info is read from the bytes that
            // follow it.
            case 16716:
                this.client.gameRoomScreen.readWinnerData(packet, s);
                this.client.gameRoomScreen.readRoomInfo(packet, s);
                return;
            case 16717:
                this.client.gameRoomScreen.readChatLines(packet, s);
                return;
            case 16718:
                this.client.gameRoomScreen.readRoomState(packet, s);
                return;
            case 16731:
                this.client.gameRoomScreen.readGameSetup(packet, s);
                return;
            case 16732:
                this.client.gameRoomScreen.readSeatConfig(packet, s);
                return;
            case 16746:
                this.client.mapRenderer.readMapD(packet, s);
                return;
            case 16747:
                this.client.backpackScreen.readPanelState(packet, s);
                return;
            case 16748:
                this.client.mapRenderer.readMapE(packet, s);
                return;
            case 16749:
                this.client.mapRenderer.readMapF(packet, s);
                return;
            case 16750:
                this.client.mapRenderer.readMapG(packet, s);
                return;
            case 16751:
                this.client.mapRenderer.readMapH(packet, s);
                return;
            case 16752:
                this.client.playerState.readTeamCreated(s);
                return;
            case 16753:
                this.client.playerState.readTeam(packet, s);
                return;
            case 16758:
                this.client.playerState.readSideTable(packet, s);
                return;
            case 16759:
                this.client.playerState.clearTitle();
                return;
            case 16760:
                this.client.playerState.readTeamEvent(packet, s);
                return;
            case 16761:
                this.client.playerState.readTeamUpdate(packet, s);
                return;
            case 16762:
                this.client.backpackScreen.readHireChoice(packet, s);
                return;
            case 16764:
                this.client.playerState.readLevelEvent(packet, s);
                return;
            case 16768:
                this.client.playerState.readSystemMessage(packet, s);
                return;
            case 16769:
                this.client.playerState.leaveTeam();
                return;
            case 16770:
                this.client.playerState.readBattleResult(packet, s);
                return;
            case 16771:
                this.client.playerState.readRank(packet, s);
                return;
            case 16772:
                this.client.backpackScreen.applyTransfer(s);
                return;
            case 16774:
                this.client.playerState.skipRecord(packet, s);
                return;
            case 16776:
                this.client.backpackScreen.readOptionalBlock(packet, s);
                // These reads assume readOptionalBlock stopped exactly at the end of its block; an
                // int for counterPair[1] follows it.
                this.client.playerState.counterPair[1] = s.readInt();
                // The wire boolean is inverted: false on the wire sets hasUpdate to true.
                this.client.playerState.hasUpdate = !s.readBoolean();
                return;
            case 16777:
                this.client.backpackScreen.readRewards(s);
                return;
            case 16779:
                this.client.mapRenderer.readMapI(s);
                return;
            case 16780:
                this.client.mapRenderer.readMapJ(s);
                return;
            case 16783:
                this.client.playerState.readStatus(s);
                return;
            case 16784:
                this.client.playerState.readUnits(packet, s, false);
                return;
            // 16785 and 16786 both just store one byte into statusByte.
            case 16785:
                this.client.playerState.statusByte = s.readByte();
                return;
            case 16786:
                this.client.playerState.statusByte = s.readByte();
                return;
            case 16787:
                this.client.playerState.readUnitEvent(packet, s);
                return;
            case 16788:
                this.client.playerState.readUnit(packet, s);
                return;
            case 16789:
                this.client.playerState.readNpcs(packet, s);
                return;
            case 16792:
                this.client.backpackScreen.readQuestionList(packet, s);
                return;
            case 16793:
                this.client.backpackScreen.readPartnerChange(packet, s);
                return;
            case 16800:
                this.client.playerState.readMessage(packet, s);
                return;
            case 16801:
                this.client.backpackScreen.readSlots(packet, s);
                return;
            case 16802:
                this.client.backpackScreen.readSlots(packet, s);
                return;
            case 16804:
                this.client.playerState.readSideEntry(packet, s);
                return;
            case 16805:
                this.client.playerState.readMoneyUpdate(s);
                return;
            case 16807:
                this.client.playerState.readEvent256(packet, s);
                return;
            case 16808:
                this.client.playerState.readNotice(packet);
                return;
            case 16809:
                this.client.playerState.readFullEquipment(s);
                return;
            case 16810:
                this.client.playerState.readTradeStart(packet, s);
                return;
            case 16811:
                this.client.playerState.readTradeState(s);
                return;
            case 16813:
                this.client.playerState.readTradeOffer(packet, s);
                return;
            case 16818:
                this.client.playerState.readFlagBits(s);
                return;
            case 16820:
                this.client.playerState.readBagAndMoves(s);
                return;
            case 16825:
                this.client.backpackScreen.readGuildEvent(packet, s);
                return;
            case 16826:
                this.client.backpackScreen.readMenu(packet, s);
                return;
            case 16827:
                this.client.playerState.readBattleLoot(packet, s);
                return;
            case 16828:
                this.client.playerState.readBattleItems(s);
                return;
            case 16832:
                this.client.chatScreen.readChat(packet, s);
                return;
            case 16834:
                this.client.playerState.readReward(packet, s);
                return;
            // The toast text is read through packet.readUtf, not from the stream s.
            case 16837:
                this.client.dialogs.toast(packet.readUtf());
                return;
            case 16838:
                this.client.playerState.skipByte(s);
                return;
            case 16842:
                // Sets bit 2 of flagBits before the dialog opens. Other bits are kept.
                this.client.playerState.flagBits |= 2;
                this.client.dialogs.showDialog(297, (String) null, 1, 0);
                return;
            case 16843:
                this.client.backpackScreen.readLayout(packet, s);
                return;
            case 16844:
                this.client.backpackScreen.readStateFrom(packet, s);
                return;
            case 16845:
                this.client.backpackScreen.readMail(packet, s);
                return;
            case 16847:
                this.client.backpackScreen.readLayout(packet, s);
                return;
            case 16848:
                this.client.mapRenderer.readMapK(packet, s);
                return;
            case 16849:
                this.client.mapRenderer.readMapL(packet);
                return;
            case 16850:
                this.client.readCacheUpdates(packet, s);
                return;
            case 16852:
                this.client.mapRenderer.readMapM(s);
                return;
            case 16853:
                this.client.mapRenderer.readMapN(packet, s);
                return;
            case 16854:
                this.client.mapRenderer.readMapO(packet, s);
                return;
            // The tile set is built from the stream while timeout is 1000, and timeout goes to
            // 10000 only afterwards. If the TileSet constructor throws, the exception leaves
            // handlePacket with timeout still at 1000.
            case 16855:
                this.client.mapRenderer.timeout = 1000;
                this.client.mapRenderer.tileMap.tileSet = new TileSet(s, packet);
                this.client.mapRenderer.timeout = 10000;
                return;
            case 16856:
                this.client.mapRenderer.readMapP(s);
                return;
            case 16857:
                this.client.mapRenderer.readMapQ(packet, s);
                return;
            // X is read before Y, as two ints in that order.
            case 16858:
                this.client.playerState.areaX = s.readInt();
                this.client.playerState.areaY = s.readInt();
                return;
            case 16859:
                this.client.mapRenderer.readMapR(packet, s);
                return;
            case 16860:
                this.client.playerState.readSetting(s);
                return;
            case 16862:
                this.client.playerState.readRoleReset(s);
                return;
            case 16863:
                this.client.backpackScreen.readPartnerState(packet, s);
                return;
            case 16864:
                this.client.mapRenderer.magicFlag.updateQuestState();
                return;
            case 16865:
                this.client.mapRenderer.magicFlag.readQuestComplete(packet, s);
                return;
            case 16866:
            case 16870:
                this.client.mapRenderer.magicFlag.readActiveQuests(packet, s);
                return;
            case 16867:
                this.client.mapRenderer.magicFlag.readRewardUpdate(packet, s);
                return;
            case 16868:
                this.client.mapRenderer.readMapS(packet, s);
                return;
            case 16869:
                this.client.mapRenderer.readMapT(s);
                return;
            case 16877:
                this.client.mapRenderer.readMapU(s);
                return;
            case 16878:
                this.client.mapRenderer.readMapV(s);
                return;
            case 16882:
                this.client.battle.readBattleStart(s);
                return;
            case 16883:
                this.client.battle.readAutoFlag(packet, s);
                return;
            case 16884:
                this.client.battle.readBattleResult(packet, s);
                return;
            case 16885:
                this.client.battle.handleConfirm(packet);
                return;
            case 16886:
                this.client.battle.readSpecialAction(s);
                return;
            case 16887:
                this.client.battle.readBattleBegin(packet, s);
                return;
            // While BattleScreen.skipRequested is set, the body is left unread and the packet has
            // no effect.
            case 16892:
                if (!BattleScreen.skipRequested) {
                    this.client.mapRenderer.readMapW(s);
                    return;
                }
                return;
            case 16893:
                this.client.mapRenderer.readMapX(packet, s);
                return;
            case 16895:
                this.client.mapRenderer.readMapY(s);
                return;
            case 16896:
                // Makes the next dismiss call keep the endpoint.
                this.firstTick = true;
                return;
            // All three ids share one reader, which also receives packet.id.
            case 16898:
            case 16899:
            case 16900:
                this.client.battle.readBattleAction(packet, s, packet.id);
                return;
            // The password is read from the packet first and then stored through
            // GameView.writeString with the shown arguments.
            case 16901:
                Account.instance.readPassword(packet);
                GameView.writeString(Account.instance.password, 321, 0, 20);
                return;
            case 16904:
                Account.instance.skipPacket(packet, s);
                return;
            case 16905:
                Account.readBuffer(packet, s);
                return;
            case 16906:
                Account.readServerId(s);
                return;
            case 16976:
                // Reads Account.keyCount entries from the returned array, so the array must hold
                // at least that many. Each matching key drops the stored item icons of a block of 256
                // ids, for example 28672 to 28927 inclusive, so they are fetched again; the records
                // are kept under the item image cache's type mask 536870912. Other key values drop
                // nothing.
                byte[] keyValues = Account.readPending(s);
                // Each of the keyCount entries is checked once. Values 5 and 7 each drop one
                // 256-id block, and a repeated key drops the same block again.
                for (int i3 = 0; i3 < Account.keyCount; i3++) {
                    switch (keyValues[i3]) {
                        case 5:
                            GameScreen.resources.removeRange(536870912 | 28672, 536870912 | 28927);
                            break;
                        case 7:
                            GameScreen.resources.removeRange(536870912 | 12288, 536870912 | 12543);
                            break;
                    }
                }
                return;
            case 16989:
                PacketRequest.loadTables(packet, s);
                return;
            // 17056 and 17061 are handled identically: store the role name, then move the network
            // to state 16640.
            case 17056:
                Account.instance.roleName = packet.readUtf();
                this.client.net.setState(16640);
                return;
            case 17057:
                this.client.battle.readBattleBegin(packet, s);
                PacketRequest.initAddresses(packet.readUtf(), packet.readUtf(), s.readShort());
                // The new game server counts its sequence numbers from the start again.
                ConnectionManager.sentCount = ConnectionManager.receivedCount = 0;
                return;
            // Like 17057 without the battle data, except that it also stores the role name and
            // ends by moving to state 16640 after the counters are cleared.
            case 17058:
                Account.instance.roleName = packet.readUtf();
                PacketRequest.initAddresses(packet.readUtf(), packet.readUtf(), s.readShort());
                ConnectionManager.sentCount = ConnectionManager.receivedCount = 0;
                this.client.net.setState(16640);
                return;
            case 17061:
                Account.instance.roleName = packet.readUtf();
                this.client.net.setState(16640);
                return;
            case 17067:
                this.client.handleBattleAction(packet, s);
                return;
        }
    }

    /**
     * Adds the base chunk to the request first, then appends the flag-selected chunks after it, so
     * the server receives the session data before any extra parts.
     */
    @Override
    public void setSession(PacketRequest request) {
        PacketChunk sessionData;
        int mask;
        int j;
        // In state 16640 this is Account's sync packet, in 16896 a simple packet for that id, and
        // in any other state an empty chunk from PacketChunk.create.
        switch (this.client.net.currentState) {
            case 16640:
                sessionData = Account.instance.buildSyncPacket(16640);
                break;
            case 16896:
                sessionData = Account.buildSimplePacket(16896);
                break;
            default:
                sessionData = PacketChunk.create();
                break;
        }
        request.addChunk(sessionData);
        mask = flags;
        j = 1;
        // append one extra chunk for every set flag bit
        while (mask >= j) {
            // Only bits 4, 16 and 128 produce chunks, in that ascending order. For flags 20
            // (binary 10100), j=4 adds the map chunk, j=16 adds the battle chunk, and the loop
            // ends when j reaches 32, which exceeds 20.
            if ((j & mask) > 0) {
                switch (j) {
                    case 4:
                        PacketChunk c1 = this.client.mapRenderer.readMapZ();
                        request.appendChunk(c1, false);
                        break;
                    case 16:
                        PacketChunk c = this.client.battle.createNextRoundPacket();
                        request.appendChunk(c, false);
                        break;
                    case 128:
                        PacketChunk c3 = this.client.gameRoomScreen.buildStateRequest();
                        request.appendChunk(c3, false);
                        break;
                }
            }
            // Doubling visits each power of two from 1 up to the highest one not above mask.
            j <<= 1;
        }
    }

    // alternates between the stored IP address and the host name
    public void toggleEndpoint(ConnectionInfo endpoint) {
        // The server setting is parsed afresh on every call through getServerInfo, so a changed
        // system property takes effect on the next toggle.
        ConnectionInfo server = this.getServerInfo();
        // The flip comes before the branch, so the first call on a new handler takes the stored-IP
        // branch.
        this.toggled = !this.toggled;
        if (this.toggled) {
            // The int is masked to 32 unsigned bits. A stored value of zero falls back to the
            // server setting's host.
            long i = 4294967295L & GameView.readInt(6068, 0);
            if (i == 0) {
                endpoint.setHost(server.host);
            } else {
                // Receives the unsigned 32-bit value from the masked read above.
                endpoint.setHostFromIp(i);
            }
            // Only protocol 1 gets a query string. It carries the new host together with the port
            // of the server setting.
            if (endpoint.protocol == 1) {
                endpoint.query = new StringBuffer("hp=" + endpoint.host + ":" + server.port + "&p=761");
                return;
            }
            return;
        }
        // On the other half of the toggle only the host is restored; any query string set earlier
        // stays on the endpoint.
        endpoint.setHost(server.host);
    }

    /**
     * The login server named by the string resource "server" (host:port), or by the system
     * property "server" when a run sets it.
     */
    @Override
    public ConnectionInfo getServerInfo() {
        // The value must be host and port separated by a colon: "h:80" gives host h and port 80.
        // Without a colon, server[1] does not exist and indexing it throws. A non-numeric port
        // makes parseInt throw NumberFormatException. With more colons, the parts after the second
        // are ignored.
        String[] server = System.getProperty("server", Gamelet.instance.getString(R.string.server)).split(":");
        return new ConnectionInfo((byte) 2, server[0], Integer.parseInt(server[1]));
    }

    /**
     * A new request is built on every poll from the shared pingAddress, owned by this handler and
     * given a 30000 ms timeout.
     */
    @Override
    public NetTask pollRequest() {
        PacketRequest request = new PacketRequest(PacketRequest.pingAddress);
        request.owner = this;
        request.timeoutMillis = 30000;
        // The path is taken from the network's serverAddress only when PacketRequest.version is 0;
        // otherwise it keeps whatever the constructor set.
        if (PacketRequest.version == 0) {
            request.path = this.client.net.serverAddress;
        }
        return request;
    }
}
