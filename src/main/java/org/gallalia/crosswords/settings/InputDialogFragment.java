/*
 * Builds an AlertDialog holding one text field, filled from the fragment arguments "hint", "text"
 * and "title" and optionally extended with the layout resource given by "layout". The OK button
 * hands the typed text and the "extra" argument bundle to the host activity when it implements
 * InputListener; Cancel only dismisses.
 */
package org.gallalia.crosswords.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import org.gallalia.crosswords.R;

import ui.dialog.ContextExtensionsKt;

public class InputDialogFragment extends PrefsBaseFragment
{
    /**
     * Kept as a field so the OK listener reads the text at click time rather than at dialog
     * creation.
     */
    private EditText inputField;

    // Walks up the view hierarchy until a view of exactly the given class is found
    private static <T extends View> T findAncestorOfType(View view,
                                                         Class<T> type)
    {
        // Only the exact class matches, so a subclass of type is passed over, and the
        // starting view is tested before its parents.
        while (view != null)
        {
            if (view.getClass() == type)
                return (T) view;

            // A parent that is not a View, such as the hierarchy root, ends the walk and the
            // method returns null.
            ViewParent parent = view.getParent();
            if (parent instanceof View)
                view = (View) parent;
            else
                view = null;
        }

        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_input_dialog, null, false);

        inputField = view.findViewById(R.id.text_field);
        // Found by walking up from the field, so a layout without a TextInputLayout leaves this
        // null and the hint is skipped below.
        TextInputLayout inputLayout = findAncestorOfType(inputField, TextInputLayout.class);
        FrameLayout customLayout = view.findViewById(R.id.custom_layout);
        String title, hint, value;
        // Zero means no extra content and is also the value used when the arguments lack "layout".
        int contentLayout = 0;

        Bundle arguments = getArguments();
        if (arguments != null)
        {
            hint = arguments.getString("hint");
            value = arguments.getString("text");
            title = arguments.getString("title");
            contentLayout = arguments.getInt("layout", 0);
        }
        else
        {
            title = null;
            hint = null;
            value = null;
        }

        // The extra layout is attached inside custom_layout, within the same dialog view as the
        // text field.
        if (contentLayout != 0)
            inflater.inflate(contentLayout, customLayout, true);

        inputField.setText(value);
        if (inputLayout != null)
            inputLayout.setHint(hint);

        return new AlertDialog.Builder(getActivity(),
                ContextExtensionsKt.resolveIntAttribute(getActivity(), R.attr.dialogTheme, true))
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        FragmentActivity activity = getActivity();
                        // When the host activity does not implement InputListener, the click only
                        // closes the dialog and the typed text is dropped.
                        if (activity instanceof InputListener)
                        {
                            String input = inputField.getText().toString();

                            Bundle extra = null;
                            // extra is passed back unchanged, so a caller can attach its own
                            // context; it stays null without arguments or an "extra" entry.
                            if (arguments != null)
                                extra = arguments.getBundle("extra");

                            ((InputListener) activity).onInputSubmitted(input, extra);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public interface InputListener
    {
        void onInputSubmitted(String input, Bundle extra);
    }
}
