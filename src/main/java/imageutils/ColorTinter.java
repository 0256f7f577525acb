package imageutils;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import callbacks.Callback;

/**
 * The chat screen's small view helpers: button tints for the normal and pressed states, hiding the
 * keyboard, and the step between picking a file and sending it.
 */
public class ColorTinter
{
    private static ColorTinter s_instance;

    public static synchronized ColorTinter getInstance()
    {
        if (s_instance == null)
        {
            s_instance = new ColorTinter();
        }
        return s_instance;
    }

    public void tint(ImageButton imageButton, int colorRes)
    {
        imageButton.setColorFilter(imageButton.getContext().getColor(colorRes));
    }

    /**
     * The button shows colorRes and pressedColorRes while it is held.
     */
    public void tint(ImageButton imageButton, int colorRes, int pressedColorRes)
    {
        tint(imageButton, imageButton, colorRes, pressedColorRes);
    }

    /**
     * As above, where the touch lands on touchView (a larger frame around the button).
     */
    public void tint(View touchView, ImageButton imageButton, int colorRes, int pressedColorRes)
    {
        tint(imageButton, colorRes);
        touchView.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN)
            {
                tint(imageButton, pressedColorRes);
            }
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            {
                tint(imageButton, colorRes);
            }
            // The click still goes through.
            return false;
        });
    }

    /**
     * The step after a file was picked and found within the limit: the send goes on on the UI
     * thread when the file has content; an empty one runs onEmpty instead, when given.
     */
    public void runIfNotEmpty(Activity activity, long fileSize, Callback onSend, Callback onEmpty)
    {
        if (fileSize > 0)
        {
            activity.runOnUiThread(onSend::run);
        }
        else if (onEmpty != null)
        {
            activity.runOnUiThread(onEmpty::run);
        }
    }

    /**
     * Runs the callback when the user touches the view, e.g. to hide the keyboard when the list
     * is touched. The touch still scrolls.
     */
    public void attachTouchHandler(View view, Callback callback)
    {
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            {
                callback.run();
            }
            return false;
        });
    }

    public void hideKeyboard(Activity activity)
    {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm =
                (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (focus != null && imm != null)
        {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
