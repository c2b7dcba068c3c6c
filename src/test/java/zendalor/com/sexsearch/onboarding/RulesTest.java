/*
 * Checks the rules screen that follows registration. It covers the three sections a woman sees,
 * the man's rules, and the instruction text chosen by sex. It also checks that rules delivered as
 * one section fill only the first part. That test swaps the static LoadAndWriteFIle.api for a
 * Retrofit client aimed at a local HttpServer, and restores it in finally.
 */
package zendalor.com.sexsearch.onboarding;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.network.LoadAndWriteFIle;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Phone phone = Phone.freshInstall();

    @After
    public void close() {
        phone.close();
    }

    /**
     * Text of the view with that id; the cast fails if the view is not a TextView.
     */
    private String text(int id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    @Test
    public void womansRulesInSectionsThenInstructionThenCity() {
        // After registering as a woman, the rules arrive in three parts, and each part goes to its
        // own text view.
        RegistrationTest.register(phone, "Anna", R.id.female_button);
        phone.waitForText("rules for women, part 1");
        assertEquals("Placeholder text: SexSearch rules for women, part 1. Be polite to other members.", text(R.id.rules_start_text));
        assertEquals("Placeholder text, part 2: upload only your own photos.", text(R.id.rules_middle_text));
        assertEquals("Placeholder text, part 3: breaking the rules can get an account blocked in SexSearch.", text(R.id.rules_end_text));

        // Accepting the rules shows the instruction for the chosen sex. Its next button leads to
        // the step with the country field.
        phone.click(R.id.accept_pravila);
        assertEquals("The system will show you men who want to meet you", text(R.id.text_for_sex));
        phone.click(R.id.nextInstruction);
        assertNotNull(phone.view(R.id.autocomplite_country));
    }

    @Test
    public void rulesInOneSectionFillTheFirstPart() throws Exception {
        // Port 0 lets the OS pick a free port, read back through getAddress().getPort(). The
        // handler answers every path with the same text and declares its exact byte length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The %nameApp% placeholder is replaced by the app's name before display, as the text
            // waited for below shows.
            byte[] rules = "Rules of %nameApp% in one part.".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, rules.length);
            exchange.getResponseBody().write(rules);
            exchange.close();
        });
        server.start();
        // The shared static client is kept so finally can restore it for later tests, even after a
        // failed assertion.
        LoadAndWriteFIle.ILoadingAPI served = LoadAndWriteFIle.api;
        LoadAndWriteFIle.api = new Retrofit.Builder().baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build().create(LoadAndWriteFIle.ILoadingAPI.class);
        try {
            RegistrationTest.register(phone, "Anna", R.id.female_button);
            phone.waitForText("Rules of SexSearch in one part.");
            // Concatenating the two other parts checks in one assertion that both are empty.
            assertEquals("", text(R.id.rules_middle_text) + text(R.id.rules_end_text));
        } finally {
            LoadAndWriteFIle.api = served;
            server.stop(0);
        }
    }

    @Test
    public void manGetsMensRulesAndWomenOnInstruction() {
        // A man gets the men's rules, and the instruction after them speaks of women.
        RegistrationTest.register(phone, "Boris", R.id.male_button);
        phone.waitForText("rules for men, part 1");
        phone.click(R.id.accept_pravila);
        assertEquals("The system will show you women who want to meet you", text(R.id.text_for_sex));
    }
}
