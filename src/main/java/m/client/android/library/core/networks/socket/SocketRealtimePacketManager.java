package m.client.android.library.core.networks.socket;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

/**
 * Registry of real-time subscriptions, nested three levels deep: TR code, then activity, then
 * tagId, then the item info. The boolean results tell the caller whether a request needs to be
 * sent.
 */
public class SocketRealtimePacketManager {
	
	private static SocketRealtimePacketManager instance = null;
	private final String CLASS_TAG = "SOCKET_REALTIME_PACKET_MANAGER";
	
	/**
	 * Each value is a Map<Object, Map<String, SocketRealtimeItemsInfo>>, so readers must cast it.
	 * ConcurrentHashMap rejects null keys, so trCode, activity and tagId must all be non-null.
	 */
	private Map<String, Object> trItems = new ConcurrentHashMap<String, Object>();

	public static SocketRealtimePacketManager getInstance(){
		if(null == instance){
			synchronized (SocketRealtimePacketManager.class) {
				if(null == instance){
					instance = new SocketRealtimePacketManager();
				}
			}
		}
		return instance;
	}
	
	
	/**
	 * Returns the live registry rather than a copy. Any change the caller makes alters the
	 * registrations.
	 */
	public Map<String, Object> getRealtimeDistribInfo(){
		return trItems;
	}
	
	/**
	 * TR 코드를 키로 해서 액티비티로 찾고 다시 태그아이디로 찾을 수 있도록 실시간 수신 정보를 등록한다
	 * @param trCode
	 * @param rtimeItemInfo
	 * @param activity
	 * @return 새로 요청해야 하면 true
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean registerRealtimeDistributionInfo(String trCode, SocketRealtimeItemsInfo rtimeItemInfo, Object activity){
		//1.최초 실시간시작이면 true
		boolean willRequest = true;
		// Only a repeat of the same tag under the same activity returns false. For example,
		// registering tag1 for act1 under "A" returns true, repeating that call returns false, and
		// adding tag2 returns true.
		if(true == trItems.containsKey(trCode)){
			//2.이미 같은 TR이 존재
			Map<Object, Map<String, SocketRealtimeItemsInfo>> _actItems = (Map<Object, Map<String, SocketRealtimeItemsInfo>>) trItems.get(trCode);
			if(true == _actItems.containsKey(activity)){
				//3.이미 같은 액티비티가 존재
				Map<String, SocketRealtimeItemsInfo> _tagItems = _actItems.get(activity);
				if(true==_tagItems.containsKey(rtimeItemInfo.getNetOptions().tagId)){
					//4.이미 같은 태그가 존재
					//4-1.따라서 동일한 리시버로 하나 더 등록되는 것에 대한 방지를 위해 태그아이디를 최신걸로 갱신한다
					//4-2.요청 갱신으로 false처리
					_tagItems.put(rtimeItemInfo.getNetOptions().tagId, rtimeItemInfo);
					willRequest = false;
					
				}else{
					//4.액티비티는 동일하나  태그가 새로운경우 
					//4-1. 태그관련 저장내역 갱신
					_tagItems.put(rtimeItemInfo.getNetOptions().tagId, rtimeItemInfo);
				}
			}else{
				//3.첫 액티비티이므로 액티비티로부터 새로 리스트 생성
				Map<String, SocketRealtimeItemsInfo> _tagItems = new ConcurrentHashMap<String, SocketRealtimeItemsInfo>();
				_tagItems.put(rtimeItemInfo.getNetOptions().tagId, rtimeItemInfo);
				_actItems.put(activity, _tagItems);
			}
		}else{
			//2.이전에는 같은 트랜젝션 타입이 없고 처음해당 tr타입인경우
			Map<String, SocketRealtimeItemsInfo> _tagItems = new ConcurrentHashMap<String, SocketRealtimeItemsInfo>();
			_tagItems.put(rtimeItemInfo.getNetOptions().tagId, rtimeItemInfo);
			Map<Object, Map<String, SocketRealtimeItemsInfo>> _actItems = new ConcurrentHashMap<Object, Map<String, SocketRealtimeItemsInfo>>();
			_actItems.put(activity, _tagItems);
			trItems.put(trCode, _actItems);
		}
		
		PLog.i(CLASS_TAG, new StringBuilder("Will register request [").append(willRequest).append("]").toString());
		return willRequest;
	}
	 
	@SuppressWarnings("unchecked")
	public boolean unregisterRealtimeDistributionInfo(String trCode, SocketRealtimeItemsInfo rtimeItemInfo, Object activity){
		//1. 아직 만들지 않았을 것이므로 요청하지 않는다
		boolean willRequest = false;
		if(true == trItems.containsKey(trCode)){
			//2.이미 같은 TR이 존재
			Map<Object, Map<String, SocketRealtimeItemsInfo>> _actItems = (Map<Object, Map<String, SocketRealtimeItemsInfo>>) trItems.get(trCode);
			// trItems may be cleared between containsKey and get, so get can return null here.
			if(null != _actItems){
				if(true == _actItems.containsKey(activity)){
					//3.이미 같은 액티비티가 존재
					Map<String, SocketRealtimeItemsInfo> _tagItems = _actItems.get(activity);
					if(_tagItems.containsKey(rtimeItemInfo.getNetOptions().tagId)){
						//4.이미 같은 태그가 존재하면 지워야 할 수신처리 아이템이 존재하는것이고 그것이 두번 등록되었을리 없으므로 지워도 된다
						_tagItems.remove(rtimeItemInfo.getNetOptions().tagId);
						willRequest = true;
						PLog.i(CLASS_TAG, new StringBuilder("Will unregister request [").append(willRequest).append("], will remove[")
								.append(rtimeItemInfo.getNetOptions().tagId).append("]").toString());
					}
				}
			}
		}
		PLog.i(CLASS_TAG, new StringBuilder("Will unregister request [").append(willRequest).append("]").toString());
		return willRequest;
	}
	
	@SuppressWarnings("unchecked")
	public void removeRealtimeDistributionInfo(Object activity){
		if(null != trItems){
			Iterator<String> _it = trItems.keySet().iterator();
			while(_it.hasNext()){
				Map<Object, Map<String, SocketRealtimeItemsInfo>> _actItem = (Map<Object, Map<String, SocketRealtimeItemsInfo>>) trItems.get(_it.next());
				if(null != _actItem && _actItem.containsKey(activity)){
					_actItem.remove(activity);
				}
			}
		}
	}
	
	public void removeAllRealtimeDistributionInfo(){
		trItems.clear();
	}
	
	public void showRealtimeDistributionInfo(){
		Iterator<?> it = trItems.keySet().iterator();
		while(it.hasNext()){
			StringBuffer sb = new StringBuffer();
			String trCode = (String)it.next();
			sb.append("RManager INFO->"+trCode);
			sb.append("[");
			@SuppressWarnings("unchecked")
			Map<Object, Map<String, SocketRealtimeItemsInfo>> _actItems = (Map<Object, Map<String, SocketRealtimeItemsInfo>>) trItems.get(trCode);
			Iterator<?> it2 = _actItems.keySet().iterator();
			while(it2.hasNext()){
				// Every activity key must be an AbstractActivity, or this cast throws
				// ClassCastException.
				AbstractActivity activity = (AbstractActivity)it2.next();
				sb.append("WIN<");
				sb.append( activity.getClassId() );
				sb.append( ">" );
				sb.append("[");
				Map<String, SocketRealtimeItemsInfo> _tagItems = _actItems.get(activity);
				Iterator<?> it3 = _tagItems.values().iterator();
				while(it3.hasNext()){
					SocketRealtimeItemsInfo item = (SocketRealtimeItemsInfo)it3.next();
					sb.append(item.getNetOptions().tagId);
					sb.append(",");
				}
				sb.append("], ");
			}
			sb.append( "]" );
			PLog.i(CLASS_TAG, sb.toString());
		}
	}

}
