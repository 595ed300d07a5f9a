/*
 * Base class for a client that keeps one Apache MINA TCP session and leaves the protocol to
 * subclasses. The constructor sets up an NIO connector with a codec filter and makes this object
 * its handler. A caller sets the target with initNetowrkInfo, opens the link with connect, and
 * writes requests with sendRequest. MINA then calls back into this class: each received message is
 * rewound and handed to the subclass's getResponseData. If the session goes reader-idle while
 * SocketPacketManager still holds pending requests, the class disconnects and reports a timeout
 * through handlingError. Receive lengths are kept as HLEN/BLEN/TLEN attributes on the session.
 */
package m.client.android.library.core.networks.socket;

import java.net.InetSocketAddress;
import java.util.Map;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.socket.codec.SocketCodecFactory;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public abstract class AsyncSocketNetwork extends IoHandlerAdapter {

	private static final String CLASS_TAG = "AsyncSocketNetwork";

	protected String TARGET_SERVER;
	protected String HOST;
	protected int PORT;
	protected String ENCODING;			// 통신에 사용되는 문자열 변환시 사용된 인코딩 명 (utf-8, euc-kr)

	/**
	 * CONNECTION_TIMEOUT is in milliseconds and bounds the connect wait. READ_TIMEOUT is passed to
	 * MINA's setIdleTime, which counts in seconds.
	 */
	protected int CONNECTION_TIMEOUT = 30 * 1000;
	protected int READ_TIMEOUT = 15 * 1000;

	/**
	 * One connector is made per instance and reused for every reconnect. The session is replaced
	 * by each successful connect and set to null by netDisconnect.
	 */
	private SocketConnector connector;
	private IoSession session;

	private int headLen = 0;		// TODO session을 공용으로 사용하지 않아야 할 때(현재는 공용 사용) 변수로 사용
	/**
	 * bodyLen and tailLen are only the defaults the getters return when the session has no such
	 * attribute yet. Nothing here assigns them, so that default is 0.
	 */
	private int bodyLen = 0;
	private int tailLen = 0;

	/**
	 * Holds the future of the most recent connect attempt.
	 */
	ConnectFuture connectFuture = null;

	/**
	 * Constructor
	 */
	public AsyncSocketNetwork() {

		connector = new NioSocketConnector();
		// The codec filter is added before any connect, so every session this connector opens
		// encodes and decodes through SocketCodecFactory.
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new SocketCodecFactory(true)));
		// Sends every MINA callback (open, idle, receive, close, exception) to this instance.
		connector.setHandler(this);
	}

	public void initNetowrkInfo(String _target, String _host, int _port,
			int _timeout, String _encoding) {
		
		// Settings are ignored while a session is live, so a new host or port takes effect only
		// after a disconnect.
		if (isConnected()) {
			return;
		}

		TARGET_SERVER = _target;
		HOST = _host;
		PORT = _port;
		ENCODING = _encoding;
		CONNECTION_TIMEOUT = _timeout;
		// Turns the millisecond timeout into seconds for the idle check: 30000 becomes 30, and
		// integer division turns 1500 into 1.
		READ_TIMEOUT = _timeout / 1000;
	}

	public boolean isConnected() {
		// A session object alone is not enough, because a closed session can still be referenced
		// until netDisconnect clears it.
		if(session != null && session.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if a session was already live or a new one was opened. Returns false after
	 * calling handlingError when the device has no network or the connect fails. Synchronized so
	 * two callers cannot open two sessions.
	 */
	public synchronized boolean connect() {

		if(CommonLibUtil.isAvailableNetwork()) {
			if (isConnected()) {
				PLog.i(CLASS_TAG, "// CTEST Socket Network already connected...");
			} else {
				System.out.println("HOST: "+HOST);
				System.out.println("PORT: "+PORT);
				// connect returns its future at once; the session exists only after the wait
				// below.
				connectFuture = connector.connect(new InetSocketAddress(HOST, PORT));
				// The wait is bounded by CONNECTION_TIMEOUT; a failed connect makes getSession
				// throw, and one that does not finish in time gives no session, is cancelled and
				// takes the same error path below.
				connectFuture.awaitUninterruptibly(CONNECTION_TIMEOUT);
				// Network disconnected
				try {
					session = connectFuture.getSession();
					if (session == null) {
						connectFuture.cancel();
						throw new RuntimeIoException("Connection timed out");
					}
				} catch (RuntimeIoException _e) {
					// The subclass's disconnect runs before the error is reported, so the error
					// handler sees a torn-down link.
					disconnect();
					_e.printStackTrace();

					// 네트워크 거래 중 에러 발생 오류 메시지 표시
					handlingError(LibDefinitions.errstatus.ERROR_CONNECTION,
							LibDefinitions.messages.ERROR_MSG_CANT_FIND_NETWORK);

					return false;
				}
				PLog.i(CLASS_TAG, "// CTEST Socket Network new connection success!!");
			}
		} else {
			// 네트워크 거래가 실패되었습니다.
			handlingError(LibDefinitions.errstatus.ERROR_CONNECTION,
					LibDefinitions.messages.ERROR_MSG_CANT_FIND_NETWORK);

			return false;
		}

		return true;
	}

	public void netDisconnect() {

		if (session != null) {
			// close(true) closes at once without flushing queued writes. Clearing the field then
			// makes isConnected false and makes the length getters return 0.
			session.close(true);
			PLog.i(CLASS_TAG, "// CTEST Socket Network connection disconnect!!");
			session = null;
		}
	}

	// Callback : 연결되었을 때
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		// After READ_TIMEOUT seconds with nothing read, MINA calls sessionIdle with READER_IDLE.
		session.getConfig().setIdleTime(IdleStatus.READER_IDLE, READ_TIMEOUT);
		// Stores this handler on the session so code that holds only the session can reach it.
		session.setAttribute("DELEGATE", this);
	}

	// Callback : sessionClosed
	@Override
	public void sessionClosed(IoSession session) throws Exception {

		PLog.i(CLASS_TAG, "// CTEST sessionClosed Total "+session.getReadBytes()+" byte(s)");
	}

	// Callback : sessionIdle
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		PLog.i(CLASS_TAG, "// CTEST sessionIdle state["+status+"], Request Packets Count["+SocketPacketManager.getInstance().getPacketInfoCount()+"]");

		if (status == IdleStatus.READER_IDLE) {

			// Reader idleness counts as a timeout only while at least one request entry is still
			// registered. An idle link with nothing pending is left open.
			if (SocketPacketManager.getInstance().getPacketInfoCount() > 0) {

				disconnect();
				// 응답이 없습니다. 거래를 다시 시작하십시오.
				handlingError(LibDefinitions.errstatus.ERROR_WAITING_TIMEOUT,
						LibDefinitions.messages.ERROR_MSG_WAITING_TIMEOUT);
			}
		}
	}

	// Client -> Server로 데이터 전송
	public synchronized void sendRequest(DataHandler _requestObject) {

		// Without a session, the request is reported as a transfer error instead of being written.
		// The write itself is asynchronous and only queues the data.
		if (session != null) {
			PLog.i(CLASS_TAG, "// SOCKET REQUEST DATA[" + new String(_requestObject.array()) + "], Len["+_requestObject.length()+"]");

			session.write(_requestObject);		// CALLBACK : messageSent호출
		} else {
			handlingError(LibDefinitions.errstatus.ERROR_CONNECTION,
					LibDefinitions.messages.ERROR_MSG_TRANSFERING_NETWORK);
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		/* request data send success callback */
	}

	// Callback : Server로 부터 데이터가 수신되었을 때
	@Override
	public synchronized void messageReceived(IoSession session, Object message) throws Exception {

		DataHandler response = (DataHandler) message;

		PLog.i(CLASS_TAG, "// SOCKET messageReceived LEN["+response.length()+"], DATA["+response+"]");

		// The response position is reset to 0 so the subclass parses from the start of the
		// message.
		response.rewind();		// 바이트 버퍼 포지션 0으로 이동

		getResponseData(response);
	}

	// Callback : Exception 발생
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {

		PLog.i(CLASS_TAG, "// CTEST session exceptionCaught msg["+cause.getLocalizedMessage()+"]");
	}

	public int getRecvHeadLen() {

		if (session != null) {
			// Returns the HLEN value stored on the session, or the default when none was set yet.
			// Returns 0 when there is no session.
			return (Integer) session.getAttribute("HLEN", new Integer(bodyLen));
		} else {
			return 0;
		}
	}

	public void setRecvHeadLen(int _headLen) {

		// Setters do nothing without a session, so lengths set before connect are lost.
		if (session != null) {
			session.setAttribute("HLEN", new Integer(_headLen));
		}
	}

	public int getRecvBodyLen() {

		if (session != null) {
			// Same lookup as the head length, using the BLEN attribute.
			return (Integer) session.getAttribute("BLEN", new Integer(bodyLen));
		} else {
			return 0;
		}
	}

	public void setRecvBodyLen(int _bodyLen) {

		if (session != null) {
			session.setAttribute("BLEN", new Integer(_bodyLen));
		}
	}

	public int getRecvTailLen() {

		if (session != null) {
			// Same lookup as the head length, using the TLEN attribute.
			return (Integer) session.getAttribute("TLEN", new Integer(tailLen));
		} else {
			return 0;
		}
	}

	public void setRecvTailLen(int _tailLen) {

		if (session != null) {
			session.setAttribute("TLEN", new Integer(_tailLen));
		}
	}

	/**
	 * Sets HLEN and TLEN together on the current session; BLEN is left as it is.
	 */
	public void setHeadTailLen(int _headLen, int _tailLen) {

		if (session != null) {
			session.setAttribute("HLEN", new Integer(_headLen));
			session.setAttribute("TLEN", new Integer(_tailLen));
		}
	}

	// OverrideMethod
	public abstract void requestData(String _trCode, DataHandler _bodyData,
			String _callbackFuncnName, Object _progressDialog,
			NetReqOptions _netOptions);
	/**
	 * Protocol hooks for subclasses. messageReceived calls getResponseData, while connect,
	 * sessionIdle and sendRequest call handlingError, and connect and sessionIdle call disconnect.
	 */
	public abstract int getBodyLen(byte[] _head);
	public abstract DataHandler setRequestHeader(String _trCode, int _bodyLen,
			Map<String, Object> _headMap, DataHandler _headerData) throws Exception;
	public abstract DataHandler setRequestData(DataHandler _headData,
			DataHandler _bodyData, NetReqOptions _netOptions) throws Exception;
	public abstract void getResponseData(DataHandler _data);
	public abstract DataHandler getResponseHeader(DataHandler _data);
	public abstract DataHandler getResponseBody(DataHandler _data);
	public abstract void handlingError(int _errorCode, String _errorMsg);
	public abstract void disconnect();
}
