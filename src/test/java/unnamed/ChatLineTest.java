package unnamed;

import static org.junit.Assert.assertEquals;

import g.Gamelet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A chat line's icon codes (DialogueBox): "/f" and two digits becomes an icon; codes of 16 and up
 * show only while the player has equipment entries, but the text around them stays either way.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLineTest {
	@Test
	public void textAroundAnEquipmentCodeStaysWithoutEquipment() {
		Gamelet.instance = Robolectric.buildActivity(Gamelet.class).get();
		PacketHandler player = new PacketHandler(new GameScreen());
		// "[系统]:" (5), "ab", an icon (1) and "cd".
		assertEquals(10, DialogueBox.create(player, (byte) 0, "ab/f05cd").textLength());
		// Code 19 without equipment: no icon, the text stays.
		assertEquals(9, DialogueBox.create(player, (byte) 0, "ab/f20cd").textLength());
	}
}
