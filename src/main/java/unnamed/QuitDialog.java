/*
 * Overlays a confirm-or-cancel view on top of the game view. toggle adds the dialog or hides it
 * according to the shown flag; OK asks the game view to exit, while Cancel sets the reset game
 * view back as the only content.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import g.Gamelet;

import ww.mmoxy_.R;

public final class QuitDialog implements View.OnClickListener
{
    private View dialogView;
    /**
     * Tracks whether the dialog was added, since hide replaces the whole content rather than
     * removing the dialog by itself.
     */
    private boolean shown;
    
    public QuitDialog() {
        this.buildView();
    }
    
    /**
     * Called once from the constructor, so each toggle reuses this same view.
     */
    void buildView() {
        this.dialogView = LayoutInflater.from(Gamelet.instance).inflate(R.layout.dlgquit, null);
        final Button button = (Button)this.dialogView.findViewById(R.id.btnOK);
        final Button button2 = (Button)this.dialogView.findViewById(R.id.btnCancel);
        button.setText("\u786e\u5b9a");
        button.setId(100);
        button.setOnClickListener(this);
        button2.setText("\u53d6\u6d88");
        button2.setId(200);
        button2.setOnClickListener(this);
    }
    
    public void hide() {
        Gamelet.instance.gameView.reset();
        Gamelet.instance.setContentView(Gamelet.instance.gameView);
        this.shown = false;
    }
    
    public void toggle() {
        if (this.shown) {
            this.hide();
        }
        else {
            this.shown = true;
            // -1 for both sizes is MATCH_PARENT, so the dialog fills the window above the game
            // view.
            Gamelet.instance.addContentView(this.dialogView, new ViewGroup.LayoutParams(-1, -1));
            this.dialogView.bringToFront();
        }
    }
    
    @Override
    public void onClick(final View view) {
        view.getId();
        switch (view.getId()) {
            case 100: {
                GameView.requestExit();
                break;
            }
            case 200: {
                this.hide();
                break;
            }
        }
    }
}
