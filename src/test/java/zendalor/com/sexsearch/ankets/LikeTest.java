package zendalor.com.sexsearch.ankets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zendalor.com.sexsearch.Accounts;
import zendalor.com.sexsearch.Peer;
import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LikeTest {
    private Phone phone = Phone.freshInstall();

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void likeBackOpensRoomOnBothPhones() throws Exception {
        String city = "1_" + System.nanoTime();
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        Accounts boris = Accounts.withProfile("Boris", "1", city);
        boris.likes(anna);
        try (Peer borisPhone = new Peer(phone)) {
            borisPhone.login(boris);
            borisPhone.send("wait Anna");
            phone.logIn(anna);
            phone.waitForText("Boris");
            phone.click(R.id.send_like);
            phone.waitForText("Like sent");
            borisPhone.send("wait Write a message");
            borisPhone.send("click send_like");
            borisPhone.send("wait You like each other");
            System.out.println(borisPhone.send("screen"));
        }
    }
}
