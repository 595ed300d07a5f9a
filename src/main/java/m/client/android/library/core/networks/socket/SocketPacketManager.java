/*
 * Single shared registry of outstanding socket requests, plus converters between JSON templates
 * and binary packets. putPacketInfo gives each request a rising sequence number and stores a
 * six-slot list in an insertion-ordered map; the slots are indexed by the PACKET_INFO_* constants.
 * Getters read single slots by sequence number. Entries are removed one at a time, by the caller's
 * class id, or all at once by clearAllPacketInfo, which also restarts numbering at 0.
 * AsyncSocketNetwork reads getPacketInfoCount to decide whether an idle link is a timeout. The
 * converters build an outgoing fixed-length packet from a "dataArray" template and decode a
 * received packet into JSON by walking a "vo" template that may contain repeating blocks.
 */
package m.client.android.library.core.networks.socket;

import android.app.ProgressDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketPacketManager {

	private static SocketPacketManager instance = null;
	
	private final String CLASS_TAG = "SOCKET_PACKET_MANAGER";

	/**
	 * Send type codes are the first element of each "dataArray" entry in
	 * convertRequestJsonToPacket.
	 */
	private static final int SEND_TYPE_STRING = 0;
	private static final int SEND_TYPE_INT = 1;
	private static final int SEND_TYPE_SHORT = 2;
	private static final int SEND_TYPE_BYTE = 3;

	/**
	 * Receive type codes are the first element of each "vo" entry. A REPEAT_COUNT entry carries
	 * one of the first four codes as its second element, which gives the encoding of the count.
	 */
	private static final int RECV_TYPE_STRING = 0;
	private static final int RECV_TYPE_INT = 1;
	private static final int RECV_TYPE_SHORT = 2;
	private static final int RECV_TYPE_BYTE = 3;
	private static final int RECV_TYPE_REPEAT_COUNT = 4;
	private static final int RECV_TYPE_REPEAT_START = 5;
	private static final int RECV_TYPE_REPEAT_END = 6;
	private static final int RECV_TYPE_STRING_AFTER_ALL = 7;

	/* Class관리 변수 시작 */
	public final static int PACKET_INFO_TRCODE = 0;
	/**
	 * Positions in the per-request list that putPacketInfo builds; each getter reads by these
	 * indices.
	 */
	public final static int PACKET_INFO_NETOPTIONS = 1;
	public final static int PACKET_INFO_CBFUNCNAME = 2;
	public final static int PACKET_INFO_PROGRESS = 3;
	public final static int PACKET_INFO_SENDBUFF = 4;
	public final static int PACKET_INFO_CALLER_OBJECT = 5;
	/* Class관리 변수 끝 */

	// 패킷 구분을 위한 시퀀스 넘버
	private static Integer packetSeqNum = 0;

	// 패킷과 연관된 데이터를 저장
	Map<Integer, Object> packetInfo = null;

	/**
	 * Double-checked creation under the class lock, so the first callers share one instance.
	 */
	public static SocketPacketManager getInstance() {
		if( instance == null ) {
			synchronized(SocketPacketManager.class) {
				if( instance == null ) {
					instance = new SocketPacketManager();
				}
			}
		}
		return instance;
	}
	
	private SocketPacketManager() {
		packetInfo = new LinkedHashMap<Integer, Object>();
	}
	
	// packetSeqNum 생성
	private Integer generatePacketSeqNum() {
		// Post-increment returns the current value and then advances it, so the first number after
		// startup or clearAllPacketInfo is 0.
		return new Integer((SocketPacketManager.packetSeqNum++).intValue());
	}
	
	// packetSeqNum 생성 및 리스트에 추가
	public synchronized int putPacketInfo(
			String _trCode,
			NetReqOptions _netOptions, String _callBackFuncName,
			Object _progress, Object _objCaller) {

		// Same as the full overload, but with an empty send-buffer slot.
		return putPacketInfo(_trCode, _netOptions, _callBackFuncName, _progress, null, _objCaller);
	}

	// packetSeqNum 생성 및 리스트에 추가
	public synchronized int putPacketInfo(
			String _trCode,
			NetReqOptions _netOptions, String _callBackFuncName,
			Object _progress, DataHandler _sendBuf, Object _objCaller) {

		// The order of these adds must match the PACKET_INFO_* indices, since every getter reads
		// by position.
		final LinkedList<Object> objInfo = new LinkedList<Object>();
		objInfo.add(_trCode);
		objInfo.add(_netOptions);
		objInfo.add(_callBackFuncName);
		objInfo.add(_progress);
		objInfo.add(_sendBuf);
		objInfo.add(_objCaller);

		Integer seqNum = generatePacketSeqNum();
		PLog.i(CLASS_TAG, "CREATE SOCKET PACKET SEQ NUM[" + seqNum + "]");

		// The counter only grows until a clear, so each new entry gets a fresh key in the map.
		packetInfo.put(seqNum, objInfo);

		print();

		return seqNum;
	}
	
	public synchronized LinkedList<Object> getPacketInfo(int seqNum) {
		return (LinkedList<Object>) packetInfo.get(seqNum);
	}

	public synchronized void setPacketInfoProgressDialog(Integer _seqNum, ProgressDialog _progress) {

		// An unknown sequence number is ignored.
		final LinkedList<Object> obj = (LinkedList<Object>) packetInfo.get(_seqNum);
		if (obj != null) {
			obj.set(PACKET_INFO_PROGRESS, _progress);
		}
	}

	/**
	 * Merges the key/value pairs of every object in data.headArray into one ordered map. A
	 * repeated key keeps its first position but takes the later value. Returns null when the array
	 * is empty or the JSON fails to parse; the error is logged.
	 */
	public LinkedHashMap<String, Object> getConvertedHeadInfo(String _jsonStr) {
		LinkedHashMap<String, Object> headInfo = null;

		try {
			JSONObject json = new JSONObject(_jsonStr);
			JSONObject data = (JSONObject) json.get("data");
			JSONArray array = data.getJSONArray("headArray");

			if (array.length() > 0) {
				headInfo = new LinkedHashMap<String, Object>();

				JSONObject item;
				for (int i=0; i<array.length(); i++) {
					item = (JSONObject) array.get(i);

					Iterator it = item.keys();
					String key;
					while (it.hasNext()) {
						key = (String) it.next();
						headInfo.put(key, item.get(key));
					}
				}
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		return headInfo;
	}

	/**
	 * Same merge as getConvertedHeadInfo, applied to data.extraArray.
	 */
	public LinkedHashMap<String, Object> getConvertedExtraInfo(String _jsonStr) {
		LinkedHashMap<String, Object> extraInfo = null;

		try {
			JSONObject json = new JSONObject(_jsonStr);
			JSONObject data = (JSONObject) json.get("data");
			JSONArray array = data.getJSONArray("extraArray");

			if (array.length() > 0) {
				extraInfo = new LinkedHashMap<String, Object>();

				JSONObject item;
				for (int i=0; i<array.length(); i++) {
					item = (JSONObject) array.get(i);

					Iterator it = item.keys();
					String key;
					while (it.hasNext()) {
						key = (String) it.next();
						extraInfo.put(key, item.get(key));
					}
				}
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		return extraInfo;
	}

	/**
	 * Collects element 1 of each data.dataArray entry in order. On a parse error it returns
	 * whatever was collected before the error.
	 */
	public ArrayList<String> getKeyListInfoFromSendData(String _jsonStr) {
		ArrayList<String> _retKeyList = new ArrayList<String>();
		try {
			JSONObject json = new JSONObject(_jsonStr);
			JSONObject data = (JSONObject) json.get("data");
			JSONArray array = data.getJSONArray("dataArray");

			if (array.length() > 0) {
				JSONArray itemArr;
				for (int i=0; i<array.length(); i++) {
					itemArr = array.getJSONArray(i);

					PLog.i("", "%% item[" + itemArr.getString(1) + "]");

					_retKeyList.add(itemArr.getString(1));
				}
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		return _retKeyList;
	}

	public DataHandler convertRequestJsonToPacket(String _jsonStr, String _encoding) throws Exception {
		// The default padding byte is 0x20, the ASCII space.
		return convertRequestJsonToPacket(_jsonStr, _encoding, (byte)0x20);
	}

	public DataHandler convertRequestJsonToPacket(String _jsonStr, String _encoding, byte padding) throws Exception {
		DataHandler dataHandle = null;

		JSONObject json = new JSONObject(_jsonStr);
		JSONObject data = (JSONObject) json.get("data");
		// The buffer size comes from the template's "length", not from the sum of its items.
		dataHandle = new DataHandler(data.getInt("length"));
		dataHandle.setPadding(padding);
		JSONArray array = data.getJSONArray("dataArray");

		JSONArray itemArr;
		for (int i=0; i<array.length(); i++) {
			itemArr = array.getJSONArray(i);

			// Each entry is [type, value, length]. The length is read only for strings, and an
			// unknown type code is skipped without writing anything.
			switch(itemArr.getInt(0)) {
			case SocketPacketManager.SEND_TYPE_STRING:
				dataHandle.putString(itemArr.getString(1), itemArr.getInt(2), _encoding);
				break;

			case SocketPacketManager.SEND_TYPE_INT:
				dataHandle.putInt(itemArr.getInt(1));
				break;

			case SocketPacketManager.SEND_TYPE_SHORT:
				dataHandle.putShort((short)itemArr.getInt(1));
				break;

			case SocketPacketManager.SEND_TYPE_BYTE:
				// Only the first byte of the encoded string is written: "A" in UTF-8 gives 0x41.
				dataHandle.putByte(itemArr.getString(1).getBytes(_encoding)[0]);
				break;
			}
		}
		// Rewound so the caller reads or sends the packet from byte 0.
		dataHandle.rewind();

		return dataHandle;
	}

	public String convertReceivedPacketToJson(DataHandler _recvPacket, String _templete, String _encoding) throws Exception {
		String strRecvData = null;

		// Decoding always starts at byte 0, whatever earlier reads did.
		_recvPacket.rewind();

		JSONObject outJsonItem = new JSONObject();

		try {
			JSONObject inJson = new JSONObject(_templete);
			JSONObject inData = (JSONObject) inJson.get("data");
			JSONArray array = inData.getJSONArray("vo");

			outJsonItem = new JSONObject();

			// -1 means no count was read. The block size is then derived from the packet length
			// when the block ends.
			int repeatCount = -1;

			boolean isRepeatStarted = false;		// 배열이 시작
			boolean isRepeatProcessing = false;		// 배열이 진행중
			boolean isRepeatEnded = false;			// 배열이 종료
			int cumulItemCount = 0;					// 배열진행중일때의 아이템 개수
			int cumulItemLen = 0;					// 배열진행중일때의 아이템 길이
			JSONArray listArray = null;
			JSONObject listItem = null;
			String subListArrName = "";

			int fixedLen = 0;
			JSONArray itemArr;
			for (int i=0; i<array.length(); i++) {
				if (isRepeatStarted) {
					// The block's START entry sets this to 0. With k items, it reaches k+1 at the
					// END entry, which is exactly the distance back to START.
					cumulItemCount++;			// 루프 시작 부분 이후로만 계산되야 하므로 조건
				}

				itemArr = array.getJSONArray(i);
				switch(itemArr.getInt(0)) {
				case SocketPacketManager.RECV_TYPE_STRING:

					int itemLen = itemArr.getInt(2);

					if (isRepeatProcessing) {			// 배열 진행시
						listItem.put(itemArr.getString(1), _recvPacket.getString(itemLen, _encoding).trim());
					} else {

						final String strOut = _recvPacket.getString(itemLen, _encoding).trim();

						outJsonItem.put(itemArr.getString(1), strOut);
					}

					if (isRepeatStarted) {
						cumulItemLen += itemLen;
					}
					break;

				case SocketPacketManager.RECV_TYPE_INT:
					if (isRepeatProcessing) {			// 배열 진행시
						listItem.put(itemArr.getString(1), _recvPacket.getInt());
					} else {
						outJsonItem.put(itemArr.getString(1), _recvPacket.getInt());
					}

					if (isRepeatStarted) {
						cumulItemLen += 4;		// int 4byte
					}
					break;

				case SocketPacketManager.RECV_TYPE_SHORT:
					if (isRepeatProcessing) {			// 배열 진행시
						listItem.put(itemArr.getString(1), _recvPacket.getShort());
					} else {
						outJsonItem.put(itemArr.getString(1), _recvPacket.getShort());
					}

					if (isRepeatStarted) {
						cumulItemLen += 2;		// short 2byte
					}
					break;

				case SocketPacketManager.RECV_TYPE_BYTE:
					if (isRepeatProcessing) {			// 배열 진행시
						listItem.put(itemArr.getString(1), _recvPacket.getByte());
					} else {
						outJsonItem.put(itemArr.getString(1), _recvPacket.getByte());
					}

					if (isRepeatStarted) {
						cumulItemLen++;		// byte 1byte
					}
					break;

				case SocketPacketManager.RECV_TYPE_REPEAT_COUNT:
					switch(itemArr.getInt(1)) {
					// String
					case SocketPacketManager.RECV_TYPE_STRING:
						// A string count is parsed as a decimal number. Text that is not a number
						// throws, and the catch below returns the fields read so far.
						repeatCount = Integer.valueOf(_recvPacket.getString(itemArr.getInt(2), _encoding).trim());		// 반복 카운트를 위한 String Num
						break;

						// Int
					case SocketPacketManager.RECV_TYPE_INT:
						repeatCount = _recvPacket.getInt();		// 반복 카운트를 위한 int(4 byte)
						break;

					// Short
					case SocketPacketManager.RECV_TYPE_SHORT:
						repeatCount = _recvPacket.getShort();		// 반복 카운트를 위한 short(2 byte)
						break;

					// Byte
					case SocketPacketManager.RECV_TYPE_BYTE:
						repeatCount = _recvPacket.getByte();		// 반복 카운트를 위한 byte
						break;
					}
					break;

				case SocketPacketManager.RECV_TYPE_REPEAT_START:		// 배열 시작
					isRepeatStarted = true;
					isRepeatProcessing = true;
					cumulItemCount = 0;
					cumulItemLen = 0;
					listArray = new JSONArray();
					listItem = new JSONObject();
					subListArrName = itemArr.getString(1);
					// fixedLen is the number of packet bytes outside the repeating block; it is
					// used only when no count was read.
					fixedLen = itemArr.getInt(2);
					// 반복 횟수가 0이면 블록 항목을 읽지 않고 배열 끝으로 건너뛴다
					while (repeatCount == 0 && array.getJSONArray(i + 1).getInt(0) != SocketPacketManager.RECV_TYPE_REPEAT_END) {
						i++;
					}
					break;

				case SocketPacketManager.RECV_TYPE_REPEAT_END:		// 배열 끝
					isRepeatEnded = true;
					break;

				case SocketPacketManager.RECV_TYPE_STRING_AFTER_ALL:
					// The length is taken before the read, because getStringAfterAll consumes the
					// rest of the buffer.
					final int remainLen = _recvPacket.remainLength();
					final String strOut = _recvPacket.getStringAfterAll(_encoding).trim();

					if (isRepeatProcessing) {			// 배열 진행시
						listItem.put(itemArr.getString(1), strOut);
					} else {
						outJsonItem.put(itemArr.getString(1), strOut);
					}

					if (isRepeatStarted) {
						cumulItemLen += remainLen;	// 현재 시점 데이터 남은 총 길이
					}
					break;
				}

				if (isRepeatEnded) {
					// With a known count, each END closes one record and decrements the count.
					if (repeatCount > 0) {
						repeatCount--;
						listArray.put(listItem);
						listItem = new JSONObject();
					} else if (repeatCount < 0) {	// Count가 배열사이즈거나 없는 경우

						// 반복길이 설정
						repeatCount = (_recvPacket.length()-fixedLen)/cumulItemLen;

						repeatCount--;
						listArray.put(listItem);
						listItem = new JSONObject();
					}

					// repeat 반복이 끝났을 경우
					if (repeatCount == 0) {
						isRepeatProcessing = false;		// 배열진행 끝
						repeatCount = -1;				// 이후 배열을 위한 초기화

						outJsonItem.put(subListArrName, listArray);		// 배열 put
					}


					if (repeatCount > 0) {
						// Example: START at index 3 with 2 items puts END at 6 with cumulItemCount
						// 3. i becomes 3, and the loop's i++ resumes at the first item.
						// isRepeatStarted is now false, so later passes keep this count and the
						// first record's length.
						i -= cumulItemCount;					// 반복 카운트가 남아있으면 배열 시작 위치로 되돌림
					}

					isRepeatStarted = false;
					isRepeatEnded = false;
				}
			}

			strRecvData = outJsonItem.toString();

		} catch (Exception e) {
			PLog.printTrace(e);
			strRecvData = outJsonItem.toString();
		}

		return strRecvData;
	}
	
	/**
	 * The slot getters read without removing the entry and return null for an unknown sequence
	 * number.
	 */
	public NetReqOptions getNetworkOptions(Integer _seqNum) {
		final LinkedList<Object> obj = (LinkedList<Object>) packetInfo.get(_seqNum);
		if (obj != null) {
			return (NetReqOptions) obj.get(PACKET_INFO_NETOPTIONS); 	// NetReqOptions
		}
		return null;
	}
	
	public String getCallBackFunctionName(Integer _seqNum) {
		final LinkedList<Object> obj = (LinkedList<Object>) packetInfo.get(_seqNum);
		if(obj != null) {
			return (String) obj.get(PACKET_INFO_CBFUNCNAME); 		// CallbackFunctionNamePerPacketSeq
		}
		return null;
	}

	public Object getProgressDialog(Integer _seqNum) {
		final LinkedList<Object> obj = (LinkedList<Object>) packetInfo.get(_seqNum);
		if (obj != null) {
			return obj.get(PACKET_INFO_PROGRESS);	// ProgressDialog
		}
		return null;
	}

	public Object getCallerObject(Integer _seqNum) {
		final LinkedList<Object> obj = (LinkedList<Object>) packetInfo.get(_seqNum);
		if(obj != null) {
			return obj.get(PACKET_INFO_CALLER_OBJECT); 	// CallerObject(AbstractActivity)
		}
		return null;
	}
	
	public synchronized boolean removePacketInfo(Integer _seqNum) {
		return packetInfo.remove(_seqNum) != null ? true:false;
	}
	
	public void removeProgressDialog(Integer _seqNum) {
		// Dismisses the dialog but leaves the entry and its slot unchanged.
		ProgressDialog progressDialog = (ProgressDialog) getProgressDialog(_seqNum);
		if(progressDialog != null) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch(Exception e) {
				PLog.printTrace(e);
			}
		}
	}
	
	/**
	 * Dismisses every stored dialog but keeps all entries; clearAllPacketInfo removes them
	 * afterwards.
	 */
	public synchronized void removeAllProgressDialog() {
		
		LinkedList<Object> obj = new LinkedList<Object>();
		
		Iterator it = packetInfo.keySet().iterator();
		Integer seqNum;
		ProgressDialog progressDialog;
		while( it.hasNext() ) {
			seqNum = (Integer) it.next();
			obj = (LinkedList<Object>) packetInfo.get(seqNum);
			
			if( obj != null ) {
				progressDialog = (ProgressDialog) obj.get(PACKET_INFO_PROGRESS);		// ProgressDialog
				if(progressDialog != null) {
					try {
						progressDialog.dismiss();
						progressDialog = null;
					} catch(Exception e) {
						PLog.printTrace(e);
					}
				}
			}
		}
	}
	
	public synchronized void removePacketInfoByClassId(Integer classId) {
		
		PLog.i(CLASS_TAG, ">> removePacketInfoByClassId start["+classId+"]");
		
		LinkedList<Integer> willRemovePInfo = new LinkedList<Integer>();		// 삭제해 버릴 Packets Infomations
		
		Iterator it = packetInfo.keySet().iterator();
		Integer seqNum;
		LinkedList<Object> obj = new LinkedList<Object>();
		AbstractActivity act;
		
		while( it.hasNext() ) {
			seqNum = (Integer) it.next();
			obj = (LinkedList<Object>) packetInfo.get(seqNum);
			
			// Every entry's caller slot must hold an AbstractActivity here, or the cast or the
			// getClassId call fails.
			act = (AbstractActivity) obj.get(PACKET_INFO_CALLER_OBJECT);		// CallerObject(AbstractActivity)
			PLog.i(CLASS_TAG, ">> removePacketInfoByClassId srcId["+classId+"], desId["+act.getClassId()+"]");
			if(act.getClassId() == classId.intValue()) {
				willRemovePInfo.add(seqNum);
			}
		}
		
		// Matches are removed only after the key scan, so the map is not changed while its key set
		// is being iterated.
		Iterator it1 = willRemovePInfo.iterator();
		while(it1.hasNext()) {
			seqNum = (Integer) it1.next();
			removePacketInfo(seqNum);
			PLog.i(CLASS_TAG, ">> removePacketInfoByClassId removed!!!["+seqNum+"]");
		}
		willRemovePInfo = null;
		
		this.print();
	}
	
	/**
	 * The number of requests still registered. sessionIdle treats any value above 0 as a pending
	 * reply.
	 */
	public int getPacketInfoCount() {
		if (packetInfo != null) {
			return packetInfo.size();
		} else {
			return 0;
		}
	}
	
	public synchronized void clearAllPacketInfo() {
		// Dialogs are dismissed first, because clearing the map drops the only references to them.
		// Numbering restarts at 0.
		removeAllProgressDialog();
		packetInfo.clear();
		packetSeqNum = 0;
	}
	
	/**
	 * Logs the current sequence numbers in insertion order, for example "0,1,2,".
	 */
	public void print() {
		
		StringBuffer sb = new StringBuffer();
		
		Iterator it = packetInfo.keySet().iterator();
		Integer seqNum;
		while(it.hasNext()) {
			seqNum = (Integer) it.next();
			sb.append(seqNum);
			sb.append(",");
		}
		
		PLog.i(CLASS_TAG, "// CTEST Package info seq["+sb+"]");
	}
}
