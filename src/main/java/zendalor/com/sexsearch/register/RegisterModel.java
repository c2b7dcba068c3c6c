/*
 * Declares the registration call and the listener it reports to, with either an error or, on
 * success, a pay flag.
 */
package zendalor.com.sexsearch.register;

public interface RegisterModel {

    interface OnRegisterListener {
        void onError(Throwable e);

        void onSucces(boolean pay);

    }

    void register(String userId, String pass, String name, String isForMale, String pushToken, String userTokenType, OnRegisterListener registerListener);
}
