/*
 * Binds each of a product's options to one list row, choosing the row's layout from the option's
 * type, whether it is a custom property, and the platform named in AppConstants.platform. A row
 * can be a horizontal value list, a text that opens a pick dialog, an inline text field, or, on
 * KartRocket and Opencart, a date picker or message field. List taps, dialog picks, typed text and
 * auto-selection go through selectOption and selectOptionWithText. Date picks and message fields
 * call the value listener directly. Each path reports the option, the chosen OptionValue and the
 * row position to the ValueListener, ClickListener or TextSelectionListener the caller set. When a
 * parent option is set, a picked value is matched against parent value names that carry "(primary
 * x secondary)" dimensions, the rows holding those dimensions are recorded, and every row is
 * rebound so those rows show a required mark.
 */
package com.qualaro.widget.horizontalview;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.OptionQuantity;
import com.qualaro.model.OptionValue;
import com.qualaro.model.Product2;
import com.qualaro.model.ProductOption;
import com.qualaro.carplus.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LinkNavigator;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds state that spans rows, namely the dimension indices, the dialog's selected index and the
 * per-option checked indices, so binding or tapping one row can change what another row shows.
 */
public class HorizontalOptionsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<ProductOption> options;
    private ProductOption parentOption = null;
    /**
     * Static, so one list is shared by every instance of this adapter; it is replaced on each
     * available value tap while a parent option is set.
     */
    public static List<OptionValue> filteredValues;
    /**
     * primaryIndex and secondaryIndex are row positions, -1 until found, of the options whose
     * value codes equal the parent's dimensions; selectedIndex is the value last picked in a
     * dropdown dialog, one field for all options.
     */
    private int secondaryIndex = -1, primaryIndex = -1, selectedIndex = 0;
    public ValueListener valueListener;
    public ClickListener clickListener;
    /**
     * The last picked date as day/month/year with a 1-based month and no spaces.
     */
    String selectedDate = "";
    private Product2 product;
    public boolean selectable = false;
    public TextSelectionListener selectionListener;
    private boolean multiSelect = false;
    /**
     * Only its keys are read: an option whose lowercased name contains a key shows the size chart
     * link.
     */
    JSONObject sizeChartKeys;
    /**
     * Forwarded with multiSelect to each row's setupOptionAdapter at bind time, so a change
     * through setMultiSelectConfig reaches only rows bound afterwards.
     */
    private int columnCount = 4;
    private boolean hasSizeChart;
    /** The custom dialog's checked indices of each option, shared by every row bound to it. */
    private final Map<ProductOption, List<String>> checkedIndices = new HashMap<>();

    public interface ValueListener {
        void onOptionSelected(ProductOption option, OptionValue value, int position);
        void onOptionUpdated(ProductOption option, OptionValue value, int position);
    }
    public interface TextSelectionListener {
        void onTextSelected(ProductOption option, OptionValue value, int position, String text);
    }

    public interface ClickListener {
        void onOptionClicked(ProductOption option, OptionValue value, int position);
    }

    /**
     * When hasSizeChart is true, sizeChartKeys must be non-null; otherwise every bind throws in
     * the size chart loop and getView's catch returns the row half-bound.
     */
    public HorizontalOptionsAdapter(Context context, Product2 product, boolean hasSizeChart, JSONObject sizeChartKeys) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.options = product.getOptions();
        this.product = product;
        this.hasSizeChart = hasSizeChart;
        this.sizeChartKeys = sizeChartKeys;
    }

    @Override
    public int getCount() {
        // One row per option; getItemId returns the row position itself.
        return options.size();
    }

    @Override
    public Object getItem(int i) {
        return options.get((i));
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Recycled rows of the options layout reuse the holder kept in the view tag; a date or text
     * row's view is not reused, since its holder points at views of another layout. Any failure
     * while binding is caught, and the view is returned as far as it got.
     */
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        try {
            if (view != null && view.findViewById(R.id.options_twowayview) != null) {
                holder = (ViewHolder) view.getTag();
            } else {

                view = inflater.inflate(R.layout.template_horizontal_options, null);
                holder = new ViewHolder();

                holder.titleText = view.findViewById(R.id.option_title_textview);
                holder.optionList = view.findViewById(R.id.options_twowayview);
                holder.sizeChartText = view.findViewById(R.id.sizechart_textview);
                holder.listContainer = view.findViewById(R.id.linear_horrizontal_list);
                holder.customTitle = view.findViewById(R.id.title_text_customoptions);
                holder.frameLayout = view.findViewById(R.id.frame_layout);
                holder.customContentText = view.findViewById(R.id.custom_content_txt);
                holder.customContentEdit = view.findViewById(R.id.custom_content_edit);

                view.setTag(holder);
            }
            final ProductOption option = options.get(position);

            // Reset first because a recycled row may still show the custom text, edit field or
            // size chart link of the option it held before.
            holder.customContentText.setVisibility(View.GONE);
            holder.customContentEdit.setVisibility(View.GONE);
            holder.sizeChartText.setVisibility(View.GONE);

            if(hasSizeChart) {
                // Keys are compared as given against the lowercased name, so a key with uppercase
                // letters never matches; the first hit is enough to show the link.
                Iterator<String> sizeChartKey = sizeChartKeys.keys();
                while( sizeChartKey.hasNext() ) {
                    String key = sizeChartKey.next();
                    if(option.getName().toLowerCase().contains(key)) {
                        holder.sizeChartText.setVisibility(View.VISIBLE);
                        break;
                    }
                }

                // Attached whenever size charts are on, even while the link stays hidden; it opens
                // the chart for the whole product, not for this option.
                holder.sizeChartText.setOnClickListener(v -> {
                    onSizeChartClick(v);
                });
            }

            // Three cases follow: value pickers, free text on custom properties, and everything
            // else, which is bound only on KartRocket and Opencart.
            if (option.getType().equals(ProductOption.OptionType.GENERAL_PICKER)) {
                final List<OptionValue> values = option.getValues();
                if (option.isCustomProperty()) {
                    holder.listContainer.setVisibility(View.GONE);
                    holder.frameLayout.setVisibility(View.VISIBLE);
                    holder.customTitle.setText(option.getName());
                    holder.customContentText.setVisibility(View.VISIBLE);
                    // The dialog's checked indices are kept per option, not per recycled row.
                    if (!checkedIndices.containsKey(option)) checkedIndices.put(option, new ArrayList<String>());
                    holder.selectedIndices = checkedIndices.get(option);
                    // Requires at least one value; an empty list throws, and the outer catch
                    // returns the row half-filled. A rebind shows the value already chosen.
                    holder.customContentText.setText((option.getSelectedValue() != null ? option.getSelectedValue() : values.get(0)).getName());
                    // Index 0 is selected on the first bind, so the shown text and the selection
                    // agree before the dialog is opened; a rebind keeps the user's choice.
                    if (option.getSelectedValue() == null) selectOption(holder, position, 0, values);
                    // The dialog works on this same holder, so its picks rewrite this row's text
                    // and the option's shared checked indices.
                    holder.customContentText.setOnClickListener(v -> {
                        showMultiSelectDialog(option, holder, position, values, v);
                    });
                } else {
                    // Required titles end with an asterisk and a colon; optional ones get a plain
                    // "(Optional)" suffix.
                    if (option.isRequired()) {
                        holder.listContainer.setVisibility(View.VISIBLE);
                        holder.frameLayout.setVisibility(View.GONE);
                        holder.titleText.setText(withRequiredMark(option.getName()) + ":");
                    } else {
                        holder.listContainer.setVisibility(View.VISIBLE);
                        holder.frameLayout.setVisibility(View.GONE);
                        holder.titleText.setText(option.getName() + ": (Optional)");
                    }

                    String[] optionValues = new String[values.size()];
                    int j = 0;
                    for (OptionValue value : values) {
                        optionValues[j] = value.getName();
                        j++;
                    }
                    new ArrayAdapter<String>(context, R.layout.template_spinner_item, optionValues).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    holder.optionList.setupOptionAdapter(values, multiSelect, columnCount, options.size());
                    holder.optionList.setHasFixedSize(true);
                    // A rebind replaces the row's touch listener, so only this option's handler runs.
                    holder.optionList.removeOnItemTouchListener(holder.touchListener);
                    // Tapping the value that is already highlighted does nothing, so listeners
                    // hear only changes.
                    holder.optionList.addOnItemTouchListener(holder.touchListener = new ClickTouchListener(context, new ClickTouchListener.ItemClickListener() {
                        @Override
                        public void onItemClick(View view, int valuePosition) {
                            if(holder.optionList.adapter.selectedPosition != valuePosition)
                                selectOption(holder, position, valuePosition, values);
                        }
                    }));
                }
                // Runs on every bind, after the list is set up. Shopify products with a single
                // option pick the first value that has an in-stock variant of the same title, or
                // index 0 if none does. With several options, only the value already chosen is
                // highlighted again; indexOf gives -1 if it left the list, and
                // selectOptionWithText ignores -1. Other platforms always select index 0.
                if (AppConfig.autoSelectOptionValues) {
                    if (AppConstants.platform.equals("Shopify")) {
                        if (product.getOptions().size() == 1) {
                            boolean selectFirst = true;
                            int index = 0;
                            for (OptionValue value : values) {
                                if (isValueAvailable(value.getName())) {
                                    selectFirst = false;
                                    selectOption(holder, position, index, values);
                                    break;
                                }
                                index++;
                            }
                            if (selectFirst)
                                selectOption(holder, position, 0, values);
                        } else if (option.getSelectedValue() != null) {
                            selectOption(holder, position, option.getValues().indexOf(option.getSelectedValue()), values);
                        }
                    } else {
                        selectOption(holder, position, 0, values);
                    }
                }
            } else if (option.getType().equals(ProductOption.OptionType.TEXT_INPUT) && option.isCustomProperty()) {

                // Custom text options hide the value list and use the inline edit field of the
                // custom frame.
                holder.listContainer.setVisibility(View.GONE);
                holder.frameLayout.setVisibility(View.VISIBLE);
                holder.customContentText.setVisibility(View.GONE);
                holder.customContentEdit.setVisibility(View.VISIBLE);
                holder.customTitle.setText(option.getName());
                // A rebind replaces the row's watcher, so typing updates only this option.
                holder.customContentEdit.removeTextChangedListener(holder.textWatcher);
                holder.customContentEdit.addTextChangedListener(holder.textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Each change replaces the option's values with one value holding the
                        // whole text, so index 0 is always the typed value; clearing the field
                        // still leaves one value, with empty text.
                        String text = holder.customContentEdit.getText().toString();
                        OptionValue value = new OptionValue();
                        value.setText(text);
                        option.setValues(new ArrayList<>());
                        option.addValue(value);
                        selectOption(holder, position, 0, option.getValues());
                    }
                });
            } else {
                if (AppConstants.platform.equals("KartRocket") || AppConstants.platform.equals("Opencart")) {

                    if (option.getType().equals(ProductOption.OptionType.DATE)) {
                        view = inflater.inflate(R.layout.template_option_datepicker, null);
                        holder.dateText = view.findViewById(R.id.date_text);
                        holder.dateLabel = view.findViewById(R.id.date_label);

                        if (option.isRequired()) {
                            holder.dateLabel.setText(withRequiredMark(option.getName()));
                        } else {
                            holder.dateLabel.setText(option.getName());
                        }

                        // The second setStroke overrides the first, so an unpicked date has a 1dp
                        // light gray border on white with 2dp corners; showDatePicker recolours
                        // this same drawable once a date is set.
                        final GradientDrawable drawable = new GradientDrawable();
                        drawable.setStroke(AppUtils.dpToPx(1.0), Color.BLACK); // set stroke width and stroke color
                        drawable.setCornerRadius(AppUtils.dpToPx(2.0));
                        drawable.setStroke(AppUtils.dpToPx(1.0), context.getResources().getColor(R.color.gray_text_extra_light));  // set button stroke color and width
                        drawable.setColor(Color.WHITE);
                        holder.dateText.setBackground(drawable);

                        holder.dateText.setOnClickListener(v -> {
                            showDatePicker(holder, drawable, holder, option, position, v);
                        });
                    } else if (option.getType().equals(ProductOption.OptionType.TEXT_INPUT)) {
                        view = inflater.inflate(R.layout.template_option_edittext, null);
                        holder.editText = view.findViewById(R.id.option_edittext);
                        holder.editTitle = view.findViewById(R.id.option_title);

                        holder.editText.setHint("Enter your message");

                        view.setTag(holder);
                        if (option.isRequired()) {
                            holder.editTitle.setText(option.getName() + "*");
                        } else {
                            holder.editTitle.setText(option.getName());
                        }

                        // The message is reported only when the field loses focus, not while
                        // typing; text, label and code all carry the typed text, and the value is
                        // marked custom.
                        holder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                if (!hasFocus) {
                                    EditText text = (EditText) view;
                                    OptionValue value = new OptionValue();
                                    value.setText(text.getText().toString());
                                    value.setLabel(text.getText().toString());
                                    value.setCode(text.getText().toString());
                                    value.setCustom(true);
                                    valueListener.onOptionUpdated(option, value, position);
                                }
                            }
                        });
                    } else {

                        if (option.isRequired()) {
                            holder.titleText.setText(withRequiredMark(option.getName()));
                        } else {
                            holder.titleText.setText(option.getName());
                        }

                        final List<OptionValue> values = option.getValues();
                        String[] optionValues = new String[values.size()];
                        int i = 0;
                        try {
                            // With a parent option, the first value's code decides which rows hold
                            // the dimensions, and those rows' titles get the asterisk. An option
                            // with no values throws at get(0), and the inner catch skips the rest
                            // of this block.
                            if (this.parentOption != null) {
                                updateSelectionIndices(values.get(0).getCode());
                                if (primaryIndex == position || secondaryIndex == position) {
                                    holder.titleText.setText(withRequiredMark(option.getName()));
                                } else {
                                    holder.titleText.setText(option.getName());
                                }
                            }

                            if (position != secondaryIndex) {
                                for (OptionValue value : values) {
                                    if (value.getPrice() > 0) {
                                        if (value.getQuantity().equals("0")) {
                                            optionValues[i] = value.getName() + " (Out Of Stock)";
                                        } else {
                                            optionValues[i] = value.getName() + " (+Rs." + value.getPrice() + ")";
                                        }
                                    } else {
                                        optionValues[i] = value.getName();
                                    }

                                    i++;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        holder.optionList.setupOptionAdapter(values, multiSelect, columnCount, options.size());

                        holder.optionList.removeOnItemTouchListener(holder.touchListener);
                        holder.optionList.addOnItemTouchListener(holder.touchListener = new ClickTouchListener(context, new ClickTouchListener.ItemClickListener() {
                            @Override
                            public void onItemClick(View view, int i) {
                                // A position of -1 is ignored, and a value that is not available
                                // is ignored without highlighting it or calling any listener.
                                if (i != -1) {
                                    if (position != -1) {
                                        OptionValue value = values.get(i);
                                        if(value.isAvailable()) {
                                            holder.optionList.updateOptions(values, i, options.size());
                                            if (HorizontalOptionsAdapter.this.parentOption != null) {
                                                // Related parent values are recomputed from the
                                                // tapped value; if any match, every row is rebound
                                                // so the dimension rows refresh, which also re-runs
                                                // this row's setup.
                                                filteredValues = filterRelatedValues(values.get(i));
                                                if (filteredValues.size() > 0) {
                                                    HorizontalOptionsAdapter.this.notifyDataSetChanged();
                                                }
                                            }
                                            valueListener.onOptionSelected(option, values.get(i), position);
                                        }
                                    } else {
                                        filteredValues = new ArrayList<>();
                                        HorizontalOptionsAdapter.this.notifyDataSetChanged();
                                        valueListener.onOptionSelected(null, null, position);
                                    }
                                }
                            }
                        }));
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    private void onSizeChartClick(View v) {
       LinkNavigator.openSizeChart(context, product);
    }

    /**
     * Lists the option's values in a dialog. A checkbox display toggles indices and leaves the
     * dialog open. Any other display type picks one value and closes it.
     */
    private void showMultiSelectDialog(final ProductOption option, final ViewHolder holder, final int position, final List<OptionValue> values, View v) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_multi_select_options);
        ImageView closeIcon = dialog.findViewById(R.id.close_icon);
        final FontTextView doneText = dialog.findViewById(R.id.done_txt);
        final FontTextView customTitleText = dialog.findViewById(R.id.custom_title_txt);
        ListView optionList = dialog.findViewById(R.id.custom_option_list);
        final FrameLayout doneButtonLayout = dialog.findViewById(R.id.done_button_layout);
        final FrameLayout doneButtonParent = dialog.findViewById(R.id.done_button_parent_container);
        final FrameLayout rootLayout = dialog.findViewById(R.id.root_rel);
        final View lineView = dialog.findViewById(R.id.view_line);

        customTitleText.setText(option.getName());
        // The list adapter gets holder.selectedIndices itself, so the toggles below show up on its
        // next updateOptions.
        final OptionListAdapter adapter = new OptionListAdapter(context, option.getValues(), true, holder.selectedIndices, options);
        optionList.setAdapter(adapter);
        optionList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // selectedIndex is one field for the whole adapter, holding the last dropdown pick of any
        // option.
        adapter.updateOptions(option.getValues(), selectedIndex, holder.selectedIndices);
        adapter.notifyDataSetChanged();

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(10);
        shape.setBounds(0, 50, 0, 0);

        shape.setColor(Color.parseColor(AppConstants.primaryColor));
        doneButtonLayout.setBackground(shape);

        optionList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int valuePosition, long id) {
                if (option.getDisplayType().equalsIgnoreCase("checkbox")) {
                    // Indices are kept as decimal strings, so remove takes the String overload and
                    // drops by value, not by position: tapping index 2 twice adds and then removes
                    // "2".
                    if (holder.selectedIndices.contains(valuePosition + "")) {
                        holder.selectedIndices.remove(valuePosition + "");
                    } else {
                        holder.selectedIndices.add(valuePosition + "");
                    }
                    // Names are joined in the order their indices were added: checking 2 and then
                    // 0 gives the name of value 2, a comma, and the name of value 0, with the
                    // trailing ", " cut off. With nothing checked the text stays empty.
                    String selectedtext = "";
                    if (holder.selectedIndices.size() > 0) {
                        int selectedItemIndex = 0;
                        for (int i = 0; i < holder.selectedIndices.size(); i++) {
                            selectedItemIndex = Integer.parseInt(holder.selectedIndices.get(i));
                            selectedtext += option.getValues().get(selectedItemIndex).getName() + ", ";
                        }
                        selectedtext = selectedtext.substring(0, selectedtext.length() - 2);
                        selectedtext = selectedtext.trim();
                    }
                    adapter.updateOptions(option.getValues(), selectedIndex, holder.selectedIndices);
                    adapter.notifyDataSetChanged();
                    // The tapped index is passed even when this tap unchecked it; the joined text
                    // carries the actual selection.
                    selectOptionWithText(holder, position, valuePosition, values, selectedtext);
                    holder.customContentText.setText(selectedtext);
                } else {
                    dialog.dismiss();
                    holder.customContentText.setText(option.getValues().get(valuePosition).getName());
                    selectedIndex = valuePosition;
                    selectOption(holder, position, valuePosition, values);
                }
            }
        });

        // Heights are raw pixels written into the root's existing layout params before the dialog
        // is shown; other display types keep the layout's own size.
        if (option.getDisplayType().equalsIgnoreCase("dropdown")) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                    rootLayout.getLayoutParams();
            params.height = 700;

            doneText.setVisibility(View.GONE);
            doneButtonParent.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        } else if (option.getDisplayType().equalsIgnoreCase("checkbox")) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                    rootLayout.getLayoutParams();
            params.height = 940;

            doneText.setVisibility(View.VISIBLE);
            doneButtonParent.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
        }

        // Close and Done both only dismiss: each tap above has already been applied, so nothing
        // more is committed here.
        closeIcon.setOnClickListener(v1 -> closeDialog(dialog, v1));
        doneText.setOnClickListener(v1 -> dismissDialog(dialog, v1));
        dialog.show();
    }

    private static void closeDialog(Dialog dialog, View v1) {
        dialog.dismiss();
    }

    private static void dismissDialog(Dialog dialog, View v1) {
        dialog.dismiss();
    }

    /**
     * At its one call site dateHolder and holder are the same row holder, and drawable is the
     * background that getView gave the date field.
     */
    private void showDatePicker(final ViewHolder dateHolder, final GradientDrawable drawable, final ViewHolder holder, final ProductOption option, final int position, View v) {
        final Calendar calendar = Calendar.getInstance();
        final OptionValue value = new OptionValue();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        // The picker opens on today's date.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this.context,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Calendar months are 0-based, so month index 2 shows as 3; the label has
                        // spaces around the slashes and the stored value has none.
                        dateHolder.dateText.setText(dayOfMonth + " / " + (monthOfYear + 1) + " / " + year);

                        drawable.setStroke(AppUtils.dpToPx(1.0), Color.parseColor(AppConstants.accentColor)); // set stroke width and stroke color
                        // toHexString gives the ARGB digits; the first two are dropped and "ff" is
                        // put in front, so the fill is opaque. For "#80FF0000" the int prints as
                        // "80ff0000" and becomes "#ffff0000".
                        String color = Integer.toHexString(Color.parseColor(AppConstants.accentColor));
                        int colorFinal = Color.parseColor("#ff" + color.substring(2, color.length()));
                        drawable.setColor(colorFinal);
                        holder.dateText.setBackground(drawable);
                        holder.dateText.setTextColor(context.getResources().getColor(R.color.white));
                        holder.dateText.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
                        selectedDate = "" + dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
                        value.setText(selectedDate);
                        value.setLabel(selectedDate);
                        value.setCode(selectedDate);
                        value.setCustom(true);
                        // A new value is built on each opening of the picker, so every pick is
                        // reported as a fresh custom value.
                        valueListener.onOptionSelected(option, value, position);
                    }
                }, year, month, day);
        final Calendar today = Calendar.getInstance();
        DatePicker datePicker = datePickerDialog.getDatePicker();
        today.add(Calendar.DATE, 0);
        // The minimum is today at midnight, so today can still be picked while earlier days
        // cannot.
        today.set(Calendar.HOUR_OF_DAY, today.getMinimum(Calendar.HOUR_OF_DAY));
        today.set(Calendar.MINUTE, today.getMinimum(Calendar.MINUTE));
        today.set(Calendar.SECOND, today.getMinimum(Calendar.SECOND));
        today.set(Calendar.MILLISECOND, today.getMinimum(Calendar.MILLISECOND));

        datePicker.setMinDate(today.getTimeInMillis());

        datePickerDialog.setTitle("Select Date");
        datePickerDialog.show();
    }

    /**
     * The first variant whose title equals the value name, ignoring case, decides the result; a
     * name with no matching variant counts as unavailable.
     */
    private boolean isValueAvailable(String key) {
        for (OptionQuantity quantity : product.getVariants()) {
            if (quantity.getTitle().equalsIgnoreCase(key)) {
                return (quantity.getQuantity() > 0);
            }
        }
        return false;
    }

    /**
     * Used by list taps, dropdown picks, auto-selection and typed text, which carry no selection
     * text.
     */
    private void selectOption(ViewHolder holder, int position, int valuePosition, List<OptionValue> values) {
        selectOptionWithText(holder, position, valuePosition, values, "");
    }

    /**
     * -1 is a no-op. The text listener takes priority. valueListener is told only on KartRocket or
     * Opencart and clickListener only on WooCommerce when no text listener is set; otherwise only
     * the list highlight changes.
     */
    private void selectOptionWithText(ViewHolder holder, int position, int valuePosition, List<OptionValue> values, String text) {
        if (valuePosition != -1) {
            final ProductOption option = options.get(position);
            holder.optionList.updateOptions(values, valuePosition, options.size());
            if(selectionListener != null) {
                selectionListener.onTextSelected(option, values.get(valuePosition), position, text);
            } else if (AppConstants.platform.equals("KartRocket") || AppConstants.platform.equals("Opencart")) {
                valueListener.onOptionSelected(option, values.get(valuePosition), position);
            } else if (AppConstants.platform.equals("WooCommerce")) {
                clickListener.onOptionClicked(option, values.get(valuePosition), position);
            }
        }
    }

    /**
     * Only the appended "*" carries the red span: "Size" becomes "Size*" with the span covering
     * index 4 to 5, and the exclusive bounds keep any text appended later uncoloured.
     */
    private SpannableStringBuilder withRequiredMark(String title) {
        final SpannableStringBuilder sb = new SpannableStringBuilder();

        sb.append(title);

        final int start = sb.length();
        sb.append("*");
        final int end = sb.length();

        int textColor = Color.RED;

        sb.setSpan(new ForegroundColorSpan(textColor), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    /**
     * A non-null parent turns on dimension linking in later binds and taps; null turns it off.
     */
    public void setParentOption(ProductOption parent) {
        this.parentOption = parent;
    }

    /**
     * Collects parent values whose names contain the code followed by "x"; code "20" matches
     * "Frame (20x30)" but not "Frame (30x20)". If none match, the key stays empty and
     * updateSelectionIndices returns at once, keeping the old indices.
     */
    private List<OptionValue> filterRelatedValues(OptionValue value) {
        String key = "";
        List<OptionValue> optionsList = new ArrayList<>();
        if (parentOption == null)
            return optionsList;
        for (OptionValue parentValue : parentOption.getValues()) {
            if (parentValue.getName().contains(value.getCode() + "x")) {
                optionsList.add(parentValue);
                key = value.getCode();
            }
        }
        updateSelectionIndices(key);
        return optionsList;
    }

    /**
     * Finds the first parent value whose name contains the key, takes the text between its first
     * "(" and ")", and splits it on "x": "(20x30)" gives primary "20" and secondary "30". It then
     * scans the options in order for values whose code equals either one. A parse failure, such as
     * no "x", is caught, and the indices keep their old values.
     */
    private void updateSelectionIndices(String key) {
        try {
            if (key.length() == 0)
                return;

            if (parentOption == null)
                return;

            String dimensionValueName = "";

            for (OptionValue parentValue : parentOption.getValues()) {
                if (parentValue.getName().contains(key)) {
                    dimensionValueName = parentValue.getName();
                    break;
                }
            }
            if (dimensionValueName.length() == 0)
                return;

            // The parent value's name carries the dimensions as "(primary x secondary)"
            String dimensions = dimensionValueName.substring(dimensionValueName.indexOf("(") + 1, dimensionValueName.indexOf(")"));
            String primaryDimension = dimensions.split("x")[0];
            String secondaryDimension = dimensions.split("x")[1];

            // Neither index is reset before the scan, so one left from an earlier call counts as
            // found, and the scan stops at the first match of the other.
            for (int k = 0; k < options.size(); k++) {
                try {
                    for (OptionValue value : options.get(k).getValues()) {
                        if (value.getCode().equals(secondaryDimension)) {
                            secondaryIndex = k;
                            if (primaryIndex != -1)
                                return;
                        } else if (value.getCode().equals(primaryDimension)) {
                            primaryIndex = k;
                            if (secondaryIndex != -1)
                                return;
                        }
                    }
                } catch (Exception e1) {

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * One per inflated row. Besides its views it keeps the touch listener and text watcher it last
     * attached, so a rebind can detach them.
     */
    static class ViewHolder {
        FontTextView titleText, sizeChartText, dateText, dateLabel;
        HorizontalRecyclerView optionList;
        LinearLayout listContainer;
        FrameLayout frameLayout;
        FontTextView customTitle, customContentText;
        EditText customContentEdit, editText;
        FontTextView editTitle;
        ClickTouchListener touchListener;
        TextWatcher textWatcher;
        /**
         * Selected indices of the custom multi-select dialog, kept as decimal strings for the
         * option bound to this row.
         */
        List<String> selectedIndices = new ArrayList<>();
    }

    /**
     * Both values are read at bind time, so rows already bound keep the old setup until they are
     * rebound.
     */
    public void setMultiSelectConfig(boolean multiSelect, int count) {
        this.multiSelect = multiSelect;
        this.columnCount = count;
    }

    /**
     * When set, it takes every selection made through selectOptionWithText, and neither of the
     * other listeners hears those selections.
     */
    public void setSelectionListener(TextSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Called with no null check for KartRocket and Opencart selections, date picks and message
     * commits, so it has to be set before users can interact with those rows.
     */
    public void setValueListener(ValueListener listener) {
        this.valueListener = listener;
    }

    /**
     * Needed on WooCommerce when no text selection listener is set, since selections there call it
     * with no null check.
     */
    public void setClickListener(ClickListener listener) {
        this.clickListener = listener;
    }
}
