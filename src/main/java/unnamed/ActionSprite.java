/*
 * Draws a sprite in one of two ways by state: state 2 passes drawing to the owner's action
 * routine, and state 3 draws from the HUD or main camera tile set depending on the owner's mode.
 */
package unnamed;

public final class ActionSprite extends Actor {

	int extra;

	public ActionSprite(MapRenderer field, short id, int step, byte state) {
		super(field, id);
		phase = 2;
		this.state = state;
		moveStep = step;
	}

	@Override
	public void onDraw(CanvasPainter painter, int dx, int dy) {
		if (visible) {
			switch (state) {
			case 2:
				// Steps 132 to 142 are drawn only where owner.isBlocked(x, y) holds.
				if ((moveStep < 132 || moveStep > 142 || owner.isBlocked(x, y))) {
					owner.drawAction(painter, this, moveStep, x + dx, y + dy, extra);
				}

				return;
			case 3:
				if (owner.currentMode != 3 && owner.currentMode != 4) {
					owner.camera.tileSet.drawSprite(painter, this, x + dx, y + dy);
				} else {
					owner.hudCamera.tileSet.drawSprite(painter, this, x + dx, y + dy);
				}

				return;
			}
		}
	}
}
