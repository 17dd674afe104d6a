// Stand-in for pinball83's MaskedEditText (not served): an EditText that keeps its text in the form
// of its mask (attribute "mask"; "notMaskedSymbol" marks a slot, "replacementChar" shows an empty
// one). What is typed fills the slots in order.
package com.github.pinball83.maskededittext;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.widget.EditText;

public class MaskedEditText extends EditText {
    private String mask = "";
    private char slot = '*';
    private char replacement = '_';
    private boolean formatting;

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String value = attrs.getAttributeValue(i);
            switch (attrs.getAttributeName(i)) {
                case "mask":
                    mask = value;
                    break;
                case "notMaskedSymbol":
                    slot = value.charAt(0);
                    break;
                case "replacementChar":
                    replacement = value.charAt(0);
                    break;
            }
        }
        // A number field takes the mask's own characters too, or they would be filtered out.
        if ((getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER)
            setKeyListener(DigitsKeyListener.getInstance("0123456789" + mask.replace(String.valueOf(slot), "") + replacement));
        setText(fill(""));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting)
                    return;
                String text = fill(typed(s.toString()));
                if (!text.contentEquals(s)) {
                    formatting = true;
                    s.replace(0, s.length(), text);
                    formatting = false;
                }
            }
        });
    }

    /** Fills the slots with the given characters in order. */
    public void setMaskedText(String text) {
        setText(fill(text));
    }

    /** The characters in the text that are neither the mask's literals nor empty slots. */
    private String typed(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray())
            if (c != replacement && (c == slot || mask.indexOf(c) < 0))
                result.append(c);
        return result.toString();
    }

    private String fill(String text) {
        StringBuilder result = new StringBuilder();
        int next = 0;
        for (char c : mask.toCharArray()) {
            if (c == slot)
                result.append(next < text.length() ? text.charAt(next++) : replacement);
            else
                result.append(c);
        }
        return result.toString();
    }
}
