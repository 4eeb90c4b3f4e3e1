/*
 * Robolectric tests of the secondary screens. These are ticket offices, fare information, the
 * tutorial video, about, on-demand service, the contact form, pricing and a trip planner web page.
 * Most open their screen through shows() or AppRun.openFromDrawer on a fresh launch, then check
 * the shown text and the intents the screen started, read with
 * shadowOf(...).getNextStartedActivity(). The contact test first starts a local mail server so the
 * form's message can be read back and compared.
 */
package pt.pelnonex.move_me3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import pt.pelnonex.move_me3.fareinfo.TicketInfoActivity;
import pt.pelnonex.move_me3.menu.moovit.MoovitPlanner;
import pt.pelnonex.move_me3.ticketoffices.TicketOfficesActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    private static MainActivity launch() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        return AppRun.launch();
    }

    /** Opens the drawer's screen on a new start and checks that it shows the text. */
    private static <T extends Activity> T shows(int item, Class<T> screen, String text) throws Exception {
        // Each call launches a new main activity first. If the text is missing, the assertion
        // message carries the whole shown text.
        T opened = AppRun.openFromDrawer(launch(), item, screen).get();
        String shown = AppRun.shownText(opened);
        assertTrue(shown, shown.contains(text));
        return opened;
    }

    @Test
    public void ticketOfficesShowTheOfficesAndPagaquiOpensTheCopiedPdf() throws Exception {
        Activity offices = shows(R.id.ticket_offices, TicketOfficesActivity.class, "Loja Central\nAtendimento e venda de títulos\nAvenida da Estação, 10, Braga\n"
                + "Segunda a sexta:\n08:30h – 12:30h\n14:00h – 18:30h\nSábado:\n09:00h – 13:00h\nPosto do Terminal\n");

        offices.findViewById(R.id.ticket_office_pagaqui_button).performClick();
        // The button should start a VIEW intent for a PDF at a content URI, granting read
        // permission to the app that opens it.
        Intent view = shadowOf(offices).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.parse("content://pt.pelnonex.move_me3.provider/files/pagaqui.pdf"), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file in external storage must equal the raw resource byte for byte.
        try (InputStream pdf = new FileInputStream(new File(offices.getExternalFilesDir(null), "pagaqui.pdf"));
             InputStream raw = offices.getResources().openRawResource(R.raw.pagaqui)) {
            assertArrayEquals(raw.readAllBytes(), pdf.readAllBytes());
        }

        // On a phone with no app that shows PDF files the screen stays and says so.
        shadowOf(offices.getApplication()).checkActivities(true);
        offices.findViewById(R.id.ticket_office_pagaqui_button).performClick();
        assertEquals(offices.getString(R.string.ticket_office_pagaqui_file_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fareInfoShowsItsBlocksAndDownloadOffersTheFaresPdf() throws Exception {
        Activity fares = shows(R.id.ticket_info, TicketInfoActivity.class, "Bilhete simples\nVálido para uma viagem, sem transbordo, na linha em que é comprado.\n"
                + "Vendido a bordo ao motorista: 2,00 € na zona 1 e 2,80 € entre zonas.\nGuarde o bilhete até ao fim da viagem.\nPasse mensal\n");
        assertTrue(AppRun.shownText(fares).contains("Descontos\nEstudantes até aos 23 anos: 25% no passe mensal.\n"));

        fares.findViewById(R.id.ticket_info_download_button).performClick();
        // The download is offered through a chooser that wraps the VIEW intent for the PDF link.
        Intent chooser = shadowOf(fares).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(fares.getString(R.string.ticket_info_download_url)), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void tutorialButtonOpensThePlayerAndLoadsItsVideoAgainClosesIt() throws Exception {
        TutorialActivity tutorial = AppRun.openFromDrawer(launch(), R.id.tutorial, TutorialActivity.class).get();
        YouTubePlayerView playerView = tutorial.findViewById(R.id.youtube_player_view);
        WebView player = (WebView) ((ViewGroup) playerView.getChildAt(0)).getChildAt(0);

        // The device reports its network, as a phone does when the player starts watching it.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(tutorial.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        AppRun.idle();
        tutorial.findViewById(R.id.tutorial_buy_ticket).performClick();
        // The first tap expands the player to wrap_content.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, playerView.getLayoutParams().height);
        // The IFrame page (from the video service, out of reach here) would report through the library's bridge.
        YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(player).getJavascriptInterface("YouTubePlayerBridge");
        // The ready callbacks come in the order the page would send them, with an idle after each
        // so their posted work runs. Only then does the player load the video at start time 0.0.
        bridge.sendYouTubeIFrameAPIReady();
        AppRun.idle();
        bridge.sendReady();
        AppRun.idle();
        assertEquals("javascript:loadVideo('wyDwKUmskAQ',0.0)", shadowOf(player).getLastLoadedUrl());

        // A second tap collapses the player to height 0 and pauses the video.
        tutorial.findViewById(R.id.tutorial_buy_ticket).performClick();
        AppRun.idle();
        assertEquals(0, playerView.getLayoutParams().height);
        assertEquals("javascript:pauseVideo()", shadowOf(player).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsTheCityLogoAndServiceOnDemandItsPage() throws Exception {
        MainActivity main = launch();
        Activity about = AppRun.openFromDrawer(main, R.id.about, AboutActivity.class).get();
        assertTrue(about.findViewById(R.id.logo_city_about).isShown());
        assertTrue(AppRun.shownText(about).contains(about.getString(R.string.about_text)));
        // Each back button finishes its own screen.
        about.findViewById(R.id.about_back_button).performClick();
        assertTrue(about.isFinishing());

        Activity onDemand = AppRun.openFromDrawer(main, R.id.service_on_demand, ServiceOnDemandActivity.class).get();
        assertTrue(AppRun.shownText(onDemand).contains(onDemand.getString(R.string.service_on_demand_text)));
        onDemand.findViewById(R.id.service_on_demand_back_button).performClick();
        assertTrue(onDemand.isFinishing());
    }

    @Test
    public void contactFormMailsTheMessageAndWarnsOfAnEmptyField() throws Exception {
        // The server must be running before the form sends, so it can receive the mail.
        StandInServer server = StandInServer.start();
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        ((EditText) contact.findViewById(R.id.contact_name_input)).setText("Ana Costa");
        ((EditText) contact.findViewById(R.id.contact_email_input)).setText("ana.costa@mail.example");
        ((EditText) contact.findViewById(R.id.contact_message_input)).setText("O autocarro das 8h00\nnão passou.");
        // The subject is still empty, so sending only shows the warning toast.
        contact.findViewById(R.id.contact_send_button).performClick();
        assertEquals(contact.getString(R.string.warning_feedback), ShadowToast.getTextOfLatestToast());

        ((EditText) contact.findViewById(R.id.contact_subject_input)).setText("Linha 2 <atraso>");
        contact.findViewById(R.id.contact_send_button).performClick();
        // The success toast appears after sending completes, so the test polls for it.
        AppRun.waitFor(() -> contact.getString(R.string.success_feedback).equals(ShadowToast.getTextOfLatestToast()));
        MimeMessage mail = null;
        // The stored subject gets the "Geral - " prefix and keeps the typed angle brackets. If
        // several mails match, the last one is used.
        for (MimeMessage received : server.greenMail().getReceivedMessages()) {
            if ("Geral - Linha 2 <atraso>".equals(received.getSubject())) mail = received;
        }
        assertNotNull(mail);
        assertEquals("general@transit-operator.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("ana.costa@mail.example", mail.getFrom()[0].toString());
        String body = (String) mail.getContent();
        // The line break typed in the message becomes <br/> in the body.
        assertTrue(body, body.contains("Ana Costa") && body.contains("ana.costa@mail.example")
                && body.contains("O autocarro das 8h00<br/>não passou."));
        // After a successful send the button stays disabled.
        assertFalse(contact.findViewById(R.id.contact_send_button).isEnabled());
    }

    @Test
    public void pricingButtonsOpenTheirFaresPdfs() {
        PricingActivity pricing = Robolectric.buildActivity(PricingActivity.class).setup().get();
        pricing.findViewById(R.id.pricing_table_button).performClick();
        Intent table = shadowOf(pricing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, table.getAction());
        // getPath() returns the decoded path, so file names with spaces and accents compare as
        // written.
        assertEquals("/docs/Tabela Tarifária 2022.pdf", table.getData().getPath());
        pricing.findViewById(R.id.pricing_conditions_button).performClick();
        Intent conditions = shadowOf(pricing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, conditions.getAction());
        assertEquals("/docs/Tarifário 2022-Regras de Aplicação.pdf", conditions.getData().getPath());
    }

    @Test
    public void moovitPlannerLoadsThePlannerPageForTheGivenLocation() {
        // The planner reads the location from the "userLocation" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoovitPlanner.class)
                .putExtra("userLocation", new LatLng(41.44122, -8.29787));
        MoovitPlanner planner = Robolectric.buildActivity(MoovitPlanner.class, intent).setup().get();
        WebView webView = planner.findViewById(R.id.wv_moovit_planner);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The loaded address ends with the given location written as latitude_longitude.
        assertTrue(url, url.startsWith("https://moovitapp.com/?") && url.endsWith("&fll=41.44122_-8.29787"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }
}
