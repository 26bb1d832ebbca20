/*
 * Frames a TCP byte stream into JSON objects, dispatches each by its header name to a typed
 * callback, and builds and sends request messages for a client of a monitoring server. Incoming
 * reads arrive through onReceived, which counts braces outside strings. It collects each complete
 * object in a shared receive buffer and hands it to parseMessage. parseMessage then uses
 * createAction to pick an ActionJson subclass that reads the payload and calls whichever handler
 * was registered. Outgoing requests are built by makeMessageHeader and makeMessage and are sent
 * only while connected, and onThreadEvent sends a periodic checkalive when enabled.
 */
package com.caltalin.vurexlib;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the receive handler of the underlying TcpClient, so every read and close on
 * the connection comes back into this class.
 */
public class TcpJsonClient extends TcpClient implements TcpClient.ReceiveEventHandler {

    /**
     * The same charset encodes outgoing text and decodes incoming bytes.
     */
    protected static Charset mCharset = Charset.forName("UTF-8");
    /**
     * Static, so one encoder is shared by every instance. It is used only by send.
     */
    protected static CharsetEncoder mEncoder = mCharset.newEncoder();

    public static short SERVER_PORT = 8110;

    /**
     * Gets the text of each raw read, decoded on its own, after framing has finished with it,
     * rather than one complete JSON object.
     */
    public interface ReceivedHandler {
        public void onReceived(String strMessage);
    }

    /**
     * Every handler field starts null, and each dispatch point checks for null, so an unset
     * handler just skips that callback.
     */
    protected ReceivedHandler mReceivedHandler = null;
    protected ClosedHandler mClosedHandler = null;
    protected LoginResponseHandler mLoginResHandler = null;
    protected GroupInfoResponseHandler mGroupInfoResHandler = null;
    protected DeviceInfoResponseHandler mDeviceInfoResHandler = null;
    protected SessionInfoResponseHandler mSessionInfoResHandler = null;
    protected InitConfigCompleteHandler mInitConfigCompleteHandler = null;
    protected SensorInfoResponseHandler mSensorInfoResHandler = null;
    protected EventInfoReceivedHandler mEventInfoReceivedHandler = null;
    protected MapInfoResponseHandler mMapInfoResHandler = null;
    protected MapCameraInfoResponseHandler mMapCamInfoResHandler = null;
    protected MapFileDownloadResponseHandler mMapFileDownloadHandler = null;

    /**
     * Holds the bytes of the object being assembled, with a limit of 1048576 bytes. An object
     * longer than that makes the index run past the end, and the exception path in onReceived then
     * clears all framing state.
     */
    protected byte[] mReceiveBuffer = new byte[1048576];
    protected int mReceiveBufferIndex = 0;
    /**
     * Depth of unmatched '{' seen since the current object started. When it returns to 0, the
     * object is complete.
     */
    protected int mBraceCount = 0;
    protected boolean mStartBrace = false;
    /**
     * mInString and mEscaped keep the string state across reads, so a quote or backslash split
     * between two reads is still handled.
     */
    protected boolean mInString = false;
    protected boolean mEscaped = false;

    protected final String STR_SENDER = "mobile-client";
    protected final String STR_SENDER_IP = "127.0.0.1";

    /**
     * Interval in milliseconds between checkalive messages, compared against the wall-clock gap in
     * onThreadEvent.
     */
    public int CHECKALIVE_DURATION = 15000; // 15초
    /**
     * Starting at 0 makes the first enabled check see a gap of the whole epoch time, so a
     * checkalive goes out on the first call.
     */
    protected long mLastCheckAliveTime = 0;
    protected boolean mSendCheckAliveEnable = false;

    protected final String STR_ACTION_REQ_LOGIN = "request_login";
    protected final String STR_ACTION_RES_LOGIN = "response_login";

    protected final String STR_ACTION_CHECKALIVE = "checkalive";

    protected final String STR_ACTION_REQ_GROUP_INFO = "request_group_info";
    protected final String STR_ACTION_RES_GROUP_INFO = "response_group_info";

    protected final String STR_ACTION_REQ_DEVICE_INFO = "request_device_info";
    protected final String STR_ACTION_RES_DEVICE_INFO = "response_device_info";

    protected final String STR_ACTION_REQ_SENSOR_INFO = "request_sensor_info";
    protected final String STR_ACTION_RES_SENSOR_INFO = "response_sensor_info";

    protected final String STR_ACTION_EVENT_INFO = "event_info";

    protected final String STR_ACTION_REQ_MAP_INFO = "request_map_info";
    protected final String STR_ACTION_RES_MAP_INFO = "response_map_info";

    protected final String STR_ACTION_REQ_MAPFILE_DOWNLOAD = "request_mapfile_download";
    protected final String STR_ACTION_RES_MAPFILE_DOWNLOAD = "response_mapfile_download";

    public interface LoginResponseHandler {
        public void onLoginResponse(String result);
    }

    public interface GroupInfoResponseHandler {
        public void onGroupInfoResponse(String groupName);
    }

    public interface DeviceInfoResponseHandler {
        public void onDeviceInfoResponse(String deviceInfos);
    }

    public interface SessionInfoResponseHandler {
        public void onSessionInfoResponse(String deviceName, int type, short vPort, String vSessionName,
                                          String aSessionName, short aPort);
    }

    public interface InitConfigCompleteHandler {
        public void onInitConfigComplete();
    }

    public interface SensorInfoResponseHandler {
        public void onSensorInfoResponse(String sensorName, double objTemp, double ambTemp,
                                         double humidity, double temp, double smoke, boolean motionStatus,
                                         boolean flameStatus, boolean tempStatus, int humStatus,
                                         boolean smokeStatus, boolean isLast);
    }

    public interface EventInfoReceivedHandler {
        public void onEventInfoReceived(String deviceName, String eventTime, String eventString, boolean isLast);
    }

    public interface MapInfoResponseHandler {
        public void onMapInfoResponse(String mapName, String parentName, String filename);
    }

    public interface MapCameraInfoResponseHandler {
        public void onMapCameraInfoResponse(String mapName, String camName, int locX, int locY);
    }

    public interface ClosedHandler {
        public void onClosed();
    }

    public interface MapFileDownloadResponseHandler {
        public void onMapFileDownloadResponse(String status);
    }

    public void setReceivedHandler(ReceivedHandler hnd) {
        mReceivedHandler = hnd;
    }

    public void setClosedHandler(ClosedHandler hnd) { mClosedHandler = hnd; }

    public void setLoginResHandler(LoginResponseHandler hnd) {
        mLoginResHandler = hnd;
    }

    public void setGroupInfoResHandler(GroupInfoResponseHandler hnd) {
        mGroupInfoResHandler = hnd;
    }

    public void setDeviceInfoResHandler(DeviceInfoResponseHandler hnd) {
        mDeviceInfoResHandler = hnd;
    }

    public void setSessionInfoResHandler(SessionInfoResponseHandler hnd) {
        mSessionInfoResHandler = hnd;
    }

    public void setInitConfigCompleteHandler(InitConfigCompleteHandler hnd) { mInitConfigCompleteHandler = hnd; }

    public void setSensorInfoResHandler(SensorInfoResponseHandler hnd) {
        mSensorInfoResHandler = hnd;
    }

    public void setEventInfoReceivedHandler(EventInfoReceivedHandler hnd) {
        mEventInfoReceivedHandler = hnd;
    }

    public void setMapInfoResHandler(MapInfoResponseHandler hnd) {
        mMapInfoResHandler = hnd; }

    public void setMapCamInfoResHandler(MapCameraInfoResponseHandler hnd) { mMapCamInfoResHandler = hnd; }

    public void setMapFileDownloadResHandler(MapFileDownloadResponseHandler hnd) { mMapFileDownloadHandler = hnd; }

    public void setSendCheckAliveEnable(boolean enable) { this.mSendCheckAliveEnable = enable; }

    /**
     * Passes this object as the receive handler, which is what routes data to onReceived and close
     * events to onClosed.
     */
    public boolean connect(String strIPAddr, short port, int connTimeout) {
        return super.connect(strIPAddr, port, connTimeout, this);
    }

    /**
     * Returns true only when connected and the byte count the base class reports equals the whole
     * encoded length. A partial write, a disconnected socket or an encoding exception all give
     * false.
     */
    public boolean send(String strMessage) {
        boolean ret = false;

        if (isConnected()) {
            try {
                // the message body may carry credentials, so only its size is logged
                System.out.println("sending message : " + strMessage.length() + " chars");
                // Encodes into a fresh buffer whose limit is the encoded byte length, which is the
                // figure the sent length is checked against.
                ByteBuffer buffSend = mEncoder.encode(CharBuffer.wrap(strMessage));

                int sentLen = super.send(buffSend);

                if (sentLen == buffSend.limit()) {
                    ret = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    @Override
    public void onReceived(ByteBuffer buffer, int len) {

        String strMessage = null;

        try {
            // The bytes are framed as received, so a character split across reads is whole again
            // in mReceiveBuffer before the object is decoded.
            byte[] bytesMessage = new byte[len];
            // Reads through a duplicate so the original buffer's position is not advanced, which
            // leaves the same len bytes for convertByteBuffer2String to read next.
            buffer.duplicate().get(bytesMessage);
            // This consumes the original buffer and decodes the chunk alone. A multibyte character
            // cut at the end of a read comes out as replacement characters in this text only,
            // while the framed copy stays intact.
            strMessage = convertByteBuffer2String(buffer, len);

            // Bytes are framed by brace depth. mStartBrace, mBraceCount and mReceiveBuffer keep
            // their state between calls, so an object split across reads is reassembled and
            // several objects in one read are each parsed in turn. Bytes before an object's first
            // '{' are dropped. Braces inside a string value don't count; a backslash there escapes
            // the next byte.
            for (int buff_index = 0; buff_index < len; buff_index++) {
                // Until an object starts, each byte other than '{' is skipped. That byte is then
                // not copied to the receive buffer and not examined for quotes.
                if (!mStartBrace) {
                    if (bytesMessage[buff_index] == '{') {
                        // No continue here, so the opening brace falls through to the checks below
                        // and raises mBraceCount from 0 to 1.
                        mStartBrace = true;
                    }
                    else {
                        continue;
                    }
                }

                // Inside a string, only the escape flag and the closing quote matter, so braces in
                // values such as "a{b" leave the depth unchanged. For the input "x\"y", the
                // backslash sets mEscaped, the escaped quote clears it, and the last quote ends
                // the string.
                if (mInString) {
                    if (mEscaped) {
                        mEscaped = false;
                    }
                    else if (bytesMessage[buff_index] == '\\') {
                        mEscaped = true;
                    }
                    else if (bytesMessage[buff_index] == '"') {
                        mInString = false;
                    }
                }
                else if (bytesMessage[buff_index] == '"') {
                    mInString = true;
                }
                else if (bytesMessage[buff_index] == '{') {
                    mBraceCount += 1;
                }
                else if (bytesMessage[buff_index] == '}') {
                    mBraceCount -= 1;
                }

                // Every byte from the opening brace onward is kept, quotes and whitespace
                // included. Keeping them lets the decoded text be the exact object as sent.
                mReceiveBuffer[mReceiveBufferIndex++] = bytesMessage[buff_index];

                // Checked after every stored byte. Since the object start already raised the depth
                // to 1, a 0 here means the closing brace of the outermost object was just stored.
                // For example, {"a":{}} reaches 0 only on its final byte.
                if (mBraceCount == 0) {
                    // 데이터가 모이면 파서를 호출하고 버퍼에 처리된 데이터 부분을 지워준다.
                    parseMessage(new String(mReceiveBuffer, 0, mReceiveBufferIndex, mCharset));
                    // Resetting here lets a second object in the same read start fresh at the next
                    // '{'. Bytes between objects, such as the newlines of pretty-printed output,
                    // are skipped by the start check.
                    mReceiveBufferIndex = 0;
                    mStartBrace = false;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any exception drops the partial object and all counters, so the next read starts
            // looking for a new '{'. The rest of the current read is discarded, and the raw-text
            // callback is not called.
            mReceiveBufferIndex = 0;
            mStartBrace = false;
            mBraceCount = 0;
            mInString = false;
            mEscaped = false;
            return;
        }

        if (mReceivedHandler != null) {
            mReceivedHandler.onReceived(strMessage);
        }
    }

    /**
     * Expects the {"header":{"name":...},"payload":{...}} shape. Only JSONException is caught
     * here, so other exceptions raised inside an action reach the catch in onReceived.
     */
    protected void parseMessage(String strMessage) {
        try {
            JSONObject jObj = new JSONObject(strMessage);
            // The header name alone picks the action. A missing header or name throws and is
            // reported without dispatching.
            String actionName = jObj.getJSONObject("header").getString("name");
            // parse action and handle it

            ActionJson action = createAction(actionName);
            // Names with no action, such as checkalive replies or request names, get only a log
            // line.
            if (action != null) {
                action.doAction(jObj);
            }
            else {
                System.out.println("action " + actionName + " not found");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClosed() {
        if (mClosedHandler != null) {
            mClosedHandler.onClosed();
        }
    }

    /**
     * Checks the timer each time it is called and does nothing while checkalive is disabled. For
     * example, if the last check was at t=100000 and the interval is 15000, nothing is sent until
     * a call at t=115000 or later.
     */
    @Override
    public void onThreadEvent() {

        if (mSendCheckAliveEnable) {
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - mLastCheckAliveTime;

            // The time is recorded even when sendCheckAlive returns false, so a failed send is
            // retried only after another full interval.
            if (diff >= CHECKALIVE_DURATION) {
                sendCheckAlive();
                mLastCheckAliveTime = currentTime;
            }
        }
    }

    /**
     * Reads len bytes from the buffer's current position, which advances it, and decodes them as
     * UTF-8.
     */
    private String convertByteBuffer2String(ByteBuffer buff, int len) throws UnsupportedEncodingException {
        byte[] bytes = new byte[len];

        buff.get(bytes);
        return new String(bytes, "UTF-8");
    }

    /**
     * Returns a header with name, sender and sender ip, or null if building the object throws.
     */
    protected JSONObject makeMessageHeader(String name) {
        JSONObject result = null;
        try {
            String sender_ip = Util.getLocalIpAddress();

            // The local address lookup may come back empty. In that case the fixed loopback string
            // is used, so the header always has a sender ip value.
            if (sender_ip.isEmpty()) {
                sender_ip = STR_SENDER_IP;
            }

            JSONObject head = new JSONObject();
            head.put("name", name);
            head.put("sender", STR_SENDER);
            head.put("sender ip", sender_ip);
            result = head;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Wraps a header and payload under the same two keys that parseMessage and ActionJson.doAction
     * read back, or returns null on a JSON error.
     */
    protected JSONObject makeMessage(JSONObject header, JSONObject payload) {
        JSONObject result = null;
        try {

            JSONObject jObj = new JSONObject();
            jObj.put("header", header);
            jObj.put("payload", payload);
            result = jObj;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sends the username and password in the payload of a request_login message. The server's
     * answer comes back as response_login through ActionLogin.
     */
    public boolean sendLoginRequest(String strUserName, String strPasswd) {
        boolean ret = false;

        try {
            if (isConnected()) {
                JSONObject header = makeMessageHeader(STR_ACTION_REQ_LOGIN);
                JSONObject payload = new JSONObject();
                payload.put("username", strUserName);
                payload.put("password", strPasswd);

                JSONObject loginInfo = makeMessage(header, payload);

                // The message is pretty-printed with an indent of 4, which puts newlines in the
                // stream. Brace framing on the receiving side does not depend on line breaks.
                ret = send(loginInfo.toString(4));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Sends a header-only message with an empty payload. createAction has no entry for this name,
     * so any reply with it is only logged.
     */
    public boolean sendCheckAlive() {
        boolean ret = false;

        try {
            if (isConnected()) {
                JSONObject header = makeMessageHeader(STR_ACTION_CHECKALIVE);
                JSONObject payload = new JSONObject();

                JSONObject checkAliveMsg = makeMessage(header, payload);
                ret = send(checkAliveMsg.toString(4));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Sends a request_group_info message with an empty payload. The reply reaches ActionGroupInfo
     * through createAction.
     */
    public boolean sendGroupInfoRequest() {
        boolean ret = false;

        try {
            if (isConnected()) {
                JSONObject header = makeMessageHeader(STR_ACTION_REQ_GROUP_INFO);
                JSONObject payload = new JSONObject();

                JSONObject groupInfoMsg = makeMessage(header, payload);

                ret = send(groupInfoMsg.toString(4));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Sends a request_device_info message with an empty payload. The reply reaches
     * ActionDeviceInfo through createAction.
     */
    public boolean sendDeviceInfoRequest() {
        boolean ret = false;

        try {
            if (isConnected()) {
                JSONObject header = makeMessageHeader(STR_ACTION_REQ_DEVICE_INFO);
                JSONObject payload = new JSONObject();

                JSONObject deviceInfoMsg = makeMessage(header, payload);

                ret = send(deviceInfoMsg.toString(4));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Sends a request_sensor_info message with an empty payload. The reply reaches
     * ActionSensorInfo through createAction.
     */
    public boolean sendSensorInfoRequest() {
        boolean ret = false;

        try {
            if (isConnected()) {
                JSONObject header = makeMessageHeader(STR_ACTION_REQ_SENSOR_INFO);
                JSONObject payload = new JSONObject();

                JSONObject sensorInfoMsg = makeMessage(header, payload);

                ret = send(sensorInfoMsg.toString(4));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Sends a request_map_info message with an empty payload. The reply reaches ActionMapInfo
     * through createAction.
     */
    public boolean sendMapInfoRequest() {
        boolean ret = false;

        try {
            if (isConnected()) {
                JSONObject header = makeMessageHeader(STR_ACTION_REQ_MAP_INFO);
                JSONObject payload = new JSONObject();

                JSONObject mapInfoMsg = makeMessage(header, payload);

                ret = send(mapInfoMsg.toString(4));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Puts the map name and the address and port the server should use into the payload. The
     * result comes back as response_mapfile_download.
     */
    public boolean sendMapFileDownloadRequest(String mapName, String serverIP, int serverPort) {
        boolean ret = false;

        try {
            if (isConnected()) {
                JSONObject header = makeMessageHeader(STR_ACTION_REQ_MAPFILE_DOWNLOAD);
                JSONObject payload = new JSONObject();
                payload.put("map name", mapName);
                payload.put("server ip", serverIP);
                payload.put("server port", serverPort);

                JSONObject downloadMsg = makeMessage(header, payload);

                ret = send(downloadMsg.toString(4));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Builds a new action object for each message, so no parsed header or payload is kept from one
     * message to the next. Each response name maps to exactly one subclass, and any other name
     * gives null.
     */
    protected ActionJson createAction(String actionName) {
        ActionJson action = null;
        if (actionName.equals(STR_ACTION_RES_LOGIN)) {
            action = new ActionLogin(this);
        }
        else if (actionName.equals(STR_ACTION_RES_GROUP_INFO)) {
            action = new ActionGroupInfo(this);
        }
        else if (actionName.equals(STR_ACTION_RES_DEVICE_INFO)) {
            action = new ActionDeviceInfo(this);
        }
        else if (actionName.equals(STR_ACTION_RES_SENSOR_INFO)) {
            action = new ActionSensorInfo(this);
        }
        else if (actionName.equals(STR_ACTION_EVENT_INFO)) {
            action = new ActionEventInfo(this);
        }
        else if (actionName.equals(STR_ACTION_RES_MAP_INFO)) {
            action = new ActionMapInfo(this);
        }
        else if (actionName.equals(STR_ACTION_RES_MAPFILE_DOWNLOAD)) {
            action = new ActionMapFileDownload(this);
        }
        return action;
    }

    /**
     * Each subclass calls this base doAction first, then reads mPayload and calls one kind of
     * handler through mClient.
     */
    abstract protected class ActionJson {
        protected JSONObject mHeader;
        protected JSONObject mPayload;
        protected String mActionName;
        protected TcpJsonClient mClient;

        public ActionJson(String actionName, TcpJsonClient client) {
            mActionName = actionName;
            mClient = client;
        }

        /**
         * 액션을 수행하는 부분은 각 메시지마다 다르겠지만, 결국 모든 메시지 타입은
         * 결국 {"header":{...}, "payload":{...}}로 구성되기 때문에 이를 파싱하는 부분은 공통으로 사용하면 된다.
         * */
        public void doAction(JSONObject message) {
            // If either key is missing, the exception is only printed. mPayload then keeps its
            // earlier value, which for a new action is null, and the subclass's own lookup fails.
            try {
                mHeader = message.getJSONObject("header");
                mPayload = message.getJSONObject("payload");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 로그인 응답 메시지에 대한 핸들러
    protected class ActionLogin extends ActionJson {
        public ActionLogin(TcpJsonClient client) {
            super(STR_ACTION_RES_LOGIN, client);
        }

        @Override
        public void doAction(JSONObject message) {
            // The base call must come first, because it fills mPayload before this method reads
            // from it.
            super.doAction(message);

            try {
                String strResult = mPayload.getString("result");
                if (mClient.mLoginResHandler != null) {
                    mClient.mLoginResHandler.onLoginResponse(strResult);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected class ActionGroupInfo extends ActionJson {
        public ActionGroupInfo(TcpJsonClient client) {
            super(STR_ACTION_RES_GROUP_INFO, client);
        }

        @Override
        public void doAction(JSONObject message) {
            super.doAction(message);
            try {
                // Calls the handler once per group name, in array order. An empty list gives no
                // callbacks, only the two log banners.
                JSONArray groupList = mPayload.getJSONArray("group list");
                System.out.println("===== group list =====");

                for (int i = 0; i < groupList.length(); i++) {
                    String groupName = groupList.getString(i);
                    System.out.println(groupName);

                    if (mClient.mGroupInfoResHandler != null) {
                        mClient.mGroupInfoResHandler.onGroupInfoResponse(groupName);
                    }
                }
                System.out.println("======================");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected class ActionDeviceInfo extends ActionJson {
        public ActionDeviceInfo(TcpJsonClient client) {
            super(STR_ACTION_RES_DEVICE_INFO, client);
        }

        @Override
        public void doAction(JSONObject message) {
            super.doAction(message);
            try {
                // Each device is flattened into one comma-joined string. Camera devices also
                // produce one session callback per entry in their session array.
                JSONArray deviceList = mPayload.getJSONArray("device list");
                System.out.println("==== device list ====");
                for (int i = 0 ; i < deviceList.length(); i++) {
                    JSONObject devObj = deviceList.getJSONObject(i);
                    String deviceType = devObj.getString("device type");
                    String deviceName = devObj.getString("device name");
                    // Common fields come first in the order type, name, ip address, port. For
                    // example, a sensor named s1 on port 9000 linked to camera c1 gives
                    // "sensor,s1,<ip>,9000,c1". Values containing commas are not escaped.
                    String strDeviceInfos =
                            deviceType + "," + deviceName + "," +
                                    devObj.getString("ip address") + "," + devObj.getInt("port");

                    // Cameras append group name, username, password, live and record. mobile is
                    // added only when the key is present, so camera strings have either 9 or 10
                    // fields.
                    if (deviceType.equals("camera")) {
                        strDeviceInfos += "," + devObj.getString("group name") + "," +
                                devObj.getString("username") + "," + devObj.getString("password") + "," +
                                devObj.getInt("live") + "," + devObj.getInt("record");
                        if (devObj.has("mobile"))
                            strDeviceInfos +=  "," + devObj.getInt("mobile");
                    }
                    else if (deviceType.equals("sensor")) {
                        strDeviceInfos += "," + devObj.getString("camera");
                    }

                    // the full info string holds camera credentials, so only type and name are logged
                    System.out.println(deviceType + "," + deviceName);

                    if (mClient.mDeviceInfoResHandler != null) {
                        mClient.mDeviceInfoResHandler.onDeviceInfoResponse(strDeviceInfos);
                    }

                    // Session callbacks for a camera always come after that camera's device
                    // callback. A missing session array throws and ends the whole loop, including
                    // the devices after it.
                    if (deviceType.equals("camera")) {
                        System.out.println("====== " + deviceName + " session =====");
                        JSONArray sessionList = devObj.getJSONArray("session");
                        for (int j = 0; j < sessionList.length(); j++) {
                            JSONObject session = sessionList.getJSONObject(j);
                            int type = session.getInt("stream");
                            // The int port is narrowed to a short, so ports above 32767 wrap
                            // around. For example, 40000 becomes -25536. The same happens to
                            // aPort.
                            short vPort = (short) session.getInt("port");
                            String vSessionName = session.getString("session");
                            String aSessionName = session.getString("server session");
                            short aPort = (short) session.getInt("server port");

                            System.out.println(type + "," + vPort + "," + vSessionName + "," + aSessionName);

                            if (mClient.mSessionInfoResHandler != null) {
                                mClient.mSessionInfoResHandler.onSessionInfoResponse(
                                        deviceName, type, vPort, vSessionName, aSessionName, aPort);
                            }
                        }
                        System.out.println("====================================");
                    }
                }
                System.out.println("=====================");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected class ActionSensorInfo extends ActionJson {
        public ActionSensorInfo(TcpJsonClient client) {
            super(STR_ACTION_RES_SENSOR_INFO, client);
        }

        @Override
        public void doAction(JSONObject message) {
            super.doAction(message);
            try {
                JSONArray sensorList = mPayload.getJSONArray("sensor list");

                System.out.println("==== sensor list ====");
                for (int i = 0 ; i < sensorList.length(); i++) {
                    JSONObject sensorObj = sensorList.getJSONObject(i);
                    String sensorName = sensorObj.getString("sensor name");
                    double objTemp = sensorObj.getDouble("object temp");
                    double ambTemp = sensorObj.getDouble("ambient temp");
                    double humidity = sensorObj.getDouble("humidity");
                    double temp = sensorObj.getDouble("temp");
                    double smoke = sensorObj.getDouble("smoke");
                    boolean motionStatus = sensorObj.getBoolean("motion status");  //bool
                    boolean flameStatus = sensorObj.getBoolean("flame status");    //bool
                    boolean tempStatus = sensorObj.getBoolean("temp status");      //bool
                    int humStatus = sensorObj.getInt("humidity status");
                    boolean smokeStatus = sensorObj.getBoolean("smoke status");    //bool

                    if (mClient.mSensorInfoResHandler != null) {
                        // isLast is true only for the final array index. For 3 sensors, it is
                        // false, false, true. An empty list makes no calls.
                        mClient.mSensorInfoResHandler.onSensorInfoResponse(
                                sensorName, objTemp, ambTemp, humidity, temp,
                                smoke, motionStatus, flameStatus, tempStatus,
                                humStatus, smokeStatus, i == (sensorList.length() - 1 ));
                    }
                }
                System.out.println("=====================");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected class ActionEventInfo extends ActionJson {
        public ActionEventInfo(TcpJsonClient client) {
            super(STR_ACTION_EVENT_INFO, client);
        }

        @Override
        public void doAction(JSONObject message) {
            super.doAction(message);
            try {
                JSONArray eventList = mPayload.getJSONArray("event list");

                System.out.println("==== event list ====");
                for (int i = 0 ; i < eventList.length(); i++) {
                    JSONObject eventObj = eventList.getJSONObject(i);
                    String deviceName = eventObj.getString("device name");
                    String eventTime = eventObj.getString("event time");
                    String eventString = eventObj.getString("event string");

                    System.out.println(eventTime + " " + eventString);

                    if (mClient.mEventInfoReceivedHandler != null) {
                        // Same last-entry rule as for sensors. Here the flag goes with each event
                        // rather than each sensor.
                        mClient.mEventInfoReceivedHandler.onEventInfoReceived(deviceName, eventTime, eventString, i == eventList.length() -1);
                    }
                }
                System.out.println("=====================");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected class ActionMapInfo extends ActionJson {
        public ActionMapInfo(TcpJsonClient client) {
            super(STR_ACTION_RES_MAP_INFO, client);
        }

        @Override
        public void doAction(JSONObject message) {
            super.doAction(message);
            try {
                JSONArray mapList = mPayload.getJSONArray("map list");
                System.out.println("==== map list ====");

                for (int i = 0; i < mapList.length(); i++) {
                    JSONObject mapObj = mapList.getJSONObject(i);
                    String mapName = mapObj.getString("map name");
                    String parentName = mapObj.getString("parent name");
                    String filename = mapObj.getString("filename");

                    System.out.println(mapName);

                    // This reads the enclosing instance's handler fields directly rather than
                    // going through mClient. These are the same object when the action comes from
                    // createAction, which passes this.
                    if (mMapInfoResHandler != null) {
                        mMapInfoResHandler.onMapInfoResponse(mapName, parentName, filename);
                    }

                    // Camera callbacks for a map come right after that map's own callback. Every
                    // map entry must have a camera list, even an empty one, or the loop stops with
                    // an exception.
                    JSONArray camList = mapObj.getJSONArray("camera list");

                    for (int j = 0; j < camList.length(); j++) {
                        JSONObject camObj = camList.getJSONObject(j);
                        String camName = camObj.getString("camera name");
                        int x = camObj.getInt("location x");
                        int y = camObj.getInt("location y");

                        if (mMapCamInfoResHandler != null) {
                            mMapCamInfoResHandler.onMapCameraInfoResponse(mapName, camName, x, y);
                        }
                    }
                }
                System.out.println("=====================");

                // Reached only when every map was parsed without an exception, and it fires even
                // for an empty map list. This is the single point in the file where
                // InitConfigCompleteHandler is called.
                if (mClient.mInitConfigCompleteHandler != null) {
                    mClient.mInitConfigCompleteHandler.onInitConfigComplete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected class ActionMapFileDownload extends ActionJson {
        public ActionMapFileDownload(TcpJsonClient client) { super(STR_ACTION_RES_MAPFILE_DOWNLOAD, client); }

        @Override
        public void doAction(JSONObject message) {
            super.doAction(message);
            try {
                // The result string is passed on unchanged, and nothing in this file interprets
                // it.
                String strResult = mPayload.getString("result");
                if (mClient.mMapFileDownloadHandler != null) {
                    mClient.mMapFileDownloadHandler.onMapFileDownloadResponse(strResult);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
