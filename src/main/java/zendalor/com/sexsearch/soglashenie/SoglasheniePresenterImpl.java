/*
 * Resolves the user id for a User shared with the view. On the first run it builds a new id from
 * the server's time plus random digits and saves it as JSON in user_info.txt under
 * Config.DIRECTORY. On later runs it reads the id back from that file. Either way the id is set on
 * the User before the callback is told of success.
 */
package zendalor.com.sexsearch.soglashenie;

import com.google.gson.JsonElement;

import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.PhpClient;
import zendalor.com.sexsearch.network.Utils;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SoglasheniePresenterImpl implements SoglasheniePresenter {
	private SoglashenieView soglashenieView;
	private User user;

	public SoglasheniePresenterImpl(SoglashenieView soglashenieView, User user) {
		this.soglashenieView = soglashenieView;
		this.user = user;
	}

	@Override
	public void onDestroy() {
		soglashenieView = null;
	}

	@Override
	public void writeUserInfo(final OnWriteUserInfo onWriteUserInfo) {
		// A missing user_info.txt is treated as the first run, so the directory is created and a new
		// id is generated and saved. An existing file means the id is read back from it.
		final File directory = new File(Config.DIRECTORY);
		if(!new File(directory, "user_info.txt").exists()){
			directory.mkdirs();

			SoglasheniePresenterImpl.generedUserIdAsync()
					.subscribeOn(Schedulers.newThread())
					.subscribe(new Action1<String>() {
						@Override
						public void call(final String userId) {
							Map<String, String> mapJson = new HashMap<>();
							mapJson.put("userId", userId);
							// The id is saved under the key "userId", the same key the else branch
							// reads back on later runs.
							Utils.createAndWriteJson(directory, "/user_info.txt", mapJson);
							user.setUserId(userId);
							onWriteUserInfo.onSuccessWriteUserInfo();
						}
					}, new Action1<Throwable>() {
						@Override
						public void call(Throwable throwable) {
							onWriteUserInfo.onErrorWriteUserInfo(throwable.toString());
						}
					});
		}else{
			try {
				// A file that is not valid JSON, or that has no "userId" key, throws JSONException
				// and is reported through the error callback.
				String userId = Utils.readJson(directory + "/user_info.txt").getString("userId");
				user.setUserId(userId);
				onWriteUserInfo.onSuccessWriteUserInfo();
			} catch (JSONException e) {
				e.printStackTrace();
				onWriteUserInfo.onErrorWriteUserInfo(e.toString());
			}
		}
	}

	/**
	 * The id is the JSON text of the server's time reply, a dot, then six random digits. A reply
	 * of 1500 gives something like "1500.304152", and a JSON string reply keeps its quotes.
	 */
	public static Observable<String> generedUserIdAsync(){
		return PhpClient.getApi().time(PhpClient.buildTime())
				.subscribeOn(Schedulers.newThread())
				.map(new Func1<JsonElement, String>() {
					@Override
					public String call(JsonElement jsonElement) {
						return jsonElement.toString() + "." + generedLastId(6);
					}
				});
	}

	/**
	 * Each character comes from nextInt(numberOfDigits + 1), so with 6 every digit is between 0
	 * and 6. The result is always numberOfDigits characters long as long as numberOfDigits + 1 is
	 * at most 10.
	 */
	private static String generedLastId(int numberOfDigits){
		Random random = new SecureRandom();
		StringBuffer userIdBuffer = new StringBuffer();
		for(int i = 0; i < numberOfDigits; i++){
			userIdBuffer.append(random.nextInt(numberOfDigits + 1));
		}
		return userIdBuffer.toString();
	}

	@Override
	public User getUser() {
		return user;
	}
}
