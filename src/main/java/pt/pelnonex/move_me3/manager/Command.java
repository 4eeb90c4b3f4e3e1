/*
 * Callback that receives a typed CommunicationResult through its execute method.
 */
package pt.pelnonex.move_me3.manager;

import pt.pelnonex.move_me3.manager.communication.CommunicationResult;

public interface Command<T> {
    void execute(CommunicationResult<T> result);
}
