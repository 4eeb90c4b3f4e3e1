/*
 * Totals the prices of a Gson-mapped Tickets list per currency symbol and renders them.
 * getPriceTotal builds the per-symbol sums. getPriceTotalForComparison adds those sums into one
 * number with no currency conversion. getPriceString pairs each sum with one Currency, orders them
 * by name and joins them with " + ". Every call recomputes from the live list.
 */
package pt.pelnonex.move_me3.datatypes;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class FareTicket {
    @SerializedName(value = "Tickets")
    private final ArrayList<Ticket> tickets = new ArrayList<>();

    public Map<String, Double> getPriceTotal() {
        // Example: tickets of 1.5 €, 2.0 € and 3.0 $ give {€=3.5, $=3.0}.
        Map<String, Double> priceTotal = new HashMap<>();
        for (Ticket ticket:tickets) {
            if(priceTotal.containsKey(ticket.getCurrency().getSymbol())){
                priceTotal.put(ticket.getCurrency().getSymbol(),priceTotal.get(ticket.getCurrency().getSymbol()) + ticket.getPrice());
            }else{
                priceTotal.put(ticket.getCurrency().getSymbol(),ticket.getPrice());
            }
        }
        return priceTotal;
    }

    public double getPriceTotalForComparison(){
        double total = 0.0;
        // Adds plain amounts across symbols, so {€=3.5, $=3.0} gives 6.5.
        for (Double value:getPriceTotal().values()) {
            total+=value;
        }
        return total;
    }

    public String getPriceString() {
        Map<String, Double> priceTotal = getPriceTotal();
        ArrayList<Currency> currencies = new ArrayList<>();
        for (Ticket ticket:tickets) {
            // Keeps the first Currency seen for each symbol, so the list gets exactly one entry
            // per key of priceTotal.
            if(!containsSymbol(currencies,ticket.getCurrency().getSymbol())){
                currencies.add(ticket.getCurrency());
            }
        }

        currencies.sort(Comparator.comparing(Currency::getName));

        StringBuilder price = new StringBuilder();
        double ticketPrice;

        // Loops once per symbol: currencies decides the order and priceTotal supplies the amounts.
        // An empty ticket list yields "".
        for (int i = 0; i < priceTotal.values().size(); i++) {
            ticketPrice = priceTotal.get(currencies.get(i).getSymbol());

            if(price.toString().equals("")){
                // append(double) prints Java's double text, so 3.0 shows as "3.0€", with the
                // symbol written straight after the number.
                price.append(ticketPrice).append(currencies.get(i).getSymbol());
            }else{
                price.append(" + ").append(ticketPrice).append(currencies.get(i).getSymbol());
            }
        }
        return price.toString();
    }

    private boolean containsSymbol(final ArrayList<Currency> list, final String symbol) {
        for (Currency object : list) {
            if (object.getSymbol().equals(symbol)) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<Ticket> getTickets() {
        // Returns the live list, so changes made through it show up in later totals.
        return tickets;
    }
}
