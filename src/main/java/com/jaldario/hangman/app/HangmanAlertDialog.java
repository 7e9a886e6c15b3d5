/*
 * Styles the alert dialog's title, message and buttons with the bold font resource. Its text sizes
 * are looked up by dimension name at run time.
 */
package com.jaldario.hangman.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;

import androidx.core.content.res.ResourcesCompat;

import com.jaldario.hangman.R;
import com.talvovel.app.dialog.SmartAlertDialog;

public final class HangmanAlertDialog extends SmartAlertDialog {

    public HangmanAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected Typeface getTitleTypeface() {
        return ResourcesCompat.getFont(getContext(), R.font.yanonekaffeesatz_bold);
    }

    @Override
    protected int getTitleTextDimenResourceId() {
        // getIdentifier looks the dimension up by name in this package's resources and returns 0
        // if it is missing.
        return getContext().getResources().getIdentifier("AlertDialogTitleText", "dimen", getContext().getPackageName());
    }

    @Override
    protected Typeface getMessageTypeface() {
        return ResourcesCompat.getFont(getContext(), R.font.yanonekaffeesatz_bold);
    }

    @Override
    protected int getMessageTextDimenResourceId() {
        return getContext().getResources().getIdentifier("AlertDialogMessageText", "dimen", getContext().getPackageName());
    }

    @Override
    protected Typeface getButtonTypeface() {
        return ResourcesCompat.getFont(getContext(), R.font.yanonekaffeesatz_bold);
    }

    /**
     * Unwraps ContextThemeWrapper layers one at a time until it reaches an Activity. Returns null
     * if some base context is neither an Activity nor a wrapper.
     */
    private Context findActivity(Context context) {
        if (context instanceof Activity) {
            return context;
        } else if (context instanceof ContextThemeWrapper) {
            ContextThemeWrapper contextThemeWrapper = (ContextThemeWrapper) context;
            return findActivity(contextThemeWrapper.getBaseContext());
        }
        return null;
    }


}
