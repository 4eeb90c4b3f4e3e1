/*
 * Opens the messages screen from the drawer on a fresh launch and checks its whole text. The list
 * should show two server messages, newest first, each as a date line followed by its text with the
 * markup removed.
 */
package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.pelnonex.move_me3.messages.MessageActivity;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void drawerShowsTheServersWarningMessagesNewestFirst() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();
        MessageActivity messages = AppRun.openFromDrawer(main, R.id.messages, MessageActivity.class).get();
        RecyclerView list = messages.findViewById(R.id.messages_recycler_view);
        // Messages arrive after the screen opens, so the test polls until the list has a row.
        AppRun.waitFor(() -> list.getChildCount() > 0);
        // Message 2, created 2025-06-10, before message 1, created 2025-05-02; the text without its tags.
        assertEquals("10/06/2025\nNovos horários da linha C1 aos sábados, domingos e feriados.\n"
                + "02/05/2025\nObras no Largo do Toural: a paragem Toural passa para o lado oposto da rua.Pedimos desculpa pelo incómodo.\n",
                AppRun.shownText(list));
    }
}
