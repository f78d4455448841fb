package unnamed;

import static org.junit.Assert.assertEquals;

import g.Gamelet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The nearby players' list (BackpackScreen.updateInventory, read by drawPlayerMenu): a row's team
 * column holds the player's seat in the player's own team (0 the leader), -1 when the player is in
 * no team of the player's, whatever its level; the level has its own column.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyRowTest {
    @Test
    public void theTeamColumnHoldsTheSeatInTheOwnTeam() {
        Gamelet.instance = Robolectric.buildActivity(Gamelet.class).get();
        GameScreen game = new GameScreen();
        game.mapRenderer = new MapRenderer(game);
        game.backpackScreen = new BackpackScreen(game);
        game.playerState = new PacketHandler(game);
        PetSprite other = new PetSprite(game.mapRenderer, (byte) 1, (short) 9999, 0);
        other.kind = 1;
        other.level = 3;
        game.mapRenderer.sprites[1] = other;
        game.backpackScreen.updateInventory();
        assertEquals(3, game.backpackScreen.hireList.getByte((byte) 4, 0));
        assertEquals(-1, game.backpackScreen.hireList.getByte((byte) 5, 0));
        // A team of two: the player leads (seat 0), the other sits in seat 1.
        game.playerState.teamId = 1;
        game.playerState.skillBag.setInt(0, 0, 1);
        game.playerState.skillBag.setInt(0, 1, 9999);
        game.backpackScreen.updateInventory();
        assertEquals(1, game.backpackScreen.hireList.getByte((byte) 5, 0));
    }
}
