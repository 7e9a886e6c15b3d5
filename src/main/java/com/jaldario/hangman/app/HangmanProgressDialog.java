/*
 * Styles the progress dialog with the bold font and fixed title and message dimensions. Its
 * message colour comes from the current theme.
 */
package com.jaldario.hangman.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;

import androidx.core.content.res.ResourcesCompat;

import com.jaldario.hangman.R;
import com.talvovel.app.dialog.SmartProgressDialog;

public final class HangmanProgressDialog extends SmartProgressDialog {

    public HangmanProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected Typeface getTitleTypeface() {
        return ResourcesCompat.getFont(getContext(), R.font.yanonekaffeesatz_bold);
    }

    @Override
    protected int getTitleTextDimenResourceId() {
        return R.dimen.AlertDialogTitleText;
    }

    @Override
    protected Typeface getMessageTypeface() {
        return ResourcesCompat.getFont(getContext(), R.font.yanonekaffeesatz_bold);
    }

    @Override
    protected int getMessageTextColorResourceId() {
        // Reads dialogMessageTextColor from the context's theme. The fallback is the platform's
        // light primary text colour, and the resolved colour value is returned.
        TypedArray a = getContext().obtainStyledAttributes(R.styleable.DialogStyle);
        int messageTextColor = a.getColor(R.styleable.DialogStyle_dialogMessageTextColor, ResourcesCompat.getColor(getContext().getResources(), android.R.color.primary_text_light, null));
        // The TypedArray must be recycled once the colour has been read from it.
        a.recycle();
        return messageTextColor;
    }

    /**
     * Unwraps ContextThemeWrapper layers until it reaches an Activity, and returns null when the
     * chain ends elsewhere.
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

    @Override
    protected int getMessageTextDimenResourceId() {
        return R.dimen.AlertDialogMessageText;
    }

}
