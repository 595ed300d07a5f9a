package m.client.android.library.core.networks.socket;

import m.client.android.library.core.model.NetReqOptions;

/**
 * 실시간 수신 항목 하나의 정보. SocketRealtimePacketManager가 trCode / 화면 / tagId(NetReqOptions.tagId)로 등록한다.
 */
public class SocketRealtimeItemsInfo {

	/**
	 * Holds the caller's object by reference, so later changes to it show through getNetOptions.
	 */
	private NetReqOptions netOptions;

	public SocketRealtimeItemsInfo(NetReqOptions netOptions) {
		this.netOptions = netOptions;
	}

	public NetReqOptions getNetOptions() {
		return netOptions;
	}
}
