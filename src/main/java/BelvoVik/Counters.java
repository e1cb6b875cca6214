/*
 * Holds three public long counters, first to third, with no methods.
 */
package BelvoVik;

class Counters {
    public long first, second, third;
}
