/*
 * Recomputes entry amounts and bill totals from the tax-inclusive price and percent rate, in two
 * ways: from the amount with tax, or by deriving the price without tax and adding tax on top. Both
 * write price, amount and taxamount on each entry, then calSum fills the header totals, so it must
 * run after the entries are set.
 */
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Amounts of a bill's entries and its totals. Entry: qty, price (without tax), taxprice, taxrate
 * (percent), amount (without tax), taxamount (with tax). Header: sumamount, sumtaxamount.
 */
public class Cal4DynamicObj {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** From the amount with tax: taxamount = qty * taxprice, amount = taxamount / (1 + rate). */
    public static void calByTaxAmount(DynamicObject bill, String entryKey) {
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            // Example qty 3, taxprice 11.30, rate 13: taxamount 33.90, amount 3390 / 113 = 30.00,
            // price 10.000000.
            BigDecimal taxAmount = entry.getBigDecimal("qty").multiply(entry.getBigDecimal("taxprice"))
                    .setScale(2, RoundingMode.HALF_UP);
            BigDecimal amount = taxAmount.multiply(HUNDRED)
                    .divide(HUNDRED.add(entry.getBigDecimal("taxrate")), 2, RoundingMode.HALF_UP);
            setEntry(entry, amount, taxAmount);
        }
        calSum(bill, entryKey);
    }

    /** From the price without tax: amount = qty * price, taxamount = amount * (1 + rate). */
    public static void reCalBill(DynamicObject bill, String entryKey) {
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            // price(entry) derives from taxprice and rate, so the stored price is never read; with
            // the same example amount is 30.00, tax 3.90, taxamount 33.90.
            BigDecimal amount = entry.getBigDecimal("qty").multiply(price(entry)).setScale(2, RoundingMode.HALF_UP);
            BigDecimal tax = amount.multiply(entry.getBigDecimal("taxrate")).divide(HUNDRED, 2, RoundingMode.HALF_UP);
            setEntry(entry, amount, amount.add(tax));
        }
        calSum(bill, entryKey);
    }

    /**
     * Plain sum of entry amount and taxamount; no entries give zero totals.
     */
    public static void calSum(DynamicObject bill, String entryKey) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            amount = amount.add(entry.getBigDecimal("amount"));
            taxAmount = taxAmount.add(entry.getBigDecimal("taxamount"));
        }
        bill.set("sumamount", amount);
        bill.set("sumtaxamount", taxAmount);
    }

    /** price = taxprice / (1 + rate / 100). */
    private static BigDecimal price(DynamicObject entry) {
        // Kept at 6 decimals while amounts round to 2; rate 0 returns taxprice itself.
        return entry.getBigDecimal("taxprice").multiply(HUNDRED)
                .divide(HUNDRED.add(entry.getBigDecimal("taxrate")), 6, RoundingMode.HALF_UP);
    }

    private static void setEntry(DynamicObject entry, BigDecimal amount, BigDecimal taxAmount) {
        entry.set("price", price(entry));
        entry.set("amount", amount);
        entry.set("taxamount", taxAmount);
    }
}
