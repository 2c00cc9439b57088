/*
 * Formats prices and discounts for display. formatPriceWithOptions does the work behind the three
 * price wrappers. It can convert the amount using stored exchange rates, builds a DecimalFormat
 * from AppConfig.decimalPlaces, may swap in the device-locale format, and finally wraps the number
 * in the currency template or the prefix and suffix. roundToDecimals and extractNumber are
 * standalone numeric helpers.
 */
package com.qualaro.utils;

import com.qualaro.boldsubscription.CurrencyLauncher;
import com.qualaro.model.AppConfig;
import com.qualaro.robin.database.PreferenceStore;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PriceFormatter {
    /**
     * With decimalPlaces of -1 the value comes back unchanged. For 1 to 4 places it is formatted
     * and parsed back; for example, 2 places turns 3.14159 into "3.14" and then 3.14. Other values
     * keep the default pattern of up to three places, rounded down. The replacement patterns use
     * DecimalFormat's default HALF_EVEN rounding. Where the default locale writes a comma decimal
     * separator, parseFloat throws and the original val is returned.
     */
    public static float roundToDecimals(float val){
        try {
            DecimalFormat df = new DecimalFormat("##.###");
            df.setMinimumIntegerDigits(1);
            df.setRoundingMode(RoundingMode.DOWN);

            if(AppConfig.decimalPlaces != -1){
                switch (AppConfig.decimalPlaces){
                    case 1: //1 decimal place
                        df = new DecimalFormat("##.0");
                        break;
                    case 2: //2 decimal places
                        df = new DecimalFormat("##.00");
                        break;
                    case 3: //3 decimal places
                        df = new DecimalFormat("##.000");
                        break;
                    case 4: //4 decimal places
                        df = new DecimalFormat("##.0000");
                        break;
                }
            }
            else
                return val;
            return Float.parseFloat(df.format(val));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return val;
    }


    /**
     * Concatenates every number found, trying the decimal form first at each position. For
     * example, "$1,299.50" yields "1299.50" because the comma splits it into 1 and 299.50, and "2
     * for 10" yields "210". Text with no digits returns an empty string.
     */
    public static String extractNumber(String toExtractFrom){
        StringBuffer sb = new StringBuffer();
        Pattern pattern = Pattern.compile("(\\d+\\.\\d+)|(\\d+)");
        Matcher m = pattern.matcher(toExtractFrom);
        while (m.find()) {
            sb.append(m.group());
        }

        return sb.toString();
    }

    /**
     * %.0f rounds half-up to a whole number, so 12.5 gives "13". That number is placed into the
     * translatable template. A null discount prints as "null".
     */
    public static String formatDiscount(Float discount){
        String discountString = String.format("%.0f", discount);
        String sale =  "{{amount}}% OFF";
        sale = LanguageUtils.translateOrDefault("def_key_discount_format", sale);
        sale = sale.replace("{{amount}}",discountString);
        return sale;
    }


    public static String formatPrice(Float price){
        return formatPriceOptionalDecimals(price,false);
    }

    public static String formatPriceTruncated(Float price){
        return formatPriceWithOptions(price,false, true);
    }

    public static String formatPriceOptionalDecimals(Float price, Boolean reduceDecimals){
        return formatPriceWithOptions(price,reduceDecimals, false);
    }

    public static String formatPriceWithOptions(Float price, Boolean reduceDecimals, Boolean isTruncated){
        String formattedString = "";
        // Convert the price from the base currency into the currency the user selected
        if(AppConfig.currencyConversionEnabled){
            try {
                String currencyFrom = CurrencyLauncher.baseCurrency;
                String currencyTo = PreferenceStore.getString("selected_currency_code");
                if(currencyTo.length() > 0) {
                    JSONObject results = CurrencyLauncher.rates;
                    if(results != null) {
                        Double valFrom = results.getDouble(currencyFrom);
                        Double valTo = results.getDouble(currencyTo);
                        // For example, with a base rate of 1.0 and a target rate of 0.5, a price
                        // of 10 becomes 20. If either currency key is missing, getDouble throws
                        // and the price stays unconverted.
                        price = (float) ((price * valFrom) / valTo);
                        try {
                            String selectedCurrencyFormat = PreferenceStore.getString("selected_currency_format");
                            if (selectedCurrencyFormat.length() > 0) {
                                // Writes the selected currency format into AppConfig as a side
                                // effect, on every call that converts a price.
                                AppConfig.setCurrencyFormat(selectedCurrencyFormat);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

            }
            catch (Exception e){
                e.printStackTrace();
            }

        }


        // Default pattern: at least one integer digit and up to three decimals, with HALF_EVEN
        // rounding.
        NumberFormat df = new DecimalFormat("##.###");
        df.setMinimumIntegerDigits(1);
        // reduceDecimals removes all decimals and takes priority over decimalPlaces.
        if (reduceDecimals) {
            df = new DecimalFormat("##");
        }
        else if (AppConfig.decimalPlaces != -1) {
            String baseString = "##";
            // Below 1 the integer part becomes "0", so with two places 0.5 shows as "0.50" rather
            // than ".50".
            if (price < 1)
                baseString = "0";
            switch (AppConfig.decimalPlaces) {
                case 1: //1 decimal place
                    df = new DecimalFormat(baseString + ".0");
                    break;
                case 2: //2 decimal places
                    df = new DecimalFormat(baseString + ".00");
                    break;
                case 3: //3 decimal places
                    df = new DecimalFormat(baseString + ".000");
                    break;
                case 4: //4 decimal places
                    df = new DecimalFormat(baseString + ".0000");
                    break;
            }
        }
        // Truncation applies to whichever pattern was chosen: 2.999 with two places gives "2.99"
        // instead of "3.00".
        if(isTruncated){
            df.setRoundingMode(RoundingMode.DOWN);
        }
        formattedString = df.format(price);
        // The locale format replaces the pattern result entirely, so decimalPlaces, reduceDecimals
        // and truncation have no effect in this case.
        if(AppConfig.usesLocaleFormat()){
            try {
                NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
                df.setMinimumIntegerDigits(1);
                formattedString = format.format(price);
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }

        try {
            // A currency code holding {{amount}} acts as a full template, so "{{amount}} EUR" with
            // "12.50" gives "12.50 EUR". Otherwise the code is used as a prefix and the suffix is
            // appended.
            if (AppConfig.getCurrencyCode().contains("{{amount}}"))
                formattedString = AppConfig.getCurrencyCode().replace("{{amount}}", formattedString);
            else
                formattedString = AppConfig.getCurrencyCode() + formattedString +AppConfig.getCurrencySuffix();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return formattedString;
    }
}
