/*
 * Data operations for the rooms screen: load each open chat with its messages, cancel that load,
 * and ban a user, with results delivered through the two callback interfaces.
 */
package zendalor.com.sexsearch.rooms.fragments.rooms;

import android.content.Context;

import java.util.List;
import java.util.Map;

public interface RoomsModel {
 void getOpenChatIds(String userId,OnGetOpenChatIds onGetOpenChatIds,Context context);
 void cancelLoadRooms();
 void sendReport(String userId, String selfId, OnSendReport onSendReport,int position);


 interface OnGetOpenChatIds{

  void onGetOpenChatIdsSucces(List<Map<String,List<RoomsModelImpl.MessageUserIdInfo>>> listMapMessageInfo);
  void onGetOpenChatIdsError(Throwable throwable);

 }


 interface OnSendReport {
  void onSuccesSendReport(String banId, int position);
  void onErrorSendReport(Throwable throwable);
 }

}
