/*
 * Wraps an int array and keeps total equal to the sum of its elements, recomputing it after each
 * in-range set. A null array acts as empty; get returns 0 and set is ignored for indexes outside
 * the length fixed at construction.
 */
package com.tt365;

public final class IntArraySum {
    public int[] values = new int[0];
    private int length = 0;
    public int total = 0;

    public IntArraySum(int[] values) {

        this.values = values;
        if (this.values != null) {
            this.length = this.values.length;
        } else {
            this.length = 0;
        }

        this.recalcTotal();
    }

    private void recalcTotal() {
        if (this.values == null) {
            this.total = 0;
        } else {
            // The sum wraps around on int overflow, as plain int addition does.
            int sum = 0;
            for (int i = 0; i < this.values.length; i++) {
                sum += this.values[i];
            }
            this.total = sum;
        }
    }

    public int get(int index) {
        return this.length > index && index >= 0 ? this.values[index] : 0;
    }

    public void set(int index, int value) {
        if (index < this.length && index >= 0) {
            this.values[index] = value;
            this.recalcTotal();
        }
    }

}
