/*
 * Shows a full-screen text-entry form in place of the game view and reports the result to a
 * MessageListener. onRecord builds a fresh view from the layout, applies the title, a length limit
 * and the initial text, then makes that view the activity content. OK passes the text back with
 * the callback id given to onRecord, Cancel only signals done, and both restore the game view.
 * onMessage, onError and setText write into widgets that exist only after onRecord has built the
 * view.
 */
package unnamed;

import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import g.Gamelet;

import ww.mmoxy_.R;

public final class InputDialog implements View.OnClickListener, TextView.OnEditorActionListener, TextListener
{
    private TextView titleView;
    private TextView infoView;
    private TextView textView;
    private EditText inputField;
    private Button okButton;
    private Button cancelButton;
    private View rootView;
    private MessageListener listener;
    /**
     * Id received in onRecord and handed back with the text on OK, so the listener can match the
     * reply to its request.
     */
    private int callbackId;
    
    public InputDialog(final MessageListener listener) {
        this.listener = listener;
    }
    
    /**
     * Hides the keyboard while inputField still holds a widget, then drops the root view and puts
     * the reset game view back as content.
     */
    private void close() {
        this.hideKeyboard();
        this.rootView = null;
        Gamelet.instance.gameView.reset();
        Gamelet.instance.setContentView(Gamelet.instance.gameView);
    }
    
    /**
     * Inflates a new view on every call, so each onRecord starts from fresh widgets. The ids 100
     * and 200 set here are the cases onClick switches on; 999 on the input field matches no case,
     * so clicks on the field take no action.
     */
    void buildView() {
        this.rootView = LayoutInflater.from(Gamelet.instance).inflate(R.layout.sysinput, null);
        this.titleView = (TextView)this.rootView.findViewById(R.id.txtTitle);
        this.infoView = (TextView)this.rootView.findViewById(R.id.txtInfo);
        this.textView = (TextView)this.rootView.findViewById(R.id.txtText);
        this.inputField = (EditText)this.rootView.findViewById(R.id.tbInput);
        this.okButton = (Button)this.rootView.findViewById(R.id.btnOK);
        this.cancelButton = (Button)this.rootView.findViewById(R.id.btnCancel);
        this.inputField.setId(999);
        this.inputField.setOnEditorActionListener(this);
        this.inputField.setOnClickListener(this);
        this.okButton.setText("\u786e\u5b9a");
        this.okButton.setId(100);
        this.okButton.setOnClickListener(this);
        this.cancelButton.setText("\u53d6\u6d88");
        this.cancelButton.setId(200);
        this.cancelButton.setOnClickListener(this);
    }
    
    @Override
    public void onMessage(final String text) {
        this.infoView.setText(text);
    }
    
    @Override
    public void onRecord(final String text, final String initialText, final int maxLength, final int callbackId) {
        this.buildView();
        this.callbackId = callbackId;
        this.titleView.setText(text);
        this.infoView.setText("");
        // The filter array replaces any earlier filters, and because it is set before the text, an
        // initialText longer than maxLength is cut to maxLength.
        final InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
        final InputFilter[] filters = { lengthFilter };
        this.inputField.setFilters(filters);
        this.inputField.setText(initialText);
        this.inputField.forceLayout();
        Gamelet.instance.setContentView(this.rootView);
    }
    
    /**
     * Replaces the text in the input field; the field exists once onRecord has built the view.
     */
    public void setText(final String text) {
        this.inputField.setText(text);
    }
    
    /**
     * Takes the window token from inputField, so buildView must have run first.
     */
    void hideKeyboard() {
        ((InputMethodManager)Gamelet.instance.getSystemService("input_method")).hideSoftInputFromWindow(this.inputField.getApplicationWindowToken(), 0);
    }
    
    @Override
    public void onError(final String text) {
        this.textView.setText(text);
    }
    
    @Override
    public void onClick(final View view) {
        view.getId();
        switch (view.getId()) {
            case 100: {
                // The text is read and reported before close, which drops the view.
                this.listener.onMessage(this.callbackId, this.inputField.getText().toString());
                this.close();
                break;
            }
            case 200: {
                this.inputField.getText().toString();
                // Cancel tells the listener it is done without passing any text.
                this.listener.onDone();
                this.close();
                break;
            }
        }
    }
    
    @Override
    public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
        // Key code 66 is Android's Enter key, which only hides the keyboard; returning true marks
        // every editor action as handled.
        if (keyEvent != null && keyEvent.getKeyCode() == 66) {
            this.hideKeyboard();
        }
        return true;
    }
}
