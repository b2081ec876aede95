/*
 * Mutable holder whose public fields stay null until set.
 */
package app.cardsearch;

/**
 * One application of the card: its AID as hex and its label.
 */
public class PaymentApp {
    public String aid;
    public String label;

    public PaymentApp() {
    }
}
