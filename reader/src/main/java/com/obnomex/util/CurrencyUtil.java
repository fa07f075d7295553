package com.obnomex.util;

import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the store's price texts ("2,99 €", "€2.99", "US$ 1.99", "CHF 3.50").
 */
public class CurrencyUtil {

    /**
     * The currency code of a text whose symbol is not known.
     */
    public static final String UNKNOWN_CURRENCY_CODE = "---";

    private static final Pattern PRICE = Pattern.compile("^\\s*((?:[^\\d\\s.,-]+\\.?)?)\\s*(\\d[\\d.,]*)\\s*((?:[^\\d\\s.,]+\\.?)?)\\s*$");

    public static class Price {
        public final double value;
        public final String currencySign;
        public final String currencyCode;

        public Price(double value, String currencySign, String currencyCode) {
            this.value = value;
            this.currencySign = currencySign;
            this.currencyCode = currencyCode;
        }
    }

    /**
     * @return the amount with the symbol before or after it, null when the text is no price
     */
    public static Price parsePriceWithSymbol(String text) {
        if (text == null)
            return null;
        Matcher m = PRICE.matcher(text.replace('\u00a0', ' '));
        if (!m.matches())
            return null;
        String sign = m.group(1).length() > 0 ? m.group(1) : m.group(3);
        Double value = parseAmount(m.group(2));
        if (value == null)
            return null;
        return new Price(value, sign, codeForSign(sign));
    }

    /**
     * "1.234,56" and "1,234.56" and "2,99" and "2.99": the last separator followed by one or two
     * digits is the decimal one.
     */
    private static Double parseAmount(String s) {
        int lastSep = Math.max(s.lastIndexOf(','), s.lastIndexOf('.'));
        String intPart = s;
        String decPart = "";
        if (lastSep >= 0 && s.length() - lastSep - 1 <= 2) {
            intPart = s.substring(0, lastSep);
            decPart = s.substring(lastSep + 1);
        }
        intPart = intPart.replace(",", "").replace(".", "");
        try {
            return Double.parseDouble((intPart.length() == 0 ? "0" : intPart) + "." + (decPart.length() == 0 ? "0" : decPart));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String codeForSign(String sign) {
        if (sign == null || sign.length() == 0)
            return UNKNOWN_CURRENCY_CODE;
        switch (sign) {
            case "€": return "EUR";
            case "$": case "US$": return "USD";
            case "£": return "GBP";
            case "Fr.": case "SFr.": return "CHF";
        }
        try {
            return Currency.getInstance(sign.toUpperCase(Locale.US)).getCurrencyCode();
        } catch (Throwable t) {
            return UNKNOWN_CURRENCY_CODE;
        }
    }
}
