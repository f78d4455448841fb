package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A touch reaches the screen that registered the area under it. */
@RunWith(RobolectricTestRunner.class)
public class SceneTouchTest {
    @Test
    public void findItemAtReturnsTheRegisteredArea() {
        final Scene screen = new Scene((byte) 0, 0, null) {
            @Override
            public void paint(CanvasPainter graphics) {
                this.setItem(23, 10, 20, 60, 40);
            }
        };
        screen.paint(null);

        assertEquals(23, screen.findItemAt(40, 30, (byte) 1));
        assertEquals(23, screen.findItemAt(70, 60, (byte) 2));
        assertEquals(268435455, screen.findItemAt(71, 30, (byte) 1));
        assertEquals(268435455, screen.findItemAt(40, 61, (byte) 2));
    }
}
