/*
 * Operation run once a token is confirmed; TicketsAPI's public request methods fit this shape.
 */
package pt.pelnonex.move_me3.ticketing.API;

public interface TokenProxyOperation {
    void perform(Object accessToken, TicketsAPI.ResponseCallback responseCallback);
}
