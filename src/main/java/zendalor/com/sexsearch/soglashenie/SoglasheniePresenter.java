/*
 * Contract for resolving the user's id, reporting success or an error message through
 * OnWriteUserInfo.
 */
package zendalor.com.sexsearch.soglashenie;

import zendalor.com.sexsearch.User;

public interface SoglasheniePresenter {
	void writeUserInfo(OnWriteUserInfo onWriteUserInfo);
	void onDestroy();
	User getUser();
	interface OnWriteUserInfo{
		void onSuccessWriteUserInfo();
		void onErrorWriteUserInfo(String exception);
	}
}
