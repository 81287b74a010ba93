/*
 * Spinner that opens a dialog of checkboxes instead of its dropdown and shows a summary of the
 * checked items. setItems must run before any click. The dialog's OK button cancels the dialog,
 * which runs onCancel; onCancel rewrites the single adapter entry with the summary and notifies
 * the listener.
 */
package com.gardetix.modelo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner que permite marcar vários itens de uma vez.
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener,
        DialogInterface.OnCancelListener {
    private List<String> items;
    /**
     * Holds one flag per entry of items, in the same order; setItems resets it to all false.
     */
    private boolean[] checkedStates;
    private OnSelectionChangedListener listener;
    private String defaultLabel;

    public MultiSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String getItemAtPosition(int pos) {
        // Reads from items rather than the adapter, which only ever holds the summary text. A
        // negative pos still reaches List.get and throws.
        if (items == null) {
            return null;
        }
        if (pos < items.size()) {
            return items.get(pos);
        } else {
            return null;
        }
    }

    public boolean isChecked(int index) {
        // Throws a NullPointerException before setItems and an index error for an index outside
        // items.
        return checkedStates[index];
    }

    public void setItems(List<String> items, String allText, OnSelectionChangedListener listener) {
        this.items = items;
        this.defaultLabel = allText;
        this.listener = listener;

        checkedStates = new boolean[items.size()];
        for (int i = 0; i < checkedStates.length; i++) {
            checkedStates[i] = false;
        }

        // The adapter holds one entry, the all-items label, so the closed spinner shows it until a
        // selection is confirmed.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, new String[] { allText }) {

            /**
             * Metodo herdado pelo ArrayAdapter, usado para colocar a fonte no spinner.
             */
            @Override
            public View getDropDownView(int position,
                                        View convertView,
                                        ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);

                // The font asset is loaded again on every call; the cast holds because
                // simple_spinner_item is a single TextView.
                Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/san_francisco.otf");
                ((TextView) v).setTypeface(myTypeface);
                return v;
            }

            /**
             * Metodo herdado pelo ArrayAdapter, usado para colocar a fonte no spinner.
             */
            @Override
            public View getView(int position,
                                View convertView,
                                ViewGroup parent) {
                View vw = super.getView(position, convertView, parent);

                Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/san_francisco.otf");
                ((TextView) vw).setTypeface(myTypeface);

                return vw;
            }

        };

        setAdapter(adapter);
    }

    public List<String> getItems() {
        return items;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        //ficar verificando se algum item está marcado
        StringBuffer spinnerBuffer = new StringBuffer();
        boolean someUncheck = false;
        // Example: items A, B, C with A and C checked builds "A, C, ", which is trimmed below to
        // "A, C". With all items checked, or an empty list, the default label is used instead.
        for (int i = 0; i < items.size(); i++) {
            if (checkedStates[i]) {
                spinnerBuffer.append(items.get(i));
                spinnerBuffer.append(", ");
            } else {
                someUncheck = true;
            }
        }
        String spinnerText;
        if (someUncheck) {
            spinnerText = spinnerBuffer.toString();
            // When nothing is checked the buffer is empty and the spinner shows an empty string.
            if (spinnerText.length() > 2) {
                spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
            }
        } else {
            spinnerText = defaultLabel;
        }

        // altera o texto no spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item,
                new String[] {spinnerText});
        setAdapter(adapter);
        // The listener must have been set, and it receives the internal array itself, not a copy.
        listener.onSelectionChanged(checkedStates);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (isChecked)
            checkedStates[which] = true;
        else
            checkedStates[which] = false;
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Not cancelable, so back and outside touches leave the dialog open. OK is the only way
        // out, and its cancel call still reaches onCancel.
        builder.setCancelable(false);

        // coloca todos os itens no dialog, com o mesmo status anterior
        builder.setMultiChoiceItems(
                items.toArray(new CharSequence[items.size()]),
                checkedStates, this);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // quando o botão OK é pressionado, chama o método "onCancel ()"
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setOnCancelListener(this);
        builder.show();
        // Returns true without calling the superclass, so the standard spinner popup never opens.
        return true;
    }

    public interface OnSelectionChangedListener {
        /**
         * Receives one flag per item, in the order given to setItems.
         */
        void onSelectionChanged(boolean[] selected);
    }
}
