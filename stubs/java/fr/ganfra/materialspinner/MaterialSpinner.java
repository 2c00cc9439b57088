// Stand-in for fr.ganfra.materialspinner.MaterialSpinner (ganfra material-spinner), which Maven Central
// does not serve: a Spinner with a hint (app:ms_hint). As in the library, a set hint is shown as item 0 of
// the adapter, and the item-selected listener gets positions shifted by one, so the hint reports -1;
// setSelection is not shifted.
package fr.ganfra.materialspinner;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class MaterialSpinner extends Spinner {

    private CharSequence hint;

    public MaterialSpinner(Context context) {
        super(context);
    }

    /**
     * Reads only ms_hint; the library's other ms_ attributes, such as its error text, floating
     * label and colours, are ignored, and nothing is drawn beyond what a plain Spinner draws,
     * unlike the library, which draws a floating label, an underline and error text.
     */
    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        int hintAttr = context.getResources().getIdentifier("ms_hint", "attr", context.getPackageName());
        if (hintAttr != 0) {
            TypedArray array = context.obtainStyledAttributes(attrs, new int[]{hintAttr});
            hint = array.getText(0);
            array.recycle();
        }
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(hint == null ? adapter : new HintAdapter(adapter));
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(parent, view, hint == null ? position : position - 1, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    private class HintAdapter extends BaseAdapter {
        private final SpinnerAdapter adapter;

        HintAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? hint : adapter.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position == 0 ? -1 : adapter.getItemId(position - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hintView(android.R.layout.simple_spinner_item, parent)
                    : adapter.getView(position - 1, null, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hintView(android.R.layout.simple_spinner_dropdown_item, parent)
                    : adapter.getDropDownView(position - 1, null, parent);
        }

        private View hintView(int layout, ViewGroup parent) {
            TextView view = (TextView) LayoutInflater.from(getContext()).inflate(layout, parent, false);
            view.setText(hint);
            view.setTextColor(view.getHintTextColors());
            return view;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
