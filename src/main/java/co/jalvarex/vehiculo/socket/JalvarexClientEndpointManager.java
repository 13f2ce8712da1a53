/*
 * Keeps one process-wide websocket session behind a lazily created singleton. connect records the
 * uri and opens a session through the Tyrus ClientManager only when there is no session or the
 * current one is closed. reconnect closes the session and then reuses the stored uri. send writes
 * text over the current session. The endpoint copies the listener when it is created, so
 * setListener should be called before connect.
 */
package co.jalvarex.vehiculo.socket;

import android.util.Log;

import co.jalvarex.vehiculo.listener.WSListener;

import java.net.URI;

import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;

public class JalvarexClientEndpointManager {
    private static JalvarexClientEndpointManager instance;
    private Session currentSession;
    private String uri;
    private WSListener listener;

    private JalvarexClientEndpointManager(){}

    public static JalvarexClientEndpointManager getInstance(){
        if(instance == null){
            instance = new JalvarexClientEndpointManager();
        }

        return instance;
    }

    /**
     * The uri is saved even when nothing connects, so a later reconnect uses the newest value. If
     * a session is already open, that session stays and the new uri waits. A null uri does
     * nothing. A bad uri or a failed handshake throws to the caller.
     */
    public void connect(String _uri) throws Exception{
        this.uri = _uri;
        if((currentSession == null) || (currentSession != null && !currentSession.isOpen())){
            if(uri != null){
                ClientManager client = ClientManager.createClient();
                currentSession = client.connectToServer(JalvarexClientEndpoint.class, new URI(uri));
            }
        }
    }

    /**
     * Failures on close are printed and swallowed, so reconnect continues to connect.
     */
    public void close(){
        try{
            if(currentSession != null && currentSession.isOpen()){
                currentSession.close();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * After a successful close the session is no longer open, so connect opens a new one with the
     * stored uri.
     */
    public void reconnect() throws Exception{
        close();
        connect(uri);
    }

    /**
     * With no session the message is silently dropped. A session that exists but is closed is
     * still used, so any failure comes from sendText.
     */
    public void send(String json) throws Exception{
        if(currentSession != null){
            Log.i("Sending message: ", json);
            currentSession.getBasicRemote().sendText(json);
        }
    }

    public WSListener getListener() {
        return listener;
    }

    public void setListener(WSListener listener) {
        this.listener = listener;
    }

    public Session getCurrentSession() {
        return currentSession;
    }

    /**
     * Replaces the tracked session without closing the previous one.
     */
    public void setCurrentSession(Session currentSession) {
        this.currentSession = currentSession;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
