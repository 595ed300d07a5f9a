/*
 * Keeps a process-wide table of pending HTTP requests, keyed by a sequence number that
 * putPacketInfo hands out. Each entry is a five-element list in PACKET_INFO_* order: transaction
 * code, request options, callback function name, progress dialog and caller object. The getters
 * read single slots by sequence number and return null for unknown numbers.
 * removePacketInfoByClassId drops the entries whose caller has a given class id, and
 * clearAllPacketInfo dismisses any stored dialogs before it empties the table and restarts
 * numbering at 0.
 */
package m.client.android.library.core.networks.http;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.LoadingProgressDialog;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

public class HttpPacketManager {

	/**
	 * Volatile, so a thread that sees a non-null value in getInstance's unlocked first check also
	 * sees a fully constructed object.
	 */
	private static volatile HttpPacketManager instance = null;

	private final String							CLASS_TAG 									= "HHTTP_PACKET_MANAGER";
	/**
	 * Shared by every call. It is advanced only inside the synchronized putPacketInfo and reset to
	 * 0 by clearAllPacketInfo, so numbers start again from 0 after a clear.
	 */
	private static	Integer						packetSeqNum 								= 0;

	public static final int						PACKET_INFO_TRCODE 							= 0;
	public static final int						PACKET_INFO_NETOPTIONS 						= 1;
	public static final int						PACKET_INFO_CBFUNCNAME  					= 2;
	public static final int						PACKET_INFO_PROGRESS 						= 3;
	public static final int						PACKET_INFO_CALLER_OBJECT 					= 4;

	// seq num -> packet info list (indexed by the PACKET_INFO_* constants)
	Map<Integer, Object>		packetInfo 									= null;	
	
	/**
	 * Double-checked locking: the unlocked check skips the lock once the instance exists, and the
	 * second check inside the lock stops two threads from each creating one.
	 */
	public static HttpPacketManager getInstance () {

		if (instance == null) {
			synchronized (HttpPacketManager.class) {
				if (instance == null) {
					instance = new HttpPacketManager();
				}
			}
		}
		return instance;
	}

	private HttpPacketManager() {

		packetInfo 			= new LinkedHashMap<Integer, Object>(); 
		
	}
	
	/**
	 * Post-increment returns the current value and then advances the counter, so successive calls
	 * give 0, 1, 2 and so on.
	 */
	private Integer generatePacketSeqNum () {
		return new Integer(packetSeqNum++);
	}
	
	public synchronized int putPacketInfo ( 
			
			String _trCode,
			NetReqOptions _netOptions,
			String _callBackFuncName,
			Object _progress,
			Object _objCaller

			) 
	{
		// The add order must match the PACKET_INFO_* indexes, because every getter reads its slot
		// by position.
		LinkedList<Object> objInfo = new LinkedList<Object>();
			objInfo.add (_trCode);
			objInfo.add (_netOptions);
			objInfo.add (_callBackFuncName);
			objInfo.add (_progress);
			objInfo.add (_objCaller);
			
		Integer seqNum = generatePacketSeqNum();
		
		PLog.i( CLASS_TAG, "CREATE HTTP PACKET SEQ NUM[" + seqNum + "]");
		packetInfo.put( seqNum , objInfo );
		
		print();

		return seqNum;
	} // end of putPacketInfo
	
	
	/**
	 * Replaces only the progress slot of an existing entry. An unknown sequence number is ignored.
	 */
	public synchronized void setPacketInfoProgressDialog ( Integer _seqNum, Object _progress) {
		LinkedList _info = ((LinkedList) packetInfo.get(_seqNum));
		
		if (_info != null) {
			_info.set(PACKET_INFO_PROGRESS, _progress);
		}
	}
	
	public NetReqOptions getNetworkOptions ( Integer _seqNum ) {
		LinkedList _info = (LinkedList) packetInfo.get(_seqNum);
		if (_info != null) {
			return ((NetReqOptions) _info.get(PACKET_INFO_NETOPTIONS) );
		}
		return null;
	}
	
	public String getCallBackFunctionName ( Integer _seqNum ) {
		LinkedList _info = (LinkedList) packetInfo.get(_seqNum);
		if (_info != null) {
			return ((String) _info.get(PACKET_INFO_CBFUNCNAME) );
		}
		return null;

	}
	
		public Object getProgressDialog ( Integer _seqNum ) {
			LinkedList _info = (LinkedList) packetInfo.get(_seqNum);
			if (_info != null) {
				return (_info.get(PACKET_INFO_PROGRESS) );
			}
			return null;
		}
		
		
	/**
	 * Returns the caller only while ActivityHistoryManager gives a non-empty name for it, and null
	 * otherwise. The stored caller is cast to Activity here, so it must be an Activity.
	 */
	public Object getCallerObject ( Integer _seqNum ) {
		LinkedList _info = (LinkedList) packetInfo.get(_seqNum);
		if (_info != null) {
			String name = 
			ActivityHistoryManager.getInstance().getCurrentAcitvityName( 
					((Activity) _info.get(PACKET_INFO_CALLER_OBJECT)) );
			
			if (name != null && name.length() > 0) {
				return ( _info.get(PACKET_INFO_CALLER_OBJECT) );
			} else {
				return null;
			}
		}
		return null;
	}
	
	public Object getTrCode (Integer _seqNum) {
		LinkedList _info = (LinkedList) packetInfo.get(_seqNum);
		if (_info != null) {
			return ( _info.get(PACKET_INFO_TRCODE) );
		}
		return null;
	}

	/**
	 * Returns true only if an entry existed for the number.
	 */
	public synchronized boolean removePacketInfo ( Integer _seqNum ) {
		
		return ( packetInfo.remove( _seqNum ) != null );
	}
	
	/**
	 * Dismisses a ProgressDialog or LoadingProgressDialog but leaves the entry in the table. Other
	 * stored types are ignored, and a failed dismiss is only logged.
	 */
	public void removeProgressDialog ( Integer _seqNum ) {
		
		Object obj = this.getProgressDialog(_seqNum);
		if (obj != null) {
			Dialog progressDialog = null;
			
			if (obj instanceof ProgressDialog) {
				progressDialog = (ProgressDialog) obj;
			} else if (obj instanceof LoadingProgressDialog) {
				progressDialog = (LoadingProgressDialog) obj;
			}
			
			if ( progressDialog != null ) {
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e) {
					PLog.printTrace(e);
				}				
			}
		}
	}
	
	/**
	 * Dismisses the dialog of every entry the same way removeProgressDialog does, without removing
	 * any entries.
	 */
	public void removeAllProgressDialog () {
		
		LinkedList _info				= new LinkedList();
		
		for (Integer seqNum : packetInfo.keySet()) {
			_info = ((LinkedList) packetInfo.get(seqNum));
			
			if (_info != null) {
				Object obj = _info.get(PACKET_INFO_PROGRESS);
				if (obj != null) {
					Dialog progressDialog 	= null;
					if (obj instanceof ProgressDialog) {
						progressDialog = (ProgressDialog) obj;
					} else if (obj instanceof LoadingProgressDialog) {
						progressDialog = (LoadingProgressDialog) obj;
					}
					
					if ( progressDialog != null ) {
						try {
							progressDialog.dismiss();
							progressDialog = null;
						} catch (Exception e) {
							PLog.printTrace(e);
						}				
					}
				}
			}
		}
	}
	
	
	// 패킷 큐에서 특정 Activity(classId)의 Callback함수 수신대기 패킷을 찾아 제거
	public synchronized void removePacketInfoByClassId ( Integer classId ) {
		
		PLog.i(CLASS_TAG, ">> removePacketInfoByClassId start["+classId+"]" );
		LinkedList _info = new LinkedList<Object>();
		LinkedList<Integer> willRemovePInfo 	= new LinkedList<Integer>();
		Integer seqNum 						= null;
		AbstractActivity  _obj 						= null;
		
		// Keys are collected first and removed in a second loop, because removing from the
		// LinkedHashMap while iterating its keySet would throw ConcurrentModificationException.
		// Every stored caller must be a non-null AbstractActivity for the cast and the getClassId
		// call.
		for (Integer key : packetInfo.keySet()) {
			seqNum 	= key;
			_info 	= ((LinkedList) packetInfo.get(seqNum));
			_obj	=  (AbstractActivity) _info.get(PACKET_INFO_CALLER_OBJECT);

			PLog.i(CLASS_TAG, ">> removePacketInfoByClassId srcId["+classId+"], desId["+_obj.getClassId()+"]" );			
			if (_obj.getClassId() == classId) {
				willRemovePInfo.add(seqNum);
			}
		}
		
		for (Integer key : willRemovePInfo) {
			this.removePacketInfo( key );
			PLog.i(CLASS_TAG, ">> removePacketInfoByClassId removed!!!["+key+"]" );
		}
		
		willRemovePInfo 	= null;
		this.print();
	}
	

	public int getPacketInfoCount() {
		
		if (packetInfo != null) {
			return packetInfo.size();
		}
		
		return 0;
	}
	
	public synchronized void clearAllPacketInfo() {
		
		// Must run before clear, since the dialogs are reachable only through the table entries.
		this.removeAllProgressDialog();
		packetInfo.clear();
		packetSeqNum = 0;
		
	}
	
	/**
	 * Logs the keys in insertion order with a trailing comma, for example "0,1,".
	 */
	public void print () {
		
		StringBuffer _buff = new StringBuffer();

		Iterator<Integer> iter = packetInfo.keySet().iterator();
		


		while( iter.hasNext() )
		{
			_buff.append(iter.next());
			_buff.append(",");
		}
		
		PLog.i( CLASS_TAG, "// SOCKET Packet info seq[" +_buff+"]");
	} // end of print
} // end of HttpPacketManager
